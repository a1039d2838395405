/*
 * Runs the core of an OSGi-style framework. It restores bundles saved under the root directories,
 * then installs, starts, stops, updates and uninstalls them, and keeps a service registry,
 * listener tables and a package export map that decides which bundles can resolve. Per-bundle
 * tables are keyed by the bundle id as a decimal String, and service tables by the service object
 * itself. exportPackages maps a package name to the exporting BundleImpl, or to this framework for
 * its three built-in packages. Construction comes first; launch() then starts the bundles restored
 * as ACTIVE, and start, stop, update and uninstall resolve the affected bundles again and rebuild
 * their BundleClassLoader. Bundle and framework events go out on a new thread for each broadcast
 * and service events on the calling thread; bundle and service events are sent only once launch()
 * has set launch.
 */
package belvinor.tsubasa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * State lives in shared Hashtables rather than in BundleImpl alone. installedBundles,
 * classLoaders, installedContexts, serviceObjects and the three listener tables use
 * String.valueOf(id) as their key, so a lookup with a long must convert it the same way: id 12 is
 * found under "12". registrations and references are keyed by the service object. newId is the
 * next id to hand out, and outside ROM mode it is kept in tsubasa.properties.
 */
class FrameworkImpl {

//
// instance variable
//
	// framework property
	private Hashtable       frameworkProperty = new Hashtable(6);
	// system property key
	private String[]        sysKey = {"os.name", "os.version", "processor", "language"};
	// principal libraries
	private final String[]  LIBS = {"tsubasa.jar", "servlet.jar", "osgiframework.jar"};
	// installed bundles
	private Hashtable       installedBundles = new Hashtable(10);
	// bundle class loaders
	private Hashtable       classLoaders = new Hashtable(10);
	// bundle context
	private Hashtable       installedContexts = new Hashtable(10);
	// service registory
	private Hashtable       serviceRegistory = new Hashtable(10);
	// service registration
	private Hashtable       registrations = new Hashtable(10);
	// service reference
	private Hashtable       references = new Hashtable(10);
	// service objects
	private Hashtable       serviceObjects = new Hashtable(10);
	// listener for services
	private Hashtable       addedServiceListeners = new Hashtable(10);
	// listener for bundle
	private Hashtable       addedBundleListeners = new Hashtable(10);
	// listener for framework
	private Hashtable       addedFrameworkListeners = new Hashtable(10);
	// import packages inconsistency
	private Hashtable       importPackageInconsistencies = new Hashtable(10);
	// launching
	private boolean         launch = false;
	// shutdown
	private boolean         shutdown = false;
	// bundle update
	private boolean         update = false;
	// bundle id
	private long            newId = 1;
	// indexed by Tsubasa.PROP_ROOT: system state root, CACHE_ROOT: install root, DATA_ROOT: bundle
	// root, BACKUP_ROOT: temp root, MOVE_ROOT: error bundle root
	private String[]        roots;
	// bundles restored when TSUBASA is restarted
	private Vector          bundlesRestart = new Vector();
	// ROM mode
	private boolean         romMode = false;
	// URLStreamhandlerFactory
	private URLStreamHandlerFactoryImpl urlStreamHandlerFactory;
	// Export packages
    private Hashtable       exportPackages = new Hashtable();

////////////////////////////////////////////////////////////////////////////////////

//
// method: variable control
//   - framework construction
//   - bundle install
//   - start bundle
//   - stop bundle
//   - update bundle
//   - delete bundle
//

    /**
     * This is the tsubasa constructor.
     * Initializes the framework properties and restores the installed bundles
     * from the bundle root.
     * @param roots root directories
     * @param rom is true (The framework will be launched on ROM mode)
     * @param version framework version
     */

    FrameworkImpl(String[] roots, boolean rom, String version) {
        // With rom true nothing is read from or written to the roots: no bundles are restored and
        // the next bundle id stays 1. Otherwise roots[PROP_ROOT] holds tsubasa.properties,
        // roots[CACHE_ROOT] the per-bundle install directories, roots[DATA_ROOT] the per-bundle
        // directories with bundle.properties, and roots[MOVE_ROOT] receives copies of bundles that
        // fail to restore, unless it is the literal "REMOVE".
        this.roots = roots;
        this.romMode = rom;
        this.urlStreamHandlerFactory = new URLStreamHandlerFactoryImpl(this);
//      framework
        frameworkProperty.put("org.osgi.framework.version", version);
        frameworkProperty.put("org.osgi.framework.vendor", "MITSUBISHI ELECTRIC CORPORATION");
        // The four keys map to properties by index. Indexes 0 and 1 read the System property of
        // the same name, index 2 ("processor") reads os.arch and index 3 ("language") reads
        // user.language. Each result is stored under "org.osgi.framework." plus the key, so an
        // os.arch of "x86_64" becomes org.osgi.framework.processor=x86_64. A property the JVM does
        // not define is left out rather than stored as null, because Hashtable rejects null
        // values.
        for (int i=0; i<sysKey.length; i++) {
            String value = null;
            if (i < 2) {
                value = System.getProperty(sysKey[i]);
            } else if (i == 2) {
                value = System.getProperty("os.arch");
            } else if (i == 3) {
                value = System.getProperty("user.language");
            }
            if (value != null) {
                frameworkProperty.put("org.osgi.framework." + sysKey[i], value);
            }
        }
//      export packages
        exportPackages.put("org.osgi.framework", this);
        // The built-in packages map to this FrameworkImpl, not to a BundleImpl.
        // importPackageDependencies relies on the resulting ClassCastException to fall back to the
        // versions in getPackageTable(), and changeExportPackage skips these entries the same way,
        // so no bundle can take them over.
        exportPackages.put("javax.servlet", this);
        exportPackages.put("javax.servlet.http", this);
        // ROM mode
        if (romMode) {
            frameworkProperty.put("belvinor.tsubasa.mode", "ROM");
            // Returning here leaves bundlesRestart empty and newId at 1, so launch() starts
            // nothing and every ROM-mode framework hands out ids from 1 again. install() likewise
            // never writes tsubasa.properties in this mode.
            return;
        }
//      roots
        String iRoot = roots[Tsubasa.CACHE_ROOT];
        String bRoot = roots[Tsubasa.DATA_ROOT];
//      check properties.
        try {
            // ------- tsubasa.properties -------
            String prop = roots[Tsubasa.PROP_ROOT] + "/tsubasa.properties";
            File file = new File(prop);
            if (file.exists()) {
                // tsubasa.properties is read as one 8-byte big-endian long: the next id to hand
                // out. A missing file keeps newId at 1. A file shorter than 8 bytes throws
                // EOFException, which reaches the outer catch, so it is reported as an ERROR event
                // and no bundle is restored at all.
                RandomAccessFile propRead = new RandomAccessFile(file, "r");
                newId = propRead.readLong();
                propRead.close();
            }
            // ---------------------------------
        
            // ------- bundle.properties -------
            File rootFile = new File(bRoot);
            if (rootFile.exists()) {
                // check the properties.
                String[] files = rootFile.list();
                // Each entry under the data root is tried on its own. Any failure, such as a
                // missing bundle.properties or a short read, lands in the catch for that entry, so
                // one broken bundle is set aside without stopping the rest. The id used is the one
                // stored in the file; the directory name matters only for the cleanup in the
                // catch.
                for (int i=0; i<files.length; i++) {
                    RandomAccessFile bRead = null;
                    try {
                        String bStr = bRoot + '/' + files[i] + "/bundle.properties";
                        File bFile = new File(bStr);
                        bRead = new RandomAccessFile(bFile, "r");
                        // bundle.properties holds an 8-byte id at offset 0 and a 4-byte state flag
                        // at offset 8. From offset 12 it holds the location in the length-prefixed
                        // modified UTF-8 form that readUTF expects.
                        long id = bRead.readLong();
                        bRead.seek(8);
                        String restart = "";
                        // 0 maps to ACTIVE and any other value to RESOLVED; launch() starts only
                        // the bundles restored as ACTIVE.
                        if (bRead.readInt() == 0) {
                            restart = "true";
                        } else {
                            restart = "false";
                        }
                        bRead.seek(12);
                        String location = bRead.readUTF();
                        bRead.close();
                        // check the bundle.id.
                        if (id >= newId) {
                            // newId ends up one past the highest id seen. With 5 stored and
                            // directories holding ids 3 and 7, id 3 leaves it at 5 and id 7 raises
                            // it to 8, which is written back at once. A failed write is only
                            // reported; the value in memory still advances.
                            newId = id + 1;
                            // write the new bundle.id to "tsubasa.properties"
                            try {
                                prop = roots[Tsubasa.PROP_ROOT] + "/tsubasa.properties";
                                RandomAccessFile propWrite = new RandomAccessFile(prop, "rw");
                                propWrite.writeLong(newId);
                                propWrite.close();
                            } catch (Exception e) {
                                broadcastFrameworkEvent(FrameworkEvent.ERROR, null, new Exception("tsubasa.properties write error : " + e.toString()));
                            }
                        }
                        // setup the bundle.
                        File iFile = null;
                        // rom: bundles have no install directory under the cache root, so
                        // BundleImpl receives a null install File for them, as install() gives it
                        // for a rom: URL.
                        if (!location.startsWith("rom:")) {
                            iFile = new File(iRoot + '/' + id);
                        }
                        // init=true loads the persisted state instead of writing it;
                        // removeFlag=false leaves the directories alone on failure because the
                        // catch below deals with them.
                        BundleImpl bundle = getBundle(id, iFile, new File(bRoot + '/' + id), location, true, false);
                        // set status.
                        if (restart.equals("true")) {
                            bundle.setState(Bundle.ACTIVE);
                        } else {
                            bundle.setState(Bundle.RESOLVED);
                        }
                        // Only bundles set up without error are listed here. launch() walks this
                        // list, in restore order, to find the ones to start.
                        bundlesRestart.addElement(String.valueOf(id));
                    } catch (Exception e) {
                        // The reader may still be open if reading failed part way through, so it
                        // is closed here before its directory is copied or deleted.
                        if (bRead != null) {
                            try {
                                bRead.close();
                            } catch (IOException ie) {
                            }
                        }
                        // remove the error bundle.
                        File bFile = new File(bRoot + '/' + files[i]);
                        File iFile = new File(iRoot + '/' + files[i]);
                        // With "REMOVE" no copies are kept; otherwise both directories are copied
                        // to roots[MOVE_ROOT]/errorBundle/<name> before deletion.
                        if (!roots[Tsubasa.MOVE_ROOT].equals("REMOVE")) {
                            File fDir = new File(roots[Tsubasa.MOVE_ROOT] + "/errorBundle/" + files[i]);
                            copy(bFile, fDir);
                            copy(iFile, fDir);
                        }
                        boolean delete = true;
                        // If the install directory cannot be fully removed, only bundle.properties
                        // is deleted and the data directory is kept. The next construction then
                        // fails to read that entry again and repeats the same cleanup.
                        if (!rmdir(iFile)) {
                            delete = false;
                            String bStr = bRoot + '/' + files[i] + "/bundle.properties";
                            new File(bStr).delete();
                        }
                        // delete the bundle directory.
                        if (delete) {
                            rmdir(bFile);
                        }
                    }
                }
            } else {
                // create the bundle root.
                mkdirs(bRoot);
            }
            // ---------------------------------
        } catch (Exception e) {
            // Failures outside the loop for each entry, such as reading tsubasa.properties or
            // listing the data root, end the restore. The ERROR event runs on its own thread and
            // reaches only the framework listeners present when that thread walks the table.
            broadcastFrameworkEvent(FrameworkEvent.ERROR, null, new Exception("Framework caught an unknown exception : " + e.toString()));
        }
        // create the install root.
        File iFile = new File(iRoot);
        if (!iFile.exists()) {
            // The install root is created even when the restore above failed, so later installs
            // find the parent directory of their per-id cache directories.
            mkdirs(iRoot);
        }
    }

