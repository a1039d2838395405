/*
 * Checks ROM mode in this VM: bundles are read from rom: locations, update keeps the running
 * bundle, data files and remote locations are refused, and nothing is written under the root
 * folder.
 */
package belvinor.tsubasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/** ROM mode, with Tsubasa started in this VM. */
public class RomTest {

    @Test
    public void romModeReadsBundlesInPlaceAndStoresNothing() throws Exception {
        File dir = Harness.folder("rom");
        Harness.startHere(dir, "ROM", Harness.jar(dir, "handle", StartTest.PROBE, "probe"));
        BundleContext handle = Harness.context("handle");
        Bundle bundle = handle.installBundle("rom" + Harness.jar(dir, "other", StartTest.PROBE, "probe").substring(4));
        bundle.start();
        BundleContext other = Harness.context("other");
        bundle.update();
        // After update the same context stays in the system properties, so the activator handed
        // over no new one.
        assertSame(other, Harness.context("other"));
        assertEquals(Bundle.ACTIVE, bundle.getState());
        // In ROM mode getDataFile gives null.
        assertNull(other.getDataFile("notes.txt"));
        try {
            handle.installBundle("http://localhost/remote.jar");
            fail();
        } catch (BundleException e) {
            assertEquals("Remote bundle not support in ROM mode.", e.getNestedException().getMessage());
        }
        assertFalse(new File(dir, "cache").exists() || new File(dir, "data").exists() || new File(dir, "tsubasa.properties").exists());
    }
}
