/*
 * After the probe start, fetches one shared.Greeter service by interface name and prints its reply
 * to "user", which is "hello user" when the greeter bundle provides it.
 */
package user;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import shared.Greeter;

/** Gets the shared.Greeter service and prints what it answers. */
public class Activator extends probe.Activator {
    public void start(BundleContext context) throws Exception {
        super.start(context);
        ServiceReference reference = context.getServiceReference(Greeter.class.getName());
        Greeter greeter = (Greeter) context.getService(reference);
        System.out.println(greeter.greet("user"));
    }
}
