/*
 * Gives an ad view what it needs of its screen's ad session beyond IAdmitAD: a getter for the host
 * activity, that screen's per-type switches, and whether the ad SDK has finished initializing.
 */
package mobi.elrozo.mix.widgets

import androidx.appcompat.app.AppCompatActivity
import mobi.elrozo.mix.config.info.AdPloyConfig
import mobi.elrozo.mix.core.IAdmitAD

/**
 * What an ad view needs of its screen's ad session (AdmitInstance).
 */
interface MixAdApi : IAdmitAD {
    val getActivity: () -> AppCompatActivity

    /** The screen's per-type ad switches. */
    val mPloyConfig: AdPloyConfig

    fun isSdkInitialized(): Boolean
}
