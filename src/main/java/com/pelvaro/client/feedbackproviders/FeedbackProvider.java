/*
 * Abstract base and factory for the feedback report providers. getInstance parses the OS SDK level
 * once and creates the matching subclass, which fills the shared m_feedbackString cache on its
 * first report request. Callers then only need getFeedbackInformationString.
 */
package com.pelvaro.client.feedbackproviders;

import android.content.Context;
import android.os.Build;

public abstract class FeedbackProvider {
    
    /**
     * Cache of the built report; null until a subclass builds it.
     */
    protected String m_feedbackString;
    
    protected FeedbackProvider() {
    }
    
    
    /**
     * Single provider for the process; once it is set, later getInstance calls ignore their
     * Context argument.
     */
    private static FeedbackProvider m_provider = null;
    public static FeedbackProvider getInstance(Context context) {
        
        // Levels 3, 4 to 6 and 7 get their own providers; every other value, including levels
        // below 3, gets the Froyo provider.
        if (null == m_provider) {
            // Build.VERSION.SDK is a string, so "7" parses to 7 and selects the Eclair provider; a
            // non-numeric value would make Integer.parseInt throw NumberFormatException.
            int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);
            if (3 == SDK_VERSION) {
                m_provider = new CupcakeFeedbackProvider();
            }
            else if (4 == SDK_VERSION ||
                     5 == SDK_VERSION ||
                     6 == SDK_VERSION) {
                m_provider = new DonutFeedbackProvider();
            }
            else if (7 == SDK_VERSION) {
                m_provider = new EclairFeedbackProvider(context);
            }
            else {
                // Future versions or ones we don't explicitly support right now.
                m_provider = new FroyoFeedbackProvider(context);
            }            
        }
        return m_provider;
    }
    
    /**
     * Returns the full report text for this device.
     */
    public abstract String getFeedbackInformationString();
}
