package mobi.elrozo.livemit.libs

import mobi.elrozo.mix.config.info.ctrl.Ctrl

/** The app-open (splash) ctrl of one group ("default" for the global one). */
class SplashCtrl(val group: String = "") : Ctrl()
