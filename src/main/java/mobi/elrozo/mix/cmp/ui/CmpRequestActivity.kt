/*
 * Full-screen consent entry page that shows the app icon and linked consent text, registers itself
 * with CmpManager and forwards the user to a target activity once any consent result arrives.
 * launch picks between this class and UmpRequestActivity and passes the target class as an extra,
 * which splashClazz reads lazily. The listener is added in onInitView and removed in onDestroy.
 * Back presses are ignored, so the toolbar and the entry button are the only ways forward.
 */
package mobi.elrozo.mix.cmp.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import mobi.elrozo.livemit.libs.ActivityCmpRequestBinding
import mobi.elrozo.livemit.libs.ConsentListener
import mobi.elrozo.livemit.libs.CmpManager
import mobi.elrozo.livemit.libs.StatusBarUtils
import mobi.elrozo.livemit.libs.getSerializableCompat
import mobi.elrozo.livemit.libs.onClick
import mobi.elrozo.mix.cmp.const_.CmpType
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.core.BaseActivity
import mobi.elrozo.toolkit.widgets.NoLineUrlSpan

class CmpRequestActivity : BaseActivity(), ConsentListener {

    private val myBinding by lazy { ActivityCmpRequestBinding.inflate(layoutInflater) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when the launching intent carried no class extra; in that case navigateToSplash only
     * finishes.
     */
    private val splashClazz: Class<*>? by lazy {
        intent.getSerializableCompat(KEY_SPLASH_CLASS, Class::class.java)
    }

    override fun onInitToolBar() {
        setSupportActionBar(myBinding.privacyToolbar)
        StatusBarUtils.setLightStatusBar(this, !Configs.getOrCreate(this).isDarkMode)
        registerBackPressed {
            /* 禁用返回键 */
        }
        myBinding.privacyToolbar.onClick {
            // A null manager and a true flag both compare as not false and call enterForm. When
            // canRetryShowConsentForm is false, the process is ended instead.
            if (CmpManager.getInstance()?.canRetryShowConsentForm != false) {
                CmpManager.getInstance()?.enterForm(true)
            } else {
                exitProcess()
            }
        }
    }

    override fun initTheme(savedInstanceState: Bundle?) {
        super.initTheme(savedInstanceState)
        setContentView(myBinding.root)
    }

    override fun onInitView() {
        CmpManager.getInstance()?.apply {
            addListener(this@CmpRequestActivity)
        }
        myBinding.appIcon.setImageDrawable(packageManager.getApplicationIcon(packageName))
        myBinding.contentText.apply {
            movementMethod = LinkMovementMethod.getInstance()
            // Replace URLSpan in ClickableSpan and link all the links in it.
            (text as? Spannable)?.let {
                val spans = it.getSpans(0, it.length, URLSpan::class.java)
                spans.forEach { span ->
                    val start = it.getSpanStart(span)
                    val end = it.getSpanEnd(span)
                    it.removeSpan(span)

                    val clickable = NoLineUrlSpan(
                        this@CmpRequestActivity,
                        span.url,
                        ConsentInfoActivity::class.java
                    )
                    it.setSpan(clickable, start, end, 0)
                }
            }
        }
        myBinding.entryBtn.onClick {
            CmpManager.getInstance()?.enterForm(true)
        }
        // The listener is added before this call, so results the manager reports from here on
        // reach onConsentResult.
        CmpManager.getInstance()?.afterEnterEntry(this)
    }

    /**
     * isAgreed and msg are ignored, so agreeing and rejecting both lead to the same navigation.
     */
    override fun onConsentResult(isAgreed: Boolean, msg: String?) {
        this.navigateToSplash()
    }

    /**
     * 导航到目标页面
     */
    fun navigateToSplash() {
        val target = splashClazz
        if (target == null) {
            finish()
            return
        }
        // 构建 Intent
        val intent = Intent(this, target)
        startActivity(intent)
        finish()
    }

    override fun onRequestStarted() {}

    override fun onConsentShown() {}

    override fun onFormClosed() {}

    override fun onDestroy() {
        super.onDestroy()
        CmpManager.getInstance()?.removeListener(this)
    }

    /**
     * 彻底退出应用程序的进程
     */
    private fun exitProcess() {
        finish()
        // finish alone would leave the process alive. System.exit(0) stops the whole virtual
        // machine, so code after this call does not run.
        System.exit(0) // 使用系统调用彻底终止虚拟机进程
    }

    companion object {

        private const val KEY_SPLASH_CLASS = "KEY_SPLASH_CLASS"

        /**
         * 统一跳转方法，根据CMP类型自动选择正确的Activity
         * @param context 上下文
         * @param splashClass 导航目标页面
         */
        fun launch(context: Context, splashClass: Class<*>) {
            // The constant is the subject and the manager's current type is the branch value, so
            // only an exact match selects UmpRequestActivity. A null manager yields null and falls
            // through to CmpRequestActivity.
            val targetActivity = when (CmpType.CMP_TYPE_UMP) {
                CmpManager.getInstance()?.currentType() -> {
                    UmpRequestActivity::class.java
                }
                else -> {
                    CmpRequestActivity::class.java
                }
            }

            val intent = Intent(context, targetActivity).apply {
                putExtra(KEY_SPLASH_CLASS, splashClass)
            }
            context.startActivity(intent)
        }
    }
}