    // bundle install
    synchronized BundleImpl install(String location, InputStream is) throws BundleException {

        System.gc();
        File installRoot = null;
        File backupRoot = null;
        // check the location.
        for (int i=0; i<LIBS.length; i++) {
            // Matching is a plain substring test, so any location that merely contains one of the
            // library names is refused, e.g. "file:/x/servlet.jar.bak" as well as
            // "file:/lib/tsubasa.jar".
            if (location.indexOf(LIBS[i]) != -1) {
                throw new BundleException("Installation of " + LIBS[i] + " is forbidden.");
            }
        }

        // Same File-Location Check
        Enumeration e = installedBundles.elements();
        while(e.hasMoreElements()){
            BundleImpl installedBundle = (BundleImpl)e.nextElement();
            if (installedBundle.getLocation().equals(location)) {
                // clean up the resources.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        throw new BundleException(ioe.toString(), ioe);
                    }
                }
                return installedBundle;
            }
        }
  
        try {
            // Both directories are named after newId, which advances only after getBundle
            // succeeds. A failed install therefore leaves the same id for the next attempt, and
            // the catch below deletes whatever directories were made.
            if (!romMode) {
                URL url = null;
                // copy file.
                int binLen = -1;
                // obtain and save the bundle.(JAR)
                String installRootDir = roots[Tsubasa.DATA_ROOT] + '/' + String.valueOf(newId);
                // The directory under roots[DATA_ROOT] is created for every non-ROM install, rom:
                // URLs included, and holds bundle.properties.
                backupRoot = new File(installRootDir);    
                // create installation root directory.
                mkdirs(installRootDir);
                if (is == null) {
                    // Without a stream the location must parse as a URL. A MalformedURLException
                    // reaches the catch below, which deletes the data directory already created
                    // for this id.
                    url = new URL(location);
                }
                // Content is copied when a stream is supplied or the protocol is not rom. For a
                // rom: URL with no stream nothing is copied, installRoot stays null and the bundle
                // gets no cache directory.
                if (is != null || !url.getProtocol().equals("rom")) {
                    if (is == null) {
                        URLConnection con = url.openConnection();
                        is = con.getInputStream();
                        // getContentLength returns -1 when the length is unknown. save() then
                        // reads until end of stream instead of an exact byte count.
                        binLen = con.getContentLength();
                    }
                    // installed roots
                    String installRootStr = roots[Tsubasa.CACHE_ROOT] + '/' + String.valueOf(newId);
                    installRoot = new File(installRootStr);    
                    // create installation root directory.
                    mkdirs(installRootStr);
                    // The content lands at roots[CACHE_ROOT]/<id>/cache/bundle.jar; update() backs
                    // up and restores this same cache directory.
                    installRootStr = installRootStr + "/cache";
                    File bundle = new File(installRootStr);
                    // make cache directory of installation target.
                    mkdirs(installRootStr);    
                    // create the cache file.(JAR)
                    String bundleFile = bundle.toString() + "/bundle.jar";
                    save(is, binLen, new File(bundleFile));
                    is.close();
                }
            } else {
                String lo = location.toLowerCase();
                if (!lo.startsWith("file") && !lo.startsWith("rom")) {
                    // This BundleException is caught by the catch below and thrown again wrapped,
                    // with the "FrameworkImpl.install: " prefix, so callers never see it bare.
                    throw new BundleException("Remote bundle not support in ROM mode.");
                }
                // The bundle is read in place, so a supplied stream is only closed.
                if (is != null) {
                    is.close();
                }
            }
        } catch (Exception se) {
            se.printStackTrace();
            // clean up the resources.
            try {
                if (is != null) {
                    is.close();
                }
            }catch (IOException ioe) {
            }
            // delete the bundle directory.
            if (installRoot != null) {
                // In ROM mode, and for a rom: URL, the roots that were never created are still
                // null here, so only directories this call actually made are deleted.
                rmdir(installRoot);
            }
            if (backupRoot != null) {
                rmdir(backupRoot);
            }
            throw new BundleException("FrameworkImpl.install: " + se.toString(), se);
        }

        // init=false writes the new bundle's properties; removeFlag=true deletes both directories
        // if setup fails.
        BundleImpl bundle = getBundle(newId, installRoot, backupRoot, location, false, true);
        // newId advances only after getBundle succeeded. On failure getBundle throws, which skips
        // this line and leaves the id free.
        newId++;
        // varidate the export packages for the pre-resolved bundle.
        if (bundle.getState() == Bundle.RESOLVED) {
            // Once the new bundle is RESOLVED and exports packages, every INSTALLED bundle gets
            // one more resolve attempt against the updated export map, with a new class loader.
            // Failures are dropped silently and leave that bundle INSTALLED.
            if (bundle.getPackageTable("Export-Package") != null) {
                BundleImpl[] bundles = getBundles();
                for (int i=0; i<bundles.length; i++) {
                    if (bundles[i].getState() == Bundle.INSTALLED)  {
                        try {
                            importPackageDependencies(bundles[i]);
                            // init class loader.
                            bundles[i].clearBundle();
                            long bundleId = bundles[i].getBundleId();
                            BundleClassLoader classLoader = new BundleClassLoader(bundles[i], this);
                            classLoaders.put(String.valueOf(bundleId), classLoader);
                            bundles[i].setLoader(classLoader);
                            // change state.
                            bundles[i].setState(Bundle.RESOLVED);
                        } catch (BundleException be) {
                        }
                    }
                }
            }
        }

        // ROM mode
        if (romMode) {
            // ROM mode returns before tsubasa.properties is written, so the advanced newId lives
            // only in memory.
            return bundle;
        }
        try {
            // write the new bundle id to the "tsubasa.properties".
            File file = new File(roots[Tsubasa.PROP_ROOT] + "/tsubasa.properties");
            if (!file.exists()) {
                mkdirs(roots[Tsubasa.PROP_ROOT]);
            }
            RandomAccessFile propWrite = new RandomAccessFile(file, "rw");
            propWrite.writeLong(newId);
            propWrite.close();
        } catch (Exception ie) {
            // If the new id cannot be saved, the install is undone. Installing id 4 raised newId
            // to 5, and the decrement makes it 4 again, so the same value removes the bundle from
            // installedBundles before its directories are deleted.
            newId--;
            // delete the bundle directory.
            rmdir(installRoot);
            rmdir(backupRoot);
            installedBundles.remove(String.valueOf(newId));
            bundle.closeBundle();
            throw new BundleException("FrameworkImpl.install: " + ie.toString(), ie);
        }
        System.gc();

        return bundle;
    }

    // get the class loader with the specified id.
    BundleClassLoader getClassLoader(long id) {
        // Returns null for an id with no loader, for example after uninstall removed it.
        return (BundleClassLoader)classLoaders.get(String.valueOf(id));
    }

    // start bundle
    synchronized void start(BundleImpl bundle) throws BundleException, IllegalStateException, SecurityException {

        // UNINSTALLED throws; STARTING or STOPPING is given one second to settle and then throws;
        // ACTIVE returns without doing anything. An INSTALLED bundle, or one recorded in
        // importPackageInconsistencies, must resolve first, or the BundleException propagates with
        // its state unchanged.
        System.gc();
        // check bundle's state.
        if (bundle.getState() == Bundle.UNINSTALLED) {
            throw new IllegalStateException("The bundle has been uninstalled.");
        }
        if (bundle.getState() == Bundle.STARTING || bundle.getState() == Bundle.STOPPING) {
            // STARTING or STOPPING status is wait to 1 seconds.
            try {
                // The sleep happens inside this synchronized method, so no other synchronized
                // framework method can run during that second. Only code that does not hold this
                // object's monitor can move the bundle out of STARTING or STOPPING meanwhile.
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
            if (bundle.getState() == Bundle.STARTING) {
                throw new BundleException("The bundle is in STARTING state.");
            } else if (bundle.getState() == Bundle.STOPPING) {
                throw new BundleException("The bundle is in STOPPING state.");
            }
        }
        if (bundle.getState() == Bundle.ACTIVE) {
            // Starting a bundle that is already ACTIVE sends no event and saves nothing.
            return;
        }
        // varidate the dependencies needed to execute the bundle.
        Dictionary headers = bundle.getHeaders();
        // The inconsistency test lets a RESOLVED bundle whose exporter changed resolve again and
        // get a fresh class loader before its activator runs. A RESOLVED bundle with no such mark
        // skips resolving entirely.
        if (bundle.getState() == Bundle.INSTALLED || importPackageInconsistencies.get(String.valueOf(bundle.getBundleId())) != null) {
            try {
                importPackageDependencies(bundle);
                // if the bundle has not been started yet, it class loader may be incorrectly.
                // so recreate the class loader using latest depencency.
                long bundleId = bundle.getBundleId();
                if (importPackageInconsistencies.get(String.valueOf(bundleId)) != null) {
                    bundle.clearBundle();
                    BundleClassLoader classLoader = new BundleClassLoader(bundle, this);
                    classLoaders.put(String.valueOf(bundleId), classLoader);
                    bundle.setLoader(classLoader);
                    importPackageInconsistencies.remove(String.valueOf(bundleId));
                }
            } catch (BundleException be) {
                throw be;
            }
        }

//      STATE: STARTING
        bundle.setState(Bundle.STARTING);
        // Without a Bundle-Activator header the bundle goes straight to ACTIVE: no context is
        // created and no bundle code is called.
        String activator = (String)headers.get("Bundle-Activator");
        if (activator != null) {
            BundleContextImpl context = null;
            try{
                BundleActivator ba = bundle.getActivator(activator);
                if (ba == null) {
                    bundle.setState(Bundle.RESOLVED);
                    // This exception is caught by the catch below, so undoBundle runs with a null
                    // context and the caller receives it wrapped in a second BundleException.
                    throw new BundleException("BundleActivator can not load from bundle");
                }
                context = getBundleContext(bundle, true);
                ba.start(context);
            } catch(Throwable t) {
                // Any Throwable from the activator, errors included, removes the listeners and
                // services the bundle set up during start and returns the bundle to RESOLVED. The
                // context stays in installedContexts, and the next start receives it again from
                // getBundleContext.
                undoBundle(bundle, context);
                bundle.setState(Bundle.RESOLVED);
                throw new BundleException(t.toString(), t);
            }
        }
//      STATE: ACTIVE
        try {
            // save(true) records the bundle as ACTIVE, so the next construction restores it as
            // ACTIVE and launch() restarts it. A failed save is only reported, and the start still
            // completes.
            bundle.save(true);
        } catch (IOException ie) {
            broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, new Exception("bundle status save failed: " + ie.toString()));
        }
        bundle.setState(Bundle.ACTIVE);
        // varidate other RESOLVED bundle.
        BundleImpl[] bundles = getBundles();
        for (int i=0; i<bundles.length; i++) {
            // The test reads the raw Export-Package header. A bundle without that header does
            // nothing for any element of the loop. With it, each INSTALLED bundle gets another
            // resolve attempt and a new class loader; failures are dropped and leave that bundle
            // INSTALLED.
            if (headers.get("Export-Package") != null) {
                if (bundles[i].getState() == Bundle.INSTALLED)  {
                    try {
                        importPackageDependencies(bundles[i]);
                        // init class loader.
                        bundles[i].clearBundle();
                        long bundleId = bundles[i].getBundleId();
                        BundleClassLoader classLoader = new BundleClassLoader(bundles[i], this);
                        classLoaders.put(String.valueOf(bundleId), classLoader);
                        bundles[i].setLoader(classLoader);
                        // change state.
                        bundles[i].setState(Bundle.RESOLVED);
                    } catch (BundleException be) {
                    }
                }
            }
        }

        if (launch) {
            // STARTED goes out only once launch() has set launch, so starts made before that send
            // no event.
            broadcastBundleEvent(BundleEvent.STARTED, bundle);
        }

        System.gc();
    }

    // stop bundle
    synchronized void stop(BundleImpl bundle) throws BundleException, IllegalStateException, SecurityException {

        System.gc();
        String cause = null;
        Throwable rethrow = null;
        // the bundle is not active
        if (bundle.getState() == Bundle.UNINSTALLED) {
            throw new IllegalStateException("The bundle has been uninstalled.");
        }
        if (bundle.getState() == Bundle.STARTING || bundle.getState() == Bundle.STOPPING) {
            // STARTING or STOPPING status is wait to 1 seconds.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
            if (bundle.getState() == Bundle.STARTING) {
                throw new BundleException("The bundle is in STARTING state.");
            } else if (bundle.getState() == Bundle.STOPPING) {
                throw new BundleException("The bundle is in STOPPING state.");
            }
        }
        // the bundle has not been started
        if (bundle.getState() != Bundle.ACTIVE) {
            // Stopping a bundle that is not ACTIVE, e.g. RESOLVED or INSTALLED, returns quietly
            // with no event.
            return;
        }
//      STATE: STOPPING
        bundle.setState(Bundle.STOPPING);
        // framework shutdown, framework update
        if (!shutdown && !update) {
            // During shutdown or update the ACTIVE flag on disk is left as it is. After shutdown
            // the next construction therefore restores the bundle as ACTIVE and launch() restarts
            // it. Only a plain stop records it as not active.
            try {
                bundle.save(false);
            } catch (IOException ie) {
                broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, new Exception("Framework failed in a record of a bundle status : " + ie.toString()));
            }
        }
        // shutdown the bundle.
        String activator = (String)bundle.getHeaders().get("Bundle-Activator");
        // context stays null when there is no activator, when the activator cannot load, or when
        // start never created a context. undoBundle then still removes listeners and services, but
        // it cannot release the services the bundle is using.
        BundleContextImpl context = null;
        if (activator != null)  {
            try {
                BundleActivator ba = bundle.getActivator(activator);
                if (ba != null) {
                    // With create false, getBundleContext also removes the context from
                    // installedContexts, so each stop uses up the context and the next start
                    // builds a new one.
                    context = getBundleContext(bundle, false);
                    if (context != null) {
                        ba.stop(context);
                    } else {
                        cause = "The bundle context is not exist.";
                    }
                } else {
                    cause = "The BundleActivator can not load from bundle";
                }
            } catch (Throwable t) {
                cause = t.toString();
                // A failure in the activator's stop does not halt the transition. The bundle is
                // still cleaned up, set RESOLVED and announced as STOPPED, and the saved cause is
                // thrown at the very end.
                rethrow = t;
            }
        }
