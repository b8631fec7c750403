package org.pelbelix.cldc.socket;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Points user.home and nst.exe at a temporary folder and clears every property a test sets. */
public abstract class ProxyTestBase
{
    /**
     * Every property a test sets must be listed here, or it leaks into the tests that run after
     * it.
     */
    private static final String[] PROPS = { "mer.proxy.enabled", "mer.proxy.host", "mer.proxy.port",
        "mer.proxy.type", "mer.proxy.user", "mer.proxy.pass", "socksProxyHost", "socksProxyPort",
        "java.net.socks.username", "java.net.socks.password", "nst.acc", "nst.exe" };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String home;

    @Before
    public void pointHome()
    {
        // The real user.home is kept so that clearProps can restore it. It is not cleared like the
        // rest.
        home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
        // Tests read ProxyLog.FILE_NAME from the temp root, the folder holding this path.
        System.setProperty("nst.exe", new File(tmp.getRoot(), "nst.exe").getPath());
    }

    @After
    public void clearProps()
    {
        // user.home is restored and not cleared, because other code in the JVM may still read it.
        System.setProperty("user.home", home);
        for (String p : PROPS)
        {
            System.clearProperty(p);
        }
    }

    /** Writes text to a file in ~/.microemulator. */
    protected void save(String name, String text) throws IOException
    {
        File dir = new File(tmp.getRoot(), ".microemulator");
        // mkdirs gives false when the folder already exists. That result is ignored, so repeated
        // saves work.
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    /** The text of a file, read as UTF-8. */
    protected static String read(File f) throws IOException
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
