package org.pelbelix.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Saved proxy settings of the emulator, the first line of ~/.microemulator/nst_proxyconfig.txt:
 * host|port|user|pass|type|apply, where apply ("true") is the "Apply proxy" master switch.
 */
public final class Config
{
    private Config()
    {
    }

    /** The fields of the saved line, empty ones kept; null when the file is missing or empty. */
    public static String[] getProxy() throws IOException
    {
        File f = new File(new File(System.getProperty("user.home"), ".microemulator"), "nst_proxyconfig.txt");
        // A missing file gives null. Read errors on an existing file still throw.
        if (!f.exists())
        {
            return null;
        }
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        try
        {
            String line = r.readLine();
            // Only the first line counts. Limit -1 keeps trailing empty fields, so
            // "h|1|||socks5|true" gives 6 fields with user and pass "".
            return line == null || line.length() == 0 ? null : line.split("\\|", -1);
        }
        finally
        {
            r.close();
        }
    }
}
