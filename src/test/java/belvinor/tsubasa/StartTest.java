/*
 * Starts the program with various options and checks both its printed output and the folders it
 * leaves on disk. Each test makes its own folder, packs bundle jars with the given manifest
 * headers into it, and usually writes a properties file that lists them. Several tests run the
 * program twice in one folder, so what the first run leaves behind decides what the second one
 * does.
 */
package belvinor.tsubasa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.osgi.framework.FrameworkEvent;

/** The ways the program starts and ends, each run in a child VM through Tsubasa.main. */
public class StartTest {

    /**
     * Printed once the framework is up; its absence shows that startup was refused.
     */
    static final String BANNER = "TSUBASA4.1.8(Release2010-01-13) framework start";
    static final String PROBE = "Bundle-Activator: probe.Activator";
    static final String GREETER = "Bundle-Activator: greeter.Activator\nExport-Package: shared;specification-version=\"1.0\"";
    /**
     * This import is met by the greeter's export of the same package at the same version.
     */
    static final String USER = "Bundle-Activator: user.Activator\nImport-Package: shared;specification-version=\"1.0\"";

    @Test
    public void startsTheInitialBundlesOfAPropertiesFile() throws Exception {
        File dir = Harness.folder("start");
        String greeter = Harness.jar(dir, "greeter", GREETER, "probe", "shared", "greeter");
        String user = Harness.jar(dir, "user", USER, "probe", "user");
        // The middle entry points to a jar that is never written, so its install fails; the test
        // expects that error to be printed while the user bundle after it still starts.
        String out = Harness.run(dir, "-p", Harness.props(dir, "NORMAL", greeter, "file://" + dir + "/missing.jar", user));
        assertTrue(out, out.contains("start greeter"));
        assertTrue(out, out.contains("start user\nhello user"));
        assertTrue(out, out.contains("BundleException: FrameworkImpl.install: java.io.FileNotFoundException: " + dir + "/missing.jar"));
        assertTrue(out, out.contains("No.5:"));
        assertTrue(out, out.contains(BANNER));
        // A properties URL that names no file gets "Bad properties." and ends the run before the
        // banner.
        out = Harness.run(dir, "-p", "file://" + dir + "/none.props");
        assertTrue(out, out.contains("Bad properties."));
        assertFalse(out, out.contains(BANNER));
    }

    @Test
    public void aRestartStartsTheBundlesThatWereActive() throws Exception {
        File dir = Harness.folder("restart");
        String a = Harness.jar(dir, "a", PROBE, "probe");
        String d = Harness.jar(dir, "d", PROBE, "probe");
        // fail.d makes d fail to start, in the same way fail.a produces the "failing a" error in
        // the log test, so d is never active.
        String out = Harness.run(dir, "-Dfail.d=1", "-p", Harness.props(dir, "NORMAL", a, d));
        assertTrue(out, out.contains("start a") && out.contains("stop a"));
        assertFalse(out, out.contains("start d"));
        // This second run lists a and a new bundle e but not d; d stays stopped because it was not
        // active when the first run ended.
        out = Harness.run(dir, "-p", Harness.props(dir, "NORMAL", a, Harness.jar(dir, "e", PROBE, "probe")));
        assertTrue(out, out.contains("start a") && out.contains("framework event " + FrameworkEvent.STARTED) && out.contains("start e"));
        assertFalse(out, out.contains("start d"));
        // a, d and e took ids 1, 2 and 3, and no id 4 exists, so a was reused rather than
        // installed again.
        assertTrue(new File(dir, "cache/3").exists() && !new File(dir, "cache/4").exists());
        // Emptying the bundle.properties of id 2 (d) and adding data/9, which belongs to no
        // bundle, leads the next run to move d into move/errorBundle/2 and delete both data
        // folders.
        new FileOutputStream(new File(dir, "data/2/bundle.properties")).close();
        new File(dir, "data/9").mkdir();
        Harness.run(dir, "-p", Harness.props(dir, "NORMAL"));
        assertTrue(new File(dir, "move/errorBundle/2/cache/bundle.jar").exists());
        assertFalse(new File(dir, "data/2").exists() || new File(dir, "data/9").exists());
    }

