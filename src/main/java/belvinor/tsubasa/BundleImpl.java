package belvinor.tsubasa;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

/**
 * BundleImpl クラス<br>
 * Bundle インターフェースの実装クラス
 *
 * BundleImpl(long id, File cacheRootDir, File dataRootDir, FrameworkImpl framework, String location, boolean init)
 * BundleImplクラスのコンストラクタ
 *
 */
public class BundleImpl implements Bundle {

    /**
     * When the constructor runs with init true outside getMode() true, state is left at 0 until
     * setState is called.
     */
    private int state;              								// Bundle が持つ現在の状態
    private long id;                								// Bundle のID
    private String location;        								// Bundle の場所
    /**
     * Path of the jar that openBundle opens.
     */
    private String loadPath;        								// Bundleを読み込む物理的なパス

    private FrameworkImpl framework;    						// Bundle を起動している FrameworkImpl
    private BundleClassLoader loader;   						// Bundleのクラスローダ

    private File cacheRootDir;      							// Bundle の Cache ルートディレクトリ
    private File cacheDir;          							// Bundle の Cache ディレクトリ
 	private File dataRootDir;       							// Bundle の Data ルートディレクトリ
 	private File dataDir;          		 						// Bundle の Data ディレクトリ

    /**
     * Opened lazily on first resource access and reset to null by closeBundle, so it is reopened
     * on demand.
     */
    private ZipFile zipFile;        							// Bundle の jar ファイル
    private Hashtable activators;   							// Activatorの保存
    /**
     * Counts are stored as decimal strings. A missing key means a count of zero.
     */
    private Hashtable useCount	    							// サービス、利用パッケージのuseCount
    				  = new Hashtable(10);
    /**
     * Package name mapped to the exporting bundle id, stored as a string.
     */
    private Hashtable importPackageBundleIds					// 利用パッケージのBundleId
    				  = new Hashtable(10);
    private Hashtable headers;      							// ヘッダ情報
    private Hashtable exportPackages;							// エクスポートパッケージの依存関係を保存

	/***************************************************************
	 * BundleImplクラスのコンストラクタ
	 * @param id ID番号
	 * @param cacheRootDir Bundle のルートディレクトリ
	 * @param dataRootDir Bundle のルートディレクトリ
	 * @param framework BundleImpl を起動する FrameworkImpl
	 * @param location Bundle のロケーション
	 * @param init Bundle を初期化かを示すフラグ
	 * @exception BundleException 無効な Bundle のロケーションを指定した
	 ***************************************************************/
    BundleImpl(long id, File cacheRootDir, File dataRootDir,
		   			FrameworkImpl framework, String location,boolean init)
		   						throws BundleException {
		// Bundleのステータス初期化(Framework 起動時のBundle初期化以外はINSTALLED状態になる)
   		this.id = id;

   		// Bundleのキャッシュディレクトリを設定
   		this.cacheRootDir = cacheRootDir;

   		// Bundleのデータディレクトリを設定
   		this.dataRootDir = dataRootDir;

   		// Framework を設定
   		this.framework = framework;

   		// When getMode() is true, location must be a URL whose file part is the jar path. No data
   		// or cache directory is set up in that mode.
   		this.location = location;
   		// StandaloneかSystemかによって処理を変更
   		if (framework.getMode() == true) {
		    // loadPathの作成
	    	try {
		    // "file:/x/b.jar" gives the loadPath "/x/b.jar".
		    URL url = new URL(location);
		    this.loadPath = url.getFile();
	    	} catch(Exception e) {
		    // location 通りにファイルが無い場合は除外
		    throw new BundleException(
				"BundleImpl location("+location+") error : "+e.toString(),
													e);
	    	}

   		    //　ロードした状態になる
   		    state = Bundle.INSTALLED;
   		} else {
   			// データディレクトリの作成
   			dataDir = new File(this.dataRootDir.toString()+"/data");
   			// init false is a fresh install: the data directory is created and the state becomes
   			// INSTALLED. With init true, neither is done.
   			if (init == false)  {
   				dataDir.mkdir();
   				state = Bundle.INSTALLED;
   			}

			if (location.startsWith("rom://")) {
				URL url = null;
				try{
				    url = new URL(location);
				    loadPath = url.getFile();
				} catch(Exception e){
                    throw new BundleException("BundleImpl location("+location+") error : "+e.toString(), e);
				};
				if (loadPath.endsWith("/")) {
					loadPath = loadPath.substring(0,loadPath.length()-1);
				}
			} else {
				// キャッシュディレクトリの作成
				cacheDir = new File(this.cacheRootDir.toString()+"/cache");

				// LoadPathの作成
				loadPath = this.cacheRootDir.toString()+"/cache/bundle.jar";
			}
		}

		// activatorsの初期化
		if (activators == null) {
		    // One activator instance is kept per activator class name.
		    activators = new Hashtable(1);
		}
    }

