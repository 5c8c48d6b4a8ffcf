package dalmeza.iesad;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names ending in ".html"; the check is case-sensitive and ignores the directory.
 */
public class HtmlFilter implements FilenameFilter {

	public boolean accept(File dir, String name) {
		return(name.endsWith(".html"));
	}
}
