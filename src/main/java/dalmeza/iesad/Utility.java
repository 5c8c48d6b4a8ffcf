/*
 * Holds small setup helpers: path normalising, copying files only when their contents differ,
 * placing the serial-port native libraries for the current CPU architecture, and parsing
 * properties text. The copied flag records whether copyIfDifferent wrote anything since
 * copyCommsLibs last reset it.
 */
package dalmeza.iesad;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Logger;

public class Utility {
	public static boolean copied;

	/**
	 * For example, "C:\dir\\x" becomes "/dir/x" and "\\srv\share" becomes "//srv/share". Each
	 * quoted replace pass halves runs of slashes, and a drive letter is dropped. Input shorter
	 * than two characters throws at charAt(1).
	 */
	public static String fixPath(String s) {
		String out=s.trim().replaceAll("\\\\", "/");
		boolean isunc=out.startsWith("//");
		out=out.replaceAll(Pattern.quote("//"), "/").replaceAll(Pattern.quote("//"), "/");
		boolean isdrv=out.charAt(1)==':';
		if(isdrv) out=out.substring(2);
		return((isunc?"/":"")+out);
	}
	
	public static void copyIfDifferent(File source, File dest) throws IOException {
		if(!FileUtils.contentEquals(source,dest)) { FileOps.copyFile(source, dest); copied=true; }
	}
	
	/**
	 * Copies the RXTX DLLs and jar from ports/x86 or ports/x64 under the working directory,
	 * depending on os.arch; other architectures only log.
	 */
	public static void copyCommsLibs(Logger log) {
		copied=false;
		String osa=System.getProperty("os.arch");
		String logm="";
		log.info("OS Architecture = "+osa);
		if(osa.equals("x86")) {
			String wd=System.getProperty("user.dir");
			try {
				FileOps.copyFile(new File(wd+"/ports/x86/rxtxParallel.dll"), new File(wd+"/rxtxParallel.dll"));
				FileOps.copyFile(new File(wd+"/ports/x86/rxtxSerial.dll"), new File(wd+"/rxtxSerial.dll"));
				FileOps.copyFile(new File(wd+"/ports/x86/RXTXcomm.jar"), new File(wd+"/lib/RXTXcomm.jar"));
				logm="Copied x86_32 comms libraries.";
			} catch(IOException e) {
				logm="Could not copy x86_32 comms libraries :"+e.getMessage();
			}
		} else if(osa.equals("x86_64") || osa.equals("amd64")) {
			String wd=System.getProperty("user.dir");
			try {
				FileOps.copyFile(new File(wd+"/ports/x64/rxtxParallel.dll"), new File(wd+"/rxtxParallel.dll"));
				FileOps.copyFile(new File(wd+"/ports/x64/rxtxSerial.dll"), new File(wd+"/rxtxSerial.dll"));
				FileOps.copyFile(new File(wd+"/ports/x64/RXTXcomm.jar"), new File(wd+"/lib/RXTXcomm.jar"));
				logm="Copied x86_64 comms libraries.";
			} catch(IOException e) {
				logm="Could not copy x86_64 comms libraries :"+e.getMessage();
			}
		} else logm="OS architecture not supported for serial comms.";
		log.info(logm);
	}

	public static Properties parsePropertiesString(String s) throws IOException {
	    Properties p = new Properties();
	    p.load(new StringReader(s));
	    return p;
	}
}
