/*
 * Adds a home-directory drive mapping to the user's profile when no setting exists yet for the
 * chosen letter. detectDrives reads the auto-detect switch and the drive letter from the WFClient
 * section and checks the letter. detectHomeDirectory then confirms that none of the five
 * per-letter keys has a value, takes the JVM's user.home, and has addDrive write all five keys
 * before the profile is flushed.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.Platform;
import com.pelvaro.client.Util;
import com.pelvaro.client.icaprofile.ReadWriteICAProfile;

import java.io.File;

public class CDMAutoDetect
{

    public static void detectDrives(ReadWriteICAProfile profile)
    {
        // When the platform reports a broken user home, no mapping is added at all.
        if (!Platform.hasBrokenUserHome())
        {
            if (profile.getBooleanProperty("user", "WFClient", "DriveMappingAutoDetectHome", true)) {
                String drive = profile.getStringProperty("user", "WFClient", "DriveMappingHomeDrive", "H");
                // The letter is uppercased and an empty value falls back to "H"; only a single
                // letter from A to Z is used, so "h" becomes "H" while "HD" or "1" adds nothing.
                drive = drive.toUpperCase();
                if (drive.length() < 1)
                    drive = "H";
                char driveChar = drive.charAt(0);
                if (drive.length() == 1 && driveChar >= 'A' && driveChar <= 'Z')
                    detectHomeDirectory(profile, drive);
            }
        }
    }

    private static void detectHomeDirectory(ReadWriteICAProfile profile, String drive)
    {
        if (!isDriveConfigured(profile, drive))
        {
            String directory = System.getProperty("user.home");
            if (Platform.usesDosStyleDrivePaths())
            {
                // On DOS-style platforms a home directory on A: or B: is left unmapped.
                String upDir = directory.toUpperCase();
                if (upDir.startsWith("A:") || upDir.startsWith("B:"))
                    return;
            }
            addDrive(profile, drive, directory, true);
            // The flush follows the five writes, so the new mapping is written out only once it is
            // complete.
            profile.flush();
        }
    }

    private static boolean isDriveConfigured(ReadWriteICAProfile profile, String drive)
    {
        String driveSuffix = drive;
        // A non-empty value in any one of the five keys counts as configured, so a partial setting
        // made by the user is never overwritten.
        return !Util.isEmpty(profile.getStringProperty("user", "WFClient", new StringBuilder("DrivePath").append(driveSuffix).toString(), null)) || !Util.isEmpty(profile.getStringProperty("user", "WFClient", new StringBuilder("DriveEnabled").append(driveSuffix).toString(), null)) || !Util.isEmpty(profile.getStringProperty("user", "WFClient", new StringBuilder("DriveReadAccess").append(driveSuffix).toString(), null)) || !Util.isEmpty(profile.getStringProperty("user", "WFClient", new StringBuilder("DriveWriteAccess").append(driveSuffix).toString(), null)) || !Util.isEmpty(profile.getStringProperty("user", "WFClient", new StringBuilder("DriveRemovable").append(driveSuffix).toString(), null));
    }

    private static void addDrive(ReadWriteICAProfile profile, String drive, String path, boolean writeable)
    {
        // A trailing separator is added when missing, e.g. "/home/u" becomes "/home/u/".
        String fullPath = !path.endsWith(File.separator) ? new StringBuilder(String.valueOf(path)).append(File.separator).toString() : path;
        profile.putProperty("user", "WFClient", new StringBuilder("DrivePath").append(drive).toString(), fullPath, true);
        profile.putProperty("user", "WFClient", new StringBuilder("DriveEnabled").append(drive).toString(), "yes", true);
        profile.putProperty("user", "WFClient", new StringBuilder("DriveReadAccess").append(drive).toString(), "0", true);
        // Write access is stored as "0" when writeable and "1" otherwise, while read access is
        // always "0".
        profile.putProperty("user", "WFClient", new StringBuilder("DriveWriteAccess").append(drive).toString(), writeable ? "0" : "1", true);
        profile.putProperty("user", "WFClient", new StringBuilder("DriveRemovable").append(drive).toString(), "false", true);
    }
}
