/*
 * Produces a stable int serial number for the client using a seed kept in a file named CTX.DAT.
 * getSerialNumber first reads a seed from the first readable copy found in a list of candidate
 * directories; failing that, it builds a seed from an address-derived number and the host name,
 * writes it to the first directory that accepts it, and converts it back. generateLicenseSeed and
 * generateSerialNumber are exact inverses for the same device name, so a stored seed keeps
 * returning the number it was made from even if the address changes, as long as the host name does
 * not.
 */
package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.Platform;
import com.pelvaro.client.module.td.TransportDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Vector;

final class SerialNumber
{
    private final static String licenseFileName = "CTX.DAT";
    
    private SerialNumber()
    {
    }
    
    /**
     * Read first, then write, then fall back; directory order from getStorageLocations decides
     * which copy wins.
     */
    public final static int getSerialNumber(TransportDriver td)
    {
        int oldSerialNumber = getOriginalSerialNumber(td);
        int serialNumber = oldSerialNumber;
        String deviceName = getDeviceName();
        File[] files = getStorageLocations();
        FileInputStream fin;
        BufferedInputStream bin;
        ObjectInputStream oin;
        File licenseFile;
        File f;
        Integer licenseSeed;
        // Any exception while reading a location, including a stored object that is not an
        // Integer, moves the loop on to the next location.
        for (int i = 0, length = files.length; i < length; i++) {
            f = files[i];
            licenseFile = new File(f, licenseFileName);
            if (licenseFile.exists() && licenseFile.canRead()) {
                fin = null;
                bin = null;
                oin = null;
                try {
                    fin = new FileInputStream(licenseFile);
                    
                    bin = new BufferedInputStream(fin);
                    oin = new ObjectInputStream(bin);
                    
                    licenseSeed = (Integer)oin.readObject();
                    serialNumber = generateSerialNumber(deviceName, licenseSeed);
                    
                    return serialNumber;
                }
                catch (Exception e) { }
                finally {
                    // Each close has its own try so that one failure does not skip the rest.
                    try { oin.close(); } catch (Exception e) { }
                    try { bin.close(); } catch (Exception e) { }
                    try { fin.close(); } catch (Exception e) { }
                }
            }
        }
        
        FileOutputStream fout;
        BufferedOutputStream bout;
        ObjectOutputStream oout;
        // The seed is built from the address-derived number, so on this host converting it back
        // returns oldSerialNumber.
        Integer seed = new Integer(generateLicenseSeed(oldSerialNumber));
        
        // FileOutputStream creates or overwrites the file; the first location that takes the write
        // ends the search.
        for (int i = 0, length = files.length; i < length; i++) {
            f = files[i];
            licenseFile = new File(f, licenseFileName);
            
            fout = null;
            bout = null;
            oout = null;
    
            try {
                fout = new FileOutputStream(licenseFile);
                
                bout = new BufferedOutputStream(fout);
                oout = new ObjectOutputStream(bout);
                
                oout.writeObject(seed);
                oout.flush();
                
                serialNumber = generateSerialNumber(deviceName, seed);
                
                return serialNumber;
            } 
            catch (Exception e) { 
            } 
            finally {
                try { oout.close(); } catch (Exception e) { }
                try { bout.close(); } catch (Exception e) { }
                try { fout.close(); } catch (Exception e) { }        
            }
        }
        
        // Reached when there are no locations or every read and write failed.
        return oldSerialNumber;
    }
    
    /**
     * Cached for the life of the process; a failed lookup caches the fallback name too.
     */
    private static String hostName = null;
    private static String getDeviceName()
    {
        return Platform.isUnix() ? getHostName() : getHostName();
    }
    
    private static String getHostName()
    {
        if (null == hostName) {
            try {
                InetAddress address = InetAddress.getLocalHost();
                hostName = getUnqualifiedName(address.getHostName());
            }
            catch (Exception e) { hostName = "unknownHostName"; }    
        }
        
        return hostName;
    }
    
