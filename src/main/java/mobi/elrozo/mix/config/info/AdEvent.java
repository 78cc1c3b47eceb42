/*
 * Names the ad lifecycle events, from a load request through show, click and close to a paid
 * event.
 */
package mobi.elrozo.mix.config.info;

/**
 * An ad event record's kinds; the counters and Analytics key on EventType names.
 */
public final class AdEvent {
   /**
    * Declaration order fixes each ordinal, so add new events after E_AD_PAID.
    */
   public enum EventType {
      E_AD_LOAD,
      E_AD_LOAD_SUCCESS,
      E_AD_LOAD_FAIL,
      E_AD_CLICK,
      E_AD_SHOW,
      E_AD_SHOW_REUSABLE,
      E_AD_SHOW_FAIL,
      E_AD_CLOSE,
      E_AD_PAID;
   }
}
