package mobi.elrozo.livemit.pro.app.ui.activity

import com.gyf.immersionbar.ktx.immersionBar
import mobi.elrozo.livemit.libs.AboutBinding
import mobi.elrozo.livemit.libs.DisplayUtils
import mobi.elrozo.livemit.libs.ToolbarActivity

class AboutActivity : ToolbarActivity() {
    /**
     * Lazy, so getBinding always returns the same inflated binding.
     */
    private val myBinding by lazy { AboutBinding.inflate(layoutInflater) }

    override fun getBinding(): AboutBinding {
        return myBinding
    }

    override fun initToolBar() {

        val binding = getBinding()

        val back = binding.liveToolbar
        setSupportActionBar(back)
        val bar = supportActionBar
        bar?.r(true)
        immersionBar {
            // Dark status bar icons are used only outside night mode.
            val statusBarShow = !DisplayUtils.isNightMode(this@AboutActivity)
            statusBarDarkFont(statusBarShow)
            titleBar(back)
        }
    }

    override fun initView() {
        val binding = getBinding()
        // Fixed text; it does not follow the installed package version.
        val version = "Version 1.4.3"
        binding.versionText.text = version
    }
}
