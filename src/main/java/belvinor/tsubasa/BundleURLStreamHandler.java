package belvinor.tsubasa;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
* BundleURLStreamHandler : 
* Handler class for bundle:/// URL
*
*/
public class BundleURLStreamHandler extends URLStreamHandler{

	private FrameworkImpl framework;

	/**
	* コンストラクタ 
	* @param f  FrameworkImplのインスタンス
	*/
	BundleURLStreamHandler(FrameworkImpl f){
		framework=f;
	}

	/**
	* URLのコネクション
	* @param url URLロケータ
	* @return BundleURLConnection
	*/
	public URLConnection openConnection(URL url)throws IOException{
		// Every connection shares the framework given at construction, which resolves the bundle
		// ID in the URL host.
		return new BundleURLConnection(url, framework);
	}
}
