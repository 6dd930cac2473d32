/*
 * Checks that FeedbackProvider.getInstance picks a provider subclass from the SDK string in
 * Build.VERSION, and that the device report text grows with the level. forSdk rewrites the static
 * SDK field and clears the cached m_provider, so the next getInstance call builds a fresh
 * provider. restore puts both back after each test.
 */
package com.pelvaro.client.feedbackproviders;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The feedback report's device information comes from the provider for the SDK level. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackProviderTest {

    /**
     * Captured when the test instance is built, before any forSdk call changes the field, so
     * restore can reset it.
     */
    private final String realSdk = Build.VERSION.SDK;

    private FeedbackProvider forSdk(String sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
        // Without clearing the cache, getInstance would return the provider built for the previous
        // SDK level.
        ReflectionHelpers.setStaticField(FeedbackProvider.class, "m_provider", null);
        return FeedbackProvider.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", realSdk);
        ReflectionHelpers.setStaticField(FeedbackProvider.class, "m_provider", null);
    }

    @Test(timeout = 30000)
    public void providerFollowsTheSdkLevel() {
        assertTrue(forSdk("3") instanceof CupcakeFeedbackProvider);
        // Relies on getInstance returning the provider cached by the forSdk call above, so no
        // context is passed.
        String text = FeedbackProvider.getInstance(null).getFeedbackInformationString();
        assertTrue(text.startsWith("Device Information\n\nBuild.BOARD="));
        assertTrue(text.contains("Version.SDK=3\n"));
        // The SDK 3 report has no manufacturer line; the SDK 5 check below expects one.
        assertFalse(text.contains("Build.MANUFACTURER="));

        assertTrue(forSdk("5") instanceof DonutFeedbackProvider);
        text = FeedbackProvider.getInstance(null).getFeedbackInformationString();
        assertTrue(text.contains("Build.MANUFACTURER=") && text.contains("Version.SDK=5\n"));

        assertTrue(forSdk("7") instanceof EclairFeedbackProvider);
        text = FeedbackProvider.getInstance(null).getFeedbackInformationString();
        assertTrue(text.contains("Version.SDK=7\nFEATURE_TOUCHSCREEN_MULTITOUCH="));

        // SDK 35, far above the other levels, still maps to the Froyo provider.
        assertTrue(forSdk("35") instanceof FroyoFeedbackProvider);
        text = FeedbackProvider.getInstance(null).getFeedbackInformationString();
        assertTrue(text.contains("Build.HARDWARE=") && text.contains("Version.SDK=35\n\nOther Android Features\n\n"));
    }

    @Test(timeout = 30000)
    public void oneProviderPerProcessWithItsCachedText() {
        Context app = RuntimeEnvironment.getApplication();
        FeedbackProvider first = forSdk("35");
        String text = first.getFeedbackInformationString();
        assertSame(first, FeedbackProvider.getInstance(app));
        // assertSame on the string expects the text to be built once and cached, not rebuilt on
        // each call.
        assertSame(text, first.getFeedbackInformationString());
    }
}
