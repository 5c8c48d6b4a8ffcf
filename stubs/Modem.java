/*
 * Stand-in for the GSM modem (a device this machine lacks). Not part of the program.
 * It answers the AT commands that SMSEngine sends, in text mode and without echo, on its standard
 * input and output; socat puts it on a pseudo-terminal that the program opens as a serial port.
 *
 * java stubs/Modem.java MODEL STORE SENTLOG
 *   MODEL    the name it gives for at+cgmm
 *   STORE    its stored messages, one a line: number;yy/MM/dd,hh:mm:ss+zz;text
 *   SENTLOG  each message sent with at+cmgs is appended here as "To number", then its text
 * A number that is not digits, with an optional leading '+', is refused with ERROR.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Modem {
	static String model;
	static String sentLog;
	// Each entry: status, number, timestamp, text; a deleted message leaves null at its index.
	static List<String[]> store=new ArrayList<String[]>();
	static PrintStream out=System.out;

	public static void main(String[] args) throws IOException {
		model=args[0];
		sentLog=args[2];
		for(String line:Files.readAllLines(Paths.get(args[1]))) {
			String[] f=line.split(";",3);
			if(f.length==3) store.add(new String[] {"REC UNREAD",f[0],f[1],f[2]});
		}
		System.err.println("Modem "+model+" ready with "+store.size()+" messages.");
		InputStream in=System.in;
		StringBuilder cmd=new StringBuilder();
		int c;
		while((c=in.read())!=-1) {
			if(c=='\r') {
				answer(cmd.toString().trim(),in);
				cmd.setLength(0);
			} else if(c!='\n') cmd.append((char)c);
		}
	}

	static void reply(String s) {
		out.print(s);
		out.flush();
	}

	static void answer(String cmd,InputStream in) throws IOException {
		String lc=cmd.toLowerCase();
		if(lc.equals("at") || lc.equals("at+cmgf=1")) reply("\r\nOK\r\n");
		else if(lc.equals("at+cgmm")) reply("\r\n"+model+"\r\n\r\nOK\r\n");
		else if(lc.startsWith("at+cmgs=")) {
			String number=cmd.substring(8).replace("\"","");
			if(!number.matches("\\+?[0-9]+")) {
				reply("\r\nERROR\r\n");
				return;
			}
			reply("\r\n> ");
			StringBuilder text=new StringBuilder();
			int c;
			while((c=in.read())!=-1 && c!=26) text.append((char)c);
			try(FileWriter w=new FileWriter(sentLog,true)) {
				w.write("To "+number+"\n"+text+"\n");
			}
			reply("\r\n+CMGS: 1\r\n\r\nOK\r\n");
		}
		else if(lc.equals("at+cmgl=\"all\"")) {
			StringBuilder sb=new StringBuilder("\r\n");
			for(int i=0; i<store.size(); i++) {
				String[] m=store.get(i);
				if(m==null) continue;
				sb.append("+CMGL: "+(i+1)+",\""+m[0]+"\",\""+m[1]+"\",,\""+m[2]+"\"\r\n"+m[3]+"\r\n");
				m[0]="REC READ";
			}
			reply(sb+"\r\nOK\r\n");
		}
		else if(lc.startsWith("at+cmgr=") || lc.startsWith("at+cmgd=")) {
			int i=Integer.parseInt(cmd.substring(8).trim())-1;
			String[] m=(i>=0 && i<store.size())?store.get(i):null;
			if(m==null) reply("\r\nERROR\r\n");
			else if(lc.startsWith("at+cmgd=")) {
				store.set(i,null);
				reply("\r\nOK\r\n");
			} else {
				reply("\r\n+CMGR: \""+m[0]+"\",\""+m[1]+"\",,\""+m[2]+"\"\r\n"+m[3]+"\r\n\r\nOK\r\n");
				m[0]="REC READ";
			}
		}
		else reply("\r\nERROR\r\n");
	}
}
