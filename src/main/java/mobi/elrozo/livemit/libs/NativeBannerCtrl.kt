package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.info.ctrl.Ctrl

/** The native banner ctrl of one group ("default" for the global one). */
class NativeBannerCtrl(val group: String = "") : Ctrl()
