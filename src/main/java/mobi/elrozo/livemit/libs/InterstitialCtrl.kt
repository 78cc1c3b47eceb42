package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.info.ctrl.Ctrl

/** The interstitial ctrl of one group ("default" for the global one). */
class InterstitialCtrl(val group: String = "") : Ctrl()
