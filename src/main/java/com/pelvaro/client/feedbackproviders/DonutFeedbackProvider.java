/*
 * Produces the same kind of cached feedback report as the SDK level 3 provider, adding
 * Build.CPU_ABI and Build.MANUFACTURER to the device section. FeedbackProvider.getInstance picks
 * it for SDK levels 4 through 6. The report is assembled once into m_feedbackString and returned
 * unchanged on every later call.
 */
package com.pelvaro.client.feedbackproviders;

import android.os.Build;

import com.pelvaro.client.VERSION;

public class DonutFeedbackProvider extends FeedbackProvider {
    public DonutFeedbackProvider() {
        super();
    }
    
    public String getFeedbackInformationString() {
        
        // Built lazily on the first call; the cached string is returned as-is afterwards, so
        // device values read once stay for the life of the instance.
        if (null == m_feedbackString) {
            
            StringBuilder sb = new StringBuilder();
            sb.append("Device Information\n\n");
            sb.append("Build.BOARD=").append(Build.BOARD).append("\n");
            sb.append("Build.BRAND=").append(Build.BRAND).append("\n");
            sb.append("Build.CPU_ABI=").append(Build.CPU_ABI).append("\n");
            sb.append("Build.DEVICE=").append(Build.DEVICE).append("\n");
            sb.append("Build.DISPLAY=").append(Build.DISPLAY).append("\n");
            sb.append("Build.FINGERPRINT=").append(Build.FINGERPRINT).append("\n");
            sb.append("Build.ID=").append(Build.ID).append("\n");
            sb.append("Build.MANUFACTURER=").append(Build.MANUFACTURER).append("\n");
            sb.append("Build.MODEL=").append(Build.MODEL).append("\n");
            sb.append("Build.PRODUCT=").append(Build.PRODUCT).append("\n");
            sb.append("Build.TYPE=").append(Build.TYPE).append("\n\n");
            
            sb.append("Android Operating System Version Information\n\n");
            sb.append("Version.INCREMENTAL=").append(Build.VERSION.INCREMENTAL).append("\n");
            sb.append("Version.RELEASE=").append(Build.VERSION.RELEASE).append("\n");
            sb.append("Version.SDK=").append(Build.VERSION.SDK).append("\n\n");
            
            // This label has two spaces before "Version=" where the other providers have one, so
            // anything matching the exact line text must allow for both.
            sb.append("Emass\ufffd\u037b\ufffd\ufffd\ufffd  Version=").append(VERSION.CR_VERSION_STRING);
            
            m_feedbackString = sb.toString();
        }
        
        return m_feedbackString;
    }

}
