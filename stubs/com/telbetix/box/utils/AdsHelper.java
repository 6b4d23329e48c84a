package com.telbetix.box.utils;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad service, which no registry serves to this build: it shows no ads and only
 * lets the screens run.
 */
public class AdsHelper {

	public enum AdType {
		Banner
	}

	public enum AdViewLifeCycleState {
		Resume, Pause, Destroy
	}

	public AdsHelper(Activity activity) {
	}

	public void initializeAds(AdType adType, View adView, int bannerAdsId, int interstitialAdsId) {
	}

	public void setAdViewLifeCycleState(AdViewLifeCycleState state) {
	}
}
