/*
 * Sends one command line over telnet to a single host and port, or to each entry of the
 * space-separated host list in remoteShellHost, echoing the remote output to standard output.
 * exec(cmd) parses the list and calls exec(host, port, cmd) for each entry in order; that method
 * connects, starts a thread that copies the input stream to System.out, writes the command, pauses
 * briefly and disconnects. Both exec methods are synchronized on the instance, so calls run one at
 * a time.
 */
package sellavex.osgi.shell.remote.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.SocketException;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import sellavex.osgi.shell.remote.IRemoteShellOp;

/**
 * 远程shell执行代理。
 */
public class RemoteShellOperatorImpl implements IRemoteShellOp {
	private static Logger _logger = LogManager.getLogger(RemoteShellOperatorImpl.class);
	
	/**
	 * 执行远程shell命令。
	 */
	public synchronized void exec(String host,int port,String cmd)throws Exception{
		// A new client is made per call, so no connection is shared between calls.
		final TelnetClient client = new TelnetClient();
		
		try {
			client.connect(host, port);
		} catch (SocketException e) {
			e.printStackTrace();
			throw new Exception(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
		
		// If connect returns without throwing but the client is not connected, fail here instead
		// of writing to a dead stream.
		if(!client.isConnected()){
			throw new Exception("not connected.");
		}
		
		final InputStream instr = client.getInputStream();
		Runnable ra = new Runnable() {
			@Override
			public synchronized void run() {
				try {	
				   byte[] buff = new byte[1024];						   
				   int ret_read = 0;			   
				   do
				   {						  				 
					  // read blocks until data arrives and returns -1 at end of stream, which ends
					  // the loop; an IOException also ends it, without logging.
					  ret_read = instr.read(buff);	
					  if(ret_read>0)
					  System.out.print(new String(buff, 0, ret_read));
				   }
				   while(ret_read >= 0);
					} catch (IOException e1) {
						
				}
			}
		};
		
		PrintStream out = new PrintStream(client.getOutputStream());
		
		// Each pause is a fixed 100 ms; nothing waits for a prompt or for the command's reply.
		Thread.currentThread().sleep(100);
		Thread reader = new Thread(ra);
		reader.start();
		
		// Telnet lines end with CRLF.
		out.print(cmd+"\r\n");
		out.flush();
		
		Thread.currentThread().sleep(100);
		// A second reader on the same Runnable waits until the first has finished reading the stream.
		reader = new Thread(ra);
		reader.start();
		
		Thread.currentThread().sleep(100);
		try {
			client.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}
	
	private String remoteShellHost;
	
	@Override
	public synchronized void exec(String cmd) throws Exception {
		if(remoteShellHost == null || remoteShellHost.trim().equals("")){
			_logger.warn("not 'sellavex.osgi.remoteshell.host' config.");
			return;
		}
	
		// Repeated spaces give empty entries, which the loop skips.
		String[] hps = remoteShellHost.split(" ");
		if(hps == null || hps.length == 0){
			_logger.warn("'sellavex.osgi.remoteshell.host' is null.");
			return;
		}
		
		String host = null;
		String port = null;
		int p = 22;
		String[] tmp = null;
		for(String hp : hps){
			host = null;
			port = null;
			if(hp == null || (hp=hp.trim()).equals("")){
				continue;
			}
			
			tmp = hp.split(":");
			if(tmp == null || tmp.length <= 0){
				continue;
			}
			
			if((host=tmp[0] )== null || (host=host.trim()).equals("")){
				continue;
			}
			
			if(tmp.length>1){
				port = tmp[1];
			}
			
			// An entry without a port uses 22, so "host3" goes to host3:22, while "host1:8080"
			// uses 8080; a non-numeric port skips the entry.
			if(port == null || (port=port.trim()).equals("")){
				p = 22;
			}else{
				try {
					p = Integer.parseInt(port);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					continue;
				}
			}			
			
			// An exception here stops the remaining entries.
			this.exec(host, p, cmd );
		}
	}

	public String getRemoteShellHost() {
		return remoteShellHost;
	}
	public void setRemoteShellHost(String remoteShellHost) {
		this.remoteShellHost = remoteShellHost;
	}
	
	/**
	 * Sends a fixed command to every configured host; failures are printed, not rethrown.
	 */
	public void start(){
		try {
			this.exec("cache-spring -clear andCache");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args){
		RemoteShellOperatorImpl r = new RemoteShellOperatorImpl();
		try {
			r.exec("127.0.0.1",1234,"cache-spring -clear andCache");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
