/*
 * Serves one scripted connection on a background thread and records the first failure, which
 * finish rethrows on the test thread.
 */
package org.pelbelix.cldc.socket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * A peer on 127.0.0.1 for one connection: for each step it reads the bytes it expects, checks them,
 * then sends the reply; after the last step it closes. {@link #finish()} reports a wrong byte.
 */
final class ScriptedPeer
{
    private final ServerSocket server;
    private final Thread thread;
    /**
     * Written by the peer thread and read by finish. It is set by a byte mismatch, a short read or
     * any I/O error.
     */
    private volatile Throwable failure;

    /** steps: expected, reply, expected, reply, ... */
    ScriptedPeer(final byte[]... steps) throws IOException
    {
        // Port 0 takes a free port, which port() reads back.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        thread = new Thread(() ->
        {
            try (Socket s = server.accept())
            {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                for (int i = 0; i < steps.length; i += 2)
                {
                    byte[] got = new byte[steps[i].length];
                    // Blocks until exactly as many bytes as expected arrive; if the client closes
                    // early, readFully throws EOFException, which is recorded.
                    in.readFully(got);
                    if (!Arrays.equals(steps[i], got))
                    {
                        throw new AssertionError("step " + i / 2 + ": expected " + Arrays.toString(steps[i])
                            + " got " + Arrays.toString(got));
                    }
                    out.write(steps[i + 1]);
                    // Flushed per step, so the reply reaches the client before the peer waits for
                    // the next message.
                    out.flush();
                }
            }
            catch (Throwable t)
            {
                failure = t;
            }
        });
        thread.start();
    }

    int port()
    {
        return server.getLocalPort();
    }

    void finish() throws Exception
    {
        // Waits at most 10 seconds for the script to end, then closes the listening socket.
        thread.join(10000);
        server.close();
        if (failure != null)
        {
            throw new AssertionError(failure);
        }
    }

    static byte[] bytes(int... b)
    {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
        {
            // The cast keeps the low 8 bits, so 0xFF becomes byte -1.
            r[i] = (byte) b[i];
        }
        return r;
    }

    static byte[] text(String s) throws IOException
    {
        // ISO-8859-1 gives one byte per character for characters below 256.
        return s.getBytes("ISO-8859-1");
    }
}
