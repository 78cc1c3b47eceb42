/*
 * Base class for a single ad instance that tracks its lifecycle state, load time, show count and a
 * weakly held listener. Each notify method copies adNetwork and loadLatencyMillis into the current
 * AdOptions, updates status and then forwards the event to the listener if it is still reachable.
 * Subclasses supply the loading itself and call these notify methods as events arrive. rebind
 * swaps in new options and a new listener without resetting any lifecycle state, and isExpired
 * decides whether the unit can still be used.
 */
package mobi.elrozo.mix.config.info;

import java.lang.ref.WeakReference;
import java.util.Objects;

import mobi.elrozo.livemit.libs.AdUnitListener;

public abstract class AdUnit {
   public final String adType;
   public final AdParameter parameter;
   public AdOptions options;
   /**
    * Held weakly so the unit does not keep the listener alive. Once the listener is collected,
    * every callback is skipped silently.
    */
   public WeakReference<AdUnitListener> listenerRef;
   /**
    * Every notify method and markDestroyed report this value as the ad network until setAdNetwork
    * replaces it.
    */
   public String adNetwork = "UN_STRING";
   public Object userData;
   /**
    * Increased only by notifyShown, once per show.
    */
   public int showCount;
   /**
    * Stamped by notifyLoadSuccess. It stays 0 until the first successful load, so isExpired
    * reports true before any load.
    */
   public long lastLoadTime;
   /**
    * 0 means the unit has never been shown. It is set on the first show and not changed
    * afterwards.
    */
   public long firstShowTime;
   public AdUnit.AdStatus status;
   /**
    * When true, isExpired returns true whatever the unit's age or status.
    */
   public boolean forceExpired;
   /**
    * Copied into the options by every notify method, so the listener can read it from there.
    */
   public long loadLatencyMillis;

   /**
    * All three arguments must be non-null. adType is read from parameter once and never changes,
    * and status starts as CREATED.
    */
   public AdUnit(AdOptions adOptions, AdParameter parameter, AdUnitListener listener) {
      Objects.requireNonNull(adOptions, "adOptions");
      Objects.requireNonNull(parameter, "parameter");
      Objects.requireNonNull(listener, "listener");
      this.options = adOptions;
      this.parameter = parameter;
      this.adType = this.parameter.getType();
      this.status = AdUnit.AdStatus.CREATED;
      this.listenerRef = new WeakReference<>(listener);
   }

   public final WeakReference<AdUnitListener> getListenerRef() {
      return this.listenerRef;
   }

   public final AdOptions getOptions() {
      return this.options;
   }

   public final Object getUserData() {
      return this.userData;
   }

   /**
    * Follows the current options, so the key changes after rebind.
    */
   public final String getOptionsKey() {
      return this.options.getPlacement();
   }

   public final int getShowCount() {
      return this.showCount;
   }

   public final AdUnit.AdStatus getStatus() {
      return this.status;
   }

   public final AdParameter getParameter() {
      return this.parameter;
   }

   // A loaded ad is considered stale 50 minutes after loading.
   public boolean isExpired() {
      // 3000000 ms is 50 minutes. For example, a unit loaded at time t is still fresh at t+3000000
      // and expired at t+3000001. With lastLoadTime still 0, the age test is true right away.
      return this.forceExpired || this.status == AdUnit.AdStatus.DESTROYED || System.currentTimeMillis() - this.lastLoadTime > 3000000L;
   }

   public final boolean isShown() {
      return this.showCount > 0;
   }

   public void notifyDestroyed() {
      // Options are updated before the listener is called, so the listener sees the current
      // network and loadLatencyMillis.
      this.options.setAdNetwork(this.adNetwork);
      this.options.setLoadLatencyMillis(this.loadLatencyMillis);
      this.status = AdUnit.AdStatus.DESTROYED;
      AdUnitListener listener = this.listenerRef.get();
      if (listener != null) {
         listener.onAdClick(this.options, this.parameter);
      }

   }

   /**
    * A dismissed unit is set to DESTROYED, which also makes isExpired true. The listener's
    * onAdClosed is then called with false as its third argument.
    */
   public void notifyDismissed() {
      this.options.setAdNetwork(this.adNetwork);
      this.options.setLoadLatencyMillis(this.loadLatencyMillis);
      this.status = AdUnit.AdStatus.DESTROYED;
      AdUnitListener listener = this.listenerRef.get();
      if (listener != null) {
         listener.onAdClosed(this.options, this.parameter, false);
      }

   }

