package belvinor.tsubasa;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
* ServiceRegistrationImpl : 
* ServiceRegistrationインターフェースの実装クラス
* @see org.osgi.framework.ServiceRegistration
*/
public class ServiceRegistrationImpl implements ServiceRegistration{
	/**
	* サービスのクラス名配列
	*/
	private String[] clazzes;
	/**
	* サービスインスタンス
	*/
	private Object service;
	/**
	* 本クラスを利用しているフレームワーク
	*/
	private FrameworkImpl framework;

	/**
	* コンストラクタ
	* @param clazzes  サービスのクラス名配列
	* @param service  サービスインスタンス
	* @param framework  本クラスを利用しているフレームワーク
	*/
	ServiceRegistrationImpl(String[] clazzes, Object service, 
						FrameworkImpl framework){
		this.clazzes=clazzes;
		this.service=service;
		this.framework=framework;
	}

	/**
	* ServiceReferenceインスタンスを取得
	* @return 本サービスのServiceReferenceのインスタンス。
	* @throws IllegalStateException サービスが登録解除されている場合。
	*/
	public ServiceReference getReference() throws IllegalStateException{
		// The framework finds the reference by the service object. Null means it is no longer
		// registered.
		ServiceReferenceImpl ref = framework.getReference(this.service);

		if(ref==null){
			throw new IllegalStateException("The service has already been unregistered.");
		}
		else{
			return ref;
		}
	}

	/**
	* サービスプロパティを設定　この操作は内部で次のように実行される。
	* ServiceReferenceからオブジェクトクラスを取得して、設定するプロパティにObjectClassプロパティとして設定される。その後、&quot;変更された(MODIFIED)&quot;というServiceEventが発行される。
	* @param props サービスを定義するプロパティ
	* @throws IllegalStateException サービスが登録解除されている場合。
	*/
	public void setProperties(Dictionary props) throws IllegalStateException{
		ServiceReferenceImpl ref = framework.getReference(this.service);
		if(ref==null){
			throw new IllegalStateException("The service has already been unregistered.");
		}
		else{
			// A null props leaves only objectClass.
			if(props==null){
				props=new Hashtable();
			}
			// ObjectClassプロパティを設定
			props.put("objectClass", ref.getProperty("objectClass"));
			// objectClass was written into the caller's own dictionary before the copy. Keys
			// missing from props are lost.
			ref.setProperty(props);

			// サービス・イベントの発行
			framework.broadcastServiceEvent(ServiceEvent.MODIFIED, ref);
		}
	}

	/**
	* サービスの登録解除
	* @throws IllegalStateException サービスが登録解除されている場合。
	* @see  FrameworkImpl#unregister
	*/
	public void unregister() throws IllegalStateException{
		// The registration is identified by both the class names and the service instance kept at
		// construction.
		framework.unregister(this.clazzes, this.service);
	}
}
