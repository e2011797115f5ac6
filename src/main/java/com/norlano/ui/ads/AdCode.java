package com.norlano.ui.ads;

import com.norlano.ui.ads.AdsHelperInterface.AdType;

import java.util.ArrayList;

public class AdCode {

    public String mAdsCode1;
    public String mAdsCode2;
    public int mId;
    public AdType mAdType;

    public AdCode(Enum id, String adcode, AdType adType) { // Constructor with single ad string and ad type, set adcode1 to the default publisher id
        // Matching is done by ordinal, so ids from different enums with the same position are
        // treated as the same.
        mId = id.ordinal();
        // The first code is set to this literal placeholder, not to a real publisher id.
        mAdsCode1 = "ADMOB_PUBLISHER_ID";
        mAdsCode2 = adcode;
        mAdType = adType;
    }

    public AdCode(Enum id, String adcode1, String adcode2, AdType adType) { // Constructor with both ad strings and ad type
        mId = id.ordinal();
        mAdsCode1 = adcode1;
        mAdsCode2 = adcode2;
        mAdType = adType;
    }

    public static String getAppId(String adMobPublisherId, String adMobAppId) { // Get the app id from publisher id and app suffix
        // Joins the two parts with "ca-app-pub-" in front and "~" between them, e.g. "123" and
        // "456" give "ca-app-pub-123~456".
        return "ca-app-pub-" + adMobPublisherId + "~" + adMobAppId;
    }

    public static AdCode[] getAdCodesSubarrayFromArray(AdCode[] adsArray, Enum[] ids) { // Find which ads are defined for enum screen ids
        ArrayList<AdCode> mAdCodes = new ArrayList<AdCode>();
        // The result keeps the order of ids, with at most one ad for each id: the first one found.
        for (int i = 0; i < ids.length; i++) { // Check all ads screens
            for (int j = 0; j < adsArray.length; j++) { // Check all ads
                // Null ids are skipped; an id with no matching ad adds nothing.
                if (ids[i] != null) {
                    if (adsArray[j].mId == ids[i].ordinal()) { // Find correct ad for defined ad screens
                        mAdCodes.add(adsArray[j]);
                        break;  // from j loop
                    }
                }
            }
        }
        return mAdCodes.toArray(new AdCode[mAdCodes.size()]);
    }

}
