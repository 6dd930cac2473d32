/*
 * Builds the cached feedback report chosen for SDK level 7: device build fields, OS version
 * values, whether the system reports the multitouch touchscreen feature, and the client version.
 * It needs a Context, kept from construction, to reach the PackageManager for the feature query.
 * The Build part is assembled with a StringBuilder and then extended by string concatenation.
 */
package com.pelvaro.client.feedbackproviders;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvaro.client.VERSION;

public class EclairFeedbackProvider extends FeedbackProvider {
	
    /**
     * Held for the provider's lifetime; used only during the first report build to obtain the
     * PackageManager.
     */
    private Context m_context;
    
    public EclairFeedbackProvider(Context context) {
        super();
        m_context = context;
    }
    
    public String getFeedbackInformationString() {
        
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
            // No newline after SDK here; the multitouch line appended below starts with its own
            // newline, so each value still lands on its own line.
            sb.append("Version.SDK=").append(Build.VERSION.SDK);
           
            // Assigned before the feature lines, so the later += calls extend this cached string
            // rather than a separate one.
            m_feedbackString = sb.toString();
            
            PackageManager pm = m_context.getPackageManager();
            // True when the device declares multitouch support; the boolean is written into the
            // text as "true" or "false".
            boolean bMt = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
            
            m_feedbackString += "\nFEATURE_TOUCHSCREEN_MULTITOUCH=" + bMt+"\n\n";
            m_feedbackString += "Emass\ufffd\u037b\ufffd\ufffd\ufffd Version=" + VERSION.CR_VERSION_STRING;
        }
        
        return m_feedbackString;
    }
}
