package belvinor.tsubasa;

import java.util.Dictionary;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
* FilterImpl : 
* Filterインターフェースの実装クラス
* @see org.osgi.framework.Filter
* @see FrameworkImpl#matchFilter
*/
public class FilterImpl implements Filter{

	/**
	* LDAP 形式のフィルタ文字列
	*/
	private String filter;
	/**
	* 本クラスを利用しているフレームワーク
	*/
	private FrameworkImpl framework;

	/**
	* コンストラクタ
	* @param filter  フィルタ文字列
	* @param framework  本クラスを利用しているフレームワーク
	* @throws InvalidSyntaxException matchFilter が解析できないフィルタの場合
	*/
	FilterImpl(String filter, FrameworkImpl framework) throws InvalidSyntaxException{
		this.filter=filter;
		this.framework=framework;
		// Matched once against a reference without properties, so a filter that matchFilter
		// refuses as unparsable is refused here.
		framework.matchFilter(filter, new ServiceReferenceImpl(-1, framework));
	}

	/**
	* サービスのプロパティとフィルタを照合
	* @param reference  サービス参照
	* @return 一致する場合はtrue
	*/
	public boolean match(ServiceReference reference){
		try{
			return framework.matchFilter(filter, (ServiceReferenceImpl)reference);
		}
		catch(InvalidSyntaxException e){
			return false;
		}
	}

	/**
	* Dictionaryとフィルタを照合
	* @param dictionary  照合するプロパティ
	* @return 一致する場合はtrue
	*/
	public boolean match(Dictionary dictionary){
		ServiceReferenceImpl reference=new ServiceReferenceImpl(-1, framework);
		reference.setProperty(dictionary);
		return match(reference);
	}

	/**
	* フィルタ文字列を取得
	* @return フィルタ文字列
	*/
	public String toString(){
		return filter;
	}
}
