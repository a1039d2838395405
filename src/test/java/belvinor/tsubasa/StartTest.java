package belvinor.tsubasa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The ways the program starts and ends, each run in a child VM through Tsubasa.main. */
public class StartTest {

    static final String BANNER = "TSUBASA4.1.8(Release2010-01-13) framework start";
    static final String GREETER = "Bundle-Activator: greeter.Activator\nExport-Package: shared;specification-version=\"1.0\"";
    static final String USER = "Bundle-Activator: user.Activator\nImport-Package: shared;specification-version=\"1.0\"";

    @Test
    public void startsTheInitialBundlesOfAPropertiesFile() throws Exception {
        File dir = Harness.folder("start");
        String greeter = Harness.jar(dir, "greeter", GREETER, "probe", "shared", "greeter");
        String user = Harness.jar(dir, "user", USER, "probe", "user");
        String out = Harness.run(dir, "-p", Harness.props(dir, "NORMAL", greeter, "file://" + dir + "/missing.jar", user));
        assertTrue(out, out.contains("start greeter"));
        assertTrue(out, out.contains("start user\nhello user"));
        assertTrue(out, out.contains("BundleException: FrameworkImpl.install: java.io.FileNotFoundException: " + dir + "/missing.jar"));
        assertTrue(out, out.contains("No.5:"));
        assertTrue(out, out.contains(BANNER));
        out = Harness.run(dir, "-p", "file://" + dir + "/none.props");
        assertTrue(out, out.contains("Bad properties."));
        assertFalse(out, out.contains(BANNER));
    }
}
