/*
 * Describes one selectable VPN server as a tree node for the adapter library, passed between
 * components by Parcel or Serializable. Only the six constructor values cross a Parcel; the
 * mutable flags and ping stay local to each instance.
 */
package mobi.elrozo.livemit.pro.app.adapter.node

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import java.io.Serializable
import com.chad.library.adapter.base.entity.node.BaseNode

@Keep
data class ServerNode(
    val country: String,
    val city: String,
    val name: String,
    val ip: String,
    val port: Int,
    val type: Int = 1
) : BaseNode(), Serializable, Parcelable {

    @Keep
    override var childNode: MutableList<BaseNode>? = null

    var recommend = false
    var used = false
    var ping = 20

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match the reads in createFromParcel; recommend, used, ping and childNode
     * are not written, so a parcelled copy comes back with false, false, 20 and null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(country)
        dest.writeString(city)
        dest.writeString(name)
        dest.writeString(ip)
        dest.writeInt(port)
        dest.writeInt(type)
    }

    companion object CREATOR : Parcelable.Creator<ServerNode> {

        override fun createFromParcel(parcel: Parcel): ServerNode {
            return ServerNode(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<ServerNode?> {
            return arrayOfNulls(size)
        }
    }

}
