// Stand-in for the api.ipify.org service, which ProxySupport.test asks and which can't be reached here.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * java stubs/Ipify.java [PORT]: on 127.0.0.1 (port 80 by default), answers every HTTP GET with
 * a 200 whose plain-text body is the address of the connecting client, then closes.
 */
public final class Ipify
{
    private Ipify()
    {
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        // Loopback only: the body is always a loopback address, where the real service gives the
        // public one.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        while (true)
        {
            try (Socket s = server.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                String request = in.readLine();
                for (String line = request; line != null && line.length() > 0; line = in.readLine())
                {
                    // skip the headers up to the blank line
                }
                String body = s.getInetAddress().getHostAddress();
                String reply = request != null && request.startsWith("GET ")
                    ? "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body
                    : "HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                OutputStream out = s.getOutputStream();
                out.write(reply.getBytes("ISO-8859-1"));
                out.flush();
            }
            catch (Exception e)
            {
                System.err.println(e);
            }
        }
    }
}
