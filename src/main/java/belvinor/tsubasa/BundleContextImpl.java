package belvinor.tsubasa;

import java.io.File;
import java.io.InputStream;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * BundleContextImpl クラス<br>
 * BundleContext インターフェースの実装クラス
 *
 * BundleContextImpl(long id, FrameworkImpl framework)<br>
 * BundleContextImplのコンストラクタ
 *
 */
public class BundleContextImpl implements BundleContext {

    /**
     * Each context is bound to one bundle id. The id is passed on every framework call so that
     * listeners, registrations and service use are recorded against this bundle.
     */
    private long bundleId;              // Bundle のID
    private FrameworkImpl framework;    // 実装を行う FrameworkImpl

    /***************************************************************
     * コンストラクタ
     * @param id Bundle のID
     * @param framework Bundle を起動している FrameworkImpl
     ***************************************************************/
    BundleContextImpl(long id, FrameworkImpl framework) {
        this.bundleId = id;
        this.framework = framework;
    }

    /***************************************************************
     * システムプロパティなどのプロパティの文字列を返す
     * @param propertyName プロパティの名前
     * @return プロパティの値
     ***************************************************************/
    public String getProperty(String propertyName) {
        return framework.getProperty(propertyName);
    }

    /***************************************************************
     * BundleContext が存在する Bundle のインタフェースを返す
     * @return 自分自身の Bundle インタフェース
     ***************************************************************/
    public Bundle getBundle() throws IllegalStateException{
    	// The bundle is looked up again on every call. A context whose bundle is gone, or whose
    	// bundle is below STARTING (UNINSTALLED, INSTALLED or RESOLVED), is treated as stopped.
    	Bundle mybundle = framework.getBundle(bundleId);
    	if ((mybundle == null) || (mybundle.getState() < Bundle.STARTING)){
            throw(new IllegalStateException("The context bundle has stopped."));
    	}
    	return (mybundle);
    }

    /***************************************************************
     * インストールする Bundle の JAR があるロケーションを指定する
     * @param location インストールする Bundle がある場所
     * @return インストールした Bundle のインタフェース
     * @exception BundleException インストールする Bundle には必須ヘッダが
     *          記述されていなければいけない。もし、記述されていなかったら、
     *          この例外が発生する <br>
     *          また、インストールする Bundle が既にインストールされていた
     *          場合にも、この例外が発生する
     * @exception java.lang.SecurityException 権限のない BundleContext でファ
     *          イルシステム,ネットワークからの  bundle をインストールしようとした
     ***************************************************************/
    public Bundle installBundle(String location) throws BundleException {

        // A null location is reported as a BundleException, not a NullPointerException.
        if (location == null) {
            throw(new BundleException("NullPointerException : install Location is null."));
        }

        // No stream is given, so only the location is passed on.
        return framework.install(location,null);
    }

    /***************************************************************
     * インストールする Bundle の JAR があるロケーションを指定する
     * @param location インストールする Bundle がある場所
     * @param is 指定する Bundle のデータがある入力ストリーム
     * @return インストールした Bundle のインタフェース
     * @exception BundleException インストールする Bundle には必須ヘッダが
     *          記述されていなければいけない。もし、記述されていなかったら、
     *          この例外が発生する <br>
     *          また、インストールする Bundle が既にインストールされていた
     *          場合にも、この例外が発生する
     * @exception java.lang.SecurityException 権限のないBundleContextでファイルシステム,
     *                          ネットワークからの bundle をインストールしようとした
     ***************************************************************/
    public Bundle installBundle(String location, InputStream is) throws BundleException {
        // Unlike the single-argument form, both the location and the stream are required here.
        if ((location == null)||(is == null)) {
            throw(new BundleException("NullPointerException : install Location or InputStream is null."));
        }

        return framework.install(location,is);
    }

    /***************************************************************
     * ID を 指定して Bundle のインタフェースを返す
     * @param id 検索する Bundle のID
     * @return 指定したIDの Bundle のインタフェース
     ***************************************************************/
    public Bundle getBundle(long id) {
        return (framework.getBundle(id));
    }

    /***************************************************************
     * 所有する Bundle を返す
     * @return インストールされている Bundle の配列
     ***************************************************************/
    public Bundle[] getBundles() {
        return (framework.getBundles());
    }

