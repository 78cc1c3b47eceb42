/*
 * A tree node for one country whose servers go in childNode. Only country is a constructor
 * property, so equals and hashCode ignore the children.
 */
package mobi.elrozo.livemit.libs

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode

/**
 * A country of the server list, expanding to its servers. Equal by country, so servers can be
 * grouped under it.
 */
data class CountryNode(val country: String) : BaseExpandNode() {
    override val childNode: MutableList<BaseNode> = mutableListOf()
}
