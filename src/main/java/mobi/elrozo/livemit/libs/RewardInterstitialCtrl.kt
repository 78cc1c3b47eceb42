package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.info.ctrl.Ctrl

/** The rewarded interstitial ctrl of one group ("default" for the global one). */
class RewardInterstitialCtrl(val group: String = "") : Ctrl()
