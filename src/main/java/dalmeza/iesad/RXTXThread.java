/*
 * Bridges an open serial port to string buffers on a daemon thread that the constructor starts at
 * once. The loop moves all available input bytes into the receive buffer and writes out queued
 * output, and each buffer has its own lock. Other threads call receive to drain input and send to
 * queue output. Shutdown ends the loop, which then closes both streams and the port.
 */
package dalmeza.iesad;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RXTXThread implements Runnable {
	InputStream portIn=null;
	OutputStream portOut=null;
	SerialPort uart=null;
	StringBuilder inBuf, outBuf;
	Object outLock=new Object();
	Object inLock=new Object();
	/**
	 * terminated is set only after the port is closed, so shutdown returns only once that cleanup
	 * has run.
	 */
	volatile boolean running=true, terminated=false;
	Thread kicker;
	
	public RXTXThread(SerialPort UART, InputStream in, OutputStream out) {
		inBuf=new StringBuilder();
		outBuf=new StringBuilder();
		portIn=in;
		portOut=out;
		uart=UART;
		kicker=new Thread(this);
		kicker.setDaemon(true);
		kicker.start();
	}

	public void run() {
		try {
			while(running) {
				if(portIn.available()>0) {
					while(portIn.available()>0) {
						int len=portIn.available();
						byte[] bf=new byte[len];
						portIn.read(bf);
						synchronized(inLock) {
							inBuf.append(new String(bf));
						}
					}
				}
				if(outBuf.length()>0) {
					synchronized(outLock) {
						portOut.write(outBuf.toString().getBytes());
						portOut.flush();
						outBuf.setLength(0);
					}
				}
			}
		} catch(Exception e) { e.printStackTrace(); }
		try {
			portOut.close();
			portIn.close();
		} catch (IOException e) { }
		uart.close();
		terminated=true;
	}

	public String receive() {
		String s;
		synchronized(inLock) {
			s=inBuf.toString();
			inBuf.setLength(0);
		}
		return s;
	}
	
	public void send(String out) { synchronized(outLock) { outBuf.append(out); } }
	
	public void shutdown() { running=false; while(!terminated) { Thread.yield(); } }
}
