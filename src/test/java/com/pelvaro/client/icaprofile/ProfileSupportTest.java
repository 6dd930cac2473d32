/*
 * Checks that ProfileSupport.getClientDimension derives the session size from Robolectric's
 * display metrics. It covers two cases: a ScreenPercent profile, and a profile whose desired
 * resolutions carry the full-screen value.
 */
package com.pelvaro.client.icaprofile;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.pelvaro.client.graphics.CtxDimension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session size that an ICA file asks for. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSupportTest {

    /** ScreenPercent and the full-screen markers size the session from the device's display. */
    @Test
    public void screenPercentAndFullScreenFollowTheDisplay() {
        DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
        LightweightICAProfile quarter = new LightweightICAProfile();
        // The 25 percent is applied to the area, so each side is halved; for example, a 1000x600
        // display gives 500x300, compared here by integer division.
        quarter.putProperty("ScreenPercent", "25");
        CtxDimension d = ProfileSupport.getClientDimension(quarter);
        assertEquals(display.widthPixels / 2, d.width);
        assertEquals(display.heightPixels / 2, d.height);

        LightweightICAProfile full = new LightweightICAProfile();
        full.putProperty("DesiredHRes", "4294967295");
        full.putProperty("DesiredVRes", "4294967295");
        d = ProfileSupport.getClientDimension(full);
        assertEquals(display.widthPixels, d.width);
        assertEquals(display.heightPixels, d.height);
    }
}
