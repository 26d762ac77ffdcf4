/*
 * Unit checks of TvGuidUtils rules with no SDK start: which guid records count as valid, and how
 * long a FETCHING marker's time stamp holds off a fetch. common builds a TvGuidInfoCommon from its
 * three fields so each case changes one of them.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Guid validity and the FETCHING window. */
@RunWith(RobolectricTestRunner.class)
public class TvGuidRulesTest {

    private static TvGuidInfoCommon common(String guid, String secret, String state) {
        TvGuidInfoCommon info = new TvGuidInfoCommon();
        info.mGuid = guid;
        info.mSecret = secret;
        info.mState = state;
        return info;
    }

    @Test
    public void guidNeedsNonZeroGuidAndSecret() {
        assertTrue(TvGuidUtils.isValidGuid(common("0123456789abcdef0123456789abcdef", "s", "")));
        assertFalse(TvGuidUtils.isValidGuid(common("00000000000000000000000000000000", "s", "")));
        // An empty secret makes an otherwise valid guid invalid.
        assertFalse(TvGuidUtils.isValidGuid(common("0123456789abcdef0123456789abcdef", "", "")));
        // The cast picks the TvGuidInfoPrivate overload of isValidGuid; null is invalid.
        assertFalse(TvGuidUtils.isValidGuid((TvGuidInfoPrivate) null));
        // A FETCHING marker is a fetch state, not a guid.
        TvGuidInfoCommon marker = TvGuidUtils.makeFetchingCommonInfoBySendReq();
        assertFalse(TvGuidUtils.isValidGuid(marker));
        assertTrue(TvGuidUtils.isValidFetchingGuidInfo(marker));
    }

    @Test
    public void fetchingMarkerHoldsOffOnlyForItsWindow() {
        long now = System.currentTimeMillis();
        // A stamp one second old is inside the window.
        assertTrue(TvGuidUtils.isFetchingTimeStampValid(now - 1000));
        // A stamp one second past FETCHING_VALID_WINDOW_MS is outside it.
        assertFalse(TvGuidUtils.isFetchingTimeStampValid(now - TvGuidUtils.FETCHING_VALID_WINDOW_MS - 1000));
        // A stamp one minute in the future is also rejected, so the window only counts backwards
        // from now.
        assertFalse(TvGuidUtils.isFetchingTimeStampValid(now + 60 * 1000));
    }
}
