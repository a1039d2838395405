/*
 * Checks package sharing in this VM between greeter, which exports package shared, and user, which
 * imports it. The class setup starts handle, greeter and user from one properties file. The tests
 * then run in name order, since each one installs, updates or uninstalls exporters and importers
 * and so changes the wiring the next one finds.
 */
package belvinor.tsubasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;

/**
 * Package sharing between the greeter bundle, which exports package shared, and the user bundle,
 * which imports it: in this VM, in name order, since each test changes the wiring.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PackageTest {

    static File dir;
    static BundleContext handle;
    static List<String> events;

    @BeforeClass
    public static void start() throws Exception {
        dir = Harness.folder("packages");
        Harness.startHere(dir, "NORMAL", Harness.jar(dir, "handle", StartTest.PROBE, "probe"),
                Harness.jar(dir, "greeter", StartTest.GREETER, "probe", "shared", "greeter"),
                Harness.jar(dir, "user", StartTest.USER, "probe", "user"));
        handle = Harness.context("handle");
        events = Harness.bundleEvents(handle);
    }

    @Test
    public void a_importsAreMetByAnExporterOfTheVersionOrAbove() throws Exception {
        // The user's loader hands shared.Greeter to the greeter's loader, which defines it.
        assertSame(Harness.loader("greeter"), Harness.loader("user").loadClass("shared.Greeter").getClassLoader());
        // A load through an importer must not wait for the exporter's loader as a whole, which
        // another load may hold while it waits for the importer.
        Thread load = new Thread(() -> {
            try {
                Harness.loader("user").loadClass("shared.Greeter");
            } catch (ClassNotFoundException e) {
            }
        });
        // While this thread holds the greeter loader's monitor, the load through user must still
        // end within five seconds.
        synchronized (Harness.loader("greeter")) {
            load.start();
            load.join(5000);
            assertFalse(load.isAlive());
        }
        String frameworkImports = "Import-Package: org.osgi.framework;specification-version=1.0, javax.servlet;specification-version=\"2.1\", javax.servlet.http";
        // These framework and servlet imports are met at install, so the bundle goes straight to
        // RESOLVED.
        assertEquals(Bundle.RESOLVED, handle.installBundle(Harness.jar(dir, "framework", frameworkImports)).getState());
        // Each import here has no matching exporter: shared above the 1.0 that greeter's headers
        // carry, servlet.http at 2.2, and a package nobody exports.
        String[] refused = {"shared;specification-version=\"1.1\"", "javax.servlet.http;specification-version=2.2", "nobody"};
        Bundle waiting = null;
        for (int i = 0; i < refused.length; i++) {
            waiting = handle.installBundle(Harness.jar(dir, "refused" + i, "Import-Package: " + refused[i]));
            // Such a bundle installs but stays INSTALLED, and start fails with a message naming
            // the package after a "[", e.g. "[nobody".
            assertEquals(Bundle.INSTALLED, waiting.getState());
            try {
                waiting.start();
                fail(refused[i]);
            } catch (BundleException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("[" + refused[i].split(";")[0]));
            }
        }
        // Installing an exporter of nobody later resolves the last waiting bundle, refused2,
        // without a start.
        handle.installBundle(Harness.jar(dir, "late", "Export-Package: nobody"));
        assertEquals(Bundle.RESOLVED, waiting.getState());
    }

    @Test
    public void b_updatesRewireAnImporterAndRefuseALowerExport() throws Exception {
        Bundle user = Harness.context("user").getBundle();
        // Dropping the stored context proves the update runs user's activator again.
        System.getProperties().remove("ctx.user");
        user.update(new FileInputStream(dir + "/user.jar"));
        assertNotNull(Harness.context("user"));
        assertEquals(Bundle.ACTIVE, user.getState());
        assertTrue(Harness.heard(events, BundleEvent.UPDATED, user));
        Bundle greeter = Harness.context("greeter").getBundle();
        // User is stopped while greeter is updated and is started again afterwards, after which it
        // must load shared.Greeter from greeter's new loader.
        user.stop();
        greeter.update(new FileInputStream(dir + "/greeter.jar"));
        user.start();
        assertSame(Harness.loader("greeter"), Harness.loader("user").loadClass("shared.Greeter").getClassLoader());
        // Same contents but shared exported at 0.9, below the current 1.0; the update must fail
        // and leave greeter ACTIVE with its old export header.
        String lower = Harness.jar(dir, "greeter-lower", "Bundle-Activator: greeter.Activator\nExport-Package: shared;specification-version=\"0.9\"", "probe", "shared", "greeter");
        try {
            greeter.update(new FileInputStream(lower.substring(7)));
            fail();
        } catch (BundleException e) {
            assertEquals("update failed.", e.getMessage());
        }
        assertEquals(Bundle.ACTIVE, greeter.getState());
        assertEquals("shared;specification-version=\"1.0\"", greeter.getHeaders().get("Export-Package"));
    }

    @Test
    public void c_uninstallHandsTheExportsToAnotherExporter() throws Exception {
        Bundle greeter = Harness.context("greeter").getBundle();
        // A second exporter of shared is installed before greeter goes away.
        Bundle second = handle.installBundle(Harness.jar(dir, "greeter2", StartTest.GREETER, "probe", "shared", "greeter"));
        greeter.uninstall();
        assertEquals(Bundle.UNINSTALLED, greeter.getState());
        assertTrue(Harness.heard(events, BundleEvent.UNINSTALLED, greeter));
        // Uninstall removes the bundle's cache and data folders.
        assertFalse(new File(dir, "cache/" + greeter.getBundleId()).exists() || new File(dir, "data/" + greeter.getBundleId()).exists());
        second.start();
        Bundle user = Harness.context("user").getBundle();
        // Restarting user rewires its import to greeter2.
        user.stop();
        user.start();
        assertSame(Harness.loader("greeter2"), Harness.loader("user").loadClass("shared.Greeter").getClassLoader());
        // Both exports p1 and p2, each of which then gets a separate exporter too; uninstalling
        // both must still end in UNINSTALLED.
        Bundle both = handle.installBundle(Harness.jar(dir, "both", "Export-Package: p1;specification-version=1, p2;specification-version=1"));
        handle.installBundle(Harness.jar(dir, "one", "Export-Package: p1;specification-version=1"));
        handle.installBundle(Harness.jar(dir, "two", "Export-Package: p2;specification-version=1"));
        both.uninstall();
        assertEquals(Bundle.UNINSTALLED, both.getState());
    }
}