    /***************************************************************
     * Bundle の状態を返す
     * @return Bundle の現在の状態
     ***************************************************************/
    public int getState() { return state; }

    /***************************************************************
     * Bundle の状態を実行中にする
     * @exception BundleException Activator の実行で例外が発生した場合。
     *                              また、Framework の起動に実行時の失敗も含む
     * @exception IllegalStateException この Bundle が既に UNINSTALLED の場合
     ***************************************************************/
    public void start()
		        throws BundleException,
			       IllegalStateException,
			       java.lang.SecurityException {
	framework.start(this);
    }

    /***************************************************************
     * Bundle を停止状態にする
     * @exception BundleException Activator の実行で例外が発生した場合。
     *                              また、Framework の起動に実行時の失敗も含む
     * @exception IllegalStateException この Bundle が既に UNINSTALLED の場合
     ***************************************************************/
    public void stop()
		        throws BundleException,
			   IllegalStateException,
			   java.lang.SecurityException {
	framework.stop(this);
    }

    /***************************************************************
     * すでにインストールされている Bundle の Binray データを再度ローデイング
     * する。<br>
     * また、ローデイングに際し、オリジナルの Location を使用する
     * @exception BundleException Bundle が LifeCycle Operations の実行中
     * @exception IllegalStateException この Bundle が既に UNINSTALLED の場合
     ***************************************************************/
    public void update()
		throws BundleException,
		       IllegalStateException,
		       java.lang.SecurityException {
	framework.update(this,null);
    }

    /***************************************************************
     * すでにインストールされている Bundle の Binray データを再度ローデイング
     * する。<br>
     * また、ローデイングに際し、新しく入力 location を使用する
     * @param bundle Bundle のバイナリデータの入ったストリーム
     * @exception BundleException Bundle が LifeCycle Operations の実行中
     * @exception IllegalStateException この Bundle が既に UNINSTALLED の場合
     ***************************************************************/
    public void update(InputStream bundle)
		throws BundleException,
		       IllegalStateException,
		       java.lang.SecurityException {
	framework.update(this,bundle);
    }

    /***************************************************************
     * Bundle をアンインストールする
     * @exception BundleException Bundle が LifeCycle Operations の実行中
     * @exception IllegalStateException BundleContext が無効になっていた場合
     ***************************************************************/
    public void uninstall()
		        throws BundleException,
			       IllegalStateException,
			       java.lang.SecurityException {
	framework.uninstall(this);
    }

