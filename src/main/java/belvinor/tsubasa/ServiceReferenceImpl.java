/*
 * Holds a registered service's properties and the ID of the bundle that registered it, and answers
 * questions about the service through FrameworkImpl. getBundle and getUsingBundles first ask the
 * framework for the service behind this reference, and return null once none is found. The
 * package-private setters fill the properties.
 */
package belvinor.tsubasa;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
* ServiceReferenceImpl : 
* ServiceReferenceインターフェースの実装クラス
* @see org.osgi.framework.ServiceReference
*/
public class ServiceReferenceImpl implements ServiceReference{

	/**
	* サービスのプロパティリスト
	*/
	private Hashtable properties;
	/**
	* サービスの登録元のバンドルのID
	*/
	private long id;
	/**
	* 本クラスを利用しているフレームワーク
	*/
	private FrameworkImpl framework;

	/**
	* コンストラクタ
	* @param id  サービス登録元のバンドルのID
	* @param framework  本クラスを利用しているフレームワーク
	*/
	ServiceReferenceImpl(long id, FrameworkImpl framework){
		properties=new Hashtable(10);
		this.id=id;
		this.framework=framework;
	}

	/**
	* サービスのプロパティを取得
	* 
	* @return プロパティ値
	*/
	public Object getProperty(String key){
		return properties.get(key);
	}

	/**
	* サービスのプロパティキーのリストを取得
	* 
	* @return サービスのプロパティキーの配列
	*/
	public String[] getPropertyKeys(){
		// Key order follows the Hashtable; every key must be a String or the cast fails.
		String[] keys = new String[properties.size()];
		Enumeration keysEnum = properties.keys();

		for(int i=0;i<keys.length;i++){
			keys[i] = (String)keysEnum.nextElement();
		}

		return keys;
	}

	/**
	* サービスの登録元のバンドルのインスタンスを取得
	* 
	* @return サービスの登録元のバンドル
	*/
	public Bundle getBundle(){
		Object service=framework.getService(this);

		if(service==null){
			return null;
		}

		return framework.getBundle(id);
	}

	/**
	* サービスを利用しているバンドルのリストを取得
	* 
	* @return 利用カウントが"0"でないバンドルの配列 (無い場合はnull)
	*/
	public Bundle[] getUsingBundles(){
		Object service=framework.getService(this);
		if(service==null){
			return null;
		}

		Vector users=new Vector();
		BundleImpl[] bundles=framework.getBundles();
		for(int i=0;i<bundles.length;i++){
			// A bundle counts as a user when its count for the service, returned as a string, is
			// anything but "0".
			if(!bundles[i].getCount(service).equals("0")){
				users.addElement(bundles[i]);
			}
		}
		// No users gives null, not an empty array.
		if(users.size()==0){
			return null;
		}

		Bundle[] result=new Bundle[users.size()];
		users.copyInto(result);
		return result;
	}

	/**
	* サービスのプロパティを設定
	* 
	* @param props プロパティリスト
	*/
	void setProperty(Dictionary props){
		// A null dictionary leaves the properties unchanged; otherwise they are replaced in full,
		// not merged.
		if(props!=null){
			properties.clear();

			Enumeration keysEnum = props.keys();
			while(keysEnum.hasMoreElements()){
				String key = (String)keysEnum.nextElement();
				Object value = props.get(key);
				properties.put(key, value);
			}
		}
	}

	/**
	* サービスの登録元のバンドルのIDを取得
	* 
	* @return サービスの登録元のバンドルのID
	*/
	long getId(){
		return id;
	}

	/**
	* プロパティを設定
	* 
	* @param key プロパティキー
	* @param value プロパティ値
	*/
	void setProperty(String key, Object value){
		properties.put(key, value);
	}
}
