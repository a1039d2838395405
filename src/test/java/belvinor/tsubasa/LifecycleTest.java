/*
 * Checks the calls a bundle makes on bundles' lives: install, start, stop, update, nested class
 * paths, bundle and rom URLs, data files and framework properties. One Tsubasa runs in this VM
 * with a single probe bundle named handle. Every test installs and drives its bundles through
 * handle's context and checks the states, events and stored files they leave.
 */
package belvinor.tsubasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;

/** What bundles call on their own life, through the context of a bundle that Tsubasa started in this VM. */
public class LifecycleTest {

    static File dir;
    static BundleContext handle;
    /**
     * Bundle events heard by handle, shared by all tests and filled asynchronously, so tests wait
     * on them with Harness.heard.
     */
    static List<String> events;

    @BeforeClass
    public static void start() throws Exception {
        dir = Harness.folder("lifecycle");
        Tsubasa tsubasa = new Tsubasa(null, false);
        // Roots, mode and bundle count come in the same order as the lines Harness.props writes;
        // the "1" counts the single init bundle set next.
        tsubasa.setProperties(new String[] {dir.toString(), dir + "/cache", dir + "/data", dir + "/backup", dir + "/move", "NORMAL", "1"});
        tsubasa.setInitBundles(new String[] {Harness.jar(dir, "handle", StartTest.PROBE, "probe")});
        tsubasa.start();
        handle = Harness.context("handle");
        events = Harness.bundleEvents(handle);
    }

    @Test
    public void installCopiesTheBundleOnce() throws Exception {
        String location = Harness.jar(dir, "nine", StartTest.PROBE, "probe");
        Bundle bundle = handle.installBundle(location);
        // Install copies the jar into the bundle's cache folder, at cache/ID/cache/bundle.jar.
        assertTrue(new File(dir, "cache/" + bundle.getBundleId() + "/cache/bundle.jar").exists());
        assertTrue(Harness.heard(events, BundleEvent.INSTALLED, bundle));
        // A second install of the same location hands back the existing bundle instead of a new
        // one.
        assertSame(bundle, handle.installBundle(location));
        // A bundle read from a stream, with no imports, is resolved at once and takes the next id,
        // one above the bundle installed just before.
        Bundle streamed = handle.installBundle("nine-stream", new FileInputStream(location.substring(7)));
        assertEquals(Bundle.RESOLVED, streamed.getState());
        assertEquals(bundle.getBundleId() + 1, streamed.getBundleId());
    }

    @Test
    public void theFrameworksOwnJarsAndANullLocationAreRefused() {
        // Locations naming the framework's own jars, and null, must each throw BundleException.
        for (String location : new String[] {"file:///opt/tsubasa.jar", "file:///opt/servlet.jar", "file:///opt/osgiframework.jar", null}) {
            try {
                handle.installBundle(location);
                fail(location);
            } catch (BundleException e) {
            }
        }
    }

    @Test
    public void startAndStopRunTheActivatorAndUndoWhatTheBundleDid() throws Exception {
        Bundle bundle = handle.installBundle(Harness.jar(dir, "ten", StartTest.PROBE, "probe"));
        bundle.start();
        BundleContext ten = Harness.context("ten");
        assertSame(bundle, ten.getBundle());
        assertTrue(Harness.heard(events, BundleEvent.STARTED, bundle));
        // Ten registers a service, gets handle's service twice and adds a listener, so stop has a
        // registration, a use count of two and a listener to undo.
        ten.registerService(Runnable.class.getName(), new Thread(), null);
        ServiceRegistration used = handle.registerService(Comparable.class.getName(), "used", null);
        ten.getService(used.getReference());
        ten.getService(used.getReference());
        List<Object> heardByTen = new Vector<>();
        ten.addServiceListener(heardByTen::add);
        bundle.stop();
        assertEquals(Bundle.RESOLVED, bundle.getState());
        assertTrue(Harness.heard(events, BundleEvent.STOPPED, bundle));
        // Null rather than empty arrays shows the registration is gone and both uses were
        // released.
        assertNull(bundle.getRegisteredServices());
        assertNull(used.getReference().getUsingBundles());
        assertNull(bundle.getServicesInUse());
        used.unregister();
        // Unregistering after the stop would fire an event, so an empty list shows ten's listener
        // was removed.
        assertTrue(heardByTen.isEmpty());
        // Makes the probe activator throw; start must then fail and leave the bundle RESOLVED, and
        // the finally clears the flag for later tests.
        System.setProperty("fail.ten", "yes");
        try {
            bundle.start();
            fail();
        } catch (BundleException e) {
            assertEquals(Bundle.RESOLVED, bundle.getState());
        } finally {
            System.clearProperty("fail.ten");
        }
    }

