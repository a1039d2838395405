/*
 * Serves bundle URLs by reading the resource from the bundle whose numeric ID is the URL host,
 * looking that bundle up through FrameworkImpl on every call. connect does nothing, so no state is
 * kept between calls.
 */
package belvinor.tsubasa;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
* BundleURLConnection : 
* Connection class for bundle:/// URL
*
*/
public class BundleURLConnection extends URLConnection{

	private FrameworkImpl framework;

	/**
	* コンストラクタ 
	* @param url  ロケータ
	* @param framework  本クラスを利用しているフレームワーク
	*/
	public BundleURLConnection(URL url, FrameworkImpl framework){
		super(url);
		this.framework = framework;
	}

	/**
	* InputStreamの取得
	* @return InputStream
	*/
	public synchronized InputStream getInputStream() throws IOException{
		try{
			long id = Long.parseLong(url.getHost());
			String resource = url.getFile().substring(1);

			if(resource.endsWith("/")){
				resource = resource.substring(0, resource.length()-1);
			}

			return  framework.getBundle(id).getResourceAsStream(resource);
		}
		catch(Exception ioe){
			throw new IOException("BundleURL I/O Exception : "+ioe.toString());
		}
	}

	/**
	* 未実装メソッド
	*/
	public synchronized void connect() throws IOException{
	}

	/**
	* リソースの大きさを取得
	* @return リソースの大きさ
	*/
	public int getContentLength(){
		// A failed length lookup gives -1, as a failed getLastModified gives 0.
		try{
			long id = Long.parseLong(url.getHost());
			return framework.getBundle(id).getLength(url.getFile().substring(1));
		}
		catch(Exception e){
			return -1;
		}
	}

	/**
	* リソースの最終更新日付を取得
	* @return リソースの最終更新日付
	*/
	public long getLastModified(){
		try{
			long id = Long.parseLong(url.getHost());
			return framework.getBundle(id).getLastModified(url.getFile().substring(1));
		}
		catch(Exception e){
			return 0;
		}
	}
}
