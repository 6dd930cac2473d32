/*
 * An IOException that carries a resource key for its message, an optional overview key and
 * optional format arguments. getLocalizedMessage resolves both keys in Localization.Messages, puts
 * the overview above the message and then fills in the arguments with MessageFormat. Constructors
 * that take a Throwable also register it as the cause.
 */
package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.Localization;
import com.pelvaro.client.util.LocalizedIOException;
import com.pelvaro.client.util.NoDetails;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Indicates an exception in a currently active proxy. 
 */
public class ProxyException extends LocalizedIOException implements NoDetails {
    /**
     * When null, getLocalizedMessage adds no overview prefix.
     */
    String overViewKey;

    public ProxyException(String messageKey, Throwable e, String overViewKey) {
        super (messageKey, e, null);
        initCause (e);
        this.overViewKey = overViewKey;
    }

    public ProxyException(String messageKey, Throwable e, String overViewKey, Object[] objArray) {
        super (messageKey, e, objArray);
        initCause (e);
        this.overViewKey = overViewKey;
    }

    public ProxyException(String messageKey, String overViewKey) {
        super (messageKey, null, null);
        this.overViewKey = overViewKey;
    }

    public ProxyException(String messageKey, String overViewKey, Object[] objArray) {
        super (messageKey, null, objArray);
        this.overViewKey = overViewKey;
    }    
    
    public ProxyException(String messageKey, Throwable e, Object[] objArray) {
        super (messageKey, e, objArray);
        initCause (e);
        this.overViewKey = null;
    }
    
    public ProxyException(String messageKey, Object[] objArray) {
        super (messageKey, null, objArray);
        this.overViewKey = null;
    }    
    
    public String getLocalizedMessage () {
        ResourceBundle localizedMessages = Localization.Messages;
        String overView = null;
        if (overViewKey != null) {
            // ResourceBundle.getString throws MissingResourceException when the key is absent.
            overView = localizedMessages.getString(overViewKey);
        }

        String exceptionString = super.getErrorKey();
        String errorMessage = localizedMessages.getString(exceptionString);

        if (overView != null) {
            // An overview "A" and a message "B" give "A\n\nB".
            errorMessage =  overView + "\n\n" + errorMessage;
        } 
        
        Object[] objArray = getObjectArray();
        if( objArray != null ) {
            // Formatting runs after the two texts are joined, so placeholders in the overview are
            // filled as well. For example, "{0}" with the arguments {"host"} becomes "host".
            errorMessage = MessageFormat.format(errorMessage, objArray);
        }
        return errorMessage;
    }
}
