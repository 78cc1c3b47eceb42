/*
 * Binds a list of strings to rows inflated from ItemConnectBoostBinding, one string per row by
 * position.
 */
package mobi.elrozo.livemit.libs

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The boost screen's rows: one line of text each, from [items] as the screen fills it.
 */
class ConnectAdapter(private val context: Context, private val items: MutableList<String>) :
    RecyclerView.Adapter<ConnectAdapter.Holder>() {

    class Holder(val binding: ItemConnectBoostBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Inflates with the adapter's context rather than the parent's.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemConnectBoostBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        /**
         * Reads items live, so the screen must call a notify method after changing the list for
         * the rows to update.
         */
        holder.binding.itemBoostText.text = items[position]
    }

    override fun getItemCount(): Int = items.size
}
