package mobi.elrozo.livemit.pro.app.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.gyf.immersionbar.ImmersionBar

import mobi.elrozo.livemit.libs.ActivitySettingsBinding
import mobi.elrozo.livemit.libs.DebugLog
import mobi.elrozo.livemit.libs.DisplayUtils
import mobi.elrozo.livemit.pro.R.id as IdRes
import mobi.elrozo.livemit.libs.IntentUtil
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.livemit.libs.MarketLauncher
import mobi.elrozo.livemit.libs.SpConfig
import mobi.elrozo.livemit.libs.disable
import mobi.elrozo.livemit.libs.enable
import mobi.elrozo.livemit.libs.onClick
import mobi.elrozo.livemit.libs.toast
import mobi.elrozo.mix.AdMit
import mobi.elrozo.mix.widgets.AdmitAdView
import mobi.elrozo.toolkit.widgets.ratingbar.BaseRatingBar

class SettingsActivity : LiveBaseActivity() {
    override val binding: ActivitySettingsBinding by lazy { ActivitySettingsBinding.inflate(layoutInflater) }

    override fun getAdView(): AdmitAdView {
        return binding.adView
    }

    override fun refreshAds() {
        if (SpConfig.get(this).isAdsEnabled()) {
            loadInterstitial()
        }
    }

    override fun initValue(savedInstanceState: Bundle?) {
        // All four ad flags take the same value and are set before super.initValue, so they are
        // already in place when the base initialisation runs.
        ployConfig { enabled ->
            isNativeEnabled = enabled
            isAdEnabled = enabled
            isAppOpenEnabled = enabled
            isRewardEnabled = enabled
        }
        super.initValue(savedInstanceState)

    }

    override fun initView() {
        binding.ratingBar.setOnRatingChangeListener(object : BaseRatingBar.OnRatingChangeListener {
            override fun onRatingChange(ratingBar: BaseRatingBar, rating: Float, fromUser: Boolean) {
                //评星星
                if (fromUser) {
                    binding.ratingBar.isClickable = false
                    // Only ratings strictly above 3 go to the market, and only when market rating
                    // is enabled. A 3, or anything when it is disabled, gets a thank-you toast
                    // instead.
                    if (rating > 3 && SpConfig.get(this@SettingsActivity)
                            .isMarketRatingEnabled()
                    ) {
                        // A failure to open the market is swallowed, so the rating flag below is
                        // still cleared.
                        try {
                            MarketLauncher.open(this@SettingsActivity)
                        } catch (e: Exception) {
                        }

                    } else {
                        val content =
                            "Thank you for your rating, we will continue to work hard"
                        this@SettingsActivity.toast(
                            content
                        )
                    }
                    // Cleared on both branches, so whichever way the rating went it counts as
                    // done.
                    SpConfig.get(this@SettingsActivity).setShowRating(
                        false
                    )
                }
            }
        })

        val aboutView = findViewById<View>(IdRes.setting_about_term)

        val privacyView = findViewById<View>(IdRes.setting_term_view)
        privacyView.onClick {
            DebugLog.log("xxxxxxxxxxxx 设置界面，点击了隐私配置")
            AdMit.showConsentForm(this)
        }
        // The about entry is enabled when no CMP consent is recorded, or when ads are enabled and
        // the CMP is ready. Every other case disables it.
        if (!AdMit.hasCmpConsent() || (SpConfig.get(this).isAdsEnabled() && AdMit.isCmpReady())) {
            aboutView.enable()
        } else {
            aboutView.disable()
        }

        if (!SpConfig.get(this).isSectionEnabled(true)) {
            binding.optionalSection.visibility = View.GONE
        }


    }

    override fun initToolbar() {
        val toolbar = binding.liveToolbar
        setSupportActionBar(toolbar)

        // 设置沉浸式状态栏
        ImmersionBar.o0(this, false).apply {
            f0(!DisplayUtils.isDarkMode(this@SettingsActivity))
            h0(toolbar)
        }.D()

        binding.backButton.setOnClickListener(::goBack)
        // System back runs exitPage before finish.
        registerBackPressed {
            exitPage()
            finish()
        }

        binding.settingAboutContent.onClick {
            launchActivity(
                IntentUtil.newIntent(this@SettingsActivity, AboutActivity::class)
            )
        }

        binding.settingContactContent.onClick {
            // ACTION_SENDTO with a mailto: URI limits the handlers to email apps.
            var intent = Intent(Intent.ACTION_SENDTO)
            val data = Uri.parse("mailto:" + "feedback" + "@app.example")
            intent.setData(data)
            val subject = "Contact Title"
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            val body = "Contact Content"
            intent.putExtra(Intent.EXTRA_TEXT, body)
            startActivity(intent)
        }

        // The chooser lets the user pick a target each time. Any exception, such as having no
        // handler, is ignored.
        binding.settingShareContent.onClick {
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, "Vawoo Steamit Pro - free VPN for Android")
                intent.type = "text/plain"
                startActivity(Intent.createChooser(intent, "Share To Friends"))
            } catch (e: Exception) {
            }

        }

        findViewById<View>(IdRes.setting_policy_view).onClick {
            launchActivity(
                IntentUtil.newIntent(this@SettingsActivity, LocalTermsActivity::class)
            )
        }

        // Same mail intent as contact, but a start failure (for example no email app) is ignored.
        binding.settingSupportView.onClick {
            try {
                val intent = Intent(Intent.ACTION_SENDTO)
                val data = Uri.parse("mailto:" + "feedback" + "@app.example")
                intent.setData(data)
                val subject = "Feedback title"
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                val body = "Feedback Content"
                intent.putExtra(Intent.EXTRA_TEXT, body)
                startActivity(intent)
            } catch (e: Exception) {
            }

        }


    }

    private fun goBack(view: View) {
        this.onBackPressedDispatcher.e()
    }

}