    /***************************************************************
     * Framework から渡される ServiceEvent をリスニングするための
     * 指定のフィルタでリスナを加える
     * @param listener リスナが何かのサービスを指定するために、イベントを
     *                  受け取る listener が実装する ServiceListener オブジェクト
     * @param filter 呼び出すこのメソッドに渡すことが出来るこのフィルタの
     *                  LDAP 形式の文字列
     * @exception InvalidSyntaxException フィルタの構文に問題がある場合
     * @exception IllegalStateException この BundleContext を所有する
     *                  Bundle に stop が呼ばれたとき
     ***************************************************************/
    public void addServiceListener
    (ServiceListener listener, String filter)
    throws InvalidSyntaxException, IllegalStateException {
        // The filter is an LDAP-style string. Syntax errors from the framework propagate to the
        // caller.
        framework.addServiceListener(listener,filter,bundleId);
    }

    /***************************************************************
     * 全ての Service Event を受け取るための listner を与える
     * @param listener 全ての Service Event を受け取るために
     *                 ServiceListener interface を実装しているオブジェクト
     ***************************************************************/
    public void addServiceListener
    (ServiceListener listener)
    throws IllegalStateException{
	try {
            // A null filter is passed for "all events". This overload does not declare
            // InvalidSyntaxException, so it is caught and dropped.
            framework.addServiceListener(listener,null,bundleId);
    	}
    	catch(InvalidSyntaxException e) {};
    }

    /***************************************************************
     * 指定の Bundle の listener を削除する
     * @param listener 削除したい Service Event の listener
     ***************************************************************/
    public void removeServiceListener
    	(ServiceListener listener)
    	throws IllegalStateException{
    	// Removal passes this bundle's id, the same key used when the listener was added.
    	framework.removeServiceListener(listener,bundleId);
    }

    /***************************************************************
     * 全ての Bundle Event を受け取るための listener を与える
     * @param listener 受け取りたい bundle の listener
     ***************************************************************/
    public void addBundleListener(BundleListener listener)
    				throws IllegalStateException {
    	// Bundle listeners are recorded against this context's bundle id.
    	framework.addBundleListener(listener,bundleId);
    }

    /***************************************************************
     * 指定の Bundle Listener を削除する
     * @param listener 削除したい Bundle Listener
     ***************************************************************/
    public void removeBundleListener(BundleListener listener)
    				throws IllegalStateException {
    	framework.removeBundleListener(listener,bundleId);
    }

    /***************************************************************
     * Framework の状態についての Event を受け取るための Listener を登録する
     * @param listener 受け取りたい Fremework からの event listener
     ***************************************************************/
    public void addFrameworkListener(FrameworkListener listener)
    				throws IllegalStateException {
        // Framework listeners are recorded against this context's bundle id.
        framework.addFrameworkListener(listener,bundleId);
    }

    /***************************************************************
     * Framework Listener を Listener のリストから削除する
     * @param listener 削除したい listener
     ***************************************************************/
    public void removeFrameworkListener(FrameworkListener listener)
    				throws IllegalStateException {
        framework.removeFrameworkListener(listener,bundleId);
    }

    /****************************************************************
     * サービスを登録するメソッドを指す
     * @param clazzes サービスオブジェクトを登録する場合に、登録名を配列で
     *                  指定する
     * @param service 登録するサービスオブジェクト
     * @param properties 登録時のプロパティを指定する
     * @exception IllegalArgumentException restricted setService Name を指定した
     *                  場合や arrays の null 要素を登録しようとした場合
     * @exception SecurityException この Bundle が Service を登録する権限を
     *                  もたない場合。又は 指定の service name でサービスを
     *                  登録する権限がない場合
     * @exception IllegalStatException この BundleContext に関連づいた Bundle が
     *                  全く実行中でないか、終了時に呼ばれた場合
     ***************************************************************/
    public ServiceRegistration registerService(String[] clazzes,
	                        		Object service,
                				Dictionary properties)
				throws IllegalArgumentException
					, SecurityException
					, IllegalStateException {
    	// The registration is attributed to this context's bundle through bundleId.
    	return(framework.registerService(clazzes,service,properties, bundleId));
    }

