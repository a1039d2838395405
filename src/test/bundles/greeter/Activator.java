/*
 * Registers an anonymous shared.Greeter service with lang=en after the probe start; greet("user")
 * on it returns "hello user".
 */
package greeter;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;

import shared.Greeter;

/** Registers a shared.Greeter service with the property lang=en. */
public class Activator extends probe.Activator {
    public void start(BundleContext context) throws Exception {
        // The probe start runs first, so fail.greeter throws before anything is registered.
        super.start(context);
        Hashtable props = new Hashtable();
        props.put("lang", "en");
        context.registerService(Greeter.class.getName(), new Greeter() {
            public String greet(String who) {
                return "hello " + who;
            }
        }, props);
    }
}
