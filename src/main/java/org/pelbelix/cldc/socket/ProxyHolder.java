package org.pelbelix.cldc.socket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.pelbelix.app.Config;

/**
 * Active proxy for the current process, resolved from either
 * a single proxy configured in QLTK ("mer.proxy.*") or an account-proxy map
 * (chosen by the account number from seturl).
 *
 * Priority (highest first):
 *   1 mer.proxy.enabled = true with host/port set           -> use mer.proxy.* fields
 *   2 map present                                            -> per-account map, only when the master switch
 *                                                               (Config.getProxy() field "true") is on
 *   3 acc > 1                                                -> legacy per-account proxy, only when the
 *                                                               master switch is on
 *   4 socksProxyHost/socksProxyPort system properties       -> that proxy, type from the saved type file
 *   otherwise no proxy                                       -> plain direct connection
 */
public final class ProxyHolder
{
    public static final int NONE = 0;
    public static final int SOCKS5 = 1;
    public static final int HTTP = 2;

    /** type is one of NONE/SOCKS5/HTTP; auth is present when user is non-empty. */
    public static final class Info
    {
        public final int type;
        public final String host;
        public final int port;
        public final String user;
        public final String pass;
        /** Display name, used by the log: "QLTK" / map name / "" for the legacy flow. */
        public final String name;

        Info(int type, String host, int port, String user, String pass, String name)
        {
            this.type = type;
            this.host = host;
            this.port = port;
            this.user = user;
            this.pass = pass;
            this.name = name == null ? "" : name;
        }

        public boolean hasAuth()
        {
            return user != null && user.length() > 0;
        }

        public String typeName()
        {
            return type == HTTP ? "HTTP" : "SOCKS5";
        }
    }

    private ProxyHolder()
    {
    }

    /**
     * @param acc the account number read from seturl (1 for a single-account run).
     * @return the active proxy info, or null for a direct connection.
     */
    public static Info current(int acc)
    {
        // 1. Single proxy configured in QLTK wins.
        if (isOn(System.getProperty("mer.proxy.enabled")))
        {
            String host = trim(System.getProperty("mer.proxy.host"));
            int port = parsePort(System.getProperty("mer.proxy.port"));
            if (host != null && port > 0)
            {
                int type = parseType(System.getProperty("mer.proxy.type"));
                String user = trim(System.getProperty("mer.proxy.user"));
                String pass = orEmpty(System.getProperty("mer.proxy.pass"));
                if (type == SOCKS5)
                {
                    applySocksSystemProps(host, port, user, pass);
                }
                // A SOCKS5 proxy from QLTK is also copied into the JVM socks system properties, so
                // a later call that reaches step 4 sees the same proxy; an HTTP proxy leaves them
                // untouched.
                return new Info(type, host, port, user, pass, "QLTK");
            }
            // enabled but host/port incomplete -> fall through to the next source
        }

        // 2. Account-proxy map (multi-proxy mode). Its presence alone does NOT
        //    turn rotation on: only the master switch (field "true" in Config.getProxy()) does.
        if (ProxyStore.hasMap())
        {
            // With a map present, an off master switch means a direct connection for every
            // account, including account 1, and the system-property flow is never consulted.
            if (!masterOn())
            {
                return null;
            }
            ProxyStore.Item item = ProxyStore.assigned(acc);
            // An account with no assigned entry, or an entry that is not usable, connects directly
            // rather than borrowing another account's proxy.
            return item != null && item.usable() ? item.toInfo() : null;
        }

        // 3. Multi-account without the rotation master switch: that account has NO proxy.
        //    Must return null before the seturl flow, otherwise every account would share
        //    account 1's proxy.
        if (acc > 1)
        {
            if (!masterOn())
            {
                return null;
            }
            ProxyStore.Item item = ProxyStore.legacyAcc(acc);
            // The item is used without a null check, so legacyAcc is expected to return an item
            // for every account above 1.
            return item.usable() ? item.toInfo() : null;
        }

        // 4. Proxy taken from the socksProxyHost/Port system properties (the old seturl flow).
        String host = trim(System.getProperty("socksProxyHost"));
        if (host != null)
        {
            int port = parsePort(System.getProperty("socksProxyPort"));
            if (port > 0)
            {
                String user = trim(System.getProperty("java.net.socks.username"));
                String pass = orEmpty(System.getProperty("java.net.socks.password"));
                return new Info(parseType(readSavedType()), host, port, user, pass, "");
            }
        }
        return null;
    }

