/*
 * Accepts only file names ending in ".mail" when listing a directory; the case must match.
 */
package dalmeza.iesad;

import java.io.File;
import java.io.FilenameFilter;

public class MailFilter implements FilenameFilter {

	public MailFilter() {
		super();
	}

	@Override
	public boolean accept(File dir, String name) {
               return name.endsWith(".mail");
	}
       

}
