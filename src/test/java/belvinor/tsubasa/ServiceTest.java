/*
 * Checks the service registry in this VM through two probe bundles, owner and client:
 * registration, lookup and use counts, per-bundle objects from a ServiceFactory, filtered
 * listeners and LDAP filter matching. Owner registers services and client looks them up and uses
 * them. Both and Factory serve as service objects, and the tests read the counts and released
 * objects those calls leave behind.
 */
package belvinor.tsubasa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/** The service registry, through the contexts of two bundles, owner and client, that Tsubasa started in this VM. */
public class ServiceTest {

    static File dir;
    static BundleContext owner;
    static BundleContext client;

    @BeforeClass
    public static void start() throws Exception {
        dir = Harness.folder("services");
        Harness.startHere(dir, "NORMAL", Harness.jar(dir, "owner", StartTest.PROBE, "probe"), Harness.jar(dir, "client", StartTest.PROBE, "probe"));
        owner = Harness.context("owner");
        client = Harness.context("client");
    }

    /** A service of two classes. */
    static class Both extends Thread implements Comparable<Object> {
        /**
         * Both is a Thread, so a Runnable, and a Comparable that calls every object equal, letting
         * one object stand under two service classes.
         */
        public int compareTo(Object other) {
            return 0;
        }
    }

    /** A factory that makes a new Thread for each bundle, or nothing when made with null, and keeps what it is handed back. */
    static class Factory implements ServiceFactory {
        /**
         * Objects handed back through ungetService, in order; one list is shared by two factories
         * in a test to show the order of release.
         */
        final List<Object> released;

        Factory(List<Object> released) {
            this.released = released;
        }

        /**
         * Makes a new Thread on each call, so any sameness one bundle sees comes from the
         * registry; with a null list it returns null.
         */
        public Object getService(Bundle bundle, ServiceRegistration registration) {
            return released == null ? null : new Thread();
        }

