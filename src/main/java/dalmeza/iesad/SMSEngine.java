/*
 * Drives a serial GSM modem with AT commands to send, read, list and delete text messages. Static
 * helpers probe each serial port at 19200 baud, asking first for a plain OK and then for the model
 * name. The constructor keeps the first port whose model is in the given list, raises it to 115200
 * baud, hands it to an RXTXThread and selects text mode. Each command method then queues its
 * command through that thread, and waitResult waits for OK or ERROR and leaves the reply in
 * resultText.
 */
package dalmeza.iesad;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.regex.Pattern;

public class SMSEngine {
	static Enumeration<CommPortIdentifier> portList;
    static StringBuffer theComms=new StringBuffer();
	/**
	 * Replaced by the name of the port that scanForPort picks.
	 */
	static String PortName="COM7";
	static CommPortIdentifier PortId;
	static SerialPort PortUART;
	static InputStream PortIn = null;
	static OutputStream PortOut = null;
	/**
	 * Set when no matching port is found; callers test it before using the engine, since proto
	 * stays null then.
	 */
	static boolean error=false;
	static RXTXThread proto;
	/**
	 * Distinct model names found by identifyPorts, in discovery order; its size numbers each
	 * logged entry.
	 */
	static ArrayList<String> modemList=new ArrayList<String>();
	
	boolean timeOut=false;
	String resultText="";

	/**
	 * Polls up to ten times, about 1 ms apart, for any reply, then reads what is available in one
	 * go. Only characters above space and below 127 are kept, so "\r\nOK\r\n" returns "OK". An I/O
	 * error or interrupt returns an empty string.
	 */
	public static String writeAndRead(String w, InputStream pi, OutputStream po) {
		try {
			po.write(w.getBytes());
			po.flush();
			int tr=0;
			boolean found=false;
			while(!found && tr++ < 10) {
				Thread.yield();
				Thread.sleep(1);
				if(pi.available()>0) found=true;
			}
			byte[] inp=new byte[pi.available()];
			pi.read(inp);
			StringBuilder sb=new StringBuilder();
			for(int i=0; i<inp.length; i++) {
				byte b=inp[i];
				if(b>' ' && b<127) sb.append((char)b);
			}
			return(sb.toString());
		} catch (InterruptedException e) {
		} catch (IOException e) {
		}
		return("");
	}
	
	/**
	 * Ports held by another owner are skipped silently. The model reply loses a trailing "ok" and
	 * must match a whole list entry, so "E1752,E173" accepts "e1752" but not "e17". The matching
	 * port is returned still open; every other probed port is closed.
	 */
	public static SerialPort scanForPort(String usablePorts) {
		usablePorts=usablePorts.toLowerCase();
		Enumeration<CommPortIdentifier> ports=CommPortIdentifier.getPortIdentifiers();
		while(ports.hasMoreElements()) {
			CommPortIdentifier port=ports.nextElement();
			if(port.getPortType()==CommPortIdentifier.PORT_SERIAL) {
				SerialPort uart=null;
				try {
			        uart=(SerialPort) port.open("SMSComms", 2000);
			        uart.setSerialPortParams(19200, SerialPort.DATABITS_8, 
			                                 SerialPort.STOPBITS_1,
			                                 SerialPort.PARITY_NONE);
			        InputStream pi=uart.getInputStream();
			        OutputStream po=uart.getOutputStream();
				    String res=writeAndRead("at\r",pi,po);
				    if(res.toLowerCase().equals("ok")) {
					    res=writeAndRead("at+cgmm\r",pi,po);
					    if(res.length()>0) {
				    		res=res.toLowerCase();
				    		if(res.endsWith("ok")) res=res.substring(0, res.length()-2);
					    	if((","+usablePorts+",").indexOf(","+res+",")>=0) {
					    		return(uart);
					    	}
					    }
				    }
			        pi.close();
			        po.close();
			        uart.close();
				} catch(PortInUseException e) { } catch (UnsupportedCommOperationException e) { e.printStackTrace(); uart.close(); } catch (IOException e) { e.printStackTrace(); uart.close(); }
			}
		}
		return(null);
	}
	
