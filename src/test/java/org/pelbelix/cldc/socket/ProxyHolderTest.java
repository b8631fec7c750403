/*
 * Checks which proxy ProxyHolder.current returns for an account as sources are added one at a
 * time: the mer.proxy properties, the account map behind the master switch, the legacy list, and
 * the socks properties with the saved type. Each test starts with no files and no properties, as
 * ProxyTestBase clears them.
 */
package org.pelbelix.cldc.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProxyHolderTest extends ProxyTestBase
{
    /**
     * Account 1 is an HTTP proxy with user u and pass p; account 2 is SOCKS5 with an empty user
     * and pass.
     */
    private static final String MAP = "1|home|http|home.proxy|8080|u|p\n2|work|socks5|work.proxy|1080||\n";

    @Test
    public void merProxyWinsAndIsCopiedToSocksProps()
    {
        System.setProperty("mer.proxy.enabled", "true");
        System.setProperty("mer.proxy.port", "1080");
        // enabled but no host: falls through to the next source, here none
        assertNull(ProxyHolder.current(1));

        // Once the host is set, the result is SOCKS5 even though no mer.proxy.type was given, and
        // current also copies the values into the JVM socks properties.
        System.setProperty("mer.proxy.host", "proxy.local");
        System.setProperty("mer.proxy.user", "u");
        System.setProperty("mer.proxy.pass", "p");
        assertEquals("QLTK SOCKS5 proxy.local:1080", ProxyLog.describe(ProxyHolder.current(1)));
        assertEquals("proxy.local", System.getProperty("socksProxyHost"));
        assertEquals("u", System.getProperty("java.net.socks.username"));
    }

    @Test
    public void mapAnswersOnlyWithTheMasterSwitchOn() throws Exception
    {
        save("nst_proxymap.txt", MAP);
        // The sixth field is the master switch; while it is false the map is ignored and there is
        // no proxy.
        save("nst_proxyconfig.txt", "h|1|||socks5|false\n");
        assertNull(ProxyHolder.current(1));

        save("nst_proxyconfig.txt", "h|1|||socks5|true\n");
        ProxyHolder.Info info = ProxyHolder.current(1);
        assertEquals("home HTTP home.proxy:8080", ProxyLog.describe(info));
        assertEquals("u:p", info.user + ":" + info.pass);
        assertEquals("work SOCKS5 work.proxy:1080", ProxyLog.describe(ProxyHolder.current(2)));
        assertNull(ProxyHolder.current(3));
    }

    @Test
    public void legacyListForAccountsAboveOne() throws Exception
    {
        save("nst_proxyacc.txt", "2|legacy.proxy|3128|u|p\n");
        save("nst_proxytype.txt", "http\n");
        // The legacy entry alone gives nothing while nst_proxyconfig.txt is absent; its type comes
        // from nst_proxytype.txt, and no name is shown because legacy items carry an empty one.
        assertNull(ProxyHolder.current(2));

        save("nst_proxyconfig.txt", "h|1|||socks5|true\n");
        assertEquals("HTTP legacy.proxy:3128", ProxyLog.describe(ProxyHolder.current(2)));
        assertNull(ProxyHolder.current(3));
    }

    @Test
    public void socksPropsTakeTheSavedTypeElseDirect()
    {
        assertNull(ProxyHolder.current(1));
        System.setProperty("socksProxyHost", "socks.proxy");
        System.setProperty("socksProxyPort", "8888");
        ProxyHolder.writeSavedType("http");
        assertEquals("HTTP socks.proxy:8888", ProxyLog.describe(ProxyHolder.current(1)));
    }

    @Test
    public void detectReadsTheAccountOfThisRun()
    {
        assertEquals("acc 1", ProxyAcc.detect().label());
        // Surrounding spaces are accepted, and a non-number falls back to account 1.
        System.setProperty("nst.acc", " 3 ");
        assertEquals(3, ProxyAcc.detect().acc);
        System.setProperty("nst.acc", "x");
        assertEquals(1, ProxyAcc.detect().acc);
    }

    @Test
    public void savedTypeIsHttpOrSocks5()
    {
        assertEquals("socks5", ProxyHolder.readSavedType());
        ProxyHolder.writeSavedType(" HTTPS ");
        assertEquals("http", ProxyHolder.readSavedType());
        ProxyHolder.writeSavedType("socks4");
        assertEquals("socks5", ProxyHolder.readSavedType());
    }
}