//      STATE: RESOLVED
        undoBundle(bundle, context);
        bundle.setState(Bundle.RESOLVED);
        if (launch) {
            broadcastBundleEvent(BundleEvent.STOPPED, bundle);
        }

        Dictionary exports = bundle.getPackageTable("Export-Package");
        if (exports != null) {
            BundleImpl[] bundles = getBundles();
            for (int i=0; i<bundles.length; i++) {
                // States compare by their OSGi values (RESOLVED 4, STARTING 8, STOPPING 16, ACTIVE
                // 32), so this covers every resolved or running bundle, including the one just
                // stopped. A bundle importing any of its exports is marked for a new class loader
                // and then resolved again; one that no longer resolves is set INSTALLED.
                if (bundles[i].getState() >= Bundle.RESOLVED) {
                    // check the Import-Package consistency.
                    Hashtable imports = bundles[i].getPackageTable("Import-Package");
                    if (imports != null) {
                        for (Enumeration j = exports.keys(); j.hasMoreElements();) {
                            String packageName = (String)j.nextElement();
                            if (imports.containsKey(packageName)) {
                                importPackageInconsistencies.put(String.valueOf(bundles[i].getBundleId()), bundles[i].getLocation());
                                break;
                            }
                        }
                    }
                    // varidate the export/import packages.
                    try {
                        importPackageDependencies(bundles[i]);
                    } catch (BundleException e) {
                        bundles[i].setState(Bundle.INSTALLED);
                    }
                }
            }
        }

        // varidate dependencies.
        try {
            // The stopped bundle resolves again against the current export map. If that fails it
            // ends INSTALLED rather than RESOLVED. Its class loader is rebuilt only when it was
            // marked inconsistent.
            importPackageDependencies(bundle);
            // if the bundle has not been started yet, it class loader may be incorrectly.
            // so recreate the class loader using latest depencency.
            long bundleId = bundle.getBundleId();
            if (importPackageInconsistencies.get(String.valueOf(bundleId)) != null) {
                bundle.clearBundle();
                BundleClassLoader classLoader = new BundleClassLoader(bundle, this);
                classLoaders.put(String.valueOf(bundleId), classLoader);
                bundle.setLoader(classLoader);
                importPackageInconsistencies.remove(String.valueOf(bundleId));
            }
        } catch (BundleException be) {
            bundle.setState(Bundle.INSTALLED);
        }

        System.gc();

        // By the time this is thrown the bundle is already RESOLVED or INSTALLED and its services
        // are gone, so callers must treat the bundle as stopped even when they catch the
        // exception.
        if (cause != null) {
            if (rethrow != null) {
                throw new BundleException(cause, rethrow);
            } else {
                throw new BundleException(cause);
            }
        }
    }

    // update bundle
    synchronized void update(BundleImpl bundle, InputStream is) throws BundleException, IllegalStateException, SecurityException {

        // New content comes from is, else from the Bundle-UpdateLocation header, else from the
        // original location. In ROM mode this returns without doing anything. The old content is
        // kept in roots[BACKUP_ROOT]/backup and copied back if anything fails, after which "update
        // failed." is thrown.
        System.gc();
        if (romMode) {
            return;
        }
        // STOPPING
        String location = bundle.getLocation();
        // start records that the bundle was ACTIVE, so that the new version, or the restored old
        // one, is started again at the end.
        boolean start = false;
        InputStream newBundle = null;
        String filename = "bundle.jar";

        // check the origin status.
        if (bundle.getState() == Bundle.ACTIVE) {
            start = true;
            // update is set only for this stop, so stop() skips save(false) and the flag on disk
            // still says ACTIVE. finally clears it whether stop succeeded or threw. A throw ends
            // the update before any file has changed.
            update = true;
            try {
                bundle.stop();
            } catch (BundleException e) {
                throw e;
            } catch (IllegalStateException e) {
                throw e;
            } catch (SecurityException e) {
                throw e;
            } catch (Throwable t) {
                BundleException be = new BundleException("update fail in Bundle.stop : " + t.toString(), t);
                broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, be);
                throw be;
            } finally {
                update = false;
            }
        } else if (bundle.getState() == Bundle.UNINSTALLED) {
            throw new IllegalStateException("The bundle has been uninstalled.");
        }

        // export packages
        Dictionary exports = bundle.getPackageTable("Export-Package");
        long bundleId = bundle.getBundleId();
        if (exports != null) {
            BundleImpl[] bundles = getBundles();
            for (int i=0; i<bundles.length; i++) {
                if (!bundles[i].equals(bundle) && bundles[i].getState() >= Bundle.RESOLVED) {
                    for (Enumeration j=exports.keys(); j.hasMoreElements();) {
                        String packageName = (String)j.nextElement();
                        // Only bundles that actually took a package from this bundle, by the
                        // exporter id recorded when they resolved, are marked for a new class
                        // loader. A bundle importing the same package from another exporter is
                        // left alone.
                        if (bundles[i].getImportPackageBundleId(packageName) == bundleId) {
                            importPackageInconsistencies.put(String.valueOf(bundles[i].getBundleId()), bundles[i].getLocation());
                            break;
                        }
                    }
                }
            }
        }
        // The old export table is kept so that its versions can be compared with the reloaded
        // bundle's exports after the swap.
        Hashtable oldexports = (Hashtable)exports;

        // close the bundle
        bundle.closeBundle();
        long id = bundle.getBundleId();

        // create backup folder
        String backupRoot = roots[Tsubasa.BACKUP_ROOT] + "/" + "backup";
        File backupBundle = new File(backupRoot);    
        // The backup uses one fixed directory that is emptied before each use. update is
        // synchronized, so two updates through this framework never use it at the same time.
        rmdir(backupBundle);
        mkdirs(backupRoot);
        boolean done = false;
        File targetDir = null;
        // Normal bundles back up roots[CACHE_ROOT]/<id>/cache; rom: bundles back up the single file
        // the location points to.
        if (!location.startsWith("rom:")) {
            targetDir = new File(roots[Tsubasa.CACHE_ROOT] + '/' + String.valueOf(id) + "/cache");
            File backupCache = new File(backupRoot + "/" + "cache");
            // copy 'cache' directory to backup folder.
            done = copy(targetDir, backupCache);
        } else {
            String loc = location.substring(location.indexOf(":") + 1);
            while (loc.startsWith("/")) {
                loc = loc.substring(1);
            }
            if (!loc.startsWith("/")) {
                loc = "/" + loc;
            }
            // copy backup file to backup folder.
            done = copyFile(loc, backupRoot + "/" + "cache");
            // obtain filename
            int index = loc.lastIndexOf("/");
            filename = loc.substring(index + 1);
            // obtain installation target directory.
            loc = loc.substring(0, index);
            // For a rom: bundle, the new content overwrites the file the location names, in place,
            // instead of a cached bundle.jar.
            targetDir = new File(loc);
        }

        // done is false when the backup copy failed. Nothing has been overwritten yet, and the
        // restore steps below still run and end in "update failed.".
        if (done) {
            try {
                Dictionary headers = bundle.getHeaders();
                URLConnection con;
                int binLen = -1;
                String updateLocation;
                // create newBundle.
                if (is == null) {
                    updateLocation = (String)headers.get("Bundle-UpdateLocation");
                    if (updateLocation == null) {
                        updateLocation = location;
                    }
                    // For a rom: bundle with no stream and no other update location, nothing is
                    // fetched: newBundle stays null, the existing file is kept and only the class
                    // loader is rebuilt.
                    if (!location.startsWith("rom:") || !location.equals(updateLocation)) {
                        URL url = new URL(updateLocation);
                        con = url.openConnection();
                        newBundle = con.getInputStream();
                        binLen = con.getContentLength();
                    }
                } else {
                    // A supplied stream keeps the current location. Otherwise the location may
                    // move to Bundle-UpdateLocation; the rollback sets it back to the old value.
                    updateLocation = location;
                    newBundle = is;
                }
                // copy newBundle to location
                if (newBundle != null) {
                    // Normal bundles write roots[CACHE_ROOT]/<id>/cache/bundle.jar, the same file
                    // install() created. binLen stays -1 for a stream the caller supplied, so
                    // save() reads it to the end.
                    save(newBundle, binLen, new File(targetDir.toString() + '/' + filename));
                    newBundle.close();
                }
                // The class loader is rebuilt after the write, so classes come from the new
                // content. As in install and start, clearBundle runs before the new loader is
                // made.
                bundle.clearBundle();
                BundleClassLoader classLoader = new BundleClassLoader(bundle, this);
                classLoaders.put(String.valueOf(id), classLoader);
                bundle.setLoader(classLoader);
                bundle.setLocation(updateLocation);
            } catch(Exception e) {
                try {
                    if(newBundle != null)
                        newBundle.close();
                } catch(IOException ie) {}
                // Any failure while fetching or reloading, including a bad update URL, is
                // reported. It then sends the update to the rollback through done.
                broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, new Exception("install the bundle of new version : " + e.toString()));
                done = false;
            }
        } else {
            done = false;
        }

        if (done) {
            //STATE: RESOLVED
            bundle.setState(Bundle.RESOLVED);

            // check ExportPackage
            String ePackageErr = null;
            Hashtable exports2 = bundle.getPackageTable("Export-Package");
            // Every package the old version exported must still be exported at no lower version,
            // with "null" counted as "0". For example, old "1.2" against new "1.1.5" gives
            // checkVersion 1 and fails, while new "1.2.0" passes. The check runs only when both
            // tables exist, so a new version with no Export-Package header skips it.
            if (oldexports != null && exports2 != null) {
                for (Enumeration j=oldexports.keys(); j.hasMoreElements();) {
                    String packageName1 = (String)j.nextElement();
                    String version1 = (String)exports2.get(packageName1);
                    if (version1 == null) {
                        ePackageErr = "Newer is not compatible with its counterpart in Older.";
                        break;
                    }
                    String version2 = (String)oldexports.get(packageName1);
                    version2 = (version2.equals("null")) ? "0" : version2;
                    version1 = (version1.equals("null")) ? "0" : version1;
                    if (checkVersion(version2, version1) > 0) {
                        ePackageErr = "Newr is exporting the package of a version lower than Older.";
                        break;
                    }
                }
                // On a mismatch, the packages this bundle owns in the export map pass to the best
                // other resolved exporter, or are removed, before the rollback below puts back the
                // old content.
                if (ePackageErr != null) {
                    // change export map.
                    changeExportPackage(bundle);
                    broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, new Exception(ePackageErr));
                    done = false;
                }
            }

            // notice message (UPDATED)
            if (done) {
                if (launch) {
                    broadcastBundleEvent(BundleEvent.UPDATED, bundle);
                }
            }
        }

        // A bundle that was ACTIVE is started again, which also resolves it. A bundle that was not
        // ACTIVE is only resolved. Either failure sends it to the rollback.
        if (done && start) {
            try {
                bundle.start();
            } catch (Exception se) {
                broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, new Exception("start the bundle of new version : " + se.toString()));
                done = false;
            }
        } else if (done) {
            try {
                importPackageDependencies(bundle);
            } catch (BundleException be) {
                broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, be);
                done = false;
            }
        }

        // The rollback copies the saved cache back over the target directory, rebuilds the class
        // loader, restores the old location and, if the bundle was ACTIVE, starts it. Files that
        // exist only in the new version are not removed, because copy() only overwrites. A failure
        // here is just reported.
        if (!done) {
            try {
                bundle.closeBundle();
                copy(new File(backupRoot + "/" + "cache"), targetDir);
                bundle.clearBundle();
                BundleClassLoader classLoader = new BundleClassLoader(bundle, this);
                classLoaders.put(String.valueOf(id), classLoader);
                bundle.setLoader(classLoader);
                bundle.setLocation(location);

                // delete the backup directory.
                rmdir(backupBundle);

                if (start) {
                    bundle.start();
                }
            } catch (Exception me) {
                broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, new Exception("revert the bundle to its old version : " + me.toString()));
            }
            // Once the new version is rejected, the caller always gets this exception, whether or
            // not the revert worked.
            BundleException be = new BundleException("update failed.");
            broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, be);
            throw be;
        }

        // delete the backup directory.
        rmdir(backupBundle);
        System.gc();

    }

    // delete bundle
    synchronized void uninstall(BundleImpl bundle) throws BundleException, IllegalStateException, SecurityException {

        System.gc();
        // Is bundle already uninstalled?
        if (bundle.getState() == Bundle.UNINSTALLED) {
            throw new IllegalStateException("The bundle has been uninstalled.");
        }
        // stop a bundle when bundle is running
        String cause = null;
        Throwable rethrow = null;
        // A bundle in STARTING is also passed to stop(). After waiting, stop() throws for it, so
        // the cause is recorded and the uninstall goes on regardless.
        if (bundle.getState() == Bundle.ACTIVE || bundle.getState() == Bundle.STARTING) {
            try {
                stop(bundle);
            } catch (Throwable t) {
                cause = "Framework.uninstall() stop the ACTIVE Bundle : " + t.toString();
                rethrow = t;
            } 
        }
        // change export package management table.
        boolean changeFlag = false;
        // changeFlag is set only if this bundle currently owns at least one export map entry. The
        // built-in entries map to this framework and never equal a bundle.
        for (Enumeration en=exportPackages.elements(); en.hasMoreElements();) {
            if (en.nextElement().equals(bundle)) {
                changeFlag = true;
                break;
            }
        }
        if (changeFlag) {
            changeExportPackage(bundle);
            Hashtable exports = bundle.getPackageTable("Export-Package");
            if (exports != null) {
                BundleImpl[] bundles = getBundles();
                for (int i=0; i<bundles.length; i++) {
                    int state = bundles[i].getState();
                    long bundleId = bundle.getBundleId();
                    if (!bundles[i].equals(bundle)) {
                        // ACTIVE importers that took a package from this bundle are only marked,
                        // and get a new class loader at their next start or stop. Every other
                        // RESOLVED bundle is resolved again at once and marked; one that fails
                        // drops to INSTALLED.
                        if (state == Bundle.ACTIVE) {
                            for (Enumeration j=exports.keys(); j.hasMoreElements();) {
                                String packageName = (String)j.nextElement();
                                if (bundles[i].getImportPackageBundleId(packageName) == bundleId) {
                                    importPackageInconsistencies.put(String.valueOf(bundles[i].getBundleId()), bundles[i].getLocation());
                                    break;
                                }
                            }
                        } else if (state == Bundle.RESOLVED) {
                            // re-calculated package management table.
                            try {
                                importPackageDependencies(bundles[i]);
                                importPackageInconsistencies.put(String.valueOf(bundles[i].getBundleId()), bundles[i].getLocation());
                            } catch (BundleException ie) {
                                bundles[i].setState(Bundle.INSTALLED);
                            }
                        }
                    }
                }
            }
        }

        //notice message (UNINSTALLED)
        if (launch) {
            // UNINSTALLED is broadcast while the bundle still has its old state. The delivery
            // thread filters each listener by the state of that listener's own bundle, not by this
            // one.
            broadcastBundleEvent(BundleEvent.UNINSTALLED, bundle);
        }
    
        //change STATE
        bundle.setState(Bundle.UNINSTALLED);
        bundle.closeBundle();
        long bundleId = bundle.getBundleId();

        // delete the bundle directory.
        File installRoot = new File(roots[Tsubasa.CACHE_ROOT] + "/" + String.valueOf(bundleId));
        File backupRoot = new File(roots[Tsubasa.DATA_ROOT] + "/" + String.valueOf(bundleId));
        // The directories are removed only after closeBundle. A directory that cannot be fully
        // removed is reported by rmdir and left behind, while the bundle still leaves every table.
        rmdir(installRoot);
        rmdir(backupRoot);

        // remove from class-loader list (classLoaders)
        classLoaders.remove(String.valueOf(bundleId));
        // clean up installed bundle map
        installedBundles.remove(String.valueOf(bundleId));
        // clean up "Import-Package" inconsistecy.
        importPackageInconsistencies.remove(String.valueOf(bundleId));

        System.gc();

        // The stop failure is thrown only after the uninstall has fully finished, so the bundle is
        // gone even when callers catch this exception.
        if (cause != null) {
            BundleException be;
            if (rethrow != null) {
                be = new BundleException(cause, rethrow);
            } else {
                be = new BundleException(cause);
            }
            broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, be);
            throw be;
        }
    }