	/**
	 * Probes every serial port as scanForPort does and logs each new model name; when toNumber is
	 * given, each responding modem also tries to text its model name to that number.
	 */
	public static void identifyPorts(String toNumber) {
		Enumeration<CommPortIdentifier> ports=CommPortIdentifier.getPortIdentifiers();
		while(ports.hasMoreElements()) {
			CommPortIdentifier port=ports.nextElement();
			if(port.getPortType()==CommPortIdentifier.PORT_SERIAL) {
				SerialPort uart=null;
				try {
			        uart=(SerialPort) port.open("SMSComms", 2000);
			        uart.setSerialPortParams(19200, SerialPort.DATABITS_8, 
			                                 SerialPort.STOPBITS_1,
			                                 SerialPort.PARITY_NONE);
			        InputStream pi=uart.getInputStream();
			        OutputStream po=uart.getOutputStream();
				    String res=writeAndRead("at\r",pi,po);
				    if(res.toLowerCase().equals("ok")) {
					    res=writeAndRead("at+cgmm\r",pi,po);
					    if(res.length()>0) {
					    	res=res.toLowerCase();
				    		if(res.endsWith("ok")) res=res.substring(0, res.length()-2);
					    	if(!modemList.contains(res)) {
					    		modemList.add(res);
					    		IESADScanner.log("  "+modemList.size()+") "+res);
					    	}
					    	if(toNumber!=null) {
								po.write(("at+cmgs=\""+toNumber+"\"\r").getBytes());
						        boolean hasResult=false;
						        StringBuilder ress=new StringBuilder();
						        // Waits for the '>' prompt before sending the body; ERROR, or no prompt
						        // within 100 s, skips the message.
						        long st=System.currentTimeMillis();
						        while(!hasResult && ress.indexOf("ERROR")==-1 && System.currentTimeMillis()-st<100000) {
						        	Thread.yield();
						    		byte[] b=new byte[pi.available()];
						        	pi.read(b);
						        	ress.append(new String(b));
						        	if(ress.indexOf(">")!=-1) hasResult=true;
						        }
								// Ctrl-Z ends the message text
								if(hasResult) po.write(("modem Identifier = "+res+'\032'+"\r").getBytes());
					    	}
					    }
				    }
			        pi.close();
			        po.close();
			        uart.close();
				} catch(PortInUseException e) { } catch (UnsupportedCommOperationException e) { e.printStackTrace(); uart.close(); } catch (IOException e) { e.printStackTrace(); uart.close(); }
			}
		}
	}
	
	/**
	 * "*" only lists modems and opens no engine port. Otherwise at+cmgf=1 is sent before any other
	 * command so that later commands use text mode; a failure to configure the port exits the
	 * process.
	 */
	public SMSEngine(String usablePorts) {
		if(usablePorts.equals("*")) identifyPorts(null);
		else {
			PortUART=scanForPort(usablePorts);
			if(PortUART!=null) {
				PortName=PortUART.getName();
				IESADispatch.log("Using port "+PortName);
			    try {
			        PortUART.setSerialPortParams(115200, SerialPort.DATABITS_8, 
			                                           SerialPort.STOPBITS_1,
			                                           SerialPort.PARITY_NONE);
			        PortIn=PortUART.getInputStream();
			        PortOut=PortUART.getOutputStream();
			    } catch(Exception e) {
			    	e.printStackTrace();
			    	System.exit(1);
			    }
		        proto=new RXTXThread(PortUART, PortIn, PortOut);
		        proto.send("at+cmgf=1\r");
		        waitResult();
			} else {
				IESADispatch.log("No usable Com port found - SMS functionality disabled.");
				error=true;
			}
		}
	}

