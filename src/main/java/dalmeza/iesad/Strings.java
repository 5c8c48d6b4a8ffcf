/*
 * String helpers for stripping characters, trimming, entity decoding, and escaping text for quoted
 * string literals and HTML. deLimit maps each character through a table built in the static block,
 * which escapes quotes, backslashes and line breaks. The wrap and break helpers build on it and
 * split long output into chunks joined by quote-plus-newline.
 */
package dalmeza.iesad;

import java.util.Vector;

public class Strings {

	public static String remove_characters(String string, String chars) {
	    StringBuffer output = new StringBuffer();
	    if(string!=null && chars!=null) {
		    int i;
		    for (i = 0; i < string.length(); i++)
		        if (chars.indexOf(string.charAt(i)) == -1)
		            output.append(string.charAt(i));
	    }
	    return output.toString();
	}
	
	public static void strip_last_comma(StringBuffer sb) {
	    if(sb != null)
	    	while(sb.length() > 0 && sb.charAt(sb.length()-1) == ',') 
	    			sb.setLength(sb.length()-1);
	}
	
	/**
	 * i is stepped back after each deletion, so the character that shifts into position i is also
	 * checked; for example, "a,,b" with "," gives "ab".
	 */
	public static void remove_characters(StringBuffer string, String chars) {
    if(string!=null && chars!=null) {
	    int i;
	    for (i = 0; i < string.length(); i++) if (chars.indexOf(string.charAt(i)) > -1) string.deleteCharAt(i--);
    }
	}
	
	public static String strip_whitespace(String str) {
		return(remove_characters(str," \n\t"));
	}
	
	public static String strip_tabs_and_lines(String str) {
		return(replace(remove_characters(str,"\n\r"),"\t"," "));
	}

	/**
	 * Tabs become spaces, and then only CR and LF are trimmed from both ends; inner breaks and
	 * edge spaces stay.
	 */
	public static String strip_tabs_and_trim_lines(String str) {
		if(str!=null) {
			String l="\n\r";
			int i=0;
			str=replace(str,"\t"," ");
			for(i=0; i<str.length() && l.indexOf(str.charAt(i))!=-1; i++);
			str=str.substring(i);
			for(i=str.length()-1; i>=0 && l.indexOf(str.charAt(i))!=-1; i--);
			str=str.substring(0,i+1);
		}
		return(str);
	}
	
	/**
	 * "&amp;" is replaced after the others, so "&amp;lt;" becomes "&lt;", not "<".
	 */
	public static String convert_special(String str) {
		return(replace(replace(
				replace(
				  replace(
					replace(
						replace(str,
								  "&lt;","<"),
								  "&gt;",">"),
								  "&quot;","\""),
								  "&apos;","'"),
								  "&pound;","\u00a3")
								  ,"&amp;","&")
								  );
	}

	public static int count(String str, char c) {
		int n=0;
		for(int i=0; i<str.length(); i++) if(str.charAt(i)==c) n++;
		return(n);
	}
	
	/**
	 * Keeps only characters whose low byte is 32 to 127, so a char 0x0141 is judged by 0x41 and
	 * kept as 'A'.
	 */
	public static String clean(String str) {
		str=deLimit(str);
		StringBuffer tmp=new StringBuffer();
		for(int i=0; i<str.length(); i++) {
			byte b=(byte)str.charAt(i);
			if(b>=32 && b<=127) tmp.append((char)b);
		}
		return(tmp.toString());
	}
	
	private static String[] deLimitTable;
	
	static {
		deLimitTable=new String[512];
		for(int l=0; l<512; l++) deLimitTable[l]="";
		for(int l=255; l>=0; l--) deLimitTable[l]=String.valueOf((char)l);
		// NUL becomes a space, quotes and backslash get a backslash, and both CR and LF become
		// backslash-n.
		deLimitTable[0]=" ";
		deLimitTable['\'']="\\'";
		deLimitTable['\"']="\\\"";
		deLimitTable['\r']="\\n";
		deLimitTable['\n']="\\n";
		deLimitTable['<']="<";
		deLimitTable['>']=">";
		deLimitTable['\\']="\\\\";
	}
	
