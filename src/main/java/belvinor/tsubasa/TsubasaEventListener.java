/*
 * Collects framework events that carry a throwable as text lines, in arrival order, for Tsubasa to
 * print after its start-up timings; events without a throwable are dropped.
 */
package belvinor.tsubasa;

import java.util.Date;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

/**
* TsubasaEventListener : 
* Bundle start時に発生したFrameworkEventを捕まえる。
* 出力はTsubasaクラスの時刻データの後ろに出力される。
*/
public class TsubasaEventListener implements FrameworkListener {

	/**
	 * Count of stored lines and the key for the next one; lines are stored under "0", "1" and so
	 * on.
	 */
	public int eventCount;

	public Hashtable catchEvent = new Hashtable();

	/**
	* フレームワークイベントリスナー
	* @param event FrameworkEvent
	* @see org.osgi.framework.FrameworkEvent
	*/
	public void frameworkEvent(FrameworkEvent event)
	{

		Throwable throwable = event.getThrowable();

		if(throwable == null){
            return;
		}

		String errString = throwable.toString();
		String typeStr = "unknown" ;
		int eventType = event.getType() ;     

		// Types other than STARTED and ERROR keep the label unknown.
		switch( eventType ){
		case FrameworkEvent.STARTED :
			typeStr = "STARTED" ; break ;
		case FrameworkEvent.ERROR :
			typeStr = "ERROR" ; break ;
		}
		
		Bundle bundle=event.getBundle() ;

		// With no bundle the line reads B=null.
		String location = null;
		if( bundle != null ){
			location = bundle.getLocation() ;
		}
		Date date = new Date(System.currentTimeMillis());
		String curTime = date.toString();
		String log = 
		curTime+" FrameworkEvent:"+typeStr+
		", B="+location+
        			",E="+errString;

		catchEvent.put(String.valueOf(eventCount),log);

		eventCount++;
	}
}
