/*
 * Accepts only files whose names end in ".htmlmail" when a directory is listed.
 */
package dalmeza.iesad;

import java.io.File;
import java.io.FilenameFilter;

public class HtmlMailFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
		return name.endsWith(".htmlmail");
        }
}