   /**
    * Performs the same steps as notifyLoadFailure. lastLoadTime is left unchanged, so a failed
    * load does not refresh the unit's age.
    */
   public void notifyLoadFailed(String error) {
      this.options.setAdNetwork(this.adNetwork);
      this.options.setLoadLatencyMillis(this.loadLatencyMillis);
      this.status = AdUnit.AdStatus.LOAD_FAIL;
      AdUnitListener listener = this.listenerRef.get();
      if (listener != null) {
         listener.onAdLoadFailed(this.options, this.parameter, error);
      }

   }

   /**
    * lastLoadTime is stamped before the listener runs, so a listener that checks isExpired sees a
    * fresh unit.
    */
   public void notifyLoadSuccess() {
      this.options.setAdNetwork(this.adNetwork);
      this.options.setLoadLatencyMillis(this.loadLatencyMillis);
      this.status = AdUnit.AdStatus.LOAD_SUCCESS;
      this.lastLoadTime = System.currentTimeMillis();
      AdUnitListener listener = this.listenerRef.get();
      if (listener != null) {
         listener.onAdLoaded(this.options, this.parameter);
      }

   }

   // Marks the unit destroyed without notifying the listener.
   public void markDestroyed() {
      this.options.setAdNetwork(this.adNetwork);
      this.options.setLoadLatencyMillis(this.loadLatencyMillis);
      this.status = AdUnit.AdStatus.DESTROYED;
   }

   /**
    * setAdUnitShowOnce receives whether the unit had been shown before this call: false on the
    * first show and true on later ones. showCount is then increased, so after the first show the
    * listener sees a count of 1.
    */
   public void notifyShown() {
      this.options.setAdNetwork(this.adNetwork);
      this.options.setLoadLatencyMillis(this.loadLatencyMillis);
      this.status = AdUnit.AdStatus.SHOWING;
      if (this.firstShowTime == 0L) {
         this.firstShowTime = System.currentTimeMillis();
      }

      boolean shownBefore = this.showCount > 0;
      this.options.setAdUnitShowOnce(shownBefore);
      ++this.showCount;
      AdUnitListener listener = this.listenerRef.get();
      if (listener != null) {
         listener.onAdShown(this.options, this.parameter);
      }

   }

   public void notifyLoadFailure(String error) {
      this.options.setAdNetwork(this.adNetwork);
      this.options.setLoadLatencyMillis(this.loadLatencyMillis);
      this.status = AdUnit.AdStatus.LOAD_FAIL;
      AdUnitListener listener = this.listenerRef.get();
      if (listener != null) {
         listener.onAdLoadFailed(this.options, this.parameter, error);
      }

   }

   /**
    * Only forwards the event to the listener. Status and the options fields are left unchanged.
    */
   public void notifyRevenue(AdRevenueValue adRevenueValue) {
      Objects.requireNonNull(adRevenueValue, "adRevenueValue");
      AdUnitListener listener = this.listenerRef.get();
      if (listener != null) {
         listener.onAdPaid(this.options, this.parameter, adRevenueValue);
      }

   }

   /**
    * Empty hook that subclasses may override.
    */
   public void onCleanup() {
   }

   public void onPreload() {
   }

   /**
    * Replaces the options and the listener but keeps status, showCount and lastLoadTime. A loaded
    * unit therefore keeps its age and load result under the new options.
    */
   public final void rebind(AdOptions adOptions, AdUnitListener listener) {
      Objects.requireNonNull(adOptions, "adOptions");
      Objects.requireNonNull(listener, "listener");
      this.options = adOptions;
      this.listenerRef = new WeakReference<>(listener);
   }

   public void setForceExpired(boolean forceExpired) {
      this.forceExpired = forceExpired;
   }

   public final void setLoadLatencyMillis(long loadLatencyMillis) {
      this.loadLatencyMillis = loadLatencyMillis;
   }

   public final void setStatus(AdUnit.AdStatus status) {
      Objects.requireNonNull(status, "status");
      this.status = status;
   }

   public final void setAdNetwork(String adNetwork) {
      Objects.requireNonNull(adNetwork, "adNetwork");
      this.adNetwork = adNetwork;
   }

   public final void setUserData(Object userData) {
      this.userData = userData;
   }

   /**
    * Unlike markDestroyed, this sets DESTROYED without copying the network or latency into the
    * options.
    */
   public void forceDestroy() {
      this.status = AdUnit.AdStatus.DESTROYED;
   }

   /**
    * No method in this class assigns LOADING; it can only be set through setStatus.
    */
   public static enum AdStatus {
      CREATED,
      LOADING,
      LOAD_SUCCESS,
      LOAD_FAIL,
      SHOWING,
      DESTROYED;
   }
}
