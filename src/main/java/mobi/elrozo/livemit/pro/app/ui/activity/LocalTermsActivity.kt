/*
 * Shows the policy text in a screen with a back-arrow toolbar, taking its content from the
 * app_v2_policy string resource parsed as HTML so its markup renders as styled text.
 */
package mobi.elrozo.livemit.pro.app.ui.activity

import android.text.Html
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.livemit.libs.LocalTermsBinding
import mobi.elrozo.livemit.pro.R
import mobi.elrozo.toolkit.config.Configs

class LocalTermsActivity : LiveBaseActivity() {
    override val myBinding by lazy { LocalTermsBinding.inflate(layoutInflater) }

    override fun onInitToolBar() {
        myBinding.liveToolbar.let { toolbar ->
            setSupportActionBar(toolbar)
            // The status bar uses dark icons only when dark mode is off, so they stay readable
            // against the light toolbar.
            com.gyf.immersionbar.ImmersionBar.with(this, false).let {
                it.statusBarDarkFont(!Configs.getOrCreate(this).isDarkMode)
                it.titleBar(toolbar)
                it.init()
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Tapping the navigation arrow just finishes this screen and returns to whatever launched
        // it.
        myBinding.liveToolbar.setNavigationOnClickListener {
            finish()
        }
    }

    override fun onInitView() {
        myBinding.policyText.text = Html.fromHtml(getString(R.string.app_v2_policy))
    }
}
