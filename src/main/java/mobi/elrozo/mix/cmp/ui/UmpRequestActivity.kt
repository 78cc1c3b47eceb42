/*
 * Gates entry to the app on a consent flow: on start it reads CmpManager's state and either shows
 * a progress layout while it requests consent, shows the consent form or loads it, or shows an
 * entry button. The activity registers itself as a ConsentListener in onInitView and unregisters
 * in onDestroy. Its callbacks switch layouts, show the form, or hand off to the splash class
 * passed in the intent. When the form is dismissed without success, a retry dialog appears
 * instead. Every form and dialog call waits inside withResumed, so it runs only while the activity
 * is in the foreground.
 */
package mobi.elrozo.mix.cmp.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import kotlinx.coroutines.launch
import mobi.elrozo.livemit.libs.ActivityUmpRequestBinding
import mobi.elrozo.livemit.libs.CmpManager
import mobi.elrozo.livemit.libs.ConsentListener
import mobi.elrozo.livemit.libs.DebugLog
import mobi.elrozo.livemit.libs.getSerializableCompat
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.livemit.libs.StatusBarUtils
import mobi.elrozo.livemit.libs.CmpTipsListener
import mobi.elrozo.livemit.libs.hide
import mobi.elrozo.livemit.libs.invisible
import mobi.elrozo.livemit.libs.onClick
import mobi.elrozo.livemit.libs.visible
import mobi.elrozo.mix.cmp.const_.CmpType
import mobi.elrozo.toolkit.core.BaseActivity
import kotlin.system.exitProcess

class UmpRequestActivity : BaseActivity(), ConsentListener {

    /**
     * Inflated lazily on first access; initTheme installs its root as the content view, so views
     * exist before the other init hooks use them.
     */
    private val binding by lazy {
        ActivityUmpRequestBinding.inflate(layoutInflater)
    }

    /**
     * Used only to post the exit step; onDestroy clears its queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())


    /**
     * Taken from the "KEY_SPLASH_CLASS" extra; stays null if the extra is absent, and then
     * navigateToSplash just finishes.
     */
    private val splashClass: Class<*>? by lazy {
        intent.getSerializableCompat("KEY_SPLASH_CLASS", Class::class.java)
    }

    override fun onInitEvent() {
        // Branches are tested in order and the first true one wins, so a pending request outranks
        // the other two states.
        when {
            CmpManager.isRequestPending() -> {
                binding.entryLayout.hide()
                binding.requestLayout.visible()
                CmpManager.getInstance()?.requestConsent(this@UmpRequestActivity)
            }

            CmpManager.isConsentInfoRequired() -> {
                binding.entryLayout.hide()
                binding.requestLayout.visible()
                DebugLog.log("CmpRequestActivity.onInitEvent[isShowConsentInfoRequired]:  请检查，存在异常")
                // withResumed suspends until the lifecycle reaches RESUMED; if the activity is
                // destroyed first, lifecycleScope cancels the coroutine and the form is never
                // shown.
                lifecycleScope.launch {
                    lifecycle.withResumed {
                        CmpManager.getInstance()?.showConsentForm(this@UmpRequestActivity)
                    }
                }
            }

            CmpManager.isConsentRequestError() -> {
                binding.entryLayout.hide()
                binding.requestLayout.visible()
                lifecycleScope.launch {
                    lifecycle.withResumed {
                        CmpManager.getInstance()?.loadConsentForm(this@UmpRequestActivity)
                    }
                }
            }

            else -> {
                // No consent work is outstanding, so the user is offered the entry button straight
                // away.
                binding.entryLayout.visible()
                binding.requestLayout.hide()
            }
        }
    }


    override fun onInitToolBar() {
        setSupportActionBar(binding.privacyToolbar)
        StatusBarUtils.setLightStatusBar(this, !Configs.getOrCreate(this).isDarkMode)
        // An empty callback swallows back presses, so the user cannot leave this screen that way.
        registerBackPressed {
            // 不处理返回按钮
        }
        // The toolbar still serves as the action bar but stays hidden; the empty click handler
        // keeps clicks from doing anything.
        binding.privacyToolbar.invisible()
        binding.privacyToolbar.onClick {}
    }

    override fun initTheme(savedInstanceState: Bundle?) {
        super.initTheme(savedInstanceState)
        setContentView(binding.root)
    }

    override fun onInitView() {
        // Paired with removeListener in onDestroy so the manager does not keep a reference to a
        // dead activity.
        CmpManager.getInstance()?.addListener(this@UmpRequestActivity)

        // 设置APP图标
        binding.appIcon.setImageDrawable(packageManager.getApplicationIcon(packageName))

        binding.entryBtn.onClick {
            navigateToSplash()
        }
    }

    private fun navigateToSplash() {
        // The return inside run leaves navigateToSplash right after finish, skipping
        // startActivity.
        val splashCls = splashClass ?: run {
            finish()
            return
        }

        startActivity(Intent(this@UmpRequestActivity, splashCls))
        finish()
    }

    override fun onConsentReady() {
        // Skips view updates once the activity is finishing or destroyed.
        if (!isFinishing && !isDestroyed) {
            binding.privacyToolbar.invisible()
        }
    }

    override fun onConsentIdle() {
    }

    override fun onConsentRequestSuccess() {
        if (!isFinishing && !isDestroyed) {
            // With the default type the flow ends at the entry button; any other type goes
            // straight on to showing the form.
            if (CmpType.CPM_TYPE_DEFAULT == CmpManager.getInstance()?.currentType()) {
                binding.entryLayout.visible()
                binding.requestLayout.hide()
            } else {
                lifecycleScope.launch {
                    lifecycle.withResumed {
                        CmpManager.getInstance()?.showConsentForm(this@UmpRequestActivity)
                    }
                }
            }
        }
    }


    override fun onConsentFormDismissed(success: Boolean, message: String?) {
        if (!isFinishing && !isDestroyed) {
            // Success moves on to the splash screen; failure offers retry, exit or continue.
            if (success) {
                // 表单提交成功
                navigateToSplash()
            } else {
                // 表单提交失败处理
                val errorDialog = CmpTipsDialog.newInstance(CmpTipsDialog.getDefaultTipsType())
                errorDialog.listener = object : CmpTipsListener {
                    override fun onRetry() {
                        binding.entryLayout.hide()
                        binding.requestLayout.visible()

                        // 重新展示同意表单
                        lifecycleScope.launch {
                            lifecycle.withResumed {
                                CmpManager.getInstance()?.showConsentForm(this@UmpRequestActivity)
                            }
                        }
                    }

                    override fun onCancel() {
                        binding.entryLayout.hide()
                        binding.requestLayout.hide()
                        // 退出应用
                        mainHandler.post {
                            finish()
                            exitProcess(0)
                        }
                    }

                    override fun onEntry() {
                        // 即使发生错误也允许继续使用
                        navigateToSplash()
                    }
                }
                // Waiting for RESUMED keeps the fragment transaction from running after the
                // activity state has been saved.
                lifecycleScope.launch {
                    lifecycle.withResumed {
                        errorDialog.show(supportFragmentManager, "ErrorRequestCmpDialog")
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        CmpManager.getInstance()?.removeListener(this@UmpRequestActivity)
        // Drops a queued exit if the activity is destroyed before it runs.
        mainHandler.removeCallbacksAndMessages(null)
    }

    companion object
}
