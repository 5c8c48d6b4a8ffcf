package dalmeza.iesad;

import java.util.ArrayList;

/**
 * <p>Title: TestAll</p>
 *
 * <p>Description: This class is not functional but is to list common test methods and code fragments for testing various IESAD functions</p>
 */
public class TestAll {
	
	public TestAll() {}
	
	public void testSimpleMailSend() {
		
	}
	
	public void testComplexMailSend() {
		
	}
	
	public static void testMailReceive() {
		
	}
	
	public static void testPDFGeneration() {
		
	}
	
	public static void testPDFExtraction() {
		
	}
	
	public static void testOCR() {
		
	}
	
	public static void testSMSSend() {
		
	}
	
	public static void listMessages() {
        // Prints every stored message from the first modem reporting model e1752. Prints nothing
        // if no such port exists or the listing fails.
        SMSEngine s=new SMSEngine("e1752");
        if(!SMSEngine.error) {
    		ArrayList<ShortMessage> res=s.listMessages();
    		if(res!=null) for(ShortMessage sm:res) System.out.println(sm);
    		s.shutdown();
        }
	}
	public static void main(String[] args) {
		listMessages();
	}
}
