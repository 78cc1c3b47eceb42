/*
 * Immutable record of one paid-ad event, built once through a constructor that rejects null for
 * every reference argument and then exposed through plain getters and a log string. The nested
 * Companion holds two static mappers that turn an integer code or a text label into AdPrecision.
 * Any input they do not recognise gives UNKNOWN rather than an error.
 */
package mobi.elrozo.mix.config.info;

import java.util.Objects;

public final class AdRevenueValue {
   /**
    * Shared instance of the nested helper. Its two methods are static, so they can be called
    * either through this instance or through the class name.
    */
   public static final AdRevenueValue.Companion Companion = new AdRevenueValue.Companion();
   public final String adFormat;
   public final String adPlatform;
   public final String adSourceId;
   public final String adSourceInstanceId;
   public final String adSourceInstanceName;
   public final String adSourceName;
   public final String adUnitId;
   public final String countryCode;
   public final String currencyCode;
   public final double ecpm;
   public final long latencyMillis;
   public final String networkName;
   public final String placement;
   /**
    * How the revenue figure was obtained. The Companion mappers turn raw codes or labels into this
    * enum.
    */
   public final AdRevenueValue.AdPrecision precisionType;
   public final String responseId;
   /**
    * Amount stored as a plain double, with its currency given by currencyCode.
    */
   public final double revenue;
   public final String testName;

   /**
    * Each String argument and precisionType must be non-null, or a NullPointerException carrying
    * the parameter name is thrown. The long and double arguments are stored unchecked, so zero or
    * negative values are accepted.
    */
   public AdRevenueValue(String adPlatform, String adUnitId, String adFormat, String placement, String countryCode, String testName, String responseId, String networkName, String adSourceId, String adSourceName, String adSourceInstanceId, String adSourceInstanceName, long latencyMillis, double ecpm, double revenue, String currencyCode, AdRevenueValue.AdPrecision precisionType) {
      Objects.requireNonNull(adPlatform, "adPlatform");
      Objects.requireNonNull(adUnitId, "adUnitId");
      Objects.requireNonNull(adFormat, "adFormat");
      Objects.requireNonNull(placement, "placement");
      Objects.requireNonNull(countryCode, "countryCode");
      Objects.requireNonNull(testName, "testName");
      Objects.requireNonNull(responseId, "responseId");
      Objects.requireNonNull(networkName, "networkName");
      Objects.requireNonNull(adSourceId, "adSourceId");
      Objects.requireNonNull(adSourceName, "adSourceName");
      Objects.requireNonNull(adSourceInstanceId, "adSourceInstanceId");
      Objects.requireNonNull(adSourceInstanceName, "adSourceInstanceName");
      Objects.requireNonNull(currencyCode, "currencyCode");
      Objects.requireNonNull(precisionType, "precisionType");
      this.adPlatform = adPlatform;
      this.adUnitId = adUnitId;
      this.adFormat = adFormat;
      this.placement = placement;
      this.countryCode = countryCode;
      this.testName = testName;
      this.responseId = responseId;
      this.networkName = networkName;
      this.adSourceId = adSourceId;
      this.adSourceName = adSourceName;
      this.adSourceInstanceId = adSourceInstanceId;
      this.adSourceInstanceName = adSourceInstanceName;
      this.latencyMillis = latencyMillis;
      this.ecpm = ecpm;
      this.revenue = revenue;
      this.currencyCode = currencyCode;
      this.precisionType = precisionType;
   }

   public final String getAdFormat() {
      return this.adFormat;
   }

   public final String getAdSourceId() {
      return this.adSourceId;
   }

   public final String getAdSourceInstanceId() {
      return this.adSourceInstanceId;
   }

   public final String getAdSourceInstanceName() {
      return this.adSourceInstanceName;
   }

   public final String getAdSourceName() {
      return this.adSourceName;
   }

   public final String getAdUnitId() {
      return this.adUnitId;
   }

   public final String getCountryCode() {
      return this.countryCode;
   }

   public final String getCurrencyCode() {
      return this.currencyCode;
   }

   public final double getEcpm() {
      return this.ecpm;
   }

   public final long getLatencyMillis() {
      return this.latencyMillis;
   }

   public final String getNetworkName() {
      return this.networkName;
   }

   public final String getPlacement() {
      return this.placement;
   }

   public final AdRevenueValue.AdPrecision getPrecisionType() {
      return this.precisionType;
   }

   public final String getResponseId() {
      return this.responseId;
   }

   public final double getRevenue() {
      return this.revenue;
   }

   public final String getTestName() {
      return this.testName;
   }

   @Override
   public String toString() {
      // The log text covers most fields, but adPlatform and countryCode are not part of it.
      return "AdValue ==> [adUnitId," + this.adUnitId + ", adFormat:" + this.adFormat + ", placement:" + this.placement + ", testName:" + this.testName + ", responseId:" + this.responseId + ", networkName:" + this.networkName + " , adSourceId:" + this.adSourceId + ", adSourceName:" + this.adSourceName + ", adSourceInstanceId:" + this.adSourceInstanceId + ", adSourceInstanceName:" + this.adSourceInstanceName + ", latencyMillis:" + this.latencyMillis + ", ecpm:" + this.ecpm + " ,revenue:" + this.revenue + ", currencyCode:" + this.currencyCode + " ], precisionType:" + this.precisionType;
   }

   public static enum AdPrecision {
      UNKNOWN,
      ESTIMATED,
      PUBLISHER_PROVIDED,
      PRECISE;
   }

   public static final class Companion {
      public Companion() {
      }

      /**
       * Maps 1 to ESTIMATED, 2 to PUBLISHER_PROVIDED and 3 to PRECISE, and any other value (for
       * example 0, -1 or 4) to UNKNOWN. Each code equals the ordinal of the constant it returns,
       * so 2 gives the constant at index 2.
       */
      public static AdRevenueValue.AdPrecision fromInt(int value) {
         AdRevenueValue.AdPrecision precision;
         if (value != 1) {
            if (value != 2) {
               if (value != 3) {
                  precision = AdRevenueValue.AdPrecision.UNKNOWN;
               } else {
                  precision = AdRevenueValue.AdPrecision.PRECISE;
               }
            } else {
               precision = AdRevenueValue.AdPrecision.PUBLISHER_PROVIDED;
            }
         } else {
            precision = AdRevenueValue.AdPrecision.ESTIMATED;
         }

         return precision;
      }

      /**
       * Only the exact lower-case labels "estimated", "exact" and "publisher_defined" are
       * recognised. Any other text, including a different case or an empty string, yields UNKNOWN,
       * while null throws.
       */
      public static AdRevenueValue.AdPrecision parsePrecision(String revenuePrecision) {
         Objects.requireNonNull(revenuePrecision, "revenuePrecision");
         // The hash comparison only narrows the candidates, and equals makes the final decision. A
         // different string that happens to share a hash therefore still falls through to UNKNOWN.
         int hashCode = revenuePrecision.hashCode();
         if (hashCode != -623607748) {
            if (hashCode != 96946943) {
               if (hashCode == 655944390 && revenuePrecision.equals("publisher_defined")) {
                  return AdRevenueValue.AdPrecision.PUBLISHER_PROVIDED;
               }
            } else if (revenuePrecision.equals("exact")) {
               return AdRevenueValue.AdPrecision.PRECISE;
            }
         } else if (revenuePrecision.equals("estimated")) {
            return AdRevenueValue.AdPrecision.ESTIMATED;
         }

         return AdRevenueValue.AdPrecision.UNKNOWN;
      }
   }
}
