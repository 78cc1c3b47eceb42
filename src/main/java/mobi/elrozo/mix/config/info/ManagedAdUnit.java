/*
 * AdUnit variant that adds one abstract hook, performLoad, which each subclass implements to start
 * loading an ad.
 */
package mobi.elrozo.mix.config.info;

import mobi.elrozo.livemit.libs.AdUnitListener;

public abstract class ManagedAdUnit extends AdUnit {
   public ManagedAdUnit(AdOptions adOptions, AdParameter parameter, AdUnitListener listener) {
      super(adOptions, parameter, listener);
   }

   public abstract void performLoad();
}