//////////////////////////////////////////////////////////////////////////////////

//
// method: bundle control
//   - get bundle
//   - get bundles
//

    // get the bundle with the specified id.
    BundleImpl getBundle(long id) {
        return (BundleImpl)installedBundles.get(String.valueOf(id));
    }

    // get bundles
    BundleImpl[] getBundles() {
        // The array is a snapshot in Hashtable enumeration order, not id order. Bundles installed
        // or removed later do not change it.
        int len = installedBundles.size();
        BundleImpl[] bundles = new BundleImpl[len];
        Enumeration e = installedBundles.elements();
        for (int i=0; i<len; i++) {
            bundles[i] = (BundleImpl)e.nextElement();
        }
        return bundles;
    }

//////////////////////////////////////////////////////////////////////////////////

//
// method: service control
//   - register service
//   - unregister service
//   - get service reference
//   - get registered services
//   - get services in use
//   - get services using a filter
//   - get service
//   - unget service
//

// variable information depending on service
//   - import packages


    // register the service with the specified name.
    ServiceRegistration registerService(String[] classes, Object service, Dictionary props, long id) throws IllegalArgumentException, SecurityException, IllegalStateException {

        // A null service is refused before any table changes. classes must be non-null, because
        // its length is read without a check.
        if (service == null) {
            throw new IllegalArgumentException("The service parameter is null.");
        }
        // varidate bundle's state.
        hasBundleStopped(id);
        // varidate the service object.
        int len = classes.length;
        // A ServiceFactory skips the class check, because the objects it makes are checked when
        // getService produces them. Other services must be instances of each named class loaded
        // through the service's own class loader; a class that fails to load is reported as
        // IllegalArgumentException.
        if (!(service instanceof ServiceFactory)){
            for(int i=0; i<len; i++){
                try {
                    Class c = getClass(service, classes[i]);
                    if(c == null || !c.isInstance(service)){
                        throw new IllegalArgumentException("FrameworkImpl.registerService: service is not instance of " + classes[i]);
                    }
                }catch(ClassNotFoundException ce){
                    throw new IllegalArgumentException(ce.toString());
                } 
            } 
        } 
        // variable change
        for(int i=0; i<len; i++){
            // The tables are keyed by the service object. Registering one object twice therefore
            // replaces its registration and reference, while each class's Vector holds the object
            // twice.
            Vector vec = (Vector)serviceRegistory.get(classes[i]);
            if(vec == null){
                vec = new Vector();
            } 
            vec.addElement(service);
            serviceRegistory.put(classes[i], vec);
        } 
        ServiceRegistrationImpl registration = new ServiceRegistrationImpl(classes, service, this);
        registrations.put(service, registration);
        // The reference belongs to the registering bundle id, which getRegisteredServices matches.
        // objectClass is set after the caller's props.
        ServiceReferenceImpl reference = new ServiceReferenceImpl(id, this);
        reference.setProperty(props);
        reference.setProperty("objectClass", classes);
        references.put(service, reference);
        // REGISTERED is sent only after launch(), and on the calling thread, through
        // broadcastServiceEvent.
        if (launch) {
            // STATUS CHANGED 
            broadcastServiceEvent(ServiceEvent.REGISTERED, reference);
        }
        return registration;
    }

    // unregister the service with the specified name.
    void unregister(String[] classes, Object service) throws IllegalStateException {

        // existence varidate of Service.
        ServiceReferenceImpl reference = (ServiceReferenceImpl)references.get(service);
        // A reference missing from the table means the object was never registered or was already
        // unregistered. This is the only check, and it comes before any table changes.
        if (reference == null) {
            throw new IllegalStateException("The service has already been unregistered.");
        }
        // delete the service from the registory.
        int len =classes.length;
        for(int i=0; i<len; i++){
            Vector vec = (Vector)serviceRegistory.get(classes[i]);
            vec.removeElement(service);
            if(vec.size() == 0){
                serviceRegistory.remove(classes[i]);
            }
        }
        // delete the service from the registataion table.
        ServiceRegistrationImpl registration = (ServiceRegistrationImpl)registrations.get(service);
        registrations.remove(service);

        // UNREGISTERING is delivered on this thread while the reference is still in references, so
        // listeners can still look the service up. It is removed only after they return.
        if(launch){
            // UNREGISTERING 
            broadcastServiceEvent(ServiceEvent.UNREGISTERING, reference);
        }

        // delete the serviceReference from the refference table. 
        references.remove(service);

        // varidate the refferenced bundle.
        for (Enumeration e=installedBundles.elements(); e.hasMoreElements();) {
            BundleImpl b = (BundleImpl)e.nextElement();
            String countStr = b.getCount(service);
            int count = -1;
            try {
                // A use count that cannot be parsed becomes -1, which counts as non-zero. Every
                // bundle holding the service in any way has its count reset to "0", and a factory
                // gets back each object it made for such a bundle.
                count = Integer.parseInt(countStr);
            } catch (NumberFormatException ne) {
            }
            if (count != 0) {
                b.setCount(service, "0");
                if (service instanceof ServiceFactory) {
                    ServiceFactory factory = (ServiceFactory)service;
                    String id = String.valueOf(b.getBundleId());
                    Hashtable serviceObject = (Hashtable)serviceObjects.get(id);
                    // Releases the object the factory produced for that bundle; a bundle that
                    // never had one cached has nothing to release.
                    if (serviceObject != null) {
                        factory.ungetService(b, registration, serviceObject.get(reference));
                        serviceObject.remove(reference);
                        serviceObjects.put(id, serviceObject);
                    }
                }
            }
        }
    }

    // get the service object with the specified reference.
    ServiceReferenceImpl getReference(Object service) {
        return (ServiceReferenceImpl)references.get(service);
    }

    // get registered services.
    ServiceReferenceImpl[] getRegisteredServices(long id) throws IllegalStateException {

        // Unlike hasBundleStopped, an id that is not installed also throws here. The result is
        // null, not an empty array, when the bundle registered nothing.
        hasBundleUninstalled(id);
        Vector results = new Vector();
        for (Enumeration e=references.elements(); e.hasMoreElements();) {
            ServiceReferenceImpl reference = (ServiceReferenceImpl)e.nextElement();
            if (reference.getId() == id) {
                results.addElement(reference);
            }
        }
        int len = results.size();
        if(len == 0){
            return null;
        }
        ServiceReferenceImpl[] references  = new ServiceReferenceImpl[len];
        for(int i=0; i<len; i++){
            references[i] = (ServiceReferenceImpl)results.elementAt(i);
        }
        return references;
    }

    // get services in use.
    ServiceReferenceImpl[] getServicesInUse(BundleImpl bundle) throws IllegalStateException {

        hasBundleUninstalled(bundle.getBundleId());
        Vector results = new Vector();
        for (Enumeration e=references.keys(); e.hasMoreElements();) {
            Object service = e.nextElement();
            String countStr = bundle.getCount(service);
            // A service counts as in use when the bundle's count for it is anything but the string
            // "0". The result is null when there is none.
            if (!countStr.equals("0")) {
                results.addElement(references.get(service));
            }
        }
        int len = results.size();
        if(len == 0){
            return null;
        }
        ServiceReferenceImpl[] references  = new ServiceReferenceImpl[len];
        for(int i=0; i<len; i++){
            references[i] = (ServiceReferenceImpl)results.elementAt(i);
        }
        return references;
    }

    // get services using a filter
    synchronized ServiceReferenceImpl[] getServiceReferences(String classname, String filterString) throws InvalidSyntaxException {
               
        // results is keyed by the service object, so a service registered under several class
        // names appears once. A null classname collects every registered service.
        Hashtable results = new Hashtable(10);
        for (Enumeration e=serviceRegistory.keys(); e.hasMoreElements();) {
            String className = (String)e.nextElement();
            if (classname == null || className.equals(classname)) {
                Vector vec = (Vector)serviceRegistory.get(className);
                int len = vec.size();
                for (int i=0; i<len; i++) {
                    Object service = vec.elementAt(i);
                    results.put(service, references.get(service));
                }
            }
        }
        // The filter is applied to the reference properties. A malformed filter throws
        // InvalidSyntaxException out of this method instead of being skipped.
        if (filterString != null) {
            for (Enumeration e=results.keys(); e.hasMoreElements();) {
                Object service = e.nextElement();
                if (!matchFilter(filterString, (ServiceReferenceImpl)references.get(service))) {
                    results.remove(service);
                }
            }
        }
        // Varidate the class.
        if (classname != null) {
            // With a class name given, each non-factory service must also be an instance of that
            // class as loaded through its own class loader. A class that fails to load removes the
            // service rather than throwing.
            for (Enumeration e=results.keys(); e.hasMoreElements();) {
                Object service = e.nextElement();
                if(!(service instanceof ServiceFactory)){ 
                    try {
                        Class c = getClass(service, classname);
                        if(c == null || !c.isInstance(service)){
                            results.remove(service);
                        }
                    }catch(ClassNotFoundException ce) {
                        results.remove(service);
                    }
                }
            }
        }
        // As with the other lookups, no match returns null rather than an empty array.
        int len = results.size();
        if(len == 0){
            return null;
        }
        ServiceReferenceImpl[] result = new ServiceReferenceImpl[len];
        int index = 0;
        for(Enumeration e= results.elements(); e.hasMoreElements(); index++){
            result[index] = (ServiceReferenceImpl)e.nextElement();
        }
        return result;
    }

    // get the service with the specified reference.
    Object getService(ServiceReferenceImpl reference, long bundleId) throws SecurityException, IllegalStateException {

        Exception except = null;
        // The caller's bundle must be STARTING or later if it is known. An unregistered reference
        // returns null before any count changes.
        hasBundleStopped(bundleId);
        Object service = getService(reference);
        if (service == null) {
            return null;
        }
        BundleImpl bundle = (BundleImpl) installedBundles.get(String.valueOf(bundleId));
        // The count rises on every call, before the factory handling below. A call that returns
        // null still leaves it raised, so callers balance each get with an unget.
        bundle.incrementCount(service);
        if (!(service instanceof ServiceFactory)) {
            return service;
        }

        // 一度もサービスオブジェクトが取得されていない場合のみ取得
        int count;
        try {
            // With the count already raised, the first get gives 1 and asks the factory. Later
            // calls return the cached object. If none was cached, for example because the factory
            // returned null, a later call (count 2 or more) returns null without asking the
            // factory again.
            count = Integer.parseInt(bundle.getCount(service));
        } catch (NumberFormatException ne) {
            return null;
        }
        if (count <= 0) {
            return null;
        }
        Object serviceObject = null;
        Hashtable object = (Hashtable)serviceObjects.get(String.valueOf(bundleId));
        if (object != null) {
            serviceObject = object.get(reference);
        }
        if (serviceObject != null) {
            return serviceObject;
        } 
        if(count != 1){
            return null; 
        }
        ServiceFactory factory = (ServiceFactory)service;
        try {
            serviceObject = factory.getService(bundle, (ServiceRegistrationImpl)registrations.get(service));
        } catch (Exception e) {
            except = e;
        }
        if (serviceObject != null) {
            // The object a factory makes must be an instance of every class name the factory was
            // registered under, loaded through the factory's own class loader. One failed class
            // stops the scan and discards the object.
            for (Enumeration e=serviceRegistory.keys(); e.hasMoreElements();) {
                String clazz = (String)e.nextElement();
                Vector vec = (Vector)serviceRegistory.get(clazz);
                int len = vec.size();
                // verify the service object
                for (int i=0; i<len; i++) {
                    if (service.equals(vec.elementAt(i))) {
                        try {
                            Class c = getClass(service, clazz);
                            if (c == null || !c.isInstance(serviceObject)) {
                                serviceObject = null;
                                break;
                            }
                        } catch (ClassNotFoundException ce) {
                            serviceObject = null;
                            except = ce;
                            break;
                        }
                    }
                }
                if (serviceObject == null) {
                    break;
                }
            }
        }
        // Only a checked object is cached, per bundle id and reference. A null result is reported
        // as an ERROR event, carrying the factory's exception or the class loading failure when
        // there was one.
        if (serviceObject != null) {
            Hashtable obj = (Hashtable)serviceObjects.get(String.valueOf(bundleId));
            if(obj == null){
                obj = new Hashtable();
            }
            obj.put(reference, serviceObject);
            serviceObjects.put(String.valueOf(bundleId), obj);
        } else {
            broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, except);
        }
        return serviceObject;
    }

    // unget the service with the specified reference.
    boolean ungetServices(ServiceReferenceImpl reference, long bundleId) throws IllegalStateException {

        hasBundleStopped(bundleId);
        Object service = null;
        // The service is found by scanning for the entry whose reference equals the one given. A
        // reference that is no longer registered leaves service null, and the method returns false
        // without touching any count.
        for (Enumeration e=references.keys(); e.hasMoreElements();) {
            Object tmp = e.nextElement();
            if (reference.equals(references.get(tmp))) {
                service = tmp;
                break;
            }
        }

        boolean result = true;
        BundleImpl bundle = (BundleImpl) installedBundles.get(String.valueOf(bundleId));
        String countStr;
        if(service != null){
            countStr = bundle.getCount(service);
        }else{
            countStr="0";
            result = false;
        } 
        // unget the reference.
        if(!countStr.equals("0")){
            bundle.decrementCount(service);
            countStr = bundle.getCount(service);
        }else{
            result = false;
        } 
        // When this unget takes a factory service's count to "0", the factory gets back the object
        // it produced, or the factory itself if none was cached, and that object leaves the bundle's
        // cache of factory objects.
        if(service instanceof ServiceFactory){
            if(result && countStr.equals("0")){
                ServiceFactory factory = (ServiceFactory)service;
                Hashtable object = (Hashtable)serviceObjects.get(String.valueOf(bundleId));
                if(object != null){
                    Object serviceObject = object.get(reference);
                    if(serviceObject != null){
                        factory.ungetService(bundle, (ServiceRegistrationImpl)registrations.get(service), serviceObject);
                    }else{
                        factory.ungetService(bundle, (ServiceRegistrationImpl)registrations.get(service), service);
                    } 
                    object.remove(reference);
                } 
            }
        }
        return result;
    }

    // check the package which have import dependencies.
    void importPackageDependencies(BundleImpl bundle) throws BundleException {

        // ownExports collects the packages this bundle will own in the export map. It is applied
        // only after every package resolves.
        Vector ownExports = new Vector();
        Hashtable imports = bundle.getPackageTable("Import-Package");
        Hashtable exports = bundle.getPackageTable("Export-Package");
        if (imports == null && exports == null) {
            return;
        } else if (imports == null && exports != null) {
            // A bundle that only exports still has to resolve each export. The export table itself
            // is walked as the list of required packages.
            imports = exports;
        } else if (imports != null && exports != null) {
            for (Enumeration e=exports.keys(); e.hasMoreElements();) {
                String packageName = (String)e.nextElement();
                if (!imports.containsKey(packageName)) {
                    String version = (String)exports.get(packageName);
                    imports.put(packageName, version);
                }
            }
        }
        // varidate import dependencies.
        boolean err = false;
        boolean resolved = true;
        String version="";
        String packageName = null;
        // Each package resets err and resolved, and the loop stops at the first package that
        // fails. err tells the two messages apart: true means an exporter exists but its version
        // is too low, false means nothing exports the package.
        for (Enumeration e=imports.keys(); e.hasMoreElements();) {
            err = false;
            resolved = false;
            packageName = (String)e.nextElement();
            version = (String)imports.get(packageName);
            BundleImpl eBundle = null;
            Hashtable packages = null;

            // A built-in package maps to this framework, so the cast fails and its version comes
            // from getPackageTable(). A package with no entry leaves both eBundle and packages
            // null.
            try{
                // check the export map.
                eBundle = (BundleImpl)exportPackages.get(packageName);
            }catch(ClassCastException ce) {
                eBundle = null;
                // check the origin framework packages.
                packages = getPackageTable();
            } 
            if(eBundle != null) {
                Hashtable ePackages = eBundle.getPackageTable("Export-Package");
                String eVersion = (String)ePackages.get(packageName);
                err = true;
                // A bundle already recorded as exporter of the package resolves it whatever the
                // version; a required version above its own export version puts the package in
                // ownExports.
                if (eBundle.equals(bundle)) {
                    resolved = true;
                    if (checkVersion(eVersion, version) < 0) {
                        ownExports.addElement(packageName);
                    }
                } else if (version.equals("null") || checkVersion(eVersion, version) >= 0) {
                    // A required version of "null" accepts any exporter. Otherwise the exporter's
                    // version must be at least the required one: exporter "1.2" against required
                    // "1.1" gives 1 and resolves, and the exporter's id is recorded for this
                    // package.
                    resolved = true;
                    // set bundle-id to the bundle which is export this package.
                    bundle.setImportPackageBundleId(packageName, eBundle.getBundleId());
                }
            }else{
                if (packages != null) {
                    err = true;
                    String eVersion = (String)packages.get(packageName);
                    // For the built-ins, importing javax.servlet at "2.2" compares against
                    // "2.1.1": 2 equals 2, then 1 is less than 2, so the result is -1 and the
                    // bundle fails with the version message.
                    if (version.equals("null") || checkVersion(eVersion, version) >= 0) {
                        resolved = true;
                    } 
                }else if (exports != null) {
                    // check the dependencies on the bundle itself.
                    version = version.equals("null") ? "0" : version;
                    // A package no one exports yet can be met by the bundle's own export, "null"
                    // counting as "0"; it goes into ownExports.
                    String eVersion = (String)exports.get(packageName);
                    if(eVersion != null) {
                        err = true;
                        eVersion = eVersion.equals("null") ? "0" : eVersion;
                        if (checkVersion(eVersion, version) >= 0) {
                            resolved = true;
                            // register the bundle itself as the exporter of the package.
                            ownExports.addElement(packageName);
                        } 
                    }
                }
            }
            if (!resolved) {
                // the package can not be resolved.
                break;
            }
        }
        // The message names the last package tried and its required version, which is the one that
        // failed, because the loop stops there.
        if (!resolved) {
            if (err) {
                throw new BundleException("The bundle[" + bundle.getLocation() + "] can not resolve dependencies(Import-Package): The version which is compatible with package[" + packageName + "; specification-version : " + version + "] is not exported.");
            }
            throw new BundleException("The bundle[" + bundle.getLocation() + "] can not resolve dependencies(Import-Package): Package[" + packageName + "] is not exported.");
        } 
        // Only INSTALLED moves to RESOLVED. A bundle in any other state keeps it, so resolving an
        // ACTIVE bundle again does not lower its state.
        if (bundle.getState() == Bundle.INSTALLED) {
            bundle.setState(Bundle.RESOLVED);
        }
        int len = ownExports.size();
        // Exporters are entered only after every package resolved, so a failed resolve never
        // changes exportPackages. Packages owned by another bundle never reach ownExports, so an
        // owner is never replaced here.
        if(len > 0){
            // add to Export map
            String name;
            for(int i=0; i<len; i++){
                name = (String)ownExports.elementAt(i);
                exportPackages.put(name, bundle);
            }
        } 
    }