    @Test
    public void updateTakesTheUpdateLocationAndRollsBackAVersionThatFails() throws Exception {
        String next = Harness.jar(dir, "eleven-next", StartTest.PROBE + "\nBundle-Version: 2", "probe");
        // With no argument, update reads the jar named by Bundle-UpdateLocation, and the bundle
        // then reports that location and version 2.
        Bundle bundle = handle.installBundle(Harness.jar(dir, "eleven", StartTest.PROBE + "\nBundle-UpdateLocation: " + next, "probe"));
        bundle.start();
        bundle.update();
        assertEquals(next, bundle.getLocation());
        assertEquals("2", bundle.getHeaders().get("Bundle-Version"));
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertTrue(Harness.heard(events, BundleEvent.UPDATED, bundle));
        // An activator class the jar does not hold makes this update fail; the bundle must keep
        // version 2 and stay ACTIVE.
        String failing = Harness.jar(dir, "eleven-failing", "Bundle-Activator: probe.Missing\nBundle-Version: 3", "probe");
        try {
            bundle.update(new FileInputStream(failing.substring(7)));
            fail();
        } catch (BundleException e) {
            assertEquals("update failed.", e.getMessage());
        }
        assertEquals("2", bundle.getHeaders().get("Bundle-Version"));
        assertEquals(Bundle.ACTIVE, bundle.getState());
        Bundle stopFails = handle.installBundle(Harness.jar(dir, "eleven-stop", StartTest.PROBE, "probe"));
        stopFails.start();
        // A stop that throws must make update fail; the bundle can still be started and stopped
        // afterwards.
        System.setProperty("fail.stop.eleven-stop", "yes");
        try {
            stopFails.update();
            fail();
        } catch (BundleException e) {
        } finally {
            System.clearProperty("fail.stop.eleven-stop");
        }
        stopFails.start();
        stopFails.stop();
        try (RandomAccessFile stored = new RandomAccessFile(new File(dir, "data/" + stopFails.getBundleId() + "/bundle.properties"), "r")) {
            // After the stop, the int at byte 8 of the stored bundle.properties must read 1.
            stored.seek(8);
            assertEquals("stored as stopped", 1, stored.readInt());
        }
    }

    @Test
    public void bundleClassPathReachesNestedJarsAndRefusesMissingEntries() throws Exception {
        // Inner has no headers and holds only package inner; fourteen nests it at lib/inner.jar
        // and lists it on Bundle-ClassPath after the bundle root, and inner.Inner must then be
        // defined by fourteen's own loader.
        String inner = Harness.jar(dir, "inner", "", "inner");
        handle.installBundle(Harness.jar(dir, "fourteen", StartTest.PROBE + "\nBundle-ClassPath: .,lib/inner.jar", "probe", "lib/inner.jar=" + inner)).start();
        ClassLoader loader = Harness.loader("fourteen");
        assertSame(loader, loader.loadClass("inner.Inner").getClassLoader());
        // Jars whose class path or native code names an entry they lack are refused at install,
        // with the missing path in the message.
        for (String header : new String[] {"Bundle-ClassPath: lib/none.jar", "Bundle-NativeCode: lib/none.so;osname=Linux"}) {
            try {
                handle.installBundle(Harness.jar(dir, "missing", header));
                fail(header);
            } catch (BundleException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("lib/none."));
            }
        }
    }

    @Test
    public void bundleContentIsReadThroughBundleAndRomUrls() throws Exception {
        // The leading space on " def" continues the X-Long header, which therefore reads "abcdef";
        // the resource holds the five bytes of "hello".
        String location = Harness.jar(dir, "eighteen", StartTest.PROBE + "\nX-Long: abc\n def", "probe", "res/hello.txt=hello");
        Bundle bundle = handle.installBundle(location);
        assertEquals("abcdef", bundle.getHeaders().get("X-Long"));
        URL url = bundle.getResource("res/hello.txt");
        assertEquals("bundle://" + bundle.getBundleId() + "/res/hello.txt", url.toString());
        URLConnection connection = url.openConnection();
        assertEquals(5, connection.getContentLength());
        assertTrue(connection.getLastModified() > 0);
        assertEquals("hello", new String(connection.getInputStream().readAllBytes()));
        bundle.start();
        assertEquals(url.toString(), Harness.loader("eighteen").getResource("/res/hello.txt").toString());
        // Replacing "file" with "rom" in the location gives a rom URL that streams the whole jar,
        // as many bytes as the file holds.
        assertEquals(new File(location.substring(7)).length(), new URL("rom" + location.substring(4)).openStream().readAllBytes().length);
    }

    @Test
    public void dataFilesStayInTheBundlesDataFolder() throws Exception {
        // Data files live under data/ID/data, and a name that climbs out with "../" yields null.
        assertEquals(new File(dir, "data/" + handle.getBundle().getBundleId() + "/data/notes.txt"), handle.getDataFile("notes.txt"));
        assertNull(handle.getDataFile("../bundle.properties"));
        Bundle bundle = handle.installBundle(Harness.jar(dir, "nineteen", StartTest.PROBE, "probe"));
        bundle.start();
        BundleContext context = Harness.context("nineteen");
        // Once the bundle is stopped, its old context throws IllegalStateException on use.
        bundle.stop();
        try {
            context.getDataFile("notes.txt");
            fail();
        } catch (IllegalStateException e) {
        }
    }

    @Test
    public void frameworkPropertiesDescribeTheFrameworkAndTheMachine() {
        // The version is fixed at 4.1.8 and the processor copies os.arch.
        assertEquals("4.1.8", handle.getProperty("org.osgi.framework.version"));
        assertEquals(System.getProperty("os.arch"), handle.getProperty("org.osgi.framework.processor"));
        for (String key : new String[] {"vendor", "os.name", "os.version", "language"}) {
            assertNotNull(key, handle.getProperty("org.osgi.framework." + key));
        }
    }
}
