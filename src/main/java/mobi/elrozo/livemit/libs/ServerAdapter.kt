/*
 * Builds a two-level list on the node adapter: each node's class picks its view type, and each
 * type has a provider that inflates and binds its row. Country rows show a flag and a name from
 * CountryUtil; server rows show the server's name, its ping and whether it is in use. Tapping a
 * country row expands or collapses it through the adapter.
 */
package mobi.elrozo.livemit.libs

import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import mobi.elrozo.livemit.pro.R
import mobi.elrozo.livemit.pro.app.adapter.node.ServerNode

/**
 * The server list: a row per country (CountryNode), which opens or closes its server rows (ServerNode).
 */
class ServerAdapter : BaseNodeAdapter() {
    init {
        addNodeProvider(CountryProvider())
        addNodeProvider(ServerProvider())
    }

    /**
     * Any node that is not a CountryNode gets the server type, so ServerNode is only checked
     * later, when the provider casts.
     */
    override fun getItemType(data: List<BaseNode>, position: Int): Int =
        if (data[position] is CountryNode) TYPE_COUNTRY else TYPE_SERVER

    // The list's item click listener takes the server rows; set after it, this one keeps the
    // country rows to opening and closing their servers.
    override fun bindViewClickListener(viewHolder: BaseViewHolder, viewType: Int) {
        super.bindViewClickListener(viewHolder, viewType)
        if (viewType != TYPE_COUNTRY) return
        viewHolder.itemView.setOnClickListener {
            // The position is read at tap time because rows shift as groups open and close;
            // NO_POSITION means the holder has no current position, and the tap is ignored.
            val position = viewHolder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) expandOrCollapse(position)
        }
    }

    private class CountryProvider : BaseNodeProvider() {
        override val itemViewType = TYPE_COUNTRY
        override val layoutId = R.layout.item_server_country

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            // This cast holds because only CountryNode rows get TYPE_COUNTRY.
            val country = (item as CountryNode).country
            helper.setImageResource(R.id.item_country_flag, CountryUtil.flagOf(country))
            helper.setText(R.id.item_country_name, CountryUtil.countryNameOf(country))
        }
    }

    private class ServerProvider : BaseNodeProvider() {
        override val itemViewType = TYPE_SERVER
        override val layoutId = R.layout.item_server_node

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            val server = item as ServerNode
            helper.setText(R.id.item_server_name, server.name)
            // The ping gets an ms suffix, so 42 shows as 42ms.
            helper.setText(R.id.item_server_ping, "${server.ping}ms")
            helper.getView<RadioButton>(R.id.item_server_used).isChecked = server.used
        }
    }

    private companion object {
        /**
         * These ids link getItemType to each provider's itemViewType, so they must stay distinct.
         */
        const val TYPE_COUNTRY = 1
        const val TYPE_SERVER = 2
    }
}
