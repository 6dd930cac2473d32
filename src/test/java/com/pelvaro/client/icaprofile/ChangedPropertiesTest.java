package com.pelvaro.client.icaprofile;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Edits to a FileBasedICAProfile written back into its ini file. */
public class ChangedPropertiesTest {

    /** A key added to a section that is in the file but empty is written under that section. */
    @Test(timeout = 20000)
    public void keyAddedToEmptySectionStaysInIt() throws Exception {
        File ini = File.createTempFile("appsrv", ".ini");
        ini.deleteOnExit();
        Files.write(ini.toPath(), "[A]\nx=1\n[WFClient]\n[B]\ny=2\n".getBytes(StandardCharsets.US_ASCII));
        FileBasedICAProfile p = new FileBasedICAProfile();
        p.putProperty("iniappsrv", ini.getPath());
        p.read("user");
        p.putProperty("user", "WFClient", "DrivePathH", "/home/", true);
        p.flush();
        String text = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.US_ASCII);
        assertEquals(String.join(System.lineSeparator(), "[A]", "x=1", "[WFClient]", "DrivePathH=/home/", "[B]", "y=2", ""), text);
    }
}
