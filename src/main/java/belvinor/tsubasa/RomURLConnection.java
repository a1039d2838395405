/*
 * Opens rom URLs as the file URL with the same host and path, making a new file connection on each
 * call; connect does nothing.
 */
package belvinor.tsubasa;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
* URLConnection.
* rom:// のprotocolだけ追加すれば、あとは、URLと同じ。
*
*/
public class RomURLConnection extends URLConnection{

	public RomURLConnection(URL url){
		super(url);
	}

	public synchronized InputStream getInputStream() throws IOException{
		try{
			String sname="file://"+url.getHost()+'/'+url.getFile().substring(1);

			if(sname.endsWith("/")){
				sname = sname.substring(0, sname.length()-1);
			}

			return  new URL(sname).openStream();
		}
		catch(Exception ioe){
			throw new IOException("RomURL I/O Exception : "+ioe.toString());
		}
	}

	public synchronized void connect() throws IOException{
	}

	/**
	 * The length comes from a fresh file connection; any failure gives -1.
	 */
	public int getContentLength(){
		try{
			String sname="file://"+url.getHost()+'/'+url.getFile().substring(1);

			if(sname.endsWith("/")){
				sname = sname.substring(0, sname.length()-1);
			}

			URLConnection con = new URL(sname).openConnection();
			int length = con.getContentLength();
			// Asking for the length opens the file, so the stream is closed again.
			con.getInputStream().close();
			return length;
		}
		catch(Exception e){
			return -1;
		}
	}
}
