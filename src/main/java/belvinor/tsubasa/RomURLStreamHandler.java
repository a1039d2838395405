/*
 * Hands every rom URL to a new RomURLConnection; the handler keeps no state, so one instance can
 * serve all of them.
 */
package belvinor.tsubasa;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
* URLStreamHandler.
* rom:// のprotocolだけ追加すれば、あとは、URLと同じ。
*
*/
public class RomURLStreamHandler extends URLStreamHandler{

	public RomURLStreamHandler(){

	}

	public URLConnection openConnection(URL url) throws IOException{
		return new RomURLConnection(url);
	}
}
