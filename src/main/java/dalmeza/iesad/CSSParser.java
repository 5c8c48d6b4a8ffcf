/*
 * Turns CSS text into a map from each selector to its trimmed declaration text, rewriting pixel
 * numbers as points. One pass walks the characters, tracking quote state and whether it is in a
 * selector or inside braces. It appends each character to the selector or declaration buffer, with
 * whitespace and braces turned into spaces. Where a number starts, its buffer position is kept so
 * that a following "px" or ";" can swap the digits for the value scaled by 72/96 plus "pt".
 */
package dalmeza.iesad;

import java.util.HashMap;

public class CSSParser {
	public static HashMap<String,String> getStyles(String inp) {
		int sp,sl,nsPos=0;
		char curChar = 0;
		float f;
		HashMap<String,String> res = new HashMap<String,String>();
		boolean inSingle=false,inDouble=false,inClassDef=true, inNumber=false;
		StringBuilder classDef = new StringBuilder();
		StringBuilder styleDef = new StringBuilder();
		String testStr;
		sl = inp.length();
		for(sp=0;sp<sl;sp++) {
			curChar = inp.charAt(sp);
			switch(curChar) {
				case '\r':
				case '\n':
				case '\t':
				case ' ':
					inNumber = false;
					curChar = ' ';
					break;
				case ',':
					inNumber = false;
					break;
				case '{':
					if((!inSingle)&&(!inDouble)) {
						inClassDef = false;
						curChar = ' ';
						inNumber = false;
					}
					break;
				case '}':
					if((!inSingle)&&(!inDouble)) {
						inClassDef = true;
						// Each selector of a comma-separated list gets the rule.
						for(String selector:classDef.toString().split(","))
							res.put(selector.trim(),px2pt(styleDef.toString().trim()));
						classDef.setLength(0);
						styleDef.setLength(0);
						curChar = ' ';
						inNumber = false;
					}
					break;
				case ':':
					if((!inClassDef) && (!inSingle) && (!inDouble)) inNumber = false;
					break;
				case ';':
				// Only a plain number is taken as pixels: "12pt" and "2em" stay as they are.
				if((!inClassDef) && (!inSingle) && (!inDouble) && inNumber && styleDef.substring(nsPos).matches("[0-9.]+")) {
					testStr=styleDef.substring(nsPos);
					f=Float.parseFloat(testStr);
					f=(f/96)*72;
					styleDef.setLength(styleDef.length()-testStr.length());
					styleDef.append(Float.toString(f)+"pt");
					inNumber = false;
				}
				break;
				case '\'':
					inNumber = false;
					inSingle = !inSingle;
					break;
				case '"':
					inNumber = false;
					inDouble = !inDouble;
					break;
				case 'x':
					if((!inClassDef) && (!inSingle) && (!inDouble) && (inNumber)) {
						testStr=styleDef.substring(nsPos)+'x';
						if(testStr.matches("[0-9.]+px")) {
							f=Float.parseFloat(testStr.substring(0,testStr.length()-2));
							f=(f/96)*72;
							// The pending 'x' is not yet in the buffer, so this removes the digits
							// and the 'p'. For "12px" the value is 12/96*72 = 9.0, giving "9.0pt",
							// and the 'x' itself is appended as a space.
							styleDef.setLength(styleDef.length()-testStr.length()+1);
							styleDef.append(Float.toString(f)+"pt");
							curChar = ' ';
						}
						inNumber = false;
					}
					break;
				case '%':
					if((!inClassDef) && (!inSingle) && (!inDouble) && (inNumber)) {
						inNumber = false;
					}
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					if((!inClassDef) && (!inSingle) && (!inDouble)) {
						// A digit after a letter or '#' belongs to a word or colour, not a number.
						if(!inNumber && " :-(,".indexOf(styleDef.charAt(styleDef.length()-1))>=0) {
							inNumber = true;
							nsPos=styleDef.length();
						}
					}
					break;
			}
			if(inClassDef) { 
				classDef.append(curChar);
			} else {
				styleDef.append(curChar);
			}
		}
		return res;
	}
	public static String px2pt(String inp) {
		return inp;
	}
}
