/*
 * Shows a rich-text document whose string resource id arrives as an int extra, and titles the
 * toolbar by that id. With no extra it shows the terms text, and a back press closes the page.
 */
package mobi.elrozo.mix.cmp.ui

import android.os.Bundle
import mobi.elrozo.livemit.libs.ActivityConsentInfoBinding
import mobi.elrozo.livemit.libs.R
import mobi.elrozo.livemit.libs.RichText
import mobi.elrozo.livemit.libs.StatusBarUtils
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.toolkit.core.BaseActivity

class ConsentInfoActivity : BaseActivity() {
    private val myBinding by lazy { ActivityConsentInfoBinding.inflate(layoutInflater) }

    /**
     * The extra holds a string resource id, not text; onInitView loads it with getString and
     * parses it with RichText.
     */
    private val infoType by lazy { intent.getIntExtra(KEY_INFO_TYPE, R.string.app_terms_detail) }
    private val infoTitle by lazy { intent.getStringExtra(KEY_INFO_TITLE) ?: " " }

    override fun onInitToolBar() {
        setSupportActionBar(myBinding.privacyToolbar)
        StatusBarUtils.setLightStatusBar(this, !Configs.getOrCreate(this).isDarkMode)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        registerBackPressed { finish() }
    }

    override fun initTheme(savedInstanceState: Bundle?) {
        super.initTheme(savedInstanceState)
        setContentView(myBinding.root)
    }

    override fun onInitView() {
        // Only the terms and policy ids get fixed titles. Any other id uses the title extra, or a
        // single space when that extra is absent.
        val title = when (infoType) {
            R.string.app_terms_detail -> "Terms & Conditions"
            R.string.app_policy_detail -> "Privacy Policy"
            else -> infoTitle
        }
        myBinding.privacyToolbar.title = title
        val source = resources.getString(infoType)
        myBinding.contentText.text = RichText.parse(source)
    }

    companion object {
        private const val KEY_INFO_TYPE = "KEY_INFO_TYPE"
        private const val KEY_INFO_TITLE = "KEY_INFO_TITLE"
    }
}
