/*
 * Builds a launch profile from the key=value lines of a connection file and turns it into
 * command-style arguments for starting a session. The only way to get an instance is
 * createFromStream, which feeds every line through parseLine to fill the string fields. Callers
 * may then override credentials, resolution or drive access through the setters, clampSessionSize
 * and setSdCardAccessParameters. Last, getConnectionParameters reads all of that state back out as
 * an array of "-Name:value" strings. Fields read from the file stay null when their key is absent,
 * and such fields are left out of the arguments.
 */
package com.pelvaro.client.pnagent;

import android.util.Log;

import com.pelvaro.client.graphics.CtxDimension;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;

public class InMemoryICAFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m_address;
    private String m_userName;
    private String m_password;
    private String m_domain;
    private String m_initialProgram;
    private String m_sslCiphers;
    private String m_sslEnable;
    private String m_sslProxyHost;
    private String m_sessionSharingKey;
    private String m_secureChannelProtocol;
    private String m_encryptionLevel;
    private String m_useDefaultEncryption;
    private String m_encryptionLevelSession;
    private String m_autoLogonAllowed;
    private String m_sessionReliabilityTtl;
    
    /**
     * This flag is set once a line reading "[WFClient]" is seen, and nothing shown ever clears it.
     * Keys are stored whatever section they appear in, so this flag is the only record of
     * sections.
     */
    private boolean m_bWfClientSectionSeen;

    private String m_cgpAllow;
    private String m_cgpAddress;
    private String m_cgpSecurityTicket;

    /**
     * Both flags start false and are changed only through setSdCardAccessParameters. They are
     * always emitted as "true" or "false" arguments.
     */
    private boolean m_bSdCardAccess;
    private boolean m_bSdCardWriteAccess;

    /**
     * These start at 1024x768 and keep that value unless the file gives a parseable DesiredHRes or
     * DesiredVRes, or a setter or clampSessionSize changes them.
     */
    private int m_desiredHRes = DEFAULT_H_RES;
    private int m_desiredVRes = DEFAULT_V_RES;

    // 4:3 default resolution.
    public static final int DEFAULT_H_RES = 1024;
    public static final int DEFAULT_V_RES = 768;

    public static final int LARGE_H_RES = 1280;
    public static final int LARGE_V_RES = 800;

    public static final int MEDIUM_H_RES = 800;
    public static final int MEDIUM_V_RES = 600;

    public static final int SMALL_H_RES = 600;
    public static final int SMALL_V_RES = 400;

    /**
     * The constructor is private, so every instance comes from parsing a stream.
     */
    private InMemoryICAFile() { }

    public String getPassword() {
        return m_password;
    }

    public void setUsername(String userName) {
        m_userName = userName;
    }
    
    public void setPassword(String password) {
        m_password = password;
    }

    public void setDomain(String domain) {
        m_domain = domain;
    }

    public String getDomain() {
        return m_domain;
    }

    public int getDesiredHRes() {
        return m_desiredHRes;
    }

    public int getDesiredVRes() {
        return m_desiredVRes;
    }

    public void setDesiredHRes(int desiredHRes) {
        m_desiredHRes = desiredHRes;
    }

    public void setDesiredVRes(int desiredVRes) {
        m_desiredVRes = desiredVRes;
    }

    /**
     * Reads lines with the platform default charset until the end of the stream. An IOException
     * from reading propagates to the caller, and the caller keeps ownership of the stream and must
     * close it. When the same key appears more than once, the last occurrence wins, because each
     * line simply overwrites the field.
     */
    public static InMemoryICAFile createFromStream(InputStream stream)
            throws IOException {
        String line;

        InMemoryICAFile icaFile = new InMemoryICAFile();
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        while ((line = br.readLine()) != null) {
            icaFile.parseLine(line);
        }
        return icaFile;
    }

    private void parseLine(String line) {

        // A line counts as a setting only when splitting on "=" yields exactly two parts.
        // "Address=host" qualifies. "Key=" yields one part, because trailing empty strings are
        // dropped, and is ignored. "Ticket=ab=cd" yields three parts and is also ignored. Keys
        // match case-insensitively but are not trimmed, so "Address = host" matches nothing.
        String[] keyValue = line.split("=");
        if (keyValue.length == 2) {
            if (keyValue[0].compareToIgnoreCase("Address") == 0) {
                m_address = keyValue[1];
            } else if (keyValue[0].compareToIgnoreCase("InitialProgram") == 0) {
                m_initialProgram = keyValue[1];
            } else if (keyValue[0].compareToIgnoreCase("SessionSharingKey") == 0) {
                m_sessionSharingKey = keyValue[1];
            }
            else if (keyValue[0].compareToIgnoreCase("AutoLogonAllowed") == 0) {
                m_autoLogonAllowed = keyValue[1];
            }
            else if (keyValue[0].compareToIgnoreCase("domain") == 0) {
                // Domain and password go through their setters rather than direct assignment, so
                // they share one path with callers that override them later.
                setDomain(keyValue[1]);
            } else if (keyValue[0].compareToIgnoreCase("ClearPassword") == 0) {
                setPassword(keyValue[1]);
            } else if (keyValue[0].compareToIgnoreCase("SSLCiphers") == 0) {
                m_sslCiphers = keyValue[1];
            } else if (keyValue[0].compareToIgnoreCase("SSLEnable") == 0) {
                m_sslEnable = keyValue[1];
            } else if (keyValue[0].compareToIgnoreCase("SSLProxyHost") == 0) {
                m_sslProxyHost = keyValue[1];
            } else if (keyValue[0].compareToIgnoreCase("SecureChannelProtocol") == 0) {
                m_secureChannelProtocol = keyValue[1];
            } else if (keyValue[0].compareToIgnoreCase("EncryptionLevel") == 0) {
                m_encryptionLevel = keyValue[1];
            } else if (keyValue[0].compareToIgnoreCase("UseDefaultEncryption") == 0) {
                m_useDefaultEncryption = keyValue[1];
            } else if (keyValue[0].compareToIgnoreCase("EncryptionLevelSession") == 0) {
                m_encryptionLevelSession = keyValue[1];
            } else if (keyValue[0].compareToIgnoreCase("DesiredHRes") == 0) {
                 // A non-numeric value falls back to the default. For example, "DesiredHRes=wide"
                 // leaves the width at 1024 and logs the bad value.
                 try {
                     m_desiredHRes = Integer.parseInt(keyValue[1]);
                 } catch (NumberFormatException e) {
                     Log.v("parseLine", "Caught number format exception parsing DesiredHRes = " + keyValue[1]);
                     m_desiredHRes = DEFAULT_H_RES;
                 }
            } else if (keyValue[0].compareToIgnoreCase("DesiredVRes") == 0) {
                try {
                    m_desiredVRes = Integer.parseInt(keyValue[1]);
                } catch (NumberFormatException e) {
                    Log.v("parseLine", "Caught number format exception parsing DesiredVRes = " + keyValue[1]);
                    m_desiredVRes = DEFAULT_V_RES;
                }
            } else if (keyValue[0].compareToIgnoreCase("PermitCGP") == 0) {
                m_cgpAllow = keyValue[1];
            } else if (keyValue[0].compareToIgnoreCase("CGPAddress") == 0) {
                m_cgpAddress = keyValue[1];
            } else if (keyValue[0].compareToIgnoreCase("CGPSecurityTicket") == 0) {
                m_cgpSecurityTicket = keyValue[1];
            } else if (keyValue[0].compareToIgnoreCase("SessionReliabilityTTL") == 0) {
                m_sessionReliabilityTtl = keyValue[1];
            }
        } else if (line.equalsIgnoreCase("[WFClient]")) {
            Log.i("parseLine", "WFClient section received");
            m_bWfClientSectionSeen = true;
        }
    }
    
    public String getSecureChannelProtocol() {
        return m_secureChannelProtocol;
    }
    
    public String getEncryptionLevel() {
        return m_encryptionLevel;
    }

    public String getUseDefaultEncryption() {
        return m_useDefaultEncryption;
    }

    public String getEncryptionLevelSession() {
        return m_encryptionLevelSession;
    }

    
    public boolean bWfClientSectionSeen() {
        return m_bWfClientSectionSeen;
    }

    /**
     * A null value adds nothing. This is how keys missing from the file drop out of the argument
     * list.
     */
    private void addParameterToArgList(ArrayList<String> argList, String parameterName,
        String parameterValue) {

        if (parameterValue != null) {
            argList.add("-" + parameterName + ":" + parameterValue);
        }
    }

    /**
     * The int form always adds its argument, so DesiredHRes, DesiredVRes and DesiredColor are
     * present in every result.
     */
    private void addParameterToArgList(ArrayList<String> argList, String parameterName,
        int parameterValue) {

        argList.add("-" + parameterName + ":" + parameterValue);
    }

    /**
     * Besides returning the arguments, this writes the desired resolution into the caller's
     * requestedSessionSize, which serves as an output parameter. Any clamping must therefore
     * happen before this call. The arguments come out in the fixed order below, for example
     * "-DesiredHRes:1024" followed by "-DesiredVRes:768".
     */
    public String[] getConnectionParameters(CtxDimension requestedSessionSize)
            throws IllegalArgumentException {

        requestedSessionSize.width = m_desiredHRes;
        requestedSessionSize.height = m_desiredVRes;

        ArrayList<String> profileArgsList = new ArrayList<String>();

        addParameterToArgList(profileArgsList, "Address", m_address);
        addParameterToArgList(profileArgsList, "InitialProgram", m_initialProgram);
        addParameterToArgList(profileArgsList, "DesiredHRes", m_desiredHRes);
        addParameterToArgList(profileArgsList, "DesiredVRes", m_desiredVRes);
        // The colour depth is fixed at 8 and is not read from the file.
        addParameterToArgList(profileArgsList, "DesiredColor", 8);
        addParameterToArgList(profileArgsList, "username", m_userName);
        addParameterToArgList(profileArgsList, "domain", m_domain);
        addParameterToArgList(profileArgsList, "password", m_password);
        addParameterToArgList(profileArgsList, "SSLCiphers", m_sslCiphers);
        addParameterToArgList(profileArgsList, "SSLEnable", m_sslEnable);
        addParameterToArgList(profileArgsList, "SSLProxyHost", m_sslProxyHost);
        addParameterToArgList(profileArgsList, "SecureChannelProtocol", m_secureChannelProtocol);
        addParameterToArgList(profileArgsList, "EncryptionLevel", m_encryptionLevel);
        addParameterToArgList(profileArgsList, "UseDefaultEncryption", m_useDefaultEncryption);
        addParameterToArgList(profileArgsList, "EncryptionLevelSession", m_encryptionLevelSession);
        addParameterToArgList(profileArgsList, "SessionSharingKey", m_sessionSharingKey);
        addParameterToArgList(profileArgsList, "AutoLogonAllowed", m_autoLogonAllowed);

        addParameterToArgList(profileArgsList, "DriveEnabled", m_bSdCardAccess ? "true" : "false");
        addParameterToArgList(profileArgsList, "DriveWriteAccess", m_bSdCardWriteAccess ? "true" : "false");

        addParameterToArgList(profileArgsList, "CGPAddress", m_cgpAddress);
        addParameterToArgList(profileArgsList, "CGPSecurityTicket", m_cgpSecurityTicket);
        addParameterToArgList(profileArgsList, "SessionReliabilityTTL", m_sessionReliabilityTtl);
        addParameterToArgList(profileArgsList, "PermitCGP", m_cgpAllow);

        // The array is sized to the list so that toArray fills it in place instead of allocating
        // another.
        String[] profileArgs = new String[profileArgsList.size()];
        profileArgsList.toArray(profileArgs);

        return profileArgs;
    }
    
    /** This method will update the size of the session based on the session size passed in.
     * If the ICA file already specifies a session size that is not larger than
     * the size being passed-in, then the ICA file size will remain unchanged.  If the ICA file 
     * specifies a larger resolution than the one passed in, then the session will
     * be clamped to the size passed in.
     */
    public void clampSessionSize(int horizontalResolution, int verticalResolution) {
        
        // The test compares areas, not each side. A file size of 1280x800 (1,024,000 pixels)
        // against a passed 1024x768 (786,432) is replaced by 1024x768. A file size of 1280x600
        // (768,000) is kept, even though its width exceeds 1024.
        if (m_desiredHRes * m_desiredVRes > horizontalResolution * verticalResolution) {
            m_desiredHRes = horizontalResolution;
            m_desiredVRes = verticalResolution;
        }
    }

    // 0: no access, 1: read/write access, 2: read-only access.
    public void setSdCardAccessParameters(int accessLevel) {
        // Level 0 clears only the access flag and leaves the write flag as it was. Any level other
        // than 0, 1 or 2 changes neither flag.
        switch (accessLevel) {
            case 0: {
                m_bSdCardAccess = false;
                break;
            }
            case 1: {
                m_bSdCardAccess = true;
                m_bSdCardWriteAccess = true;
                break;
            }
            case 2: {
                m_bSdCardAccess = true;
                m_bSdCardWriteAccess = false;
                break;
            }
        }
    }
}