//////////////////////////////////////////////////////////////////////////////////

//
// method: system control
//   - start framework
//   - stop framework
//

    // start the framework.
    void launch() throws Exception {

        // launch is set first, so the starts below already send STARTED events. shutdown is
        // cleared so that later stops save the bundle state again.
        launch = true;
        shutdown = false;
        // bundle start up
        // collect the bundle those are ACTIVE at the end.
        Vector launchables = new Vector();
        // errors holds bundles whose start threw a BundleException, in order. Other exceptions
        // thrown by start() are not caught here.
        Vector errors = new Vector();
        // Only bundles restored as ACTIVE are started; setting them INSTALLED makes start()
        // resolve them again first.
        for (Enumeration e=bundlesRestart.elements(); e.hasMoreElements();) {
            String id = (String)e.nextElement();
            BundleImpl bundle = (BundleImpl)installedBundles.get(id);
            // change state for all ACTIVE bundles.(pre method)
            if(bundle.getState() == Bundle.ACTIVE){
                bundle.setState(Bundle.INSTALLED);
                launchables.addElement(bundle);
            } 
        }

        for(Enumeration e = launchables.elements(); e.hasMoreElements();){
            BundleImpl bundle = (BundleImpl)e.nextElement();
            try {
                start(bundle);
            } catch (BundleException re) {
                errors.addElement(bundle);
            }
        }
        // retry to start failed bundle.
        if(!errors.isEmpty()){
            // Failed bundles are retried for as many rounds as there were failures, and a success
            // is removed before the next one is tried. Bundles that depend on each other's exports
            // can therefore come up in any order: if A imports from B and A was listed first, A
            // fails, B starts, and the retry starts A.
            int size = errors.size();
            for(int i=0; i<size; i++){
                int count = errors.size();
                if(count < 1){
                    break;
                }
                int index = 0;
                for(int j=0; j<count; j++){
                    BundleImpl bundle = (BundleImpl)errors.elementAt(index);
                    boolean err = false;
                    try {
                        start(bundle);
                    }catch (BundleException re) {
                        err = true;
                    }
                    if(!err){
                        errors.removeElementAt(index);
                    }else{
                        index++;
                    } 
                }
            }
            // Whatever still fails gets one last attempt, and its exception is reported as an
            // ERROR event instead of being thrown, so launch() still finishes and sends STARTED.
            if(!errors.isEmpty()){
                int count = errors.size();
                for(int i=0; i<count; i++){
                    BundleImpl bundle = (BundleImpl)errors.elementAt(i);
                    try {
                        start(bundle);
                    }catch(BundleException re) {
                        broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, re);
                    }
                } 
                errors.removeAllElements();
            } 
        } 
        // broadcast Framework.STARTTED
        broadcastFrameworkEvent(FrameworkEvent.STARTED, this);
    }

    // stop the framework.
    void shutdown() {

        // shutdown stays set after this method, so stop() skips save(false) for every bundle
        // stopped here. Each stays marked ACTIVE on disk until launch() clears the flag.
        shutdown = true;
        for (Enumeration e=installedBundles.elements(); e.hasMoreElements();) {
            BundleImpl bundle = (BundleImpl)e.nextElement();
            if (bundle.getState() == Bundle.ACTIVE) {
                try {
                    bundle.stop();
                } catch (BundleException re) {
                    broadcastFrameworkEvent(FrameworkEvent.ERROR, bundle, re);
                }
            }
        }
        // launch is cleared only after the stops, so their STOPPED events are still sent; bundle
        // and service events stop only afterwards.
        launch = false;
    }