    /***************************************************************
     * マニフェストヘッダーをそのまま Dictionary の形で返す
     * @return Bundle のヘッダーが入った Dicitionary オブジェクト
     * @exception java.lang.SecurityException ヘッダー設定に権限のない
     * BundleContext で、Bundle へアクセスしようとした場合
     ***************************************************************/
    public Dictionary getHeaders() throws SecurityException {
    	// The manifest is parsed once and cached. clearBundle resets it to null so the next call
    	// reads it again.
    	if (headers == null) {
    	    headers = new Hashtable(10);

	    	// ヘッダの読み込み
	    	InputStream is = getResourceAsStream("META-INF/MANIFEST.MF");
	    	if (is == null) {
			throw new SecurityException("Manifest not exist.");
		}

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            // One line is read ahead to detect continuation lines that start with a space.
            // "Import-Package: a," followed by " b" becomes "Import-Package: a,b".
            String next = null; // 先読みした行
	    	try{
	    	    while (true) {
		    String line;
		    if (next == null) {
		   	line = br.readLine();
		   	if (line == null) {
		       	    break;
		   	}
			line = line.trim();
		    } else {
		       	line = next.trim();
		    }

		    // 継続行を連結する
		    while (((next = br.readLine()) != null)&&(next.startsWith(" "))) {
			line = line + next.trim();
		    }

		    int index = line.indexOf(":");
		    // The first line without ":", such as a blank line, ends parsing.
		    if (index == -1) {
			break;
		    }
		    // The key is the untrimmed text before the first ":". A repeated key overwrites the
		    // earlier value.
		    headers.put(line.substring(0,index),
				    line.substring(index+1).trim());
	    	    } // while (true) {
		    br.close();
		    is.close();

            }catch(IOException ioe){
	    	try{
		    br.close();
		    is.close();
		}catch(IOException bre){};
            // After a read error, the headers parsed so far are kept if there are any. Otherwise
            // the cache is reset and the manifest is reported missing.
            if (headers.size() <= 0) {
                headers = null;
		throw new SecurityException("Manifest not exist.");
            }
	    	System.err.println("BundleImpl.getHeaders: "+ioe.toString());
        }
    	}
    	return headers;
    }

    /***************************************************************
     * BundleID 値を返す
     * @return BundleのID
     ***************************************************************/
    public long getBundleId() { return id; }

    /***************************************************************
     * インストール元の場所を返す
     * @return インストール元の場所を示す String
     * @exception java.lang.SecurityException この Bundle が Location
     *              情報を知る権限がない場合に発生する
     ***************************************************************/
    public String getLocation() throws SecurityException { return location;}

    /***************************************************************
     * この Bundle が登録する可能性のあるサービスの ServiceReference を返す
     * @exception IllegalStateException この Bundle が、 UNINSTALLED の場合
     * @return この Bundle が登録する可能性のあるサービスインタフェースを
     *           指す参照インタフェース
     ***************************************************************/
    public ServiceReference[] getRegisteredServices()
    				throws IllegalStateException {

	return(framework.getRegisteredServices(id));

    }

    /***************************************************************
     * この Bundle が 他の Bundle で使用されている サービスの
     * ServiceReference を返す
     * @exception IllegalStateException この Bundle が、 UNINSTALLED の場合
     * @return この Bundle で使用されている サービスインタフェースを指す
     *           参照インタフェース
     ***************************************************************/
    public ServiceReference[] getServicesInUse()
    				throws IllegalStateException{

	return(framework.getServicesInUse(this));
    }

    /***************************************************************
     * 現在の Bundle が特定の作用に権限があるかどうかを返す。<br>
     * ここでは、常に実行可能を返す
     * @param permission   permission をテストする指定の permission
     * @return 常に実行可能を返す。
     ***************************************************************/
    public boolean hasPermission(Object permission) { return true; }

    /***************************************************************
     * BundleImpl の状態をセットする
     ***************************************************************/
    void setState(int state) { this.state = state; }

    /***************************************************************
     * Bundle をクローズする
     ***************************************************************/
    void closeBundle() {
	if (zipFile != null) {
	    try {
		zipFile.close();
	    } catch (IOException e) {
	    	System.err.println("BundleImpl.closeBundle: "+e);
	    }
	    zipFile = null;
	}
    }

    /***************************************************************
     * Bundle の状態をファイルに保存する
     * @param isRebooted リブートする場合に true を指定
     ***************************************************************/
    void save(boolean isRebooted)
			    throws IOException {
    	// The flag is stored as "true" or "false". The location is not rewritten.
    	save(String.valueOf(isRebooted),false);
    }

    /***************************************************************
     * Activator のインスタンスを返す
     * @param activator Activaterのクラス名
     * @return Activator のインスタンス
     ***************************************************************/
    BundleActivator getActivator(String activator) throws BundleException {

    	// A cached instance is returned until clearBundle, so start and stop share the same
    	// activator object.
    	BundleActivator activatorImpl =
       				(BundleActivator)activators.get(activator);

    	if (activatorImpl != null) {
		    return activatorImpl;
    	}

		// The loader is fetched from the framework each time an instance is created, so a replaced
		// loader is picked up.
		loader = framework.getClassLoader(id);

		try {
	    	// resolve true links the class first. newInstance requires an accessible no-argument
	    	// constructor.
	    	Class klass = loader.loadClass(activator, true);
	    	activatorImpl = (BundleActivator)klass.newInstance();
	    	activators.put(activator,activatorImpl);
		} catch (Exception e) {
	    	// Any failure, including a class that is not a BundleActivator, is wrapped with its
	    	// cause.
	    	throw new BundleException(e.toString(),e);
		}

		return activatorImpl;
    }


