package belvinor.tsubasa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Builds bundle jars from the sources under src/test/bundles (kept off the test class path) and
 * runs the program, in a child VM or in this test class's own VM.
 */
class Harness {

    static final String CLASS_PATH = System.getProperty("java.class.path");
    private static File classes;

    /** A new, empty folder under target/run. */
    static File folder(String name) throws IOException {
        File dir = new File("target/run/" + name).getAbsoluteFile();
        if (dir.exists()) {
            try (Stream<Path> paths = Files.walk(dir.toPath())) {
                paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes DIR/NAME.jar holding a manifest (Bundle-Name NAME plus the given header lines) and, for
     * each part, the compiled classes of that package, or for "path=text" an entry of that text
     * ("path=file://..." copies that file). Returns its location.
     */
    static String jar(File dir, String name, String headers, String... parts) throws IOException {
        compile();
        File file = new File(dir, name + ".jar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            entry(out, "META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\nBundle-Name: " + name + "\n" + headers + "\n").getBytes());
            for (String part : parts) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    String value = part.substring(eq + 1);
                    entry(out, part.substring(0, eq), value.startsWith("file://") ? Files.readAllBytes(Paths.get(value.substring(7))) : value.getBytes());
                } else {
                    for (File c : new File(classes, part).listFiles()) {
                        entry(out, part + "/" + c.getName(), Files.readAllBytes(c.toPath()));
                    }
                }
            }
        }
        return "file://" + file;
    }

    private static void entry(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    private static synchronized void compile() throws IOException {
        if (classes == null) {
            classes = folder("bundle-classes");
            List<String> args = new ArrayList<>(Arrays.asList("-d", classes.getPath(), "-cp", CLASS_PATH));
            try (Stream<Path> sources = Files.walk(Paths.get("src/test/bundles"))) {
                sources.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
            }
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
                throw new IOException("the test bundles do not compile");
            }
        }
    }

    /**
     * Writes DIR/tsubasa.props: PROP_ROOT DIR, the other roots below it (MOVE_ROOT DIR/move), the
     * mode, then the bundle lines. Returns its URL.
     */
    static String props(File dir, String mode, String... bundles) throws IOException {
        StringBuilder text = new StringBuilder("# roots\n" + dir + "\n");
        for (String root : new String[] {"cache", "data", "backup", "move"}) {
            text.append(dir).append('/').append(root).append('\n');
        }
        text.append(mode).append('\n').append(bundles.length).append('\n');
        for (String bundle : bundles) {
            text.append(bundle).append('\n');
        }
        File file = new File(dir, "tsubasa.props");
        Files.write(file.toPath(), text.toString().getBytes());
        return "file://" + file;
    }

    /** Starts the program in a child VM working in DIR: "-D" arguments go to the VM, the rest to Tsubasa. */
    static Process start(File dir, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", CLASS_PATH));
        for (String arg : args) {
            if (arg.startsWith("-D")) {
                command.add(arg);
            }
        }
        command.add("belvinor.tsubasa.Tsubasa");
        for (String arg : args) {
            if (!arg.startsWith("-D")) {
                command.add(arg);
            }
        }
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    }

    /** Runs the program as start() does and returns all it printed, once it has ended. */
    static String run(File dir, String... args) throws Exception {
        Process process = start(dir, args);
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    /** Reads from IN until TEXT has been read; returns what was read. */
    static String readUntil(InputStream in, String text) throws IOException {
        StringBuilder read = new StringBuilder();
        for (int c; read.indexOf(text) < 0 && (c = in.read()) != -1; ) {
            read.append((char) c);
        }
        return read.toString();
    }

    /** Starts the program in this VM on a properties file in DIR naming the given bundles. */
    static void startHere(File dir, String mode, String... bundles) throws Exception {
        new Tsubasa(props(dir, mode, bundles), false).start();
    }

    /** The context that the probe activator of bundle NAME handed over when it started. */
    static BundleContext context(String name) {
        return (BundleContext) System.getProperties().get("ctx." + name);
    }

    /** The class loader of bundle NAME's activator. */
    static ClassLoader loader(String name) {
        return (ClassLoader) System.getProperties().get("loader." + name);
    }

    /** Records each bundle event that CONTEXT's bundle hears as "TYPE ID". */
    static List<String> bundleEvents(BundleContext context) {
        List<String> events = new Vector<>();
        context.addBundleListener(event -> events.add(event.getType() + " " + event.getBundle().getBundleId()));
        return events;
    }

    /** Whether EVENTS come to hold one of TYPE for BUNDLE within five seconds. */
    static boolean heard(List<String> events, int type, Bundle bundle) throws InterruptedException {
        return eventually(() -> events.contains(type + " " + bundle.getBundleId()));
    }

    /** Waits up to five seconds for CONDITION, which asynchronous events need. */
    static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
