/*
 * Lists servers and hands the chosen one back through an event bus. On view setup the list is
 * rebuilt from AppUtil.countryNodes and shown through a ServerAdapter. A tap that lands on a
 * ServerNode is published under the key KEY_EVENT_SERVER_SELECTED, and then the screen closes.
 * Leaving by back runs showInterOnce before finishing, and the ployConfig result switches the
 * native ad slots on or off.
 */
package mobi.elrozo.livemit.pro.app.ui.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.gyf.immersionbar.ktx.immersionBar
import mobi.elrozo.livemit.libs.AllServersBinding
import mobi.elrozo.livemit.libs.LiveBaseActivity
import mobi.elrozo.livemit.libs.ServerAdapter
import mobi.elrozo.toolkit.config.Configs
import mobi.elrozo.livemit.pro.app.adapter.node.ServerNode
import mobi.elrozo.livemit.pro.app.util.AppUtil
import mobi.elrozo.mix.widgets.AdmitAdView
import mobi.elrozo.toolkit.core.FlowBus
import mobi.elrozo.toolkit.widgets.RattingDialog

class AllServersActivity : LiveBaseActivity() {
    override val myBinding by lazy { AllServersBinding.inflate(layoutInflater) }
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ServerAdapter
    private val rateDialog: RattingDialog by lazy {
        RattingDialog()
    }
    private val servers: MutableList<BaseNode> = mutableListOf()

    fun getContentBinding(): AllServersBinding {
        return myBinding
    }

    override fun onInitToolBar() {
        val toolbar = myBinding.liveToolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        immersionBar {
            statusBarDarkFont(!Configs.getOrCreate(this@AllServersActivity).isDarkMode)
            titleBar(toolbar)
        }
        registerBackPressed {
            showInterOnce()
            finish()
        }
    }

    override fun getPrimaryAdView(): AdmitAdView {
        return myBinding.adView
    }

    override fun onInitValue(savedInstanceState: Bundle?) {
        // The same flag from ployConfig drives both the native and the native banner slots, and
        // both are set before the base class setup runs.
        ployConfig { show ->
            setNativeEnabled(show)
            setNativeBannerEnabled(show)
        }
        super.onInitValue(savedInstanceState)
    }

    override fun onInitView() {
        recyclerView = myBinding.allServerRecycler
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ServerAdapter()
        adapter.setOnItemClickListener { adapter, view, position ->
            onServerClick(adapter, view, position)
        }
        // Clearing first keeps the list from doubling if the view is set up again; the adapter
        // receives this same list object.
        servers.clear()
        servers.addAll(AppUtil.countryNodes)
        adapter.setList(servers)
        recyclerView.adapter = adapter
        // The rating prompt is shown at once, during view setup, whenever the config reports that
        // a reminder is due.
        if (Configs.getOrCreate(this).shouldRemindComment(false)) rateDialog.showNow(supportFragmentManager, "RattingDialog")
    }

    private fun onServerClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The lookup is deferred through the recycler's message queue. Only ServerNode items are
        // published, so a tap on any other node type leaves the screen open.
        recyclerView.post {
            val server = adapter.data[position]
            if (server is ServerNode) {
                FlowBus.getOrCreateBus<ServerNode>("KEY_EVENT_SERVER_SELECTED")
                    .post(lifecycleScope, server)
                finish()
            }
        }
    }

    fun onAdHidden() {
    }
}
