package org.pelbelix.cldc.socket;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Base64;

/**
 * Opens a TCP connection through the proxy resolved by {@link ProxyHolder}.
 * Supports SOCKS5 (bytes) and HTTP proxy via CONNECT.
 * Both forms support username/password when the proxy provides them.
 */
public final class ProxySupport
{
    private static final int CONNECT_TIMEOUT_MS = 20000;

    private ProxySupport()
    {
    }

    /** " | socket thật: cổng máy <local> nối tới <host>:<port>" — cổng nguồn của socket thật. */
    private static String wire(Socket s)
    {
        return " | socket thật: cổng máy " + s.getLocalPort() + " nối tới "
            + s.getInetAddress().getHostAddress() + ":" + s.getPort();
    }

    /** bỏ tên lớp exception, giữ câu giải thích dân dã ("không tìm thấy địa chỉ ..." / "quá thời gian chờ" / ...) */
    static String reason(IOException e)
    {
        if (e instanceof UnknownHostException)
        {
            return "không tìm thấy địa chỉ " + e.getMessage();
        }
        if (e instanceof SocketTimeoutException)
        {
            return "quá thời gian chờ";
        }
        if (e instanceof ConnectException)
        {
            return "bị từ chối kết nối (máy bên kia tắt hoặc sai IP/port)";
        }
        return e.getMessage();
    }

    /** Kết quả test 1 acc: ok + chi tiết 1 dòng (IP ra hoặc lý do lỗi). */
    public static final class TestResult
    {
        public final boolean ok;
        public final String detail;

        public TestResult(boolean ok, String detail)
        {
            this.ok = ok;
            this.detail = detail;
        }
    }

    private static final String TEST_HOST = "api.ipify.org";
    private static final int TEST_READ_TIMEOUT_MS = 12000;

    /**
     * Test nhanh 1 acc: kết nối qua proxy tới api.ipify.org bằng http và đọc IP ra.
     * Luôn trả TestResult, không ném; kết quả được ghi vào ProxyLog.
     */
    public static TestResult test(ProxyHolder.Info info)
    {
        long t0 = System.currentTimeMillis();
        Socket s = null;
        TestResult result;
        try
        {
            // Port 80 is used with plain HTTP, so the response can be read without TLS.
            s = info.type == ProxyHolder.HTTP ? connectViaHttp(info, TEST_HOST, 80)
                                              : connectViaSocks(info, TEST_HOST, 80);

            s.setSoTimeout(TEST_READ_TIMEOUT_MS);
            OutputStream os = s.getOutputStream();
            byte[] req = ("GET / HTTP/1.1\r\nHost: " + TEST_HOST
                + "\r\nConnection: close\r\nUser-Agent: nst-proxy-test\r\n\r\n").getBytes("ISO-8859-1");
            os.write(req);
            os.flush();
            String resp = readAll(s.getInputStream());
            int nl = resp.indexOf('\n');
            String status = (nl < 0 ? resp : resp.substring(0, nl)).trim();
            // The status line must start with "HTTP/" and contain " 200"; any other reply, such as
            // a proxy error page, counts as a failure.
            if (!status.startsWith("HTTP/") || status.indexOf(" 200") < 0)
            {
                throw new IOException("không nhận được phản hồi đúng qua proxy: \"" + status + "\"");
            }
            // dòng cuối không rỗng của response là IP mà ipify thấy
            result = new TestResult(true, "IP ra " + lastLine(resp) + ", " + (System.currentTimeMillis() - t0) + "ms");
        }
        catch (IOException e)
        {
            // Only IOException is caught, so a runtime exception skips the log line and propagates
            // to the caller.
            result = new TestResult(false, reason(e));
        }
        finally
        {
            safeClose(s);
        }
        ProxyLog.write("Test " + ProxyLog.describe(info) + " | " + (result.ok ? "OK " : "FAIL ") + result.detail);
        return result;
    }

