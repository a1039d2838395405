/*
 * Boots the framework. It loads an optional system properties file, then reads seven root settings
 * and a list of initial bundle locations from a properties file or built-in defaults. It creates
 * FrameworkImpl from these settings, launches it, and installs and starts each initial bundle in
 * order. A constructor must run first, since init fills roots and initBundles, which start checks
 * and uses. With -d, ${key} in paths is replaced through checkVariable. Each phase is timed in a
 * numbered slot; the timings are printed at the end, along with any framework errors caught during
 * start-up.
 */
package belvinor.tsubasa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleException;

/**
 * Tsubasa
 *
 */
public class Tsubasa {

	/**
	* ルートディレクトリ種別フラグ配列インデックス
	*/
	static final int ROOTS=7;

	/**
	* プロパティファイルのディレクトリ
	*/
	static final int PROP_ROOT=0;
	/**
	* キャッシュファイルのディレクトリ
	*/
	static final int CACHE_ROOT=1;
	/**
	* データファイルのディレクトリ
	*/
	static final int DATA_ROOT=2;
	/**
	* 外部局/内部局の状態を保存するパス
	*/
	static final int BACKUP_ROOT=3;
	/**
	*  フレームワーク本体の置き場
	*/
	static final int MOVE_ROOT=4;
	/**
	* 動作モード（ROM/NORMAL）
	*/
	static final int EXEC_MODE=5;
	/**
	* 初期化バンドルの数
	*/
	static final int INIT_CNT=6;

	static final int INI_CAP = 10;


	final String frameworkVersion = "4.1.8";
	final String releaseDay = "(Release2010-01-13)";

	private FrameworkImpl framework;

	private String absolutePath;

	/**
	 * Root settings indexed by PROP_ROOT to INIT_CNT; start refuses to run while any entry is
	 * null.
	 */
	private String[] roots=new String[ROOTS];
	/**
	 * Bundles installed and started in array order; the length comes from INIT_CNT, or is five by
	 * default.
	 */
	private String[] initBundles;

	private boolean romMode=false;

	/**
	 * 0 is off, 1 is console only (the default), 2 is log file only, 3 is console and file; start
	 * sets it from belvinor.tsubasa.start.log.
	 */
	private int outLevel = 1;
	private PrintWriter pw;
	private boolean doption = false;
 	/**
 	 * Per-key cache for checkVariable, so each key is resolved once; stored values end with '/'.
 	 */
 	private Hashtable variableTable;
 	/**
 	 * One past the highest timing slot created, bounding the loop in printLogTime.
 	 */
 	private int timeStampLast_key;

	/**
	* コンストラクタ
	* @param propertiesUrl  プロパティファイルの絶対パスURL
	*/
	public Tsubasa(String propertiesUrl, boolean doption){
		this.doption = doption;

		// Only the URL is resolved here; init resolves each line read from the file.
		if(doption) {
			propertiesUrl = checkVariable(propertiesUrl);
		}
		init(propertiesUrl);
	}

	/**
	* コンストラクタ
	* @param propertiesUrl  プロパティファイルの絶対パスURL
	* @param systemPropertiesUrl  システムプロパティファイルの絶対パスURL
	*/
	public Tsubasa(String propertiesUrl, String systemPropertiesUrl, boolean doption){
		String pUrl = propertiesUrl;
		this.doption = doption;

		if(doption) {
			systemPropertiesUrl = checkVariable(systemPropertiesUrl);
			propertiesUrl = checkVariable(propertiesUrl);
		}

		// Runs before init, so ${key} in the properties file lines can resolve to keys this file
		// defines.
		setSystemProperties(systemPropertiesUrl);

		if(propertiesUrl== null && doption) {
			propertiesUrl = checkVariable(pUrl);
		}
		init( propertiesUrl );
	}

