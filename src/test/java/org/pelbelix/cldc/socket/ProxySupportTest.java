/*
 * Drives ProxySupport.connect and ProxySupport.test against a ScriptedPeer that plays the proxy
 * byte for byte. The cases are a direct connection, SOCKS5 with user/pass, and HTTP CONNECT, each
 * with its failures. Each success reads the peer's first tunneled byte 'S', and each failure is
 * checked for its message and its log lines.
 */
package org.pelbelix.cldc.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.pelbelix.cldc.socket.ScriptedPeer.bytes;
import static org.pelbelix.cldc.socket.ScriptedPeer.text;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.Test;

public class ProxySupportTest extends ProxyTestBase
{
    /**
     * SOCKS5 CONNECT request: version 5, command 1, reserved 0, and address type 3 (domain) of
     * length 4. The port follows as 0x1F90, which is 31 * 256 + 144 = 8080.
     */
    private static final byte[] CONNECT_G_IO = bytes(5, 1, 0, 3, 4, 'g', '.', 'i', 'o', 0x1F, 0x90);
    /**
     * Carries no Proxy-Authorization header, because test receives an Info whose user is null.
     */
    private static final String HTTP_CONNECT = "CONNECT api.ipify.org:80 HTTP/1.1\r\nHost: api.ipify.org:80\r\n"
        + "Proxy-Connection: Keep-Alive\r\n\r\n";
    private static final String GET = "GET / HTTP/1.1\r\nHost: api.ipify.org\r\nConnection: close\r\n"
        + "User-Agent: nst-proxy-test\r\n\r\n";

    private String log() throws IOException
    {
        return read(new File(tmp.getRoot(), ProxyLog.FILE_NAME));
    }

    private void useProxy(String type, ScriptedPeer peer, String user)
    {
        System.setProperty("mer.proxy.enabled", "true");
        System.setProperty("mer.proxy.type", type);
        System.setProperty("mer.proxy.host", "127.0.0.1");
        System.setProperty("mer.proxy.port", String.valueOf(peer.port()));
        System.setProperty("mer.proxy.user", user);
        System.setProperty("mer.proxy.pass", "p");
    }

    /** connect must fail with the proxy, the target and the reason, and log the failure. */
    private void assertConnectFails(ScriptedPeer peer, String reason) throws Exception
    {
        try
        {
            ProxySupport.connect("g.io", 8080).close();
            fail("connected");
        }
        catch (IOException e)
        {
            String proxy = "127.0.0.1:" + peer.port();
            assertTrue(e.getMessage(), e.getMessage().contains(proxy) && e.getMessage().contains("g.io:8080")
                && e.getMessage().contains(reason));
            assertTrue(log(), log().contains("-> g.io:8080 | LỖI " + e.getMessage()));
            assertTrue(read(new File(tmp.getRoot(), ".microemulator/nst_proxy.log")).startsWith("FAIL "));
        }
        // Joined only after the checks, so a wrong byte sent by the client is still reported.
        peer.finish();
    }

    @Test
    public void directConnectReachesThePeerAndLogs() throws Exception
    {
        // The empty first step means the peer reads nothing and sends 'S' as soon as it accepts.
        ScriptedPeer peer = new ScriptedPeer(new byte[0], text("S"));
        try (Socket s = ProxySupport.connect("127.0.0.1", peer.port()))
        {
            assertEquals('S', s.getInputStream().read());
        }
        peer.finish();
        // nst.acc is cleared, so the run is logged as account 1.
        assertTrue(log(), log().contains(" | acc 1 | DIRECT -> 127.0.0.1:" + peer.port() + " | OK | "));
    }