    private static String getUnqualifiedName(String name)
    {
        // For example "pc1.corp.local" becomes "pc1"; a name without a dot is returned unchanged.
        int dotIndex = name.indexOf(".");
        if (dotIndex >= 0) {
            return name.substring(0, dotIndex);
        }
        
        return name;
    }
    
    /**
     * On Unix only /usr/local is considered, and only if it is a readable directory; elsewhere
     * drive roots C: to Z: are listed. java.home and user.home are appended in both cases.
     */
    private static File[] getStorageLocations()
    {
        Vector files = new Vector();
        if (Platform.isUnix()) {
            File f = new File("/usr/local");
            if (f.exists() && f.canRead() && f.isDirectory())
                files.addElement(f);
        }
        else {
            // Drive roots are added without checking; ones that do not exist fail the read's
            // exists() check or the write's open and are skipped.
            for (char driveLetter = 'C'; driveLetter <= 'Z'; driveLetter++) {
                String file = driveLetter + ":\\";
                File f = new File(file);
                files.addElement(f);
            }
        }
        
        String[] propsLookups = { "java.home", "user.home" };
        String path = "";
        int length = propsLookups.length;
        for (int i = 0; i < length; i++) {
            path = System.getProperty(propsLookups[i]);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists() && f.canRead() && f.isDirectory())
                    files.addElement(f);
            }
        }
        
        File[] fileArray = new File[files.size()];
        files.copyInto(fileArray);
        
        return fileArray;
    }
    
    private static int generateLicenseSeed(int oldSN)
    {
        int oldSerialNumber = oldSN;
        String name = getDeviceName();
        char[] array = name.toCharArray();
        int val;
        int i = array.length - 1;
        // The name is mixed in from its last character to its first, so generateSerialNumber can
        // undo it from the first character onward.
        int serialNumber = (oldSerialNumber ^ 0x13D73A65);
        
        // rotate right by 5 and mix in the device name, last character first
        for (; i >= 0; i--) {
            val = serialNumber;
            serialNumber = serialNumber << 27;
            val = val >>> 5;
            // Rotate right by 5: 0x00000020 gives 0 from the left shift and 1 from the right
            // shift, so the result is 1.
            serialNumber = serialNumber | val;
            serialNumber = serialNumber ^ array[i];
        }
        
        return serialNumber;
    }
    
    private final static int getOriginalSerialNumber(TransportDriver td)
    {
        byte[] address = td.getClientAddress();
        
        // Requires an address of at least six bytes. Bytes 5, 2, 4, 3 are packed from high to low,
        // so bytes 2..5 of 0A 0B 0C 0D give 0x0D0A0C0B before the XOR.
        int serialNumber = (address[5] & 0x000000FF) << 24;
        serialNumber |= (address[2] & 0x000000FF) << 16;
        serialNumber |= (address[4] & 0x000000FF) << 8;
        serialNumber |= (address[3] & 0x000000FF);
        serialNumber ^= 0x13D73A65;
        
        return serialNumber;
    }
    
    /**
     * Reverses generateLicenseSeed: XOR each character, then rotate left by 5, so 1 becomes 32
     * when the character is zero.
     */
    private static int generateSerialNumber(String deviceName, Integer seed)
    {
        String name = deviceName;
        int serialNumber = seed.intValue();
        char[] array = name.toCharArray();
        int val;
        int i = 0;
        int length = array.length;
        
        // inverse of generateLicenseSeed: unmix the device name and rotate left by 5
        for (; i < length; i++) {
            serialNumber = serialNumber ^ array[i];
            val = serialNumber;
            serialNumber = serialNumber << 5;
            val = val >>> 27;
            serialNumber = serialNumber | val;
        }
        
        // Undoes the XOR that generateLicenseSeed applied first.
        serialNumber = serialNumber ^ 0x13D73A65;
        return serialNumber;
    }
}
