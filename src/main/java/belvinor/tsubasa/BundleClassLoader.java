/*
 * Loads classes for one bundle by trying the system class loader first, then the bundle recorded
 * as exporting the class's package, then this bundle's own jar and the nested jars listed in its
 * Bundle-ClassPath header. The constructor checks that each Bundle-ClassPath entry and the
 * Bundle-NativeCode file exist in the bundle and records them. It then asks the framework to
 * resolve imports and marks the bundle RESOLVED. Classes this loader defines are cached by name
 * under a per-name lock, and resource lookups go straight to the bundle.
 */
package belvinor.tsubasa;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * BundleClassLoader クラス<br>
 * Bundleのクラスローダである。
 */
class BundleClassLoader extends ClassLoader {
    // Loads lock one class name, not the whole loader, so two bundles that import from each
    // other can load classes through each other at the same time.
    static {
	registerAsParallelCapable();
    }

    /**
     * Holds only classes this loader defined itself, keyed by fully qualified name; classes found
     * through the system loader or another bundle are not stored here.
     */
    private Hashtable classes;

    // クラスを読み込む対象となるBundleのインスタンス
    private BundleImpl bundle;
    // Bundleを登録したFramework のインスタンス。
    private FrameworkImpl framework;
    // Bundle-ClassPathヘッダから取得したクラスを読み込むパス
    private Vector classPaths;
    // Bundle-NativeCodeヘッダから取得したnativeライブラリの位置
    private Vector nativeCodes;

    /***************************************************************
     * BundleClassLoaderのコンストラクタ
     ***************************************************************/
    BundleClassLoader(BundleImpl bundle, FrameworkImpl framework) throws BundleException {
	this.classes  	  = new Hashtable();
	this.classPaths   = new Vector();
	this.nativeCodes  = new Vector();

	// Bundle を設定
	this.bundle 	  = bundle;

	// Framework 設定
	this.framework 	= framework;

	// Bundle-ClassPathヘッダの有無
	Dictionary headers = bundle.getHeaders();
	String s = (String)headers.get("Bundle-ClassPath");
	if (s != null) {
	    // The entry "." is skipped because loadClassData already searches the bundle root, so ".,
	    // lib/a.jar" records only "lib/a.jar"; every other entry must open as a resource or
	    // construction fails, and the stream is opened only to test that it exists.
	    StringTokenizer st = new StringTokenizer(s, ",");
	    	while (st.hasMoreTokens()){
		    String temp = st.nextToken().trim();
		    if (!temp.equals(".")) {
			// 存在を確認
			InputStream is  = bundle.getResourceAsStream(temp);
			if (is == null) {
			    throw new BundleException(
				"The bundle can not resolve dependencies: "+temp);
			}
			// リソースを解放
			try {is.close();} catch(IOException ioe){
	    		    throw new BundleException(ioe.toString(),ioe);
			}
			classPaths.addElement(temp);
		    }
		}
	}

	// Nativeライブラリの確認
	s = (String)headers.get("Bundle-NativeCode");
	if (s != null) {
	    String native_file = s;
	    // Only the text before the first ";" is checked, so "lib/x.so; osname=Linux" checks
	    // "lib/x.so", but the whole header string is what gets stored.
	    int idx = s.indexOf(";");
	    if (idx != -1) {
		native_file = s.substring(0,idx).trim();
	    }
	    InputStream is = bundle.getResourceAsStream(native_file);

	    if (is == null) {
		throw new BundleException(
			"The bundle can not resolve dependencies: "+s);
	    }
	    // リソースを解放
	    try {is.close();} catch(IOException ioe){
	    throw new BundleException(ioe.toString(), ioe);
	    }
	    nativeCodes.addElement(s);
	}

	// Import-Package の依存関係を解決
	try {
	    // If resolution throws, the exception is dropped, the state stays unchanged and the loader
	    // is still created.
	    framework.importPackageDependencies(bundle);
	    bundle.setState(Bundle.RESOLVED);
	}catch(BundleException be){};
    }