///////////////////////////////////////////////////////////////////////////////////

//
// method: listener control
//   - addServiceListener
//   - removeServiceListener
//   - addBundleListener
//   - removeBundleListener
//   - addFrameworkListener
//   - removeFrameworkListener
//

    // listener for service
    void addServiceListener(ServiceListener listener, String filter, long bundleId) throws InvalidSyntaxException, IllegalStateException {

        hasBundleStopped(bundleId);
        Hashtable listeners = (Hashtable)addedServiceListeners.get(String.valueOf(bundleId));
        if(listeners == null){
            listeners = new Hashtable(10);
        } 
        // A null filter is stored as "", which broadcastServiceEvent treats as matching every
        // event. The filter is not parsed here; a malformed one is reported when an event is
        // delivered. Adding the same listener again only replaces its filter.
        if(filter != null){
            listeners.put(listener, filter);
        }else{
            listeners.put(listener, "");
        } 
        addedServiceListeners.put(String.valueOf(bundleId), listeners);
    }

    // listener for service
    void removeServiceListener(ServiceListener listener, long bundleId) throws IllegalStateException {

        hasBundleStopped(bundleId);
        Hashtable listeners = (Hashtable)addedServiceListeners.get(String.valueOf(bundleId));
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.size() == 0) {
                addedServiceListeners.remove(String.valueOf(bundleId));
            }
        } 
    }

    // listener for bundle
    void addBundleListener(BundleListener listener, long bundleId) throws IllegalStateException {

        // Bundle and framework listeners are kept in Vectors, so adding one listener twice
        // delivers each event to it twice, and each remove takes out one copy.
        hasBundleStopped(bundleId);
        Vector listeners = (Vector)addedBundleListeners.get(String.valueOf(bundleId));
        if(listeners == null){
            listeners = new Vector();
        } 
        listeners.addElement(listener);
        addedBundleListeners.put(String.valueOf(bundleId), listeners);
    }

    // listener for bundle
    void removeBundleListener(BundleListener listener, long bundleId) throws IllegalStateException {

        hasBundleStopped(bundleId);
        Vector listeners = (Vector)addedBundleListeners.get(String.valueOf(bundleId));
        if(listeners != null){
            listeners.removeElement(listener);
            if(listeners.size() == 0){
                addedBundleListeners.remove(String.valueOf(bundleId));
            }
        } 
    }

    // listener for framework
    void addFrameworkListener(FrameworkListener listener, long bundleId) throws IllegalStateException {

        hasBundleStopped(bundleId);
        Vector listeners = (Vector)addedFrameworkListeners.get(String.valueOf(bundleId));
        if(listeners == null){
            listeners = new Vector();
        } 
        listeners.addElement(listener);
        addedFrameworkListeners.put(String.valueOf(bundleId), listeners);
    }

    // listener for framework
    void removeFrameworkListener(FrameworkListener listener, long bundleId) throws IllegalStateException {

        hasBundleStopped(bundleId);
        Vector listeners = (Vector)addedFrameworkListeners.get(String.valueOf(bundleId));
        if(listeners != null){
            listeners.removeElement(listener);
            if(listeners.size() == 0){
                addedFrameworkListeners.remove(String.valueOf(bundleId));
            }
        } 
    }

//////////////////////////////////////////////////////////////////////////////////

//
// method: message notice method
//

    void broadcastServiceEvent(int event, ServiceReferenceImpl reference){
        // Service events run on the caller's thread, and unlike bundle and framework events they
        // are not filtered by the listener bundle's state. A listener failure or bad filter
        // becomes an ERROR event and does not stop delivery to the rest.
        ServiceListener listener;

        for (Enumeration e=addedServiceListeners.elements(); e.hasMoreElements();) {
            Hashtable listeners = (Hashtable)e.nextElement();
            for (Enumeration e1=listeners.keys(); e1.hasMoreElements();) {
                try {
                    listener = (ServiceListener)e1.nextElement();
                    String filterString = (String)listeners.get(listener);
                    // The empty string stored for a null filter skips matching, so the listener
                    // gets every event.
                    if (filterString.equals("")) {
                        listener.serviceChanged(new ServiceEvent(event, reference));
                        continue;
                    }
                    // invoke to ServiceChanged() method in the ServiceListener.
                    try {
                        if (matchFilter(filterString, reference)) {
                            listener.serviceChanged(new ServiceEvent(event, reference));
                        }
                    } catch(InvalidSyntaxException se) {
                        broadcastFrameworkEvent(FrameworkEvent.ERROR, null, new Exception("FrameworkImpl.broadcastServiceEvent : " + se.toString()));
                    }
                } catch (Throwable t) {
                    broadcastFrameworkEvent(FrameworkEvent.ERROR, null, new Exception("FrameworkImpl.broadcastServiceEvent : " + t.toString()));
                }
            }
        }
    }


//////////////////////////////////////////////////////////////////////////////////

//
// method: support method
//   - get(Service)
//   - get(Property)
//   - set(TsubasaEventListener)
//   - remove(TsubasaEventListener)
//

    public Object getService(ServiceReferenceImpl reference) {

        // The service is found by a linear scan for the entry whose value equals the reference.
        // service is reset after each miss, so a reference that is no longer registered returns
        // null.
        Object service = null;
        for (Enumeration e=references.keys(); e.hasMoreElements();) {
            service = e.nextElement();
            if (reference.equals(references.get(service))) {
                break;
            }
            service = null;
        }
        return service;
    }

    // get System mode.
    public boolean getMode(){
        return romMode;
    }

    // get the property with the specified string.
    public String getProperty(String key) {
        return (String)frameworkProperty.get(key);
    }
 
    // set the TsubasaListener.
    public void setTsubasaListener(String bundleId, TsubasaEventListener listener){
        // Shares addedFrameworkListeners under the given id String; broadcasts cast each element
        // to FrameworkListener and deliver to a TsubasaEventListener whatever the id, to other
        // listeners only while installedBundles holds their id in a state above RESOLVED.
        Vector listeners = (Vector)addedFrameworkListeners.get(bundleId);
        if(listeners == null){
            listeners = new Vector();
        } 
        listeners.addElement(listener);
        addedFrameworkListeners.put(bundleId, listeners);
    }

    // remove the TsubasaListener.
    public void removeTsubasaListener(String bundleId, TsubasaEventListener listener) {
        // Removing the last listener also drops the id's entry, so broadcasts no longer visit it.
        Vector listeners = (Vector)addedFrameworkListeners.get(bundleId);
        if(listeners != null){
            listeners.removeElement(listener);
            if(listeners.size() == 0){
                addedFrameworkListeners.remove(bundleId);
            }
        } 
    }

//////////////////////////////////////////////////////////////////////////////////

