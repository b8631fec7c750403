package org.pelbelix.cldc.socket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Per-account proxies saved by the account manager in ~/.microemulator:
 *   nst_proxymap.txt   the account-proxy map, lines acc|name|type|host|port|user|pass
 *   nst_proxyacc.txt   the legacy per-account list, lines acc|host|port|user|pass
 * Lines that do not parse are skipped.
 */
public final class ProxyStore
{
    private static final String MAP_FILE = "nst_proxymap.txt";
    private static final String LEGACY_FILE = "nst_proxyacc.txt";

    /** One saved proxy; usable when its host is set and its port is above 0. */
    public static final class Item
    {
        private final ProxyHolder.Info info;

        Item(ProxyHolder.Info info)
        {
            this.info = info;
        }

        public boolean usable()
        {
            // The item legacyAcc returns when there is no entry has a null host and port -1, so it
            // is never usable.
            return info.host != null && info.port > 0;
        }

        public ProxyHolder.Info toInfo()
        {
            return info;
        }
    }

    private ProxyStore()
    {
    }

    public static boolean hasMap()
    {
        return file(MAP_FILE).exists();
    }

    /** The map entry of the account, or null when the map has none. */
    public static Item assigned(int acc)
    {
        // The fields are acc|name|type|host|port|user|pass. Name and pass are trimmed directly, so
        // they come back as "" and never null.
        String[] f = line(MAP_FILE, acc, 7);
        if (f == null)
        {
            return null;
        }
        return new Item(new ProxyHolder.Info(ProxyHolder.parseType(f[2]), ProxyHolder.trim(f[3]),
            ProxyHolder.parsePort(f[4]), ProxyHolder.trim(f[5]), f[6].trim(), f[1].trim()));
    }

    /** The legacy entry of the account with the saved proxy type; an unusable item when there is none. */
    public static Item legacyAcc(int acc)
    {
        String[] f = line(LEGACY_FILE, acc, 5);
        // The saved type is read even without an entry, because the unusable item still carries
        // it.
        int type = ProxyHolder.parseType(ProxyHolder.readSavedType());
        if (f == null)
        {
            // Null host and port -1 make this item unusable. The name is empty.
            return new Item(new ProxyHolder.Info(type, null, -1, null, "", ""));
        }
        // Legacy lines have no name field, so the name is "" and the log shows no name for these
        // proxies.
        return new Item(new ProxyHolder.Info(type, ProxyHolder.trim(f[1]), ProxyHolder.parsePort(f[2]),
            ProxyHolder.trim(f[3]), f[4].trim(), ""));
    }

    private static File file(String name)
    {
        return new File(new File(System.getProperty("user.home"), ".microemulator"), name);
    }

    /** The fields of the first line of the file for the account, or null when there is none. */
    private static String[] line(String name, int acc, int fields)
    {
        try
        {
            // A missing file throws FileNotFoundException, which is caught below, so a missing
            // file reads as no entry.
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file(name)), "UTF-8"));
            try
            {
                String s;
                while ((s = r.readLine()) != null)
                {
                    // Limit -1 keeps trailing empty fields. Without it,
                    // "2|work|socks5|work.proxy|1080||" would drop user and pass and fail the
                    // length check.
                    String[] f = s.split("\\|", -1);
                    // parsePort reads any whole number, so it also reads the account field.
                    if (f.length >= fields && ProxyHolder.parsePort(f[0]) == acc)
                    {
                        // The first matching line wins, and later lines for the same account are
                        // ignored. Extra fields are allowed.
                        return f;
                    }
                }
            }
            finally
            {
                r.close();
            }
        }
        catch (IOException ignored)
        {
        }
        return null;
    }
}
