/*
 * Callbacks through which the ad handlers report one screen's ad outcomes, matched to the screen
 * by getActivityName.
 */
package mobi.elrozo.livemit.libs

/**
 * A screen's ears on the ad handlers: AdvertHandler tells the listener of the activity that asked
 * for the ad (by getActivityName, the activity's simple name).
 */
interface AdEventListener {
    fun getActivityName(): String

    fun onAdLoad(isSuccess: Boolean, adInfo: AdInfo)

    /**
     * Both arguments may be null, so a failure can arrive without any ad record or message.
     */
    fun onAdLoadFail(adInfo: AdInfo?, errMsg: String?)

    fun onAdShow(adInfo: AdInfo)

    fun onAdClose(adInfo: AdInfo, isReward: Boolean)

    fun onAdClick(adInfo: AdInfo)
}
