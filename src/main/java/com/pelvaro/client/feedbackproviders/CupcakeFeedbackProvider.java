/*
 * Builds, once per instance, a plain-text feedback report listing device build fields and OS
 * version values, ending with a client version line taken from VERSION.CR_VERSION_STRING.
 * FeedbackProvider.getInstance picks this provider for SDK level 3. The text is cached in the
 * inherited m_feedbackString, so later calls return the same string without rereading Build.
 */
package com.pelvaro.client.feedbackproviders;

import android.os.Build;

import com.pelvaro.client.VERSION;

public class CupcakeFeedbackProvider extends FeedbackProvider {
    public CupcakeFeedbackProvider() {
        super();
    }
    
    public String getFeedbackInformationString() {
        
        // The null check makes the report lazy: it is built on the first call and reused
        // afterwards, and nothing in this class resets it.
        if (null == m_feedbackString) {
            
            StringBuilder sb = new StringBuilder();
            sb.append("Device Information\n\n");
            sb.append("Build.BOARD=").append(Build.BOARD).append("\n");
            sb.append("Build.BRAND=").append(Build.BRAND).append("\n");
            sb.append("Build.DEVICE=").append(Build.DEVICE).append("\n");
            sb.append("Build.DISPLAY=").append(Build.DISPLAY).append("\n");
            sb.append("Build.FINGERPRINT=").append(Build.FINGERPRINT).append("\n");
            sb.append("Build.ID=").append(Build.ID).append("\n");
            sb.append("Build.MODEL=").append(Build.MODEL).append("\n");
            sb.append("Build.PRODUCT=").append(Build.PRODUCT).append("\n");
            // The double newline after TYPE leaves a blank line before the next section heading.
            sb.append("Build.TYPE=").append(Build.TYPE).append("\n\n");
            
            sb.append("Android Operating System Version Information\n\n");
            sb.append("Version.INCREMENTAL=").append(Build.VERSION.INCREMENTAL).append("\n");
            sb.append("Version.RELEASE=").append(Build.VERSION.RELEASE).append("\n");
            sb.append("Version.SDK=").append(Build.VERSION.SDK).append("\n\n");
            
            // No trailing newline follows, so the version value ends the report.
            sb.append("Emass\ufffd\u037b\ufffd\ufffd\ufffd Version=").append(VERSION.CR_VERSION_STRING);
            
            m_feedbackString = sb.toString();
        }
        
        return m_feedbackString;
    }

}
