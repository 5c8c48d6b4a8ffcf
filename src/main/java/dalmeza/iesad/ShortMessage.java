/*
 * Holds one stored text message; toString prints its header, then its indented text.
 */
package dalmeza.iesad;

public class ShortMessage {
	public int index;
	public String status, from;
	public String timestamp, text;

	@Override
	public String toString() {
		return("("+index+") "+status+","+from+","+timestamp+"\n    "+text);
	}
}
