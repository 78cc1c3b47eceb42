package mobi.elrozo.livemit.pro.app.ui.activity

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ktx.immersionBar
import mobi.elrozo.livemit.libs.AllServersBinding
import mobi.elrozo.livemit.libs.DisplayUtils
import mobi.elrozo.livemit.libs.LifecycleScopes
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.livemit.libs.ServerAdapter
import mobi.elrozo.livemit.libs.ServerBaseAdapter
import mobi.elrozo.livemit.libs.SpConfig
import mobi.elrozo.livemit.libs.postAction
import mobi.elrozo.livemit.pro.app.adapter.node.ServerNode
import mobi.elrozo.livemit.pro.app.util.AppUtil
import mobi.elrozo.mix.widgets.AdmitAdView
import mobi.elrozo.toolkit.core.FlowBus
import mobi.elrozo.toolkit.widgets.RattingDialog

class AllServersActivity : LiveBaseActivity() {
    private val myBinding by lazy { AllServersBinding.inflate(layoutInflater) }
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ServerAdapter
    private val rateDialog: RattingDialog by lazy {
        RattingDialog()
    }
    private val servers: MutableList<Any> = mutableListOf()

    override fun getContentBinding(): AllServersBinding {
        return myBinding
    }

    override fun initToolBar() {
        val getBinding = myBinding

        val back = getBinding.liveToolbar
        setSupportActionBar(back)
        val bar = supportActionBar
        bar?.r(true)
        immersionBar {
            val statusBarShow = !DisplayUtils.isNightMode(this@AllServersActivity)
            statusBarDarkFont(statusBarShow)
            titleBar(back)
        }
        // Back shows the exit ad and then finishes the activity.
        registerBackPressed {
            showExitAd()
            finish()
        }
    }

    override fun getAdView(): AdmitAdView {
        return myBinding.adView
    }

    override fun initValue(savedInstanceState: Bundle?) {
        // Both ad flags take the same config value, and they are set before super.initValue is
        // called.
        withConfig { show ->
            nativeEnabled = show
            appOpenEnabled = show
        }
        super.initValue(savedInstanceState)
    }

    override fun initView() {
        recyclerView = myBinding.allServerRecycler
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ServerAdapter()
        adapter.setOnItemClickListener { adapter, view, position ->
            onServerClick(adapter, view, position)
        }
        // Cleared first so a repeated initView does not list servers twice.
        servers.clear()
        servers.addAll(AppUtil.getCServersMeta())
        // The list is given to the adapter before the adapter is attached to the RecyclerView.
        adapter.setList(servers)
        recyclerView.adapter = adapter
        val spConfig = SpConfig.of(this)
        val rattingShow = spConfig.shouldShowRating(false)
        // showNow commits the dialog fragment at once, under the tag "RattingDialog".
        if (rattingShow) rateDialog.showNow(supportFragmentManager, "RattingDialog")
    }

    private fun onServerClick(adapter: ServerBaseAdapter<*>, view: View, position: Int) {
        // The item is looked up from adapter.data when the posted action runs, not when the click
        // happens.
        postAction {
            val server = adapter.data[position]
            // Items that are not a ServerNode are ignored, and the activity stays open.
            if (server is ServerNode) {
                // The chosen node is posted on the "KEY_EVENT_SERVER_SELECTED" bus before the
                // activity finishes.
                FlowBus.getOrCreateBus("KEY_EVENT_SERVER_SELECTED")
                    .post(LifecycleScopes.scopeOf(this), server)
                finish()
            }
        }
    }

    /**
     * Hiding an ad triggers nothing here.
     */
    override fun onAdHidden() {
    }
}
