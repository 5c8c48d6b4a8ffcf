package dalmeza.iesad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class AppLockPort implements Runnable {
	static String quitMagic = "1kd72bnx51983hj543ks9462hs52h";
	static int PORT;
	Thread kicker;
	public boolean didKill = false;
	public void monitor()
	{
		kicker=new Thread(this);
		kicker.start();
	}

	ServerSocket socket;
	public AppLockPort(int port)
	{
		PORT=port;
		socket=null;
		try {
			// Loopback only, so no other machine can reach the port.
			socket = new ServerSocket(PORT, 0, InetAddress.getLoopbackAddress());
			monitor();
		} catch (IOException ex) {
			// Port in use: ask the running instance to quit, then take over the port
			try {
				Socket os=new Socket(InetAddress.getLoopbackAddress(),PORT);
				PrintWriter out=new PrintWriter(os.getOutputStream(),true);
				out.write(quitMagic+"\r");
				out.flush();
				os.close();
				// Tries every 500 ms, for up to 10 s, while the running instance lets go of the port.
				for(int tries=1; socket==null; tries++) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						socket = new ServerSocket(PORT, 0, InetAddress.getLoopbackAddress());
					} catch (IOException e) {
						if(tries==20) throw e;
					}
				}
				monitor();
				didKill = true;
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void run()
	{
		while(true) {
			try {
				Socket is=socket.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(is.getInputStream()));
				String ds=in.readLine();
				is.close();
				if(quitMagic.equals(ds)) System.exit(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
