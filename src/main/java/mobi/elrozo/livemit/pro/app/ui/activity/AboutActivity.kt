/*
 * Shows an about screen: the toolbar becomes the action bar with an up arrow, the status bar uses
 * dark icons only when the saved config is not in dark mode, and the view writes a fixed version
 * string into the version label.
 */
package mobi.elrozo.livemit.pro.app.ui.activity

import com.gyf.immersionbar.ktx.immersionBar
import mobi.elrozo.livemit.libs.AboutBinding
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.toolkit.config.Configs

class AboutActivity : LiveBaseActivity() {
    override val myBinding by lazy { AboutBinding.inflate(layoutInflater) }

    private fun getBinding(): AboutBinding {
        return myBinding
    }

    override fun onInitToolBar() {

        val binding = getBinding()

        val toolbar = binding.liveToolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        immersionBar {
            statusBarDarkFont(!Configs.getOrCreate(this@AboutActivity).isDarkMode)
            titleBar(toolbar)
        }
    }

    override fun onInitView() {
        val binding = getBinding()
        binding.versionText.text = "Version 1.4.3"
    }
}
