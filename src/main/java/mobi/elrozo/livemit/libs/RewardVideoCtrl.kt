package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.info.ctrl.Ctrl

/** The rewarded video ctrl of one group ("default" for the global one). */
class RewardVideoCtrl(val group: String = "") : Ctrl()