    @Test
    public void endingTheProgramStopsTheActiveBundles() throws Exception {
        File dir = Harness.folder("shutdown");
        // probe.hold keeps the process alive after the banner, so it can be ended from outside.
        Process process = Harness.start(dir, "-Dprobe.hold=1", "-p", Harness.props(dir, "NORMAL", Harness.jar(dir, "a", PROBE, "probe")));
        String out = Harness.readUntil(process.getInputStream(), BANNER);
        assertTrue(out, out.contains("start a"));
        // ProcessHandle.destroy asks for normal termination, so the program can still stop a and
        // print it.
        process.toHandle().destroy();
        out = new String(process.getInputStream().readAllBytes());
        assertTrue(out, out.contains("stop a"));
        // The list is empty, yet a starts, because it was recorded as active when the process was
        // ended.
        out = Harness.run(dir, "-p", Harness.props(dir, "NORMAL"));
        assertTrue(out, out.contains("start a"));
    }

    @Test
    public void withoutAPropertiesFileTheBundlesFolderIsUsed() throws Exception {
        File dir = Harness.folder("default");
        File bundles = new File(dir, "bundles");
        bundles.mkdir();
        Harness.jar(bundles, "log", PROBE, "probe");
        Harness.jar(bundles, "http", PROBE, "probe");
        String out = Harness.run(dir);
        assertTrue(out, out.contains("start log") && out.contains("start http") && out.contains(BANNER));
        assertTrue(out, out.contains(bundles + "/thread.jar"));
        assertTrue(new File(dir, "services/2/cache/bundle.jar").exists());
    }

    @Test
    public void aSystemPropertiesFileSetsWhatIsNotSetAlready() throws Exception {
        File dir = Harness.folder("system");
        Files.write(new File(dir, "system.props").toPath(), "# start log\nbelvinor.tsubasa.start.log=off\n".getBytes());
        String props = Harness.props(dir, "NORMAL");
        // The file sets the start log to off, and nothing on the command line sets it, so no
        // "No.0:" lines appear.
        String out = Harness.run(dir, "-p", props, "-s", "file://" + dir + "/system.props");
        assertTrue(out, out.contains(BANNER) && !out.contains("No.0:"));
        // The -D value is already set, so the file's off value does not replace it.
        out = Harness.run(dir, "-Dbelvinor.tsubasa.start.log=console", "-p", props, "-s", "file://" + dir + "/system.props");
        assertTrue(out, out.contains("No.0:"));
    }

    @Test
    public void dollarKeysBecomeSystemPropertiesOrTheCurrentFolder() throws Exception {
        File dir = Harness.folder("variables");
        Harness.jar(dir, "a", PROBE, "probe");
        Files.write(new File(dir, "d.props").toPath(), "${home}\n${home}cache\n${home}data\n${home}backup\n${home}move\nNORMAL\n1\nfile:///${home}a.jar\n".getBytes());
        // home is set with -D to the test folder; ${unset} matches no property, so it becomes the
        // current folder, where d.props lies.
        String out = Harness.run(dir, "-Dhome=" + dir, "-d", "-p", "file:///${unset}d.props");
        assertTrue(out, out.contains("start a"));
        assertTrue(new File(dir, "cache/1/cache/bundle.jar").exists());
    }

    @Test
    public void theStartLogShowsTheTimingsThenTheErrorsCaught() throws Exception {
        File dir = Harness.folder("log");
        String a = Harness.jar(dir, "a", PROBE, "probe");
        String out = Harness.run(dir, "-Dbelvinor.tsubasa.start.log=file", "-p", Harness.props(dir, "NORMAL", a));
        File file = new File(dir, "tsubasa_start.log");
        String log = new String(Files.readAllBytes(file.toPath()));
        assertTrue(log, log.contains("No.0:") && log.contains("No.3:") && log.contains(BANNER));
        // In file mode the timings go to the log file and not to the console.
        assertTrue(out, out.contains(BANNER) && !out.contains("No.0:"));
        // Only b is listed, but a is still installed from the first run, so it is started again
        // and fails. Its error must follow "No.3:" in the console and also reach the file.
        out = Harness.run(dir, "-Dbelvinor.tsubasa.start.log=all", "-Dfail.a=1", "-p", Harness.props(dir, "NORMAL", Harness.jar(dir, "b", PROBE, "probe")));
        String error = " FrameworkEvent:ERROR, B=" + a + ",E=org.osgi.framework.BundleException: java.lang.Exception: failing a";
        assertTrue(out, out.indexOf(error) > out.indexOf("No.3:"));
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(error));
    }
}
