package probe;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

/**
 * Test bundle activator. Prints "start NAME" and "stop NAME" (NAME is the Bundle-Name header),
 * hands its context and class loader to in-process tests as system properties "ctx.NAME" and
 * "loader.NAME", prints "framework event TYPE" for each framework event, throws on start when the
 * system property "fail.NAME" is set and on stop when "fail.stop.NAME" is, and with "probe.hold" set keeps the VM alive for a minute with a
 * non-daemon thread.
 */
public class Activator implements BundleActivator {
    public void start(BundleContext context) throws Exception {
        String name = (String) context.getBundle().getHeaders().get("Bundle-Name");
        if (System.getProperty("fail." + name) != null) {
            throw new Exception("failing " + name);
        }
        System.getProperties().put("ctx." + name, context);
        System.getProperties().put("loader." + name, getClass().getClassLoader());
        context.addFrameworkListener(new FrameworkListener() {
            public void frameworkEvent(FrameworkEvent event) {
                System.out.println("framework event " + event.getType());
            }
        });
        if (System.getProperty("probe.hold") != null) {
            new Thread() {
                public void run() {
                    try { Thread.sleep(60000); } catch (InterruptedException e) { }
                }
            }.start();
        }
        System.out.println("start " + name);
    }

    public void stop(BundleContext context) throws Exception {
        String name = (String) context.getBundle().getHeaders().get("Bundle-Name");
        if (System.getProperty("fail.stop." + name) != null) {
            throw new Exception("failing stop " + name);
        }
        System.out.println("stop " + name);
    }
}
