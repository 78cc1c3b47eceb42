/*
 * This is a settings screen built on LiveBaseActivity. It shows the layout from a lazily inflated
 * binding and reads and writes app state through Configs.getOrCreate(this). A user rating locks
 * the rating bar and clears the comment flag. A privacy row opens the AdMit consent form, and that
 * row's section is enabled or disabled from CMP and ad state. The remaining rows open the about
 * and terms screens, a share chooser and email intents. Back presses from the toolbar button and
 * from the system key go through the back dispatcher.
 */
package mobi.elrozo.livemit.pro.app.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.gyf.immersionbar.ImmersionBar

import mobi.elrozo.livemit.libs.ActivitySettingsBinding
import mobi.elrozo.livemit.libs.DebugLog
import mobi.elrozo.livemit.pro.R
import mobi.elrozo.livemit.libs.intentOf
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.livemit.libs.upgradeToPro
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.livemit.libs.onClick
import mobi.elrozo.livemit.libs.ToastUtil
import mobi.elrozo.mix.AdMit
import mobi.elrozo.mix.widgets.AdmitAdView
import mobi.elrozo.toolkit.widgets.ratingbar.BaseRatingBar

class SettingsActivity : LiveBaseActivity() {
    /**
     * Inflation is lazy, so it waits until first access, when layoutInflater is available; the
     * base class reads the layout through this override.
     */
    override val myBinding: ActivitySettingsBinding by lazy { ActivitySettingsBinding.inflate(layoutInflater) }

    override fun getPrimaryAdView(): AdmitAdView {
        return myBinding.adView
    }

    /**
     * An interstitial is loaded only when Configs reports isReferAllowed; otherwise this does
     * nothing.
     */
    override fun refreshAds() {
        if (Configs.getOrCreate(this).isReferAllowed) {
            loadInterstitial()
        }
    }

    override fun onInitValue(savedInstanceState: Bundle?) {
        // The lambda passes the same flag to all four ad switches; super.onInitValue is called
        // only after this callback has been handed to ployConfig.
        ployConfig { enabled ->
            setNativeEnabled(enabled)
            setAdEnabled(enabled)
            setNativeBannerEnabled(enabled)
            setRewardEnabled(enabled)
        }
        super.onInitValue(savedInstanceState)

    }

    override fun onInitView() {
        myBinding.ratingBar.setOnRatingChangeListener(object : BaseRatingBar.OnRatingChangeListener {
            override fun onRatingChange(ratingBar: BaseRatingBar, rating: Float, fromUser: Boolean) {
                //评星星
                if (fromUser) {
                    // The bar is marked not clickable once the user has rated, and nothing in this
                    // class turns it back on.
                    myBinding.ratingBar.isClickable = false
                    // For example, a rating of 4 with isInstallGoogle true calls upgradeToPro, and
                    // any exception it throws is caught and ignored; a rating of 3 or lower, or
                    // isInstallGoogle false, shows the thank-you toast instead.
                    if (rating > 3 && Configs.getOrCreate(this@SettingsActivity)
                            .isInstallGoogle
                    ) {
                        try {
                            this@SettingsActivity.upgradeToPro()
                        } catch (e: Exception) {
                        }

                    } else {
                        ToastUtil.toastOrUpdate(this@SettingsActivity,
                            "Thank you for your rating, we will continue to work hard"
                        )
                    }
                    // This is cleared after every user rating, whichever branch ran; changes with
                    // fromUser false leave both the bar and this flag untouched.
                    Configs.getOrCreate(this@SettingsActivity).isCommentAble = false
                }
            }
        })

        val consentSection = findViewById<View>(R.id.setting_about_term)

        val privacyView = findViewById<View>(R.id.setting_term_view)
        privacyView.onClick {
            DebugLog.log("xxxxxxxxxxxx 设置界面，点击了隐私配置")
            // The consent form is shown with this activity as its host.
            AdMit.showConsentForm(this)
        }
        // The consent section is enabled when no CMP consent is recorded, or when ads are enabled and
        // the CMP is ready. Every other case disables it.
        if (!AdMit.hasCmpConsent || (Configs.getOrCreate(this).isReferAllowed && AdMit.isCmpReady)) {
            consentSection.isEnabled = true
        } else {
            consentSection.isEnabled = false
        }

        // When Configs says no comment reminder is due, the optional section is removed from
        // layout entirely rather than just hidden.
        if (!Configs.getOrCreate(this).shouldRemindComment(true)) {
            myBinding.optionalSection.visibility = View.GONE
        }


    }

    override fun onInitToolBar() {
        val toolbar = myBinding.liveToolbar
        setSupportActionBar(toolbar)

        // 设置沉浸式状态栏
        ImmersionBar.with(this, false).apply {
            // In dark mode the status bar uses light icons, and in light mode dark ones; titleBar
            // offsets the toolbar below the status bar.
            statusBarDarkFont(!Configs.getOrCreate(this@SettingsActivity).isDarkMode)
            titleBar(toolbar)
        }.init()

        // goBack dispatches a back press instead of finishing directly, so the toolbar button
        // follows the same back handling as the system Back key.
        myBinding.backButton.setOnClickListener(::goBack)
        // System back runs showInterOnce before finish.
        registerBackPressed {
            showInterOnce()
            finish()
        }

        myBinding.settingAboutContent.onClick {
            toActivity(
                intentOf(this@SettingsActivity, AboutActivity::class)
            )
        }

        myBinding.settingContactContent.onClick {
            // ACTION_SENDTO with a mailto URI limits handlers to email apps; startActivity throws
            // when none is installed, and the catch below absorbs that.
            var intent = Intent(Intent.ACTION_SENDTO)
            intent.setData(Uri.parse("mailto:" + "feedback" + "@app.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "Contact Title")
            intent.putExtra(Intent.EXTRA_TEXT, "Contact Content")
            try {
                startActivity(intent)
            } catch (e: Exception) {
            }
        }

        myBinding.settingShareContent.onClick {
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, "Vawoo Steamit Pro - free VPN for Android")
                intent.type = "text/plain"
                // The chooser shows the app picker every time, and text/plain limits it to apps
                // that accept shared text.
                startActivity(Intent.createChooser(intent, "Share To Friends"))
            } catch (e: Exception) {
            }

        }

        findViewById<View>(R.id.setting_policy_view).onClick {
            toActivity(
                intentOf(this@SettingsActivity, LocalTermsActivity::class)
            )
        }

        myBinding.settingSupportView.onClick {
            try {
                // This builds the same kind of email intent as the contact row but with feedback
                // subject and body; here the whole construction sits inside the try.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.setData(Uri.parse("mailto:" + "feedback" + "@app.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback title")
                intent.putExtra(Intent.EXTRA_TEXT, "Feedback Content")
                startActivity(intent)
            } catch (e: Exception) {
            }

        }


    }

    /**
     * The View parameter exists only so ::goBack matches the click-listener signature; it is not
     * used.
     */
    private fun goBack(view: View) {
        this.onBackPressedDispatcher.onBackPressed()
    }

}
