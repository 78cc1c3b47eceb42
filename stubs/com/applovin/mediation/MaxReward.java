// Stand-in for the AppLovin MAX SDK (no network): the reward a rewarded ad grants.
package com.applovin.mediation;

/**
 * No label or amount here, unlike the SDK's reward.
 */
public class MaxReward {
}