	/**
	* フレームワークを起動
	* (1) 必要な項目（プロパティ等）のチェック
	* (2) フレームワーク本体（FrameworkImplクラス）のインスタンス生成
	* (3) フレームワークのlaunch（初期化）
	* (4) 初期バンドルの実行
	* @see FrameworkImpl#launch
	*/
	public void start() throws Exception{
		TsubasaEventListener tsubasa_event = null;
		try {
			String log_opt;

			// プロパティが取れていない場合は例外が発生する
			for(int i=0;i<ROOTS;i++){
				if(roots[i]==null){
					throw new Exception("Bad properties.");
				}
			}

		  	log_opt = System.getProperty("belvinor.tsubasa.start.log"); 
			if(log_opt != null) {
				if( log_opt.equals("off")) {
					outLevel = 0;
				}
				else if( log_opt.equals("file")) {
					outLevel = 2;
				}

				else if( log_opt.equals("all")) {
					outLevel = 3;
				}
			}
			// Levels 2 and 3 open tsubasa_start.log in the property root; if that fails, pw stays
			// null and file output is skipped.
			if(outLevel > 1)  { 
				String file;

				if(roots[PROP_ROOT].endsWith("/")) {
					file = roots[PROP_ROOT]+"tsubasa_start.log";
				}
				else {
					file = roots[PROP_ROOT]+"/tsubasa_start.log";
				}
				try {
					pw = new PrintWriter(new FileWriter(new File(file)));
				} catch(Exception e) {
					System.err.println(roots[PROP_ROOT]+"/tsubasa_start.log : " + e.toString());
				}
			}
			// Slot 1 times the whole of start; slot 0 from init is closed together with it at the
			// end.
			if(outLevel > 0) {
				initLogTime(1,"Tsubasa.start() total");
				setSplit(1);
			}

			framework = new FrameworkImpl(roots, romMode, frameworkVersion);

			if(outLevel > 0) {
				// Framework events with a throwable that occur while the bundles start are
				// collected and printed after the timings.
				tsubasa_event = new TsubasaEventListener();
				framework.setTsubasaListener("Tsubasa",tsubasa_event);

				initLogTime(2, "framework.launch() time");
				setSplit(2);
			}

			framework.launch();

			// When the VM ends, the active bundles are stopped and keep their stored state.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					framework.shutdown();
				}
			});

			if(outLevel > 0) {
				setBreakPoint(2);
			}

			// Slot i+3 times bundle i, e.g. the third bundle uses slot 5. A BundleException only
			// skips that bundle; any other failure leaves the loop for the outer catch.
			for(int i=0;i<initBundles.length;i++){
				if(outLevel > 0) {
					initLogTime(i + 3, initBundles[i] +" start() time");
					setSplit(i+3);
				}

				try{
					BundleImpl b = framework.install(initBundles[i],null);
					framework.start(b);
				}
				catch(BundleException e){
					println(e.toString());
					e.printStackTrace();
				}

				if(outLevel > 0) {
					setBreakPoint(i+3);
				}
			}

			if(outLevel > 0) {
				println("TSUBASA"+frameworkVersion+releaseDay+" framework start");
				// At level 2 println reaches only the file, so the banner also goes to the
				// console.
				if(outLevel == 2 ) {
					System.out.println("TSUBASA"+frameworkVersion+releaseDay+" framework start");
				}

				setBreakPoint(1); // Tsubasa.start() total end
				setBreakPoint(0); // Tsubasa init and start total end

				printLogTime();

				// Events were stored under keys "0" to eventCount-1, so they print in arrival
				// order.
				if(tsubasa_event.eventCount > 0) {
					for( int i=0; i < tsubasa_event.eventCount; i++) {
						println( (String) tsubasa_event.catchEvent.get(String.valueOf(i)));
					}
				}
				framework.removeTsubasaListener("Tsubasa",tsubasa_event);
				if(pw != null) {
					try {
						pw.close();
					}
					catch(Exception e) {
						System.out.println(e.toString());
					}
				}
			}
			else {
				System.out.println("TSUBASA"+frameworkVersion+releaseDay+" framework start");
			}
		}
		catch(Throwable t){
			// Failures are only printed. The VM exits with -1 only for an Error, and only when
			// system property belvinor.tsubasa.vm.exit is "true".
			t.printStackTrace();
			// The start log ends here too: the listener is removed and the log file closed.
			if(tsubasa_event != null) {
				framework.removeTsubasaListener("Tsubasa",tsubasa_event);
			}
			if(pw != null) {
				pw.close();
			}
			if(Boolean.getBoolean("belvinor.tsubasa.vm.exit") && t instanceof Error){
				System.exit(-1); //tsubasa起動失敗
			}
		}
	}

	/**
	* ルートディレクトリ及びスタートイン特権情報のプロパティを設定
	* @param newProperties ルートディレクトリ等プロパティファイル文字列配列
	*/
	public void setProperties(String [] newProperties) throws Exception{
	    // The array is kept as given, not copied, and must hold exactly ROOTS entries.
	    if(newProperties.length == ROOTS) {
	        roots=newProperties;
	    } else {
	        throw new Exception("Bad Properties Exception");
	    }
	}
	/**
	* 起動時バンドルリストを設定
	* @param initBundles 起動時バンドルリスト
	*/
	public void setInitBundles(String[] initBundles){
		this.initBundles=initBundles;
	}

	public void setDoption(boolean flg) {
		doption = flg;
	}
	/**
	* Main method
	*/
	public static void main( String[] args ) {
		String propertiesUrl= null;
		String systemPropertiesUrl = null;
		boolean doption = false;

		int n = args.length;

		// Accepts -p <properties URL>, -s <system properties URL> and -d; other arguments are
		// ignored, and -p or -s with no following value stops with "bad args".
		for(int i = 0; i < n; i++) {
			if(args[i].trim().equals("-p")) {
				i++;
				if(i == n) {
					System.out.println("bad args"); 
					return;
				}
				propertiesUrl = args[i];
			}
			else {
				if(args[i].trim().equals("-s")) {
					i++;
					if(i == n) {
						System.out.println("bad args"); 
						return;
					}
					systemPropertiesUrl = args[i];
				}
			
				else {	
					if(args[i].trim().equals("-d")) {
						doption = true;
					}
				}
			}
		}

		Tsubasa tsubasa=null;

		// A missing or empty -s value skips the system properties file.
		if(systemPropertiesUrl == null || systemPropertiesUrl.length() <=0 ) {
			tsubasa = new Tsubasa(propertiesUrl, doption);
		}
		else {
			tsubasa = new Tsubasa(propertiesUrl, systemPropertiesUrl, doption);
		}

		try{
			tsubasa.start();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	* 初期起動を行う
	* @param new_propertiesUrl  プロパティファイルの絶対パスURL
	*/
	private void init( String new_propertiesUrl ) {

		// init runs before start reads belvinor.tsubasa.start.log, so slot 0 is created at the
		// default level 1 even if logging is later turned off.
		if(outLevel > 0) {
			initLogTime(0,"Tsubasa init and start total");
			setSplit(0);
		}
		URL url;
		String propertiesUrl = new_propertiesUrl;
	 	// Read Property Information
		
		if(doption) {
			// Publishes -d as the system property belvinor.tsubasa.doption=true.
			Properties p = System.getProperties();
			p.put("belvinor.tsubasa.doption","true");
			System.setProperties(p);
		}
	 	// Without a properties file: NORMAL mode, ./services for cache and data, and five bundles
	 	// under bundles/ in the working directory.
	 	if (propertiesUrl == null){
			
			String[] newProps=new String[ROOTS];
			
			newProps[PROP_ROOT]	 ="."; // for start as normal mode
			newProps[CACHE_ROOT] ="./services";
			newProps[DATA_ROOT]  ="./services";
			newProps[BACKUP_ROOT]="."; // ROM mode only
			newProps[MOVE_ROOT]="."; // ROM mode only
			newProps[EXEC_MODE]	 ="NORMAL";
			newProps[INIT_CNT]	 ="5";

			String dir = new File(".").getAbsolutePath().replace('\\', '/');
			
			if(dir.endsWith("/.")) {
				dir = dir.substring(0, dir.length() -1);
			}
			
			if(dir.startsWith("/")) {
				dir = dir.substring(1);
			}
			if(!dir.endsWith("/")) {
				dir = dir+'/';
			}
				
			String bundlesUrlPrefix = "file:///"+dir+"bundles/";
			
			String[] initBundles=new String[5];
			initBundles[0]=bundlesUrlPrefix+"log.jar";
			initBundles[1]=bundlesUrlPrefix+"thread.jar";
			initBundles[2]=bundlesUrlPrefix+"connmgr.jar";
			initBundles[3]=bundlesUrlPrefix+"http.jar";
			initBundles[4]=bundlesUrlPrefix+"remoteadmin.jar";
			try {
				setProperties( newProps );
			} catch (Exception e) {
				System.out.println(e);
			} 

			setInitBundles(initBundles);
		}
		else{
			BufferedReader reader = null;
			try{
				url=new URL(propertiesUrl);
				
				reader = new BufferedReader(
						      new InputStreamReader(url.openStream()));
				// The first seven non-comment lines fill roots in index order. A line starting
				// with # is stepped back over and takes no slot; an empty line still uses its
				// slot, leaving that slot unchanged.
				for(int i=0;i<ROOTS; i++) {
					String line = reader.readLine();
					
					if(line.equals("")) {
						continue;
					}
					if(line.startsWith("#")) {
						i--; 
						continue;
					}
					// Backslashes become '/' in root lines only, not in bundle lines.
					if (line.indexOf('\\') != -1) {
						line = line.replace('\\', '/');
					}
					// An unclosed ${ makes checkVariable return null, so the root stays null and
					// start reports bad properties.
					if(doption) {
						roots[i] = checkVariable(line);
					}
					else {
						roots[i] = line;
					}
				}
				
				// Must be exactly "ROM". It is published as system property
				// belvinor.tsubasa.exec_mode.
				if(roots[EXEC_MODE].equals("ROM")){
					romMode=true;
					Properties p = System.getProperties();
					p.put("belvinor.tsubasa.exec_mode","ROM");
					System.setProperties(p);
				}

				int initCnt = Integer.parseInt(roots[INIT_CNT]);

				initBundles = new String[initCnt];
			
				// The next INIT_CNT lines are bundle locations, with the same handling of # and
				// empty lines.
				for(int i=0; i<initCnt; i++) {
					String line = reader.readLine();
					if(line.equals("")) {
						continue;
					}
					if(line.startsWith("#")) {
						i--; 
						continue;
					}
					if(doption) {
						initBundles[i] = checkVariable(line);

						// Unlike roots, an unresolvable bundle line falls back to its raw text.
						if(initBundles[i] == null) 
							initBundles[i] = line;
					}
					else {
						initBundles[i] = line;
					}
				}

				reader.close();
				
			}
			catch(Throwable t) {
				t.printStackTrace();
				if(reader != null) {
					try { reader.close(); } catch(IOException e) {}
				}
			}
		}
	}

	/**
	 * Replaces the first ${key} in str. A str without ${ is returned as is; a null str or an
	 * unclosed ${ gives null. The value comes from variableTable, else from the system property
	 * key, else from the working directory, with backslashes turned into '/' and a trailing '/'
	 * added.
	 */
	private String checkVariable(String str) {
		if (str == null) return null;

		int begin = str.indexOf("${");

		if(begin == -1) {
			return str;
		}

		String sub1 = str.substring(0, begin);
		int last = str.indexOf('}', begin+2);

		if(last == -1) {
			return null;
		}

		String sub2 = str.substring(last+1);
		String key = str.substring(begin+2, last);
		String value = null;

		if(variableTable == null) {
			variableTable = new Hashtable();
		}

		value = (String)variableTable.get(key);
		if(value == null) {
			value = System.getProperty(key);

			if(value == null) {
				String dir = new File(".").getAbsolutePath().replace('\\', '/');
				
				if(dir.endsWith("/.")) {
					dir = dir.substring(0, dir.length() -1);
				}
				
				if(!dir.endsWith("/")) {
					dir = dir+'/';
				}
				value = dir;
			}
			else {
				value = value.replace('\\', '/');
			}
			if(!value.endsWith("/")) {
				value = value+"/";
			}

			variableTable.put(key, value);
   		}

		if(value.startsWith("/")) {

			//次のひとつめも'/'文字の時の対策　sub1:"host/" value"/var/Calendar.txt" --> "host//var/Calendar.txt" use :"host/var/Calendar.txt"
			if(sub1.length() > 0) {
				if(sub1.endsWith("/")) {
					value = value.substring(1);
				}
			}
		}

		// The value already ends with '/', so one leading '/' of the rest is dropped.
		if(sub2.startsWith("/")) {
			sub2 = sub2.substring(1);
		}

		return sub1+value+sub2;

	}

 	/**
	* システムプロパティを設定する
	* @param url プロパティファイルのURL
	*/
	private void setSystemProperties(String url){
	 	Properties p = System.getProperties();
		String line;
		boolean changedFlag = false;

		BufferedReader reader=null;

		URL purl=null;
	 	try{
		 	purl = new URL(url);
		 	reader = new BufferedReader(
					      new InputStreamReader(purl.openStream()));
			
		 	String k = null, v= null;
			int i =0;
		
			while( (line = reader.readLine()) != null) {
				if(line.length() == 0 ) continue;
				// Lines starting with a tab, space or # are skipped. Other lines split at the
				// first '=' without trimming; lines with no '=' or a leading '=' are ignored.
				if (line.startsWith("\t") || line.startsWith("#") || line.startsWith(" ")) continue;
				i = line.indexOf('=');
	
				if(i > 0){
					k = line.substring(0, i);
					v = line.substring(i+1);
					// An existing system property, such as one set with -D, is never overwritten.
					if( p.getProperty(k) == null){
				 	  	p.put(k, v);
				  		changedFlag=true;
				 	}
				}
			}
		 	if(reader != null){
				reader.close();
		 	}
	 	}
	 	catch(Exception e){
		 	System.out.println("read "+ url+" error : "+e.toString());
		 	System.out.println("use a default Property.");
		 	if(reader != null){
				try { reader.close(); } catch(IOException ie) {}
		 	}
	 	}

	 	if(changedFlag){
			System.setProperties(p);
	 	}

	}

	private void println(String str) {
		// The console gets the line at level 1 or 3; any open log file gets it too, flushed at
		// once.
		if(outLevel == 1 || outLevel == 3) {
			System.out.println(str);
		}
		if(pw != null) {
			try {
				pw.println(str);
				pw.flush();
			} catch ( Exception e) {
				System.out.println(e.toString());
			}
		}
	}

	/**
	 * One timing slot: setSplitPoint marks a start, and setBreakPoint adds the time since that
	 * mark, so repeated pairs accumulate, e.g. 120 ms then 30 ms gives 150 ms.
	 */
	private class userTimeData {

		private int key = -1;	/* 識別キー */
		private String className;
		private String msg;
		private long SplitTime;	/* 分割用開始点ミリ秒単位の時間 */
		private long TimeData;  /* 計測時間データ   ミリ秒単位の時間 */

		public userTimeData(int key, String className, String msg) {
			this.key 	  = key;
			this.className  = className;
			this.msg 	  = msg;
		}

		public void setSplitPoint(long ms) {
			this.SplitTime = ms;
		}
		public int getKeyNo(){
			return key;
		}
		public long getTimeData(){
			return TimeData;
		}

		public String getMessage(){
			return msg;
		}

		public void setBreakPoint( long ms) {
			TimeData += ms - SplitTime;
		}
	} //end userTimeData class
	
	/**
	 * Timing slots keyed by the decimal string of their number, e.g. "3".
	 */
	private Hashtable ttable = new Hashtable();
	
	/**
	 * Formats milliseconds as MMmSSsMMMms, e.g. 65432 gives "01m05s432ms" and 1000 gives
	 * "00m01s000ms".
	 */
	private void printData(String head, long elapsed, String message) {
	
		String min = "00";
	
		String sec = "00";
		String milli = "000";
		
		if(elapsed >= 1000) {
			long second = elapsed/1000;
			long mi     = elapsed%1000;	
			if(mi >= 100) {
				milli = String.valueOf(mi);	
			}
			else if(mi >= 10) {
				milli = "0"+mi;	
			}
			else{
				milli = "00"+mi;	
			}
			if(second >= 60) {

				long minute = second / 60;
				long s=second % 60;

				// Minutes have at least two digits and no upper bound, e.g. 125 minutes prints as
				// 125m.
				if(minute >= 10) {
					min = String.valueOf(minute);
				}
				else {
					min = "0"+minute;
				}
				if(s >= 10) {
					sec = String.valueOf(s);
				}
				else {
					sec = "0"+s;
				}
			}
			else { 
				if(second >= 10) {
					sec = String.valueOf(second);
				}
				else {
					sec = "0"+second;
				}
			}
		}
		else {
			// Under one second only the milliseconds are filled, e.g. 7 gives 00m00s007ms.
			if(elapsed >= 100) {
            	milli = String.valueOf(elapsed);	
			}
			else if(elapsed >= 10) {
            	milli = "0"+elapsed;	
			}
			else{
            	milli = "00"+elapsed;	
			}
		}
		println(head+min+"m"+sec+'s'+milli+"ms :"+message);
		println("            (="+elapsed+"ms)");
	}

	public void printLogTime() {

		userTimeData slot;
		// Missing slot numbers are skipped; the rest print in key order.
		for (int i=0; i < timeStampLast_key; i++){
			slot = (userTimeData)ttable.get(String.valueOf(i));

		 	if (slot != null){
				printData( ("No."+slot.getKeyNo() + ":   "),
					   slot.getTimeData(), slot.getMessage());
			}
		}
	}

	public long getLogTime(int key) {
		userTimeData slot = (userTimeData)ttable.get(String.valueOf(key));
		return (slot.getTimeData());
	}

	/**
	 * setSplit, setBreakPoint and getLogTime need the slot made by initLogTime first; otherwise
	 * the lookup is null and the call throws NullPointerException.
	 */
	public void setBreakPoint(int key) {
		userTimeData slot = (userTimeData)ttable.get(String.valueOf(key));
		slot.setBreakPoint(new Date().getTime());
	}

	public void setSplit(int key) {
		userTimeData slot = (userTimeData)ttable.get(String.valueOf(key));
		slot.setSplitPoint(new Date().getTime());
	}

	/**
	 * A second call for the same key keeps the existing slot and message; timeStampLast_key only
	 * grows.
	 */
	public void initLogTime(int key, String msg) {
		userTimeData slot = (userTimeData)ttable.get(String.valueOf(key));
		if(slot == null) {
			if(timeStampLast_key <= key) {
		 		timeStampLast_key = key+1;
			}
			ttable.put(String.valueOf(key), new userTimeData(key,"",msg));
		}
	}
}
