/*
 * Checks that the proxy log starts again once it has reached 1 MiB.
 */
package org.pelbelix.cldc.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class ProxyLogTest extends ProxyTestBase
{
    @Test
    public void logAtOneMebibyteStartsAfresh() throws Exception
    {
        File f = new File(tmp.getRoot(), ProxyLog.FILE_NAME);
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        // One byte under 1 MiB, so the next write still appends.
        raf.setLength((1L << 20) - 1);
        raf.close();
        ProxyLog.write("a");
        assertTrue(f.length() > 1L << 20);

        ProxyLog.write("b");
        // The file now holds 25 characters, a 19-character prefix plus " | b\r\n", so the earlier
        // megabyte is gone.
        assertEquals(" | b\r\n", read(f).substring(19));
    }
}