    @Test
    public void socks5WithAuthSkipsTheBoundAddress() throws Exception
    {
        // Method 2 (user/pass) is offered and chosen, and the auth step sends version 1 with
        // one-byte u and p and gets status 0. The success reply carries a 3-byte domain as the
        // bound address, then port 80. Reading 'S' shows that connect consumed exactly that
        // variable-length address.
        ScriptedPeer peer = new ScriptedPeer(bytes(5, 1, 2), bytes(5, 2),
            bytes(1, 1, 'u', 1, 'p'), bytes(1, 0),
            CONNECT_G_IO, bytes(5, 0, 0, 3, 3, 'b', 'n', 'd', 0, 80, 'S'));
        useProxy("socks5", peer, "u");
        // The mer.proxy source still applies to account 2, and the log labels the run acc 2.
        System.setProperty("nst.acc", "2");
        try (Socket s = ProxySupport.connect("g.io", 8080))
        {
            assertEquals('S', s.getInputStream().read());
        }
        peer.finish();
        assertTrue(log(), log().contains(" | acc 2 | QLTK SOCKS5 127.0.0.1:" + peer.port() + " -> g.io:8080 | OK"));
    }

    @Test
    public void socks5FailuresNameProxyTargetAndReason() throws Exception
    {
        // With an empty user only method 0 is offered, and 0xFF in the reply means no method was
        // accepted.
        ScriptedPeer peer = new ScriptedPeer(bytes(5, 1, 0), bytes(5, 0xFF));
        useProxy("socks5", peer, "");
        assertConnectFails(peer, "từ chối phương thức");

        // Auth status 1 instead of 0 is a rejection.
        peer = new ScriptedPeer(bytes(5, 1, 2), bytes(5, 2), bytes(1, 1, 'u', 1, 'p'), bytes(1, 1));
        useProxy("socks5", peer, "u");
        assertConnectFails(peer, "sai user/pass (status=1)");

        // Reply code 5, with an IPv4 bound address of zeros.
        peer = new ScriptedPeer(bytes(5, 1, 2), bytes(5, 2), bytes(1, 1, 'u', 1, 'p'), bytes(1, 0),
            CONNECT_G_IO, bytes(5, 5, 0, 1, 0, 0, 0, 0, 0, 0));
        useProxy("socks5", peer, "u");
        assertConnectFails(peer, "REP=5");
    }

    @Test
    public void httpConnectWithBasicAuth() throws Exception
    {
        String request = "CONNECT g.io:8080 HTTP/1.1\r\nHost: g.io:8080\r\nProxy-Authorization: Basic dTpw\r\n"
            + "Proxy-Connection: Keep-Alive\r\n\r\n";
        // The status line is HTTP/1.0 and an extra header follows it. Reading 'S' after the blank
        // line shows that connect stops reading at the end of the headers.
        ScriptedPeer peer = new ScriptedPeer(text(request),
            text("HTTP/1.0 200 Connection established\r\nProxy-Agent: peer\r\n\r\nS"));
        useProxy("http", peer, "u");
        try (Socket s = ProxySupport.connect("g.io", 8080))
        {
            assertEquals('S', s.getInputStream().read());
        }
        peer.finish();

        peer = new ScriptedPeer(text(request), text("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n"));
        useProxy("http", peer, "u");
        // The 407 status line must appear in the exception message.
        assertConnectFails(peer, "HTTP/1.1 407 Proxy Authentication Required");
    }

    @Test
    public void testReportsTheIpTheServiceSees() throws Exception
    {
        ScriptedPeer peer = new ScriptedPeer(text(HTTP_CONNECT), text("HTTP/1.1 200 OK\r\n\r\n"),
            text(GET), text("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n127.0.0.9"));
        ProxyHolder.Info info = new ProxyHolder.Info(ProxyHolder.HTTP, "127.0.0.1", peer.port(), null, "", "");
        ProxySupport.TestResult result = ProxySupport.test(info);
        peer.finish();
        assertTrue(result.detail, result.ok && result.detail.startsWith("IP ra 127.0.0.9,"));

        peer = new ScriptedPeer(text(HTTP_CONNECT), text("HTTP/1.1 200 OK\r\n\r\n"),
            text(GET), text("HTTP/1.1 404 Not Found\r\n\r\n"));
        info = new ProxyHolder.Info(ProxyHolder.HTTP, "127.0.0.1", peer.port(), null, "", "");
        result = ProxySupport.test(info);
        peer.finish();
        assertFalse(result.ok);
        assertTrue(log(), log().contains("| Test HTTP 127.0.0.1:" + peer.port() + " | FAIL "));
    }
}