    private void openBundle() throws IOException {
    	if (zipFile == null) {
    	    zipFile = new ZipFile(loadPath);
    	}
    }


    /***************************************************************
     * 指定のBundle エントリのRawデータを取得
     * @param name Bundle エントリのパスと名前
     * @return バイトデータの入ったストリーム
     ***************************************************************/
    InputStream getResourceAsStream(String name) {
		try {
		    if (zipFile == null) {
			openBundle();
		    }
		    // Entry lookup is a linear scan of the jar.
		    ZipEntry ze = getZipEntry(name);
		    if (ze == null) { return null; }
		    return zipFile.getInputStream(ze);
		} catch(Exception e) {
			// Errors are logged and reported as null, the same result as a missing entry.
			System.err.println("getResourceAsStream( "+name+" ) : "+e.toString());
			e.printStackTrace();
	    	return null;
		}
    }

    /***************************************************************
     * リソースの長さを取得
     * @param name リソースの名前
     * @return リソースの長さ
     ***************************************************************/
    int getLength(String name) {
		// getZipEntry does not open the jar. This returns 0 unless a resource has already been
		// read through getResourceAsStream.
		ZipEntry ze = getZipEntry(name);
		// A missing entry gives 0. An entry with unknown size passes -1 through, so callers treat
		// only values above 0 as a known length.
		return (ze != null) ? (int)ze.getSize() : 0;
    };

    /***************************************************************
     * リソースの最終更新時間をとる
     * @param name リソースの名前
     * @return リソースの最終更新時間
     ***************************************************************/
    long getLastModified(String name) {
		ZipEntry ze = getZipEntry(name);
		long result = (ze != null)?(ze.getTime()):0;
		// An unknown time (-1) and a missing entry both give 0.
		result = (result==-1)?0L:result;
		return result;
    }

    /***************************************************************
     * useCountを１加算する
     * @param key 識別するキー
     ***************************************************************/
    void incrementCount(Object key) {

    	String count = (String)useCount.get(key);
    	if (count == null) {
            // The first use stores "1".
            useCount.put(key,"1");
	    return;
    	}

    	try{
            int useCountInt = Integer.parseInt(count);
            useCountInt+=1;
            useCount.put(key, String.valueOf(useCountInt));
    	}catch(NumberFormatException ne){
            System.err.println("BundleImpl.incrementCount:"+ne);
    	};

    }

    /***************************************************************
     * useCountの値を取得する
     * @param key 識別するkey
     * @return useCount の値文字列
     ***************************************************************/
    String getCount(Object key) {
    	String count = (String)useCount.get(key);
    	if (count == null) {
	    	return "0";
    	} else {
            return count;
    	}
    }

    /***************************************************************
     * useCountを１減少する
     * @param key 識別するためのkey
     ***************************************************************/
    void decrementCount(Object key) {
    	String count = (String)useCount.get(key);
    	// An absent key makes parseInt fail. The error is logged and the table is unchanged.
    	try{
            int useCountInt = Integer.parseInt(count);
            useCountInt-=1;
            // Reaching zero removes the key, so getCount then returns "0".
            if (useCountInt == 0) {
            	useCount.remove(key);
            } else {
            	useCount.put(key, String.valueOf(useCountInt));
            }
    	}catch(NumberFormatException ne){
            System.err.println("BundleImpl.decrementCout:"+ne);
    	};
    }

    /***************************************************************
     * パッケージ使用のBundleIdをセットする
     * @param packageName パッケージの名前
     * @param bundleId ImportするBundleのID
     ***************************************************************/
    void setImportPackageBundleId(String packageName, long bundleId) {
    	importPackageBundleIds.put(packageName, String.valueOf(bundleId));
    }

