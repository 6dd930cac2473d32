/*
 * Builds the most detailed cached feedback report, used for every SDK level not matched to another
 * provider. It adds CPU_ABI2, HARDWARE and RADIO to the device fields and places the multitouch
 * flag under its own "Other Android Features" heading. A Context from construction supplies the
 * PackageManager for that feature check. The text is built once into m_feedbackString and reused
 * afterwards.
 */
package com.pelvaro.client.feedbackproviders;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvaro.client.VERSION;

public class FroyoFeedbackProvider extends FeedbackProvider {
    
    /**
     * Kept only for the PackageManager lookup during the first report build.
     */
    private Context m_context;
    public FroyoFeedbackProvider(Context context) {
        super();
        m_context = context;
    }
    
    public String getFeedbackInformationString() {
        
        // Lazy build: the Build fields and the feature flag are read on the first call only.
        if (null == m_feedbackString) {
            
            StringBuilder sb = new StringBuilder();
            
            sb.append("Device Information\n\n");
            sb.append("Build.BOARD=").append(Build.BOARD).append("\n");
            sb.append("Build.BRAND=").append(Build.BRAND).append("\n");
            sb.append("Build.CPU_ABI=").append(Build.CPU_ABI).append("\n");
            sb.append("Build.CPU_ABI2=").append(Build.CPU_ABI2).append("\n");
            sb.append("Build.DEVICE=").append(Build.DEVICE).append("\n");
            sb.append("Build.DISPLAY=").append(Build.DISPLAY).append("\n");
            sb.append("Build.FINGERPRINT=").append(Build.FINGERPRINT).append("\n");
            sb.append("Build.HARDWARE=").append(Build.HARDWARE).append("\n");
            sb.append("Build.ID=").append(Build.ID).append("\n");
            sb.append("Build.MANUFACTURER=").append(Build.MANUFACTURER).append("\n");
            sb.append("Build.MODEL=").append(Build.MODEL).append("\n");
            sb.append("Build.PRODUCT=").append(Build.PRODUCT).append("\n");
            sb.append("Build.RADIO=").append(Build.RADIO).append("\n");
            sb.append("Build.TYPE=").append(Build.TYPE).append("\n\n");
                        
            sb.append("Android Operating System Version Information\n\n");
            sb.append("Version.INCREMENTAL=").append(Build.VERSION.INCREMENTAL).append("\n");
            sb.append("Version.RELEASE=").append(Build.VERSION.RELEASE).append("\n");
            // Ends without a newline; the "\n\n" before the next heading supplies the line break
            // and blank line.
            sb.append("Version.SDK=").append(Build.VERSION.SDK);
           
            m_feedbackString = sb.toString();
            
            PackageManager pm = m_context.getPackageManager();
            // Written into the report as true or false.
            boolean bMt = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
                        
            m_feedbackString += "\n\nOther Android Features\n\n";
            m_feedbackString += "FEATURE_TOUCHSCREEN_MULTITOUCH="+bMt+"\n\n";
            // The version line closes the report with no trailing newline.
            m_feedbackString += "Emass\ufffd\u037b\ufffd\ufffd\ufffd Version=" + VERSION.CR_VERSION_STRING;
        }
        
        return m_feedbackString;
    }
}