//
// method: private method
//

    // bundle variable setting (EACH)
    private BundleImpl getBundle(long id, File install, File backup, String location, boolean init, boolean removeFlag) throws BundleException {

        // init=true builds a bundle from its stored state; false writes a new bundle's state once.
        // The bundle enters installedBundles before its class loader exists and is removed again
        // on failure; with removeFlag its directories go too.
        BundleImpl bundle = null;
        try {
            bundle = new BundleImpl(id, install, backup, this, location, init);
            installedBundles.put(String.valueOf(id), bundle);
            // Only a new install writes bundle.properties. A restored bundle already has one, and
            // writing it again would record its state as not ACTIVE before launch() can read it.
            if (!init) {
                // set properties of bundle.
                bundle.save(false);
            }
            // init class loader.
            BundleClassLoader classLoader = new BundleClassLoader(bundle, this);
            classLoaders.put(String.valueOf(id), classLoader);
            bundle.setLoader(classLoader);
            //notice message (INSTALLED)
            if(launch){
                broadcastBundleEvent(BundleEvent.INSTALLED, bundle);
            } 
            return bundle;
        } catch (Exception e) {
            // clean up the resources.
            if (removeFlag) {
                // delete the bundle directory.
                if (install != null) {
                    rmdir(install);
                }
                rmdir(backup);
            }
            // The entry added above is always removed on failure, so a bundle that could not be
            // set up never stays listed without a class loader.
            installedBundles.remove(String.valueOf(id));
            throw new BundleException("FrameworkImpl.getBundle(): " + e.toString(), e);
        }
    }

    // ファイルセーブ処理
    private void save(InputStream is, int len, File f) throws IOException {

        try (FileOutputStream fos = new FileOutputStream(f)) {
            int size;
            // A known length reads exactly len bytes and fails if the stream ends early; bytes
            // after len are left unread. With len 2500 the reads ask for 1024, 1024 and 452. A
            // negative len reads until end of stream.
            if (len >= 0) {
                int n = 0;
                byte[] buf = new byte[1024];
                while (n < len) {
                    size = is.read(buf, 0, Math.min(buf.length, len - n));
                    if (size == -1) {
                        throw new IOException("unexpected end of stream");
                    }
                    fos.write(buf, 0, size);
                    n = n + size;
                }
            } else {
                byte[] buf = new byte[1024];
                while (true) {
                    size = is.read(buf);
                    if (size == -1) {
                        break;
                    }
                    fos.write(buf, 0, size);
                }
            }
        }
    }

    //　指定されたディレクトリ配下のディレクトリ・ファイルをすべて削除する
    private boolean rmdir(File dir) {
        // remove the files in the directory.
        String[] fileName = dir.list();
        // list() returns null for a missing path or a plain file, which goes straight to the final
        // delete. A missing path returns true, and the first failure deep in the tree stops the
        // removal with the rest left in place.
        if (fileName != null) {
            int len = fileName.length;
            for (int i=0; i<len; i++) {
                File tmp = new File(dir.toString()+ '/' + fileName[i]);
                if (tmp.isDirectory()) {
                    if(!rmdir(tmp)) {
                        broadcastFrameworkEvent(FrameworkEvent.ERROR, null, new Exception("rmdir failed: " + tmp));
                        return false;
                    }
                } else if(!tmp.delete()) {
                    broadcastFrameworkEvent(FrameworkEvent.ERROR, null, new Exception("delete failed: " + tmp));
                    return false;
                }
            }
        } 

        boolean success = true;
        if(dir.exists()){
            success = dir.delete();
        } 
        return success;
    }

    // get the bundle context with the specified id.
    private BundleContextImpl getBundleContext(BundleImpl bundle, boolean create){

        // get BundleContext from Bundle.
        long id = bundle.getBundleId();
        // With create true, an existing context is returned or a new one is stored. With create
        // false, an existing one is removed and returned, or null comes back when none exists.
        BundleContextImpl context= (BundleContextImpl)installedContexts.get(String.valueOf(id));
        if(context == null){
            if(create){
                context = new BundleContextImpl(id, this);
                installedContexts.put(String.valueOf(id), context);
            } 
        } else {
            if(!create){
                installedContexts.remove(String.valueOf(id));
            }
        }
        return context;
    }

    // notice bundle events (EACH)
    private void broadcastBundleEvent(final int event, final Bundle bundle) {
        // Each event gets its own thread, so two events broadcast one after the other can reach a
        // listener in either order. Listeners whose bundle is missing or not in a state above
        // RESOLVED get nothing.
        final Hashtable bundleListeners = addedBundleListeners;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                for (Enumeration e=bundleListeners.keys(); e.hasMoreElements();) {
                    String id = (String)e.nextElement();            
                    Vector vec = (Vector)bundleListeners.get(id);
                    // Listeners may be removed while this thread runs: an id gone from the table is
                    // skipped, and a copy of the others is walked.
                    if (vec == null) {
                        continue;
                    }
                    vec = (Vector)vec.clone();
                    int len = vec.size();
                    for (int j=0; j<len; j++) {
                        BundleListener listener = (BundleListener)vec.elementAt(j);
                        Bundle tmp = (Bundle)installedBundles.get(id);
                        // The state of the listener's own bundle is read again for each listener
                        // as it is reached, so a bundle stopping while this runs stops receiving
                        // part way through.
                        if (tmp != null && tmp.getState() > Bundle.RESOLVED) {
                            try {
                                listener.bundleChanged(new BundleEvent(event, bundle));
                            } catch (Throwable t) {
                                // notice error events. (EACH)
                                broadcastFrameworkEvent(FrameworkEvent.ERROR, tmp, t);
                            }
                        }
                    }
                }
            }
        });
        thread.start();
    }

    // notice framework events (EACH)
    private void broadcastFrameworkEvent(final int event, final Bundle bundle, final Throwable th) {
        // Same delivery as bundle events, plus the TsubasaEventListener. Listener failures go to
        // System.err rather than a new event, so a failing framework listener cannot set off an
        // endless chain of error events.
        final Hashtable frameworkListeners = addedFrameworkListeners;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                for (Enumeration e=frameworkListeners.keys(); e.hasMoreElements();) {
                    String id = (String)e.nextElement();
                    FrameworkListener listener;
                    Vector vec = (Vector)frameworkListeners.get(id);
                    // As for bundle events, a gone id is skipped and a copy is walked.
                    if (vec == null) {
                        continue;
                    }
                    vec = (Vector)vec.clone();
                    int len = vec.size();
                    for (int j=0; j<len; j++) {
                        listener = (FrameworkListener)vec.elementAt(j);
                        Bundle tmp = (Bundle)installedBundles.get(id);
                        // The listener that Tsubasa sets has no bundle and always receives.
                        if ((tmp != null && tmp.getState() > Bundle.RESOLVED) || listener instanceof TsubasaEventListener) {
                            try {
                                listener.frameworkEvent(new FrameworkEvent(event, bundle, th));
                            } catch (Throwable t) {
                                System.err.println("Catch a FrameworkListener error :");
                                if (tmp != null) {
                                    System.err.println("Bundle[" + tmp.getLocation() + "]");
                                }
                                t.printStackTrace();
                                System.err.println("Original Error : ");
                                if (bundle != null) {
                                    System.err.println("Bundle[" + bundle.getLocation() + "]");
                                }
                                if (th != null) {
                                    th.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        });
        thread.start();
    }


    // notice framework events (NON-EACH)
    private void broadcastFrameworkEvent(final int event, final Object source) {
        // Same delivery as the other overload, but with FrameworkEvent(event, source) and no
        // original error to print; launch() passes this framework as source.
        final Hashtable frameworkListeners = addedFrameworkListeners;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                for (Enumeration e=frameworkListeners.keys(); e.hasMoreElements();) {
                    String id = (String)e.nextElement();
                    FrameworkListener listener;
                    Vector vec = (Vector)frameworkListeners.get(id);
                    // As for bundle events, a gone id is skipped and a copy is walked.
                    if (vec == null) {
                        continue;
                    }
                    vec = (Vector)vec.clone();
                    int len = vec.size();
                    for (int j=0; j<len; j++) {
                        listener = (FrameworkListener)vec.elementAt(j);
                        Bundle tmp = (Bundle)installedBundles.get(id);
                        // The listener that Tsubasa sets has no bundle and always receives.
                        if ((tmp != null && tmp.getState() > Bundle.RESOLVED) || listener instanceof TsubasaEventListener) {
                            try {
                                listener.frameworkEvent(new FrameworkEvent(event, source));
                            } catch (Throwable t) {
                                System.err.println("Catch a FrameworkListener error :");
                                if (tmp != null) {
                                    System.err.println("Bundle[" + tmp.getLocation() + "]");
                                }
                                t.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        thread.start();
    }

    // copy the directory to the specified directory.(recursive)
    private boolean copy(File sourceDir, File targetDir) {

        // Copies the tree recursively, creating targetDir and overwriting existing files; each
        // file's length is taken once, as an int. Stops at the first IOException, or at a
        // sourceDir that cannot be listed, and returns false, leaving a partial copy.
        byte[] buff = new byte[256];
        mkdirs(targetDir.toString());
        String[] fileName = sourceDir.list();
        if (fileName == null) {
            return false;
        }
        int len = fileName.length;
        for (int i=0; i<len; i++) {
            File backup = new File(sourceDir.toString() + '/' + fileName[i]);
            File target = new File(targetDir.toString() + '/' + fileName[i]);
            if (!backup.isDirectory()) {
                try (FileInputStream fis = new FileInputStream(backup); FileOutputStream fos = new FileOutputStream(target)) {
                    int progress = 0;
                    // Each file is copied through a 256-byte buffer until its starting length has
                    // been read. File tails are not handled separately, so a 600-byte file takes
                    // reads of 256, 256 and 88.
                    int fileLen = (int)backup.length();
                    while (progress < fileLen) {
                        int readSize = fis.read(buff);
                        fos.write(buff, 0, readSize);
                        progress = progress + readSize;
                    }
                } catch(IOException e) {
                    return false;
                }
            } else {
                if(!copy(backup,target)){
                    return false;
                } 
            }
        }
        return true;
    }

    // copy the specified file to the directory.
    private boolean copyFile(String sourceFile, String targetDir) {

        byte[] buff = new byte[256];
        mkdirs(targetDir);
        File backup = new File(sourceFile);
        int index = sourceFile.lastIndexOf("/");
        // The copy keeps the name after the last '/', so "/opt/b/x.jar" copied to "backup/cache"
        // becomes "backup/cache/x.jar". Any IOException returns false.
        File target = new File(targetDir + '/' + sourceFile.substring(index + 1));
        try (FileInputStream fis = new FileInputStream(backup); FileOutputStream fos = new FileOutputStream(target)) {
            int progress = 0;
            int fileLen = (int)backup.length();
            while (progress < fileLen) {
                int readSize = fis.read(buff);
                fos.write(buff, 0, readSize);
                progress = progress + readSize;
            }
        } catch(IOException e) {
            return false;
        }
        return true;
    }

    // check the given filter.
    boolean matchFilter(String filterString, ServiceReferenceImpl reference) throws InvalidSyntaxException {
        
        // varidate the filter.
        if (!filterString.startsWith("(") | !filterString.endsWith(")")){
            // The whole filter must be wrapped in one pair of parentheses, e.g.
            // "(objectClass=foo.Bar)"; anything else is unparsable.
            throw new InvalidSyntaxException("unparsable", filterString);
        }
        String original = filterString;
        // After the outer parentheses are removed and the rest trimmed, "(&(a=1)(b=2))" becomes
        // "&(a=1)(b=2)", whose first character picks the operator.
        filterString = filterString.substring(1, (filterString.length()-1)).trim();
        String operator = "";
        if (filterString.startsWith("&")) {
            operator = "&";
        } else if (filterString.startsWith("|")) {
            operator = "|";
        } else if (filterString.startsWith("!")) {
            operator = "!";
        } 
        // & needs every subfilter to match, and an empty list counts as true. | needs one, and an
        // empty list counts as false. ! negates the filter that follows, so "(!(a=1))" evaluates
        // "(a=1)" and inverts it.
        if (!operator.equals("")) {
            boolean result = false;
            if (operator.equals("&")) {
                // get filters
                String[] filters = getFilters(filterString.substring(1));
                for (int i=0; i<filters.length; i++) {
                    if (!matchFilter(filters[i], reference)) {
                        return false;
                    }
                }
                result = true;
            } else if (operator.equals("|")) {
                // get filters
                String[] filters = getFilters(filterString.substring(1));
                for (int i=0; i<filters.length; i++) {
                    if (matchFilter(filters[i], reference)) {
                        return true;
                    }
                } 
            } else if (operator.equals("!")) {
                if (matchFilter(filterString.substring(1), reference)) {
                    return false;
                } else {
                    return true;
                }
            }
            return result;
        }
    
        // not operator phase
        String attr = null;
        String value = null;
        int len = filterString.length();
        // The attribute is the text before the first '=', '~', '>' or '<', and the value keeps
        // that operator. "objectClass=foo.Bar" gives "objectClass" and "=foo.Bar". The attribute
        // is not trimmed, so "a = 1" looks up "a ".
        for (int i=0; i<len; i++) {
            char c = filterString.charAt(i);
            boolean match = false;
            match |= (c == '=');
            match |= (c == '~');
            match |= (c == '>');
            match |= (c == '<');
            if (match) {
                attr = filterString.substring(0, i);
                value = filterString.substring(i);
                break;
            }
        }

        if (attr == null) {
            throw new InvalidSyntaxException("unparsable", original);
        } 
        // A reference without the attribute never matches, whatever the operator, even "=*".
        Object property = reference.getProperty(attr);
        if (property == null) {
            return false;
        }
        if (compProperty(property, value)) {
            return true;
        }
        return false;
    }

    // compare the two properties.
    private boolean compProperty(Object property, String compValue) throws InvalidSyntaxException {

        // An array class name (starting with "[") is treated as String[] and matches if any
        // non-null element matches. A Vector matches if any element matches. Anything else is
        // compared as a String.
        String type = property.getClass().getName();
        // String[]
        if(type.startsWith("[")) {
            String[] values = (String[])property; 
            int length = values.length;
            for (int i=0; i<length; i++) {
                if (values[i] == null) {
                    continue;
                }
                if (checkProperty(values[i], compValue)) {
                    return true;
                }
            }
            return false;
        }
        // Vector
        type = type.substring(type.lastIndexOf(".")+1);
        if (type.equals("Vector")) {
            Vector values = (Vector)property; 
            int length = values.size();
            for (int i=0; i<length; i++) {
                if (checkProperty((String)values.elementAt(i), compValue)) {
                    return true;
                }
            }
            return false;
        }
        // String
        if(checkProperty((String)property, compValue)) {
            return true;
        } else {
            return false;
        }
    }

    // compare the two property values with operator.
    private boolean checkProperty(String value, String compValue) throws InvalidSyntaxException {

        // "=*" tests only that the attribute exists, and that was already checked in matchFilter,
        // so any value passes.
        if(compValue.equals("=*")) {
            return true;
        }
        // The text after "=" is split at '*': "com.*.Log*" gives "com." and ".Log". Each piece
        // must occur in value, searched in order, each search starting after the previous piece;
        // the first piece must start value and, without a '*' at the end, the last must end it.
        if(compValue.startsWith("=")) {
            Vector vec = new Vector();
            compValue = compValue.substring(1);
            int length = compValue.length();
            for (int i=0; i<length; i++) {
                int index = compValue.indexOf("*", i);
                if (index == -1) {
                    vec.addElement(compValue.substring(i));
                    break;
                }
                vec.addElement(compValue.substring(i, index));
                i = index;
            }
            int index = 0;
            int count = vec.size();
            for (int i=0; i<count; i++) {
                String piece = (String)vec.elementAt(i);
                // For "com.*.Log*" against "com.x.Logger", the pieces are "com." and ".Log".
                // "com." is found at 0 as required, so the search continues from 4, and ".Log" is
                // found at 5; the trailing '*' allows text after it. Without any '*', as in
                // "=abc", the single piece must sit at position 0 and at the end, which is exact
                // equality.
                int found = (i == count-1 && !compValue.endsWith("*")) ? value.length() - piece.length() : value.indexOf(piece, index);
                if (found < index || !value.startsWith(piece, found) || (i == 0 && found != 0)) {
                    return false;
                }
                index = found + piece.length();
            }
            return true;
        } 
        // ~= compares after collapsing runs of whitespace and ignoring case, so "Foo  Bar" matches
        // "~=foo bar".
        if (compValue.startsWith("~=")) {
            StringTokenizer st = new StringTokenizer(value);
            String value1 = "";
            while (st.hasMoreTokens()) {
                value1 += " " + st.nextToken().trim();
            }
            st = new StringTokenizer(compValue.substring(2));
            String compValue1 = "";
            while (st.hasMoreTokens()) {
                compValue1 += " " + st.nextToken().trim();
            }
            if (value1.equalsIgnoreCase(compValue1)) {
                return true;
            }
            return false;
        } 
        // >= and <= compare Strings by character, not as numbers, so a value "10" fails ">=9"
        // because '1' sorts before '9'.
        if (compValue.startsWith(">=")) {
            if (value.compareTo(compValue.substring(2)) >= 0) {
                return true;
            }
            return false;
        }
        if (compValue.startsWith("<=")) {
            if (value.compareTo(compValue.substring(2)) <= 0) {
                return true;
            }
            return false;
        }
        // A lone '>' or '<', as in "(a>1)", reaches this point and is unparsable.
        throw new InvalidSyntaxException("unparsable", compValue);
    }

    // expand the filter string.
    private String[] getFilters(String filterString) throws InvalidSyntaxException {
        // The input is the text after the operator, such as "(a=1)(b=2)". Scanning starts at index
        // 1 on the assumption that index 0 opens the first group, so count starts at 1 and index
        // at 0. At depth 1 a ')' closes a group and keeps it; "(a=1)(b=2)" gives "(a=1)" and
        // "(b=2)".
        Vector result = new Vector();
        int len = filterString.length();
        int index = 0;
        int count = 1; // must starts filter once
        for(int i=1; i<len; i++) {
            char c = filterString.charAt(i);
            if (count == 0) {
                if (c == '(') {
                    index = i;
                    count++; // next filter expression
                } else if(c == ')') {
                    throw new InvalidSyntaxException("unparsable", filterString);
                }
            } else if (count == 1) {
                if (c == '(') {
                    count++; // next filter expression
                } else if (c == ')') {
                    result.addElement(filterString.substring(index, i+1));
                    count--; // reset
                }
            } else {
                if(c == '(') {
                    count++; // next filter expression
                } else if(c == ')') {
                    count--; // reset
                }
            }
        }
        // Unbalanced parentheses, or a ')' between groups, make the whole filter unparsable rather
        // than dropping the bad part.
        if (count != 0) {
            throw new InvalidSyntaxException("unparsable", filterString);
        }
        count = result.size();
        String[] filters = new String[count];
        for (int i=0; i<count; i++) {
            filters[i] = (String)result.elementAt(i);
        }
        return filters;
    }

    // varidate the bundle status.(STOPPING)
    private void hasBundleStopped(long id) throws IllegalStateException {

        // Only UNINSTALLED, INSTALLED and RESOLVED (values below STARTING) throw. An id not in
        // installedBundles passes without a check.
        BundleImpl bundle = (BundleImpl)installedBundles.get(String.valueOf(id));
        if (bundle != null) {
            if (bundle.getState() < Bundle.STARTING) {
                throw new IllegalStateException("The bundle has stopped.");
            }
        }
    }

    // varidate the bundle status.(UNISNTALLED)
    private void hasBundleUninstalled(long id) throws IllegalStateException {

        // An id that is not installed throws just as an UNINSTALLED bundle does.
        BundleImpl bundle = (BundleImpl)installedBundles.get(String.valueOf(id));
        if (bundle != null) {
            if (bundle.getState() != Bundle.UNINSTALLED) {
                return;
            }
        }
        throw new IllegalStateException("The bundle has been uninstalled.");
    }

    // undo the bundle v operation.
    private void undoBundle(BundleImpl bundle, BundleContextImpl context) throws BundleException {

        // DELETE THE REFFERNT
        String bundleId = String.valueOf(bundle.getBundleId());
        // All three kinds of listener registered under the bundle's id string are dropped,
        // together with any other listener stored under that same string.
        addedServiceListeners.remove(bundleId);
        addedBundleListeners.remove(bundleId);
        addedFrameworkListeners.remove(bundleId);
        // Each service the bundle registered is found again by scanning references for the
        // matching reference, and it is unregistered through its own registration object.
        ServiceReference[] refers = bundle.getRegisteredServices();
        if(refers != null) {
            int len = refers.length;
            for(int i=0; i<len; i++){
                // SERVICE DELETE
                for (Enumeration e=references.keys(); e.hasMoreElements();) {
                    Object service = e.nextElement();
                    ServiceReference reference = (ServiceReference)references.get(service);
                    if(refers[i].equals(reference)){
                        ServiceRegistration registration = (ServiceRegistration)registrations.get(service);
                        registration.unregister();
                        break;
                    } 
                } 
            } 
        } 

        ServiceReference[] refers2 = bundle.getServicesInUse();
        if(refers2 != null) {
            int length = refers2.length;
            for(int i=0; i<length; i++){
                if(context != null) {
                    try{
                        // ungetService is repeated until it returns false, which brings the
                        // bundle's count for that service to "0". An IllegalStateException ends
                        // that service's loop and the next one is tried.
                        while (context.ungetService(refers2[i])) {
                        }
                    }catch(IllegalStateException ie){
                    }
                } 
            } 
        } 
    }

    // get the class of specified service.
    private Class getClass(Object service, String clazz)throws ClassNotFoundException{
        
        // get the ClassLoader of the service.
        ClassLoader sClassLoader = service.getClass().getClassLoader();
        Class c;
        if(sClassLoader != null) {
            // The class is loaded through the service's own class loader, so the check uses the
            // same class the service was built against. A service whose loader is null falls back
            // to Class.forName.
            c = sClassLoader.loadClass(clazz);
        }else{
            c = Class.forName(clazz);
        } 
        return c;
    }
    
    // make the directory.
    private boolean mkdirs(String directory) {

        // "." and "/" return false without creating anything. Backslashes become '/', so
        // "C:\data\b" is read as "C:/data/b".
        boolean success = true;
        if(directory.equals(".")){
            return false;
        } 
        if(directory.indexOf("\\")!=-1){
            directory = directory.replace('\\', '/');
        } 
        String path = "";
        String rest = directory;
        // Anything up to and including a ':' is kept as the prefix, so "C:/data/b" creates
        // "C:/data" and then "C:/data/b". A leading "./" keeps "." as the prefix and drops those
        // two characters.
        int colon = directory.indexOf(":");
        if(colon!=-1) {
            // absolute path
            path = directory.substring(0,colon+1);
            // rest string
            rest = directory.substring(colon+1);
        } else if(directory.startsWith(".")) {
            // new directory
            path = ".";
            rest = directory.substring(2);
        } 
        if(rest.equals("/")) {
            return false;
        } 
        // Each level is created in turn unless it already exists, e.g. "/var/t/b" creates "/var",
        // then "/var/t", then "/var/t/b". The first mkdir that fails stops the walk and returns
        // false.
        StringTokenizer levels= new StringTokenizer(rest, "/");
        while(levels.hasMoreTokens()){
            path = path +'/'+ levels.nextToken();
            File f = new File(path);
            if(!f.exists()){
                success = f.mkdir();
                if(!success){
                    break;
                }
            } 
        } 
        return success;
    }

    // compare the two version information.
    private int checkVersion(String version1, String version2) {

        // Double quotes are removed first, so "\"1.2\"" compares as 1.2. The result is only 1, -1
        // or 0.
        StringTokenizer tmp1 = new StringTokenizer(version1.replace('"', ' ').trim(), ".");
        StringTokenizer tmp2 = new StringTokenizer(version2.replace('"', ' ').trim(), ".");
        int count = tmp1.countTokens();
        if(count < tmp2.countTokens()){
            count = tmp2.countTokens();
        } 
        for(int i=0; i<count; i++){
            // null to "-1"
            String t1 = "-1";
            // A missing or non-numeric part counts as -1. "1.0" against "1.0.0" therefore compares
            // -1 with 0 in the third part and is lower, and "1.10" against "1.9" is higher because
            // 10 is greater than 9.
            String t2 = "-1";
            if(tmp1.hasMoreTokens()) {
                t1 = tmp1.nextToken();
            } 
            if(tmp2.hasMoreTokens()) {
                t2 = tmp2.nextToken();
            } 
            int i1 = -1;
            int i2 = -1;
            try{
                i1 = Integer.parseInt(t1);
            } catch(NumberFormatException ne) {
            }
            try{
                i2 = Integer.parseInt(t2);
            } catch(NumberFormatException ne) {
            }
            if(i1 > i2){
                return 1;
            } 
            if(i1 < i2){
                return -1;
            } 
        }  
        return 0; 
    }

    // change the Export table. (when bundle are deleted/updated/disable)
    private void changeExportPackage(BundleImpl bundle){

        BundleImpl fBundle = null;
        String packageVersion = "0";
        Vector vec = new Vector();
        // Only entries owned by this bundle are collected. The built-in entries cast-fail and are
        // skipped.
        for(Enumeration e = exportPackages.keys(); e.hasMoreElements();) {
            String packageName = (String)e.nextElement();
            // varidate the export bundle(ClassCastException)
            try{
                if (((BundleImpl)exportPackages.get(packageName)).equals(bundle)) {
                    vec.addElement(packageName);
                }
            }catch(ClassCastException se){
            }
        }
        int count = vec.size();
        String packageName1 = null;
        if(count > 0){
            for(int i=0; i<count; i++){
                packageName1 = (String)vec.elementAt(i);
                fBundle = null;
                packageVersion = "0";
                BundleImpl[] bundles = getBundles();
                for(int j=0; j<bundles.length; j++){
                    if(!bundles[j].equals(bundle)){
                        // The new owner is the other resolved or running bundle exporting the
                        // highest version, with "null" counted as "0". On a tie the first bundle
                        // found keeps the package. With no candidate the package leaves the export
                        // map entirely.
                        if(bundles[j].getState() >= Bundle.RESOLVED) {
                            Hashtable export = bundles[j].getPackageTable("Export-Package");
                            if (export != null) {
                                String version = (String)export.get(packageName1);
                                if(version != null){
                                    version = version.equals("null") ? "0" : version;
                                    if(fBundle == null){
                                        fBundle = bundles[j];
                                        packageVersion = version;
                                    }else{
                                        if (checkVersion(version, packageVersion) > 0) {
                                            fBundle = bundles[j];
                                            packageVersion = version;
                                        }
                                    } 
                                } 
                            }
                        }
                    }
                }
                if(fBundle == null || packageVersion == null){
                    // no Export exist for packageName1.
                    exportPackages.remove(packageName1);
                }else{
                    exportPackages.put(packageName1, fBundle);
                } 
            } 
        } 
    }
        
    // origin framework packages.
    private Hashtable getPackageTable() {
        // A new table is built on each call, holding the fixed versions that importers of the
        // built-in packages are checked against.
        Hashtable packages = new Hashtable();
        packages.put("org.osgi.framework", "1.0");
        packages.put("javax.servlet", "2.1.1");
        packages.put("javax.servlet.http", "2.1.1");
        return packages;
    }

}
