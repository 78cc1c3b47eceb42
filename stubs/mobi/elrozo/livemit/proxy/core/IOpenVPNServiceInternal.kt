// Stand-in for the OpenVPN client's service interface (an AIDL interface): an OpenVPN client and its
// tunnel device can't run here. The service runs in the app's process, so the binder is only ever
// used locally and no cross-process proxy is needed.
package mobi.elrozo.livemit.proxy.core

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException

interface IOpenVPNServiceInternal : IInterface {
    @Throws(RemoteException::class)
    fun stopVPN(replaceConnection: Boolean): Boolean

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "mobi.elrozo.livemit.proxy.core.IOpenVPNServiceInternal"

            /**
             * Null for a binder from another process.
             */
            fun asInterface(binder: IBinder?): IOpenVPNServiceInternal? {
                // An AIDL-generated asInterface would wrap a remote binder in a proxy instead of
                // returning null.
                return binder?.queryLocalInterface(DESCRIPTOR) as? IOpenVPNServiceInternal
            }
        }
    }
}
