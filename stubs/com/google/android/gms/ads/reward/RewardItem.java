// Stand-in for the ad service's RewardItem: the reward handed to onRewarded.
package com.google.android.gms.ads.reward;

/**
 * There is no getType or getAmount here.
 */
public interface RewardItem {
}
