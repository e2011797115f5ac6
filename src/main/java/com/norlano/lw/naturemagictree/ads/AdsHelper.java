/*
 * Ad helper for this app that keeps the inherited dummy behavior and ignores both constructor
 * arguments.
 */
package com.norlano.lw.naturemagictree.ads;

import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperDummy;
import com.norlano.ui.ads.AdsHelperInterface;

/**
 * Ads helper that shows no ads.
 */
public class AdsHelper extends AdsHelperDummy {

	public AdsHelper(AdsActionsInterface mActionsDelegate, AdsHelperInterface.AdScreen screen) {
		super();
	}

}
