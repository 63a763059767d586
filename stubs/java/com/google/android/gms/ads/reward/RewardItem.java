/*
 * Stand-in for the ad SDK (not rebuilt here): the reward handed to onRewarded.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
