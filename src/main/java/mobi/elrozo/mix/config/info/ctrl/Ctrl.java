/*
 * Holds the control settings for an ad type: four auto-load flags gated by a master switch,
 * counters for clicks, loads and fill, and reload and reshow cooldowns. @Keep tells the Android
 * build's code shrinker to retain this class and its members. update copies a whole settings set
 * from another instance in one call.
 */
package mobi.elrozo.mix.config.info.ctrl;

import androidx.annotation.Keep;

@Keep
public class Ctrl {
   private boolean autoLoad;
   private boolean autoLoad4Close;
   private boolean autoLoad4Ready;
   private boolean autoLoad4Show;
   /**
    * Master switch. While it is false, all four auto-load getters return false whatever their own
    * flags hold.
    */
   private boolean isSwitch;
   private int maxClickCounter;
   /**
    * maxFill defaults to 1 and maxLoadCounter to 50, while the other counters and cooldowns
    * default to 0.
    */
   private int maxFill = 1;
   private int maxLoadCounter = 50;
   private int reloadCoolSeconds;
   private int reshowCoolSeconds;

   public final boolean getAutoLoad() {
      // For example, with autoLoad true and isSwitch false this returns false. isSwitch() returns
      // the raw switch value.
      return this.isSwitch && this.autoLoad;
   }

   public final boolean getAutoLoad4Close() {
      return this.isSwitch && this.autoLoad4Close;
   }

   public final boolean getAutoLoad4Ready() {
      return this.isSwitch && this.autoLoad4Ready;
   }

   public final boolean getAutoLoad4Show() {
      return this.isSwitch && this.autoLoad4Show;
   }

   public final int getMaxClickCounter() {
      return this.maxClickCounter;
   }

   public final int getMaxFill() {
      return this.maxFill;
   }

   public final int getMaxLoadCounter() {
      return this.maxLoadCounter;
   }

   /**
    * Not final, unlike most accessors here, so a subclass may override it and update will pick up
    * the override.
    */
   public int getReloadCoolSeconds() {
      return this.reloadCoolSeconds;
   }

   public final int getReshowCoolSeconds() {
      return this.reshowCoolSeconds;
   }

   public final boolean isSwitch() {
      return this.isSwitch;
   }

   public final void setAutoLoad(boolean autoLoad) {
      this.autoLoad = autoLoad;
   }

   public final void setAutoLoad4Close(boolean autoLoad4Close) {
      this.autoLoad4Close = autoLoad4Close;
   }

   public final void setAutoLoad4Ready(boolean autoLoad4Ready) {
      this.autoLoad4Ready = autoLoad4Ready;
   }

   public final void setAutoLoad4Show(boolean autoLoad4Show) {
      this.autoLoad4Show = autoLoad4Show;
   }

   public final void setMaxClickCounter(int maxClickCounter) {
      this.maxClickCounter = maxClickCounter;
   }

   public final void setMaxFill(int maxFill) {
      this.maxFill = maxFill;
   }

   public final void setMaxLoadCounter(int maxLoadCounter) {
      this.maxLoadCounter = maxLoadCounter;
   }

   public void setReloadCoolSeconds(int reloadCoolSeconds) {
      this.reloadCoolSeconds = reloadCoolSeconds;
   }

   public final void setReshowCoolSeconds(int reshowCoolSeconds) {
      this.reshowCoolSeconds = reshowCoolSeconds;
   }

   public final void setSwitch(boolean isSwitch) {
      this.isSwitch = isSwitch;
   }

   /**
    * Copies every setting from another ctrl, such as the one parsed from the online config.
    */
   public void update(Ctrl source) {
      // Raw fields are copied rather than getter results, so the auto-load flags keep their stored
      // values even when the source's switch is off.
      this.autoLoad = source.autoLoad;
      this.autoLoad4Close = source.autoLoad4Close;
      this.autoLoad4Ready = source.autoLoad4Ready;
      this.autoLoad4Show = source.autoLoad4Show;
      this.isSwitch = source.isSwitch;
      this.maxClickCounter = source.maxClickCounter;
      this.maxFill = source.maxFill;
      this.maxLoadCounter = source.maxLoadCounter;
      // This is the only setting that goes through the getter and setter, so any subclass
      // overrides on either side take effect.
      this.setReloadCoolSeconds(source.getReloadCoolSeconds());
      this.reshowCoolSeconds = source.reshowCoolSeconds;
   }
}