        /**
         * Records the object handed back when a bundle's use of the service ends.
         */
        public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
            released.add(service);
        }
    }

    @Test
    public void servicesAreRegisteredFoundCountedAndUnregistered() throws Exception {
        String[] classes = {Runnable.class.getName(), Comparable.class.getName()};
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("name", "both");
        // One service under two class names, with name=both.
        ServiceRegistration registration = owner.registerService(classes, new Both(), properties);
        ServiceReference reference = registration.getReference();
        // Lookups by class plus filter, or by class alone, return the very reference the
        // registration gave.
        assertSame(reference, client.getServiceReferences(Comparable.class.getName(), "(name=both)")[0]);
        assertSame(reference, client.getServiceReference(Runnable.class.getName()));
        assertSame(owner.getBundle(), reference.getBundle());
        assertTrue(Arrays.asList(owner.getBundle().getRegisteredServices()).contains(reference));
        // Two gets return one object and raise client's use count to two.
        assertSame(client.getService(reference), client.getService(reference));
        assertArrayEquals(new Bundle[] {client.getBundle()}, reference.getUsingBundles());
        assertTrue(Arrays.asList(client.getBundle().getServicesInUse()).contains(reference));
        // Each unget lowers the count; the third finds it at zero and returns false.
        assertTrue(client.ungetService(reference));
        assertTrue(client.ungetService(reference));
        assertFalse(client.ungetService(reference));
        // With no users the answer is null, not an empty array.
        assertNull(reference.getUsingBundles());
        properties.put("name", "changed");
        // New properties replace the old, while objectClass keeps the registered class names.
        registration.setProperties(properties);
        assertEquals("changed", reference.getProperty("name"));
        assertArrayEquals(classes, (String[]) reference.getProperty("objectClass"));
        registration.unregister();
        // After unregister, a lookup with no class name finds nothing and returns null.
        assertNull(client.getServiceReferences(null, "(name=changed)"));
        try {
            registration.unregister();
            fail();
        } catch (IllegalStateException e) {
        }
        try {
            // A String is not a Runnable, so registering it under that name throws
            // IllegalArgumentException.
            owner.registerService(Runnable.class.getName(), "not runnable", null);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void aServiceFactoryMakesOneObjectForEachBundle() {
        List<Object> released = new Vector<>();
        ServiceRegistration registration = owner.registerService(Runnable.class.getName(), new Factory(released), null);
        ServiceRegistration other = owner.registerService(Runnable.class.getName(), new Factory(released), null);
        ServiceReference reference = registration.getReference();
        // A plain service whose get and unget must add nothing to released.
        ServiceReference plain = owner.registerService(Comparable.class.getName(), "plain", null).getReference();
        Object clients = client.getService(reference);
        Object clientsOther = client.getService(other.getReference());
        client.getService(plain);
        client.ungetService(plain);
        // The same bundle gets back its cached object; another bundle gets its own.
        assertSame(clients, client.getService(reference));
        Object owners = owner.getService(reference);
        assertNotSame(clients, owners);
        // Client's count goes from 2 to 1 with no release, then from 1 to 0, which hands clients
        // to the factory; a third unget returns false and releases nothing.
        client.ungetService(reference);
        assertTrue(released.isEmpty());
        client.ungetService(reference);
        assertEquals(Arrays.asList(clients), released);
        assertFalse(client.ungetService(reference));
        assertEquals(Arrays.asList(clients), released);
        // Unregistering releases the objects still held: clientsOther from other, then owners from
        // registration, after the clients object released before.
        other.unregister();
        registration.unregister();
        assertEquals(Arrays.asList(clients, clientsOther, owners), released);
    }

    @Test
    public void listenersHearWhatTheirFilterLetsThrough() throws Exception {
        List<String> all = new Vector<>();
        List<String> filtered = new Vector<>();
        // Both listeners record "TYPE k"; toSome only hears services matching (k=yes).
        ServiceListener toAll = event -> all.add(event.getType() + " " + event.getServiceReference().getProperty("k"));
        ServiceListener toSome = event -> filtered.add(event.getType() + " " + event.getServiceReference().getProperty("k"));
        client.addServiceListener(toAll);
        client.addServiceListener(toSome, "(k=yes)");
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("k", "yes");
        ServiceRegistration yes = owner.registerService(Runnable.class.getName(), new Thread(), properties);
        properties.put("k", "no");
        ServiceRegistration no = owner.registerService(Runnable.class.getName(), new Thread(), properties);
        // The shared table is set back to yes before setProperties, so yes is modified with k
        // still yes.
        properties.put("k", "yes");
        yes.setProperties(properties);
        yes.unregister();
        no.unregister();
        client.removeServiceListener(toAll);
        client.removeServiceListener(toSome);
        int registered = ServiceEvent.REGISTERED, modified = ServiceEvent.MODIFIED, unregistering = ServiceEvent.UNREGISTERING;
        // All hears five events in order; filtered hears only the three about yes.
        assertEquals(Arrays.asList(registered + " yes", registered + " no", modified + " yes", unregistering + " yes", unregistering + " no"), all);
        assertEquals(Arrays.asList(registered + " yes", modified + " yes", unregistering + " yes"), filtered);
        List<FrameworkEvent> errors = new Vector<>();
        client.addFrameworkListener(errors::add);
        owner.installBundle(Harness.jar(dir, "third", StartTest.PROBE, "probe")).start();
        BundleContext third = Harness.context("third");
        // A factory that yields null: third's get returns null, and a framework ERROR naming third
        // arrives asynchronously.
        ServiceRegistration empty = owner.registerService(Runnable.class.getName(), new Factory(null), null);
        assertNull(third.getService(empty.getReference()));
        assertTrue(Harness.eventually(() -> errors.size() == 1));
        assertEquals(FrameworkEvent.ERROR, errors.get(0).getType());
        assertSame(third.getBundle(), errors.get(0).getBundle());
        empty.unregister();
        // Unregistering leaves third with no services in use.
        assertNull(third.getBundle().getServicesInUse());
    }

    @Test
    public void filtersFollowTheLdapRules() throws Exception {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("a", "abc");
        properties.put("n", "5");
        properties.put("list", new String[] {"x", "y"});
        // Under ~= "foo bar" matches this value while "foobar" does not, so case and the number of
        // spaces are ignored, but the space itself is not.
        properties.put("text", "Foo   Bar");
        ServiceReference reference = owner.registerService(Comparable.class.getName(), new Both(), properties).getReference();
        for (String filter : new String[] {"(a=abc)", "(a=a*c)", "(a=*)", "(&(a=abc)(n>=3))", "(|(a=x)(n<=6))", "(!(a=x))", "(list=y)", "(text~=foo bar)", "(objectClass=java.lang.Comparable)"}) {
            assertTrue(filter, owner.createFilter(filter).match(reference));
        }
        // (a=ab*bc) fails on "abc" because "ab" and "bc" would have to share the "b", and
        // objectClass needs the full class name.
        for (String filter : new String[] {"(a=abd)", "(a=b)", "(a=b*)", "(a=*b)", "(a=ab*bc)", "(objectClass=Comparable)", "(missing=*)", "(&(a=abc)(n>=6))", "(|(a=x)(n<=4))", "(!(a=abc))", "(list=z)", "(text~=foobar)"}) {
            assertFalse(filter, owner.createFilter(filter).match(reference));
        }
        // A Dictionary is matched too, here the very table registered above.
        assertTrue(owner.createFilter("(&(a=abc)(n=5))").match(properties));
        assertEquals("(a=abc)", owner.createFilter("(a=abc)").toString());
        // Each string is malformed: no parentheses, an unclosed "&", and no operator; createFilter
        // refuses them.
        for (String filter : new String[] {"a=abc", "(&(a=abc)", "(abc)"}) {
            try {
                owner.createFilter(filter);
                fail(filter);
            } catch (InvalidSyntaxException e) {
            }
        }
        try {
            // ">" without "=" is no operator, so the lookup throws InvalidSyntaxException rather
            // than returning null.
            owner.getServiceReferences(Comparable.class.getName(), "(a>abc)");
            fail();
        } catch (InvalidSyntaxException e) {
        }
    }
}