    /***************************************************************
     * クラスを読み込む
     * @param className クラス名
     * @param resolve クラスをリンクするかどうか
     * @exception ClassNotFoundException クラスが見つからない場合
     ***************************************************************/
    public Class loadClass(
				    String	className,
				    boolean	resolve
				    )throws ClassNotFoundException {
	try{
	    // The lookup order is this cache, then the system loader, then the exporting bundle, then
	    // this bundle's own contents.
	    Class klass = (Class)classes.get(className);
	    if (klass == null) {

		// まずはバックのClassLoaderから読み込む
		try{
		    klass = findSystemClass(className);
		    if (klass != null) { return klass; }
		}catch(ClassNotFoundException e){};

		// パッケージの依存関係の解決
		int idx = className.lastIndexOf(".");

		// A name without a "." has no package to match against the import table, so it fails here
		// once the system loader has missed it.
		if (idx == -1) {
		    // パッケージ名が無いのでエラーを途中停止
		    throw new ClassNotFoundException(
			"BundleClassLoader.loadClass: "+className);
		}

		String packageName = className.substring(0,idx);
		// ImportPackageのマッチ
		long bundleId = bundle.getImportPackageBundleId(packageName);
		// A value of -1 means no import is recorded for the package; a ClassNotFoundException from
		// the exporter is dropped so the search falls through to this bundle.
		if (bundleId != -1) {
		    BundleClassLoader temp = framework.getClassLoader(bundleId);
		    if (temp != null) {
			try {
			 klass = temp.loadClass(className, resolve);
			}catch(ClassNotFoundException ce){
			};
		    }
		}

		// 自分のBundle から読み出す
		if (klass != null) { return klass; }

		synchronized (getClassLoadingLock(className)) {
		  // The cache is checked again under the lock because another thread may have defined the
		  // same name after the first lookup.
		  klass = (Class)classes.get(className);
		  if (klass == null) {
		    byte[] classData = loadClassData(className);
		    if (classData == null) {
			throw new ClassNotFoundException(
			  "BundleClassLoader.loadClass: "+className);
		    }

		    // Passing null as the name lets defineClass take the class name from the bytes.
		    klass = defineClass(null,classData,
							0,classData.length);
		    // Caching here, under the name's lock, means a later call returns this Class
		    // instead of defining the same name twice in this loader.
		    classes.put(className, klass);

		  }
		}
	    }
	    if (resolve) { resolveClass(klass); }
	    return klass;
	}catch(IOException e){
	    // A read failure while fetching class bytes surfaces to callers as ClassNotFoundException
	    // carrying the message text.
	    throw(new ClassNotFoundException(
			    "BundleClassLoader.loadClass: "+e.toString()));
	}
    }

    /***************************************************************
     * getResourceメソッド
     * @param name String 取得するリソース
     * @return URL リソースを指すURLクラスのインスタンス
     ***************************************************************/
    public URL getResource(String name) {
	return(bundle.getResource(name));
    }

    /***************************************************************
     * getResourceAsStreamメソッド
     * @param name String 取得するリソース
     * @return InputStream リソースのデータのストリーム
     ***************************************************************/
    public InputStream getResourceAsStream(String name) {
	return(bundle.getResourceAsStream(name));
    }

    /***************************************************************
     * Bundleのクラスをjarを展開
     * @param className クラス名
     * @return クラスのデータ
     * @exception IOException ファイルが読み出せない場合
     ***************************************************************/
    private byte[] loadClassData(String		className)
						throws IOException {
	InputStream is	 = null;
	InputStream jis  = null;
	ZipInputStream zis = null;
	ZipEntry	ze;
	int len	= 0;

	// For example, "a.b.C" becomes the entry name "a/b/C.class".
	className = className.replace('.','/');
	String	fileName = className + ".class";

	is = bundle.getResourceAsStream(fileName);
	// The nested jars are scanned only when the entry is absent from the bundle's own jar; they
	// are tried in header order, and each is read as a zip stream until an entry with the exact
	// name appears.
	if (is == null) {
	// Bundle-ClassPathの中のクラスファイルを読み込む
	Enumeration e = classPaths.elements();
	while (e.hasMoreElements()) {
	    String temp = (String)e.nextElement();
	    jis = bundle.getResourceAsStream(temp);
	    if (jis != null) {
		zis	= new ZipInputStream(jis);
		try {
	    	    while ((ze = zis.getNextEntry()) != null) {
		    	String	n = ze.getName();
		    	if (n.equals(fileName)){
		    	    is = zis;
			    // On a match, is points at the zip stream positioned on that entry; getSize
			    // returns -1 when the size is unknown, which sends the read to the byte-by-byte
			    // branch below.
			    len = (int)ze.getSize();
			    break;
		    	}
	    	    }
		}
		catch(IOException ioe){
		    System.err.println("ZipEntry : "+ioe.toString());
		}

	    	if (is == null) {
		    if (len == 0) {
			zis.close();
			jis.close();
		    }
		    continue;
		}
		else {
		    break;
		}
	    }
	}
	} else {
	    // For an entry in the bundle's own jar, the length comes from the jar's central directory.
	    len = bundle.getLength(fileName);
	}

    	if (len > 0) {
	    byte[] buf = new byte[len];
	    int offset = 0;
	    // Each read count is added to offset until all len bytes are in buf.
	    for (;offset<len;offset+=is.read(buf,offset,len-offset)){}

	    is.close();
	    if (zis != null) zis.close();
	    if (jis != null) jis.close();

	    return buf;
    	}
	else if (is != null){ // サイズが不明な場合は1バイトずつ読み込む
	    try {
	        Vector v = new Vector();
	        int c = 0;
	        while (( c = is.read()) != -1 ) {
	            v.addElement(new Byte((byte)c));
	        }
	        is.close();
	        if (zis != null) zis.close();
	        if (jis != null) jis.close();

	        byte[]  result = new byte[v.size()];
	        for (int i=0;i<v.size();i++) {
	            result[i] = ((Byte)v.elementAt(i)).byteValue();
	        }
	        return result;
	    } catch (IOException ie) {
	        ie.printStackTrace();
	    }
	}
	if (is != null) is.close();
	if (zis != null) zis.close();
	if (jis != null) jis.close();

        // null tells loadClass that no class file with this name was found.
        return null;
    }

}
