package org.pelbelix.cldc.socket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes every proxy connection attempt to a file next to nst.exe, so that
 * afterwards there is a record of which account -> which proxy -> which host -> success or
 * failure at the network layer (DNS / proxy not connecting / connection timed out).
 */
public final class ProxyLog
{
    /** Log file name. */
    public static final String FILE_NAME = "nst_proxy_log.txt";

    /** Size at which the log starts afresh: 1 MiB. */
    private static final long MAX_BYTES = 1L << 20;

    private ProxyLog()
    {
    }

    /**
     * Synchronized so lines from concurrent connections do not interleave within this class; any
     * I/O error is swallowed so logging never breaks a connection.
     */
    public static synchronized void write(String message)
    {
        try
        {
            File f = new File(dir(), FILE_NAME);
            // once the file reaches 1MB it is overwritten from scratch instead of appended to
            boolean append = f.length() < MAX_BYTES;
            // A new file is opened and closed for each line, so every entry reaches the file even
            // if the process is killed afterwards.
            Writer w = new OutputStreamWriter(new FileOutputStream(f, append), "UTF-8");
            try
            {
                String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                w.write(ts + " | " + message + "\r\n");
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

    /** Compact form of a proxy for a log line: "QLTK SOCKS5 host:port" or "DIRECT". */
    public static String describe(ProxyHolder.Info info)
    {
        if (info == null)
        {
            return "DIRECT";
        }
        String tag = info.name.length() > 0 ? info.name + " " : "";
        return tag + info.typeName() + " " + info.host + ":" + info.port;
    }

    public static File dir()
    {
        // folder of nst.exe, else of the first jar on the class path, else the working directory
        String exe = System.getProperty("nst.exe");
        if (exe != null && exe.length() > 0)
        {
            File p = new File(exe).getAbsoluteFile().getParentFile();
            if (p != null)
            {
                return p;
            }
        }
        // Only the first class path entry is checked; when it is a directory or a non-jar path,
        // the working directory is used.
        String cp = System.getProperty("java.class.path", "").split(File.pathSeparator)[0];
        if (cp.toLowerCase().endsWith(".jar"))
        {
            File p = new File(cp).getAbsoluteFile().getParentFile();
            if (p != null)
            {
                return p;
            }
        }
        return new File(System.getProperty("user.dir"));
    }
}