    /***************************************************************
     * 指定したパッケージを使用しているBundle IDを取得する
     * @param packageName パッケージの名前
     * @return the bundle Id パッケージをimportするBundleのID
     ***************************************************************/
    long getImportPackageBundleId(String packageName) {

    	// Returns -1 when the package is not recorded or its stored id does not parse.
    	Enumeration e = importPackageBundleIds.keys();
    	String temp;
    	while (e.hasMoreElements()) {
	    temp = (String)e.nextElement();
	    if (temp.equals(packageName)) {
	    	try{
            	    return Long.parseLong((String)importPackageBundleIds.get(temp));
	    	}catch(NumberFormatException ne){
            	    System.err.println("BundleImpl.getImportPackageBundleId: "+ne);
            	    return -1;
	    	}
	    }
    	}
    	return -1;
    }

    /***************************************************************
     * Bundleのロケーションをセットする
     * @param loc ロケーション
     ***************************************************************/
    void setLocation(String loc) throws IOException {
    	// The location is updated before loadPath. When getMode() is true, a malformed URL
    	// propagates as an IOException.
    	location = loc;

	    // loadPathの作成
    	if (framework.getMode() == true) {
	    	URL url = new URL(loc);
	    	loadPath = url.getFile();
    	} else {
			if (loc.startsWith("rom://")) {
				URL url = new URL(loc);
				// As in the constructor: "rom:///x/b.jar" gives the loadPath "/x/b.jar".
				loadPath = url.getFile();
				if (loadPath.endsWith("/")) {
					loadPath = loadPath.substring(0,loadPath.length()-1);
				}
			}
			// save location to persistent
            save(null,true);
		}
    }

    /***************************************************************
     * 新しくクラスローダをセットする
     * @param classLoader Bundleのクラスローダ
     ***************************************************************/
    void setLoader(BundleClassLoader classLoader) { this.loader = classLoader; }

    /***************************************************************
     * useCountなどをクリアする
     ***************************************************************/
    void clearBundle() {
        activators.clear();
        useCount.clear();
    	importPackageBundleIds.clear();
    	// Forces the manifest to be parsed again on the next getHeaders.
    	headers = null;
    }

    /***************************************************************
     * useCountに値をセットする
     * @param key useCount を識別する key
     * @param useCount useCountの値
     ***************************************************************/
    void setCount(Object key, String useCount) {
    	// "0" removes the key, matching decrementCount, so absent and zero stay equivalent.
    	if (useCount.equals("0")) {
            this.useCount.remove(key);
    	} else {
            this.useCount.put(key,useCount);
    	}
    }

    /***************************************************************
     * データベースのファイルインスタンスを取得する
     * @param name ファイル名
     * @return 指定に従う Bundle データベースのファイルインスタンス
     ***************************************************************/
    File getDataFile(String name) throws IllegalStateException {
    	// Data files are available only while the bundle is STARTING, STOPPING or ACTIVE.
    	if ((state == Bundle.RESOLVED)||(state == Bundle.UNINSTALLED)||(state == Bundle.INSTALLED)) {
            throw(new IllegalStateException("The bundle has stopped."));
    	}

    	// Standard, System の区別
    	if (framework.getMode() == true) {
        	// Standalone が呼ばれることはない
        	return(null);
    	} else {
	    	File file;
	    	// The name is joined with exactly one "/". "" maps to the data directory itself.
	    	if (name.startsWith("/") || name.equals("")) {
		    	file = new File(this.dataDir.toString()+name);
	    	} else {
	        	file = new File(this.dataDir.toString()+'/'+name);
	    	}
	    	// A name that resolves outside the data directory, such as "../x", yields null.
	    	if (!isInDataDir(file)) {
	    		return(null);
	    	}
	    	return (file);
    	}
    }