	/**
	 * A line holding only whitespace becomes "<br><br>" and any other line is escaped by deLimit.
	 * Each line break becomes a space, so an empty line adds just a space.
	 */
	public static String wrapDeLimitAndBreak(String str) {
		int l=str.length();
		String cline="";
		StringBuffer out=new StringBuffer();
		boolean haswhite=false, hasblack=false;
		int lastpos=0;
		for(int n=0; n<l; n++) {
			switch(str.charAt(n)) {
			case ' ':
			case '\t':
			case '\0':
				haswhite=true;
				break;
				
			case '\r':
			case '\n':
				if(haswhite && !hasblack) cline="<br><br>";
				else {
					cline=deLimit(str.substring(lastpos,n));
				}
				lastpos=n+1;
				haswhite=false;
				hasblack=false;
				out.append(cline+" ");
				break;
				
			default:
				hasblack=true;
			}
		}
		// The last line needs no line break to be kept.
		out.append(deLimit(str.substring(lastpos)));
		return(doBreak(out.toString()));
	}
	
	public static String deLimit(String str) {
		int l=str.length(), bv, n=0;
		StringBuffer sb=new StringBuffer(l*2);
		try {
			for(; n<l; n++) {
				// Narrowed to a signed byte and shifted into 0 to 255, so only the low 8 bits
				// choose the table entry.
				bv=(byte)str.charAt(n);
				if(bv<0) bv+=256;
				sb.append(deLimitTable[bv]);
			}
		} catch(Exception e) {
			System.out.println("deLimit!");
			System.out.println(e.getMessage());
			System.out.println(n);
			System.out.println(str);
		}
		return(sb.toString());
	}
	
	public static String deLimitAndBreak(String str) {
		return(doBreak(deLimit(str)));
	}
	
	public static String doBreak(String str) {
		StringBuffer splitter=new StringBuffer(str);
		// The step is 1028 so that it skips the 4 inserted characters; breaks land at 1024, 2052,
		// 3080.
		for(int n=1024; n<splitter.length(); n+=1028) splitter.insert(n,"\"+\n\"");
		return(splitter.toString());
	}
	
	/**
	 * Cuts str1 into len-sized pieces, the last possibly shorter, escapes and quotes each, and
	 * joins them with plus and a newline.
	 */
	public static String breakAndDelimit(String str1, int len) {
		int n;
		Vector<String> lineList=new Vector<String>();
		for(n=0; n<str1.length(); n+=len) {
			String dd=str1.substring(n, Math.min(n+len, str1.length()));
			lineList.add(dd);
		}
		StringBuffer splitter=new StringBuffer();
		for(n=0; n<lineList.size(); n++) {
			splitter.append("\""+deLimit(lineList.get(n))+"\""+(n==lineList.size()-1?"":"+\n"));
		}
		return(splitter.toString());
	}
	
	public static String linedText(String str, byte lb) {
		str=replace(replace(str,"\"","\\\""),"'","\\'");
		StringBuffer tmp=new StringBuffer();
		for(int i=0; i<str.length(); i++) {
			byte b=(byte)str.charAt(i);
			if(b==lb) tmp.append("<br>");
			else {
				if(b>=32 && b<=127) tmp.append((char)b);
				else System.out.println(b);
			}
		}
		return(tmp.toString());
	}
	
	public static String lPad(String str, char pad, int len) {
		if(str==null) str="";
		while(str.length()<len) str=pad+str;
		return(str);
	}

	/**
	 * Searching resumes after the inserted text, so replacing "a" with "aa" in "a" gives "aa"
	 * rather than looping.
	 */
	public static String replace(String str, String strFind, String strReplace) {
		String returnStr = str;
		int start = returnStr.indexOf(strFind);
		while (start >= 0) {
			returnStr = returnStr.substring(0, start) + strReplace
					+ returnStr.substring(start + strFind.length(), returnStr.length());
			start = returnStr.indexOf(strFind, start + strReplace.length());
		}
		return returnStr;
	}
	
	public static String strip_end_commas(String str) {
	    if(str!=null && str.length()>0) {
		    if(str.startsWith(",")) str=str.substring(1);
		    if(str.length()>0 && str.charAt(str.length()-1)==',') str=str.substring(0,str.length()-1);
	    }
	    return(str);
	}

  public static String trim(String str) {
	  String whites=" \t\0\r\n";
	  if(str!=null) {
		  while(str.length()>0 && whites.indexOf(str.charAt(0))!=-1) str=str.substring(1);
		  while(str.length()>0 && whites.indexOf(str.charAt(str.length()-1))!=-1) str=str.substring(0,str.length()-1);
	  }
	  return(str);
  }

  public static String stripFromEnd(String sstr, String which) {
	  if(sstr!=null) {
		  StringBuffer str=new StringBuffer(sstr);
		  while(str.length()>0 && which.indexOf(str.charAt(str.length()-1))>-1) str.deleteCharAt(str.length()-1);
		  return(str.toString());
	  }
	  return(null);
  }
	
}
