/*
 * Stand-in for the ad SDK (not rebuilt here): the rewarded ad's callbacks, under the names the app
 * overrides. r() is the close callback.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewarded(RewardItem rewardItem);

    void o();

    void p();

    void q();

    void r();

    void s();

    void t();

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
