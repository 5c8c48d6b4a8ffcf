/*
 * Accepts only file names ending in ".sms", case-sensitively.
 */
package dalmeza.iesad;

import java.io.File;
import java.io.FilenameFilter;

public class SmsFilter implements FilenameFilter {

	public boolean accept(File dir, String name) {
		return(name.endsWith(".sms"));
	}

}
