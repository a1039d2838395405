/*
 * Makes the framework's bundle and rom URL protocols known to the JVM. Constructing it installs it
 * as the JVM-wide factory, which java.net.URL allows only once per JVM.
 */
package belvinor.tsubasa;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class URLStreamHandlerFactoryImpl implements URLStreamHandlerFactory{

   //本クラスを構成しているFrameworkImpl
   private FrameworkImpl framework;

   /**
    * コンストラクタ(URLに本ファクトリをストリームハンドラファクトリとして設定する。)
    * 
    * @param framework FrameworkImplクラスインスタンス
    */
   public URLStreamHandlerFactoryImpl(FrameworkImpl framework){
		this.framework	= framework;
		URL.setURLStreamHandlerFactory(this);
	}

	/**
	* プロトコルに対応するURLStreamHandlerを生成
	* 
	* @param protocol プロトコル名
	* @return URLStreamHandler (未対応のプロトコルの場合はnull)
	*/
	public URLStreamHandler createURLStreamHandler(String protocol){
		if(protocol.equalsIgnoreCase("bundle")){
			return new BundleURLStreamHandler(framework);
		}
		else if(protocol.equalsIgnoreCase("rom")){
			return new RomURLStreamHandler();
		}
		else{
			// Null lets the JVM use its built-in handler for other protocols.
			return null;
		}
	}
}