    /****************************************************************
     * サービスを登録するメソッドを指す
     * @param clazz サービス名を指定
     * @param service 登録したいサービスオブジェクト
     * @param properties 登録時のプロパティを指定
     * @exception IllegalArgumentException restricted setService Name を指定した
     *                  場合や arrays の null 要素を登録しようとした場合
     * @exception SecurityException この Bundle が Service を登録する権限を
     *                  もたない場合。又は 指定の service name でサービスを
     *                  登録する権限がない場合
     * @exception IllegalStatException この BundleContext に関連づいた Bundle が
     *                  全く実行中でないか、終了時に呼ばれた場合
     ***************************************************************/
    public ServiceRegistration registerService(String clazz,
	                        		Object service,
                				Dictionary properties)
				throws IllegalArgumentException
					, SecurityException
					, IllegalStateException {

	// The single name is wrapped in a one-element array so both overloads go through the same
	// framework call.
	String[] classes = new String[1];
	classes[0] = clazz;

    	return(framework.registerService(classes,service,properties, bundleId));
    }

    /***************************************************************
     * フィルタを指定して、サービスのインタフェースを検索し返す
     * @param clazz  指定したい登録されたサービスの名前
     * @param filter 指定したいサービスの登録プロパティ
     * @exception InvalidSyntaxException フィルタの構文に問題がある場合
     * @return 指定したフィルタのプロパティを持つサービス配列
     ***************************************************************/
    public ServiceReference[] getServiceReferences(String clazz, String filter)
    		throws InvalidSyntaxException {
        return framework.getServiceReferences(clazz,filter);
    }

    /****************************************************************
     * 登録されているサービスの名前を指定して、そのサービスを返す
     * @param clazz 指定したい登録されたサービスの名前
     * @return 指定したクラス名で登録されているサービスのインタフェース
     ***************************************************************/
    public ServiceReference getServiceReference(String clazz) {
		// A null class name returns null without querying the framework.
		if (clazz == null) {
		    return null;
		}
		ServiceReferenceImpl[] result = null;
		try {
		    // The cast requires the framework to return ServiceReferenceImpl[]. The first element
		    // is taken, so the framework's ordering decides which service wins. A null array means
		    // no match.
		    result = (ServiceReferenceImpl[])framework.getServiceReferences(clazz,null);
		    if (result != null) {
			return result[0];
		    } else {
			return null;
		    }
		}catch(InvalidSyntaxException e){};
        return null;
    }

    /***************************************************************
     * getServiceメソッド
     * @param reference サービス参照
     * @exception SecurityException サービスオブジェクトを取得する権限がない場合
     * @exception java.lang.IllegalStateException この BundleContext を所有し
     *                  ている Bundle が start あるいは、stop されているか
     *                  Framework が currently in the process of starting
     *                  あるいは currently in the process of stopping
     * @return サービスのインタフェース
     ***************************************************************/
    public Object getService(ServiceReference reference)
    				throws SecurityException
				,IllegalStateException {
        // Only ServiceReferenceImpl instances are accepted. Any other ServiceReference fails the
        // cast with ClassCastException.
        return framework.getService((ServiceReferenceImpl)reference,bundleId);
    }

    /***************************************************************
     * サービスの参照を UnGetするメソッド
     * @param reference サービス参照
     ***************************************************************/
    public boolean ungetService(ServiceReference reference){
            // The same cast rule as getService applies. The release is recorded against this
            // context's bundle id.
            return framework.ungetServices((ServiceReferenceImpl)reference,bundleId);
    }

    /***************************************************************
     * 指定されたファイルのパスをもつ File インスタンスをデータベースに返す
     * @param filename ファイルに対する名前
     ***************************************************************/
    public File getDataFile(String filename) throws IllegalStateException {
    	// The state check is done by BundleImpl.getDataFile, which throws IllegalStateException
    	// unless the bundle is STARTING, STOPPING or ACTIVE.
    	BundleImpl bundle = (BundleImpl)framework.getBundle(bundleId);
    	return(bundle.getDataFile(filename));
    }

    /***************************************************************
     * フィルタ文字列から Filter オブジェクトを生成する
     * @param filter LDAP 形式のフィルタ文字列
     * @exception InvalidSyntaxException フィルタの構文に問題がある場合
     * @return 指定したフィルタの Filter オブジェクト
     ***************************************************************/
    public Filter createFilter(String filter) throws InvalidSyntaxException {
        return new FilterImpl(filter, framework);
    }
}