    /**
     * Reads the "Apply proxy" (field "true") switch from the config storage.
     * Any failure counts as off.
     */
    public static boolean masterOn()
    {
        try
        {
            String[] p = Config.getProxy();
            // Index 5 holds the switch; an array shorter than six elements throws and is counted
            // as off by the catch below.
            return p != null && "true".equals(p[5]);
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static void applySocksSystemProps(String host, int port, String user, String pass)
    {
        System.setProperty("socksProxyHost", host);
        System.setProperty("socksProxyPort", String.valueOf(port));
        // Username and password are set only when a username is given, so an earlier username in
        // the system properties stays in place when the new proxy has none.
        if (user != null && user.length() > 0)
        {
            System.setProperty("java.net.socks.username", user);
            System.setProperty("java.net.socks.password", pass == null ? "" : pass);
        }
    }

    /** SOCKS5 unless the type is explicitly HTTP / HTTPS. */
    static int parseType(String s)
    {
        if (s == null)
        {
            return SOCKS5;
        }
        String t = s.trim().toLowerCase();
        // Any value starting with "http", so both "http" and "https", selects HTTP; everything
        // else, including "socks4", is treated as SOCKS5.
        return t.startsWith("http") ? HTTP : SOCKS5;
    }

    private static boolean isOn(String v)
    {
        if (v == null)
        {
            return false;
        }
        String t = v.trim();
        // Only "1", "true" or "yes" (case-insensitive, surrounding blanks ignored) count as on;
        // any other value, such as "on", is off.
        return t.equals("1") || t.equalsIgnoreCase("true") || t.equalsIgnoreCase("yes");
    }

    static int parsePort(String v)
    {
        if (v == null)
        {
            return -1;
        }
        try
        {
            // Zero or negative values come through unchanged; callers treat any port that is not
            // above 0 as missing.
            return Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    static String trim(String s)
    {
        if (s == null)
        {
            return null;
        }
        String t = s.trim();
        // A blank string becomes null so callers can test a single condition for "not set".
        return t.length() == 0 ? null : t;
    }

    private static String orEmpty(String s)
    {
        // Unlike trim, this never returns null, so a missing password becomes "".
        return s == null ? "" : s.trim();
    }

    // ---------------------------------------------------------------------------------------------
    // Proxy TYPE toggle (SOCKS5 / HTTP), remembered in a tiny text file.
    // Returns / accepts only the plain strings "socks5" / "http".

    public static String readSavedType()
    {
        try
        {
            File f = new File(new File(System.getProperty("user.home"), ".microemulator"), "nst_proxytype.txt");
            if (!f.exists())
            {
                return "socks5";
            }
            BufferedReader r = new BufferedReader(new FileReader(f));
            try
            {
                String line = r.readLine();
                // Only the first line is read; anything not starting with "http" falls back to
                // "socks5", as does a missing or unreadable file.
                if (line != null && line.trim().toLowerCase().startsWith("http"))
                {
                    return "http";
                }
                return "socks5";
            }
            finally
            {
                r.close();
            }
        }
        catch (Exception e)
        {
            return "socks5";
        }
    }

    public static void writeSavedType(String type)
    {
        try
        {
            File dir = new File(System.getProperty("user.home"), ".microemulator");
            dir.mkdirs();
            FileWriter w = new FileWriter(new File(dir, "nst_proxytype.txt"), false);
            try
            {
                String t = type == null ? "" : type.trim().toLowerCase();
                // The value is normalized before writing, so the file only ever holds "http" or
                // "socks5", matching what readSavedType recognizes.
                w.write(t.startsWith("http") ? "http" : "socks5");
            }
            finally
            {
                w.close();
            }
        }
        catch (Exception ignored)
        {
        }
    }
}
