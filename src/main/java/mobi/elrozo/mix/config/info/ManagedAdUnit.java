package mobi.elrozo.mix.config.info;

import mobi.elrozo.livemit.libs.AdUnitListener;
import mobi.elrozo.livemit.libs.l10;

/**
 * Adds only a performLoad hook, which every subclass must implement.
 */
public abstract class ManagedAdUnit extends AdUnit {
   public ManagedAdUnit(AdOptions adOptions, AdParameter parameter, AdUnitListener listener) {
      super(adOptions, parameter, listener);
      l10.e(adOptions, "adOptions");
      l10.e(parameter, "parameter");
      l10.e(listener, "listener");
   }

   public abstract void performLoad();
}