    /** đọc tới khi đóng/timeout (tối đa 64KB); timeout sau khi đã có dữ liệu thì giữ phần đã đọc */
    private static String readAll(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[4096];
        int n;
        try
        {
            // The loop stops after the chunk that crosses 65,536 chars, so up to 4,095 extra chars
            // can be kept.
            while (sb.length() < 65536 && (n = in.read(buf)) > 0)
            {
                sb.append(new String(buf, 0, n, "ISO-8859-1"));
            }
        }
        catch (SocketTimeoutException e)
        {
            // A read timeout with no data is a real failure; after some data arrives it means the
            // server kept the connection open, and the partial text is returned.
            if (sb.length() == 0)
            {
                throw e;
            }
        }
        return sb.toString();
    }

    private static String lastLine(String s)
    {
        String[] lines = s.replace("\r", "").split("\n");
        for (int i = lines.length - 1; i >= 0; --i)
        {
            if (lines[i].trim().length() > 0)
            {
                return lines[i].trim();
            }
        }
        return "";
    }

    /**
     * @param host game server hostname (DNS resolved by the remote side for SOCKS5, addrType 03).
     *             When no proxy is active this is a plain direct connection.
     */
    public static Socket connect(String host, int port) throws IOException
    {
        // The account is detected on every connect, so each account gets its own proxy from
        // ProxyHolder.current.
        ProxyAcc.Entry acc = ProxyAcc.detect();
        ProxyHolder.Info info = ProxyHolder.current(acc.acc);
        String who = acc.label() + " | " + ProxyLog.describe(info) + " -> " + host + ":" + port;
        if (info == null)
        {
            Socket s = new Socket(Proxy.NO_PROXY);
            try
            {
                // Direct connects have no explicit timeout and rely on the operating system's
                // default connect timeout.
                s.connect(new InetSocketAddress(host, port));
                ProxyLog.write(who + " | OK" + wire(s));
            }
            catch (IOException e)
            {
                // connect nửa chừng lỗi mà không close là rò socket
                safeClose(s);
                ProxyLog.write(who + " | LỖI " + reason(e));
                throw e;
            }
            return s;
        }

        try
        {
            Socket s = info.type == ProxyHolder.HTTP ? connectViaHttp(info, host, port)
                                                     : connectViaSocks(info, host, port);
            logStatus(info.typeName() + " " + info.host + ":" + info.port + (info.hasAuth() ? " (auth)" : "")
                + " -> " + host + ":" + port + " OK");
            ProxyLog.write(who + " | OK" + wire(s));
            return s;
        }
        catch (IOException e)
        {
            logStatus("FAIL " + e.getMessage());
            // The message already carries the proxy, target and reason, because connectViaSocks
            // and connectViaHttp wrap it.
            ProxyLog.write(who + " | LỖI " + e.getMessage());
            throw e;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SOCKS5 (RFC 1928/1929): greeting -> optional user/pass auth -> CONNECT by domain name.

    private static Socket connectViaSocks(ProxyHolder.Info p, String host, int port) throws IOException
    {
        // Nối thẳng tới proxy, không theo proxy hệ thống (socksProxyHost/Port của JVM).
        Socket proxySocket = new Socket(Proxy.NO_PROXY);
        try
        {
            proxySocket.connect(new InetSocketAddress(p.host, p.port), CONNECT_TIMEOUT_MS);
            // giới hạn mọi lượt đọc suốt quá trình bắt tay SOCKS; clear lại trước khi trả Socket.
            // Không có timeout thì proxy đơ sẽ treo bắt tay vĩnh viễn.
            proxySocket.setSoTimeout(CONNECT_TIMEOUT_MS);
            OutputStream out = proxySocket.getOutputStream();
            InputStream in = proxySocket.getInputStream();

            // greeting
            boolean auth = p.hasAuth();
            // Only one method is offered: 0x02 (user/pass) when credentials exist, otherwise 0x00
            // (no auth), so a proxy that requires auth replies 0xFF when none is configured.
            out.write(auth ? new byte[] { 0x05, 0x01, 0x02 } : new byte[] { 0x05, 0x01, 0x00 });
            out.flush();
            byte[] resp = readFully(in, 2);
            if ((resp[0] & 0xff) != 0x05)
            {
                throw new IOException("phản hồi không phải SOCKS5 (ver=" + (resp[0] & 0xff) + ")");
            }
            int method = resp[1] & 0xff;
            if (method == 0xff)
            {
                throw new IOException("proxy từ chối phương thức xác thực");
            }
            if (method == 0x02)
            {
                // username/password sub-negotiation (RFC 1929)
                byte[] u = (p.user == null ? "" : p.user).getBytes("ISO-8859-1");
                byte[] pw = (p.pass == null ? "" : p.pass).getBytes("ISO-8859-1");
                byte[] a = new byte[3 + u.length + pw.length];
                int o = 0;
                a[o++] = 0x01;
                // A length field is one byte, so a user or password longer than 255 bytes is sent
                // with a wrapped length and will be rejected.
                a[o++] = (byte) u.length;
                System.arraycopy(u, 0, a, o, u.length);
                o += u.length;
                a[o++] = (byte) pw.length;
                System.arraycopy(pw, 0, a, o, pw.length);
                out.write(a);
                out.flush();
                byte[] ar = readFully(in, 2);
                if ((ar[1] & 0xff) != 0x00)
                {
                    throw new IOException("sai user/pass (status=" + (ar[1] & 0xff) + ")");
                }
            }
            else if (method != 0x00)
            {
                throw new IOException("phương thức không hỗ trợ (" + method + ")");
            }

            // CONNECT by domain name (ATYP=0x03)
            byte[] hb = host.getBytes("ISO-8859-1");
            // Request size is 7 + host length: VER, CMD, RSV, ATYP, LEN, then 2 port bytes. For
            // "a.com" that is 7 + 5 = 12 bytes.
            byte[] req = new byte[7 + hb.length];
            int o = 0;
            req[o++] = 0x05; // ver
            req[o++] = 0x01; // CONNECT
            req[o++] = 0x00; // RSV
            req[o++] = 0x03; // domain
            req[o++] = (byte) hb.length;
            System.arraycopy(hb, 0, req, o, hb.length);
            o += hb.length;
            // The port is sent big-endian; for example, 8080 becomes 0x1F 0x90.
            req[o++] = (byte) ((port >> 8) & 0xff);
            req[o++] = (byte) (port & 0xff);
            out.write(req);
            out.flush();

            byte[] cr = readFully(in, 4); // ver, rep, rsv, atyp
            if ((cr[1] & 0xff) != 0x00)
            {
                throw new IOException("proxy từ chối kết nối (REP=" + (cr[1] & 0xff) + ")");
            }
            // bỏ qua BND.ADDR + BND.PORT theo ATYP
            int atyp = cr[3] & 0xff;
            int skip;
            if (atyp == 0x01)
            {
                skip = 4;
            }
            else if (atyp == 0x04)
            {
                skip = 16;
            }
            else if (atyp == 0x03)
            {
                skip = readFully(in, 1)[0] & 0xff;
            }
            else
            {
                skip = 0;
            }
            // The bound address and the 2-byte port must be consumed so the first bytes the caller
            // reads come from the target server. An unknown ATYP skips only the port.
            readFully(in, skip + 2);

            // Clearing the timeout keeps the game connection from failing after 20 seconds of idle
            // time.
            proxySocket.setSoTimeout(0); // xong bắt tay, bỏ timeout đọc
            return proxySocket;
        }
        catch (IOException e)
        {
            safeClose(proxySocket);
            throw new IOException("SOCKS5 proxy " + p.host + ":" + p.port + " -> " + host + ":" + port
                + " FAILED: " + reason(e));
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException
    {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n)
        {
            // A read returning 0 simply loops; only -1, meaning end of stream, is treated as a
            // failure.
            int r = in.read(buf, off, n - off);
            if (r < 0)
            {
                throw new IOException("proxy đóng kết nối giữa chừng");
            }
            off += r;
        }
        return buf;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP proxy — CONNECT (RFC 7231 4.3.6).

    private static Socket connectViaHttp(ProxyHolder.Info p, String host, int port) throws IOException
    {
        // Nối thẳng tới proxy, không theo proxy hệ thống.
        Socket proxySocket = new Socket(Proxy.NO_PROXY);
        try
        {
            proxySocket.connect(new InetSocketAddress(p.host, p.port), CONNECT_TIMEOUT_MS);

            StringBuilder req = new StringBuilder();
            req.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n");
            req.append("Host: ").append(host).append(':').append(port).append("\r\n");
            if (p.hasAuth())
            {
                String cred = p.user + ":" + (p.pass == null ? "" : p.pass);
                req.append("Proxy-Authorization: Basic ").append(base64(cred)).append("\r\n");
            }
            // The proxy's reply is read after the request is fully written; headers such as
            // Proxy-Authorization use Basic encoding and are not encrypted.
            req.append("Proxy-Connection: Keep-Alive\r\n");
            req.append("\r\n");

            OutputStream out = proxySocket.getOutputStream();
            out.write(req.toString().getBytes("ISO-8859-1"));
            out.flush();

            // giới hạn lượt đọc status-line + header (proxy nhận kết nối nhưng không trả lời CONNECT
            // thì đọc sẽ treo). Clear lại trước khi trả Socket, y lý do bên SOCKS.
            proxySocket.setSoTimeout(CONNECT_TIMEOUT_MS);
            // đọc status-line + bỏ hết phần header cho tới dòng trống
            String statusLine = readConnectResponse(proxySocket.getInputStream());
            proxySocket.setSoTimeout(0); // xong bắt tay, bỏ timeout đọc
            // Any status line containing " 200" is accepted, for example "HTTP/1.0 200 Connection
            // established"; a null line means the proxy closed before replying.
            if (statusLine == null || statusLine.indexOf(" 200") < 0)
            {
                throw new IOException("proxy từ chối CONNECT: \"" + statusLine + "\"");
            }
            return proxySocket;
        }
        catch (IOException e)
        {
            safeClose(proxySocket);
            throw new IOException("HTTP proxy " + p.host + ":" + p.port + " CONNECT " + host + ":" + port
                + " FAILED: " + reason(e));
        }
    }

    /**
     * Đọc response HTTP của CONNECT: dòng status đầu + bỏ phần header tới dòng trống (\r\n\r\n).
     * Đọc từng byte để không nuốt dữ liệu phía sau header.
     */
    private static String readConnectResponse(InputStream in) throws IOException
    {
        String statusLine = null;
        StringBuilder cur = new StringBuilder(128);
        int c;
        // Reading one byte at a time avoids buffering, which could swallow server bytes that
        // arrive right after the blank line.
        while ((c = in.read()) != -1)
        {
            if (c == '\r')
            {
                continue;
            }
            if (c != '\n')
            {
                cur.append((char) c);
                continue;
            }
            if (statusLine == null)
            {
                statusLine = cur.toString();
            }
            // The status line is empty only when the proxy sends a blank first line; then "" is
            // returned and fails the " 200" check.
            if (cur.length() == 0)
            {
                return statusLine; // dòng trống = hết phần header
            }
            cur.setLength(0);
        }
        return statusLine; // stream đóng sớm: trả cái đang có, caller check " 200" sẽ tự báo lỗi
    }

    // ném checked exception mà không cần khai báo throws
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T
    {
        // Generic erasure lets a checked exception be thrown without a throws clause; the return
        // type only allows "throw sneaky(e)" at call sites.
        throw (T) t;
    }

    /** Base64 encode user:pass as ISO-8859-1 bytes (platform default charset as fallback). */
    private static String base64(String raw)
    {
        try
        {
            return Base64.getEncoder().encodeToString(raw.getBytes("ISO-8859-1"));
        }
        catch (UnsupportedEncodingException e)
        {
            return Base64.getEncoder().encodeToString(raw.getBytes());
        }
    }

    /** Ghi đè mỗi lần 1 dòng trạng thái ngắn cho kết nối mới nhất (debug nhanh). */
    private static void logStatus(String line)
    {
        try
        {
            File dir = new File(System.getProperty("user.home"), ".microemulator");
            dir.mkdirs();
            // The file is overwritten each time, so it always holds only the status of the most
            // recent proxied connection.
            FileWriter w = new FileWriter(new File(dir, "nst_proxy.log"), false);
            try
            {
                w.write(line);
                w.write("\n");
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

    private static void safeClose(Socket s)
    {
        try
        {
            if (s != null)
            {
                s.close();
            }
        }
        catch (IOException ignored)
        {
        }
    }
}
