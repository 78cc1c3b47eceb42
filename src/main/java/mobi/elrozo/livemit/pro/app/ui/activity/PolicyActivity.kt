/*
 * Presents the policy and blocks the app until the user agrees or leaves. Agreeing stores the
 * isAgreePolicy flag in Configs and restarts at SplashActivity, while backing out finishes the
 * screen and ends the whole process. Any links in the policy text have their spans swapped for
 * NoLineUrlSpan, which is given LocalTermsActivity as a class to hand the link to.
 */
package mobi.elrozo.livemit.pro.app.ui.activity

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import kotlin.system.exitProcess
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.livemit.libs.PolicyBinding
import mobi.elrozo.livemit.libs.intentOf
import mobi.elrozo.livemit.pro.SplashActivity
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.widgets.NoLineUrlSpan

class PolicyActivity : LiveBaseActivity() {
    override val myBinding by lazy { PolicyBinding.inflate(layoutInflater) }

    override fun onInitToolBar() {
        myBinding.liveToolbar.let { toolbar ->
            setSupportActionBar(toolbar)
            com.gyf.immersionbar.ImmersionBar.with(this, false).let {
                it.statusBarDarkFont(!Configs.getOrCreate(this).isDarkMode)
                it.titleBar(toolbar)
                it.navigationBarDarkIcon(true)
                it.init()
            }
        }
        // Back here does more than close the screen: after finish() the process exits with status
        // 0, so declining never reaches the rest of the app.
        registerBackPressed {
            finish()
            exitProcess(0)
        }
    }

    override fun onInitView() {
        // LinkMovementMethod makes the span replacements below clickable; without it, taps on the
        // links would do nothing.
        myBinding.policyText.movementMethod = LinkMovementMethod.getInstance()
        myBinding.agreeBtn.setOnClickListener { v ->
            Configs.getOrCreate(this).isAgreePolicy = true
            // The policy flag is saved before navigating, and this screen finishes from
            // toActivity's callback so it leaves no back-stack entry.
            toActivity(intentOf(this, SplashActivity::class)) {
                finish()
            }
        }
        if (myBinding.policyText.text is Spannable) {
            val s = myBinding.policyText.text as Spannable
            // getSpans returns an array up front, so removing spans inside the loop does not
            // disturb the iteration.
            val allSpans = s.getSpans(0, s.length, URLSpan::class.java)
            for (span in allSpans) {
                val start = s.getSpanStart(span)
                val end = s.getSpanEnd(span)
                s.removeSpan(span)
                // The replacement covers the same start and end range as the removed span, keeping
                // its URL, and the flags argument is 0.
                s.setSpan(NoLineUrlSpan(this, span.url, LocalTermsActivity::class.java), start, end, 0)
            }
        }
    }
}