    private boolean isInDataDir(File file) {
    	try {
    		String base = this.dataDir.getCanonicalPath();
    		String path = file.getCanonicalPath();
    		// The separator is appended so that a sibling such as ".../data2/f" is not taken as
    		// inside ".../data".
    		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }

    /***************************************************************
     * BundleのリソースにアクセスするためのURL値を返す
     * @param name 取得するリソース
     * @return URL リソースのURL
     ***************************************************************/
    public URL getResource(String name) {

		URL result;
		try{
		    String base = "bundle://"+String.valueOf(id);
		    if (name.startsWith("/")) {
			base +=name;
		    }
		    else {
			base +='/'+name;
		    }
		    result = new URL(base);
		}catch(Exception mu){
		    result = null;
		}
		return(result);
    }

    Hashtable getPackageTable(String key) {

    	Hashtable table = null;
    	// The manifest is read on demand. The result is null when the named header is absent.
    	if (headers == null) {
	    	getHeaders();
    	}
    	if (headers == null) {
	    	return table;
    	}

    	String packages = (String)headers.get(key);
    	if (packages == null) {
	    	return table;
    	}
    	// Maps each package to its specification-version, or to the string "null" when none is
    	// given. "a.b;specification-version=\"1.2\", c" gives {a.b=1.2, c=null}.
    	table = new Hashtable();

    	StringTokenizer st = new StringTokenizer(packages, ",");
    	while (st.hasMoreTokens()) {
	    	String next = st.nextToken();
	    	int idx = next.indexOf(";");
	    	if (idx != -1) {
		    	String pkg = next.substring(0,idx).trim();
		    	table.put(pkg,"null");
		    	String temp = next.substring(idx+1).trim();
		    	StringTokenizer tr = new StringTokenizer(temp, ";");
		    	while (tr.hasMoreTokens()) {
			    	String attributes = tr.nextToken();
			    	idx = attributes.indexOf("=");
			    	if (idx != -1) {
		            	String str = attributes.substring(0,idx).trim();
			        	// Quotes are replaced with spaces and then trimmed away.
			        	String str2 = attributes.substring(idx+1).replace('"',' ').trim();
			      	    if (str.equals("specification-version")) {
				        	table.put(pkg,str2);
				        	// Only the first specification-version attribute of a package is used.
				        	break;
			            }
			   	    }
		    	}
	    	} else {
		        	table.put(next.trim(),"null");
	    	}
    	}
    	return table;
    }

    /***************************************************************
     * Bundle中の指定のZipEntryデータを取得
     * @param path ZipEntryのパス
     * @return ZipEntryデータ
     ***************************************************************/
    private ZipEntry getZipEntry(String path) {
		// Returns null until openBundle has run. No attempt to open the jar is made here.
		if (zipFile == null) {
		    return null;
		}

		Enumeration e = zipFile.entries();
		ZipEntry ze;

		while (e.hasMoreElements()) {
		    ze = (ZipEntry)e.nextElement();
	    	if (ze.getName().equals(path))
				return ze;
		}

		return null;
    }

    /**
     * File layout: the long id at bytes 0-7, an int at bytes 8-11 (0 when the flag is "true", else
     * 1), then the location as writeUTF from byte 12. Nothing is persisted when getMode() is true.
     */
    private void save(String isRebooted,boolean isChangeLocation) throws IOException  {
        if (framework.getMode() == true) {
    		return;
    	}
        File file = new File(this.dataRootDir.toString()+"/bundle.properties");

        // A new file gets every field, so isRebooted must be non-null on this path. An existing
        // file has only the requested fields rewritten in place.
        if (file.exists() == false) {
     	    RandomAccessFile raf = new RandomAccessFile(file,"rw");

	        raf.writeLong(id); // Bundle Id を保存
	        raf.seek(8);

	        if (isRebooted.equals("true")) {
		        raf.writeInt(0);
	        } else {
		        raf.writeInt(1);
	        }
	        raf.seek(12);
	        // The location goes last because its writeUTF length varies.
	        raf.writeUTF(location); // Bundle Location を保存

	        raf.close();
    	}
	    else {
        	if ((isRebooted != null)||(isChangeLocation == true)) {
		        RandomAccessFile raf = new RandomAccessFile(file,"rw");
		        if (isRebooted != null) {
		            raf.seek(8);  // Bundle Id のスキップ
		            if (isRebooted.equals("true")) {
			            raf.writeInt(0); // start状態を保存
		            } else {
			            raf.writeInt(1); // stop状態を保存
		            }
            	}
				if (isChangeLocation == true) { // Bundle Id と状態をスキップ
		        	raf.seek(12);
		    		raf.writeUTF(location); // Bundle Location を保存
				}
		        raf.close();
        	}
    	}
    }


}
