import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.pelbelix.cldc.socket.ProxyAcc;
import org.pelbelix.cldc.socket.ProxyHolder;
import org.pelbelix.cldc.socket.ProxyLog;
import org.pelbelix.cldc.socket.ProxySupport;

/**
 * Example that does the emulator's part (the emulator, the host, is not rebuilt here):
 *   connect HOST PORT     a game connection: standard input to the server, the server to standard output
 *   test                  tests the proxy of this run's account
 *   type [socks5|http]    sets and shows the saved proxy type
 * Settings come from the -D system properties and the files in ~/.microemulator.
 */
public final class ProxyExample
{
    private ProxyExample()
    {
    }

    public static void main(String[] args) throws Exception
    {
        // No arguments gives an empty command, which falls through to the usage message.
        String cmd = args.length > 0 ? args[0] : "";
        if (cmd.equals("connect") && args.length == 3)
        {
            // A PORT that is not a number throws NumberFormatException out of main, before any
            // connection.
            connect(args[1], Integer.parseInt(args[2]));
        }
        else if (cmd.equals("test"))
        {
            // The account comes from nst.acc. A null Info means no source gives a proxy, so the
            // run goes direct.
            ProxyHolder.Info info = ProxyHolder.current(ProxyAcc.detect().acc);
            if (info == null)
            {
                System.out.println("DIRECT");
                return;
            }
            ProxySupport.TestResult result = ProxySupport.test(info);
            System.out.println((result.ok ? "OK " : "FAIL ") + ProxyLog.describe(info) + " | " + result.detail);
            if (!result.ok)
            {
                // Exit status 1 marks a failed test. Usage errors use 2.
                System.exit(1);
            }
        }
        else if (cmd.equals("type"))
        {
            if (args.length > 1)
            {
                ProxyHolder.writeSavedType(args[1]);
            }
            System.out.println(ProxyHolder.readSavedType());
        }
        else
        {
            System.err.println("usage: ProxyExample connect HOST PORT | test | type [socks5|http]");
            System.exit(2);
        }
    }

    private static void connect(String host, int port)
    {
        try
        {
            final Socket s = ProxySupport.connect(host, port);
            // Standard input goes to the server on its own thread, so both directions run at once.
            Thread up = new Thread(() ->
            {
                try
                {
                    copy(System.in, s.getOutputStream());
                }
                catch (IOException ignored)
                {
                }
            });
            // Daemon, so the JVM can exit once the server side ends, even while this thread still
            // blocks reading standard input.
            up.setDaemon(true);
            up.start();
            // Returns when the server closes its side.
            copy(s.getInputStream(), System.out);
            s.close();
        }
        catch (IOException e)
        {
            // A connect or copy failure prints the message on standard output, not standard error,
            // then exits with 1.
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[4096];
        int n;
        // read gives -1 at end of stream. It cannot give 0 here, because the buffer is never
        // empty.
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
            // Flushing each chunk passes game traffic on at once instead of holding it in a
            // buffer.
            out.flush();
        }
    }
}