	public boolean sendSM(String toNumber, String smsText) {
		proto.send("at+cmgs=\""+toNumber+"\"\r");
		sleep();
        boolean hasResult=false;
        StringBuilder res=new StringBuilder();
        int retry=1000;
        while(!hasResult) {
        	sleep();
        	res.append(proto.receive());
        	if(res.indexOf(">")!=-1) hasResult=true;
        	// A refused number, or no prompt within about 100 s, ends the send.
        	else if(res.indexOf("ERROR")!=-1 || retry--==0) return(false);
        }
        sleep();
		// Ctrl-Z ends the message text
		proto.send(smsText+'\032');
		sleep();
		return(waitResult());
	}

	/**
	 * Polls every 100 ms, at most 1001 times (about 100 s), and accumulates the reply. ERROR is
	 * checked first, so a reply holding both ERROR and OK fails. Only an OK stores the whole reply
	 * in resultText, and timeOut is set only when the polls run out.
	 */
	public boolean waitResult() {
		timeOut=false;
		int retry=1000;
		StringBuilder res=new StringBuilder();
		do {
			sleep();
			String rt=proto.receive();
			res.append(rt);
        	if(res.indexOf("ERROR")!=-1) return(false);
			else if(res.indexOf("OK")!=-1) { resultText=res.toString(); return(true); }
		} while(retry--!=0);
		timeOut=true;
		return(false);
	}
	
	public String getSM(int pos) {
		proto.send("at+cmgr="+Integer.toString(pos)+"\r");
		return(waitResult()?resultText:"error!");
	}
	
	public String deleteSM(int pos) {
		proto.send("at+cmgd="+Integer.toString(pos)+"\r");
		return(waitResult()?resultText:"error!");
	}

	public String listSM() {
		proto.send("at+cmgl=\"ALL\"\r");
		return(waitResult()?resultText:"error!");
	}

	/**
	 * Returns null when the listing fails, else one entry for each header line and the text line
	 * after it.
	 */
	public ArrayList<ShortMessage> listMessages() {
		ArrayList<ShortMessage> res=new ArrayList<ShortMessage>();
		proto.send("at+cmgl=\"ALL\"\r");
		boolean ts=waitResult();
		Scanner ss=new Scanner(resultText);
		if(ts) {
			while(ss.hasNextLine()) {
				// A line that fails to parse, such as a blank one, is skipped; a last line with no
				// text line after it ends the loop.
				try {
					String s1=ss.nextLine();
					if(ss.hasNextLine()) {
						// skip the "+CMGL:" prefix of the header line
						String hdrs=s1.substring(6);
						ShortMessage sm=new ShortMessage();
						String[] hdp=hdrs.split(Pattern.quote(","));
				        // Fields are 0 index, 1 status, 2 sender, and 4 and 5 the date and time.
				        // The quoted timestamp holds a comma and is split across 4 and 5, so the
				        // two are rejoined with a dot before removeQuotes strips the outer quotes.
				        sm.index=Integer.parseInt(hdp[0].trim());
				        sm.status=removeQuotes(hdp[1]);
				        sm.from=removeQuotes(hdp[2]);
				        sm.timestamp=removeQuotes(hdp[4]+"."+hdp[5]);
				        sm.text=ss.nextLine();
				        res.add(sm);
					} else break;
				} catch(Exception e) {
				}
			}
		} else return(null);
		return(res);
	}
	
	/**
	 * Strips one enclosing pair of matching double or single quotes; mixed or unbalanced quotes
	 * are left alone.
	 */
	public String removeQuotes(String s) {
		if(s==null) return(null);
		if(s.length()==0) return("");
		if((s.charAt(0)=='"') && (s.charAt(s.length()-1)=='"')) return(s.substring(1,s.length()-1));
		if((s.charAt(0)=='\'') && (s.charAt(s.length()-1)=='\'')) return(s.substring(1,s.length()-1));
		return(s);
	}
	
	/**
	 * Busy-waits about 100 ms with yields rather than sleeping, so it needs no interrupt handling.
	 */
	public void sleep() { long st=System.currentTimeMillis(); while(System.currentTimeMillis()-st<100) Thread.yield(); }
	
	public void shutdown() { proto.shutdown(); }
}
