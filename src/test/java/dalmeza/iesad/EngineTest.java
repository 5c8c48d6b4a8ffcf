/*
 * Calls the engine classes directly in the test JVM: it checks how strings are escaped and broken
 * for HTML, and what the PDF engine keeps between conversions.
 */
package dalmeza.iesad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Rules of the engines that no window shows.
 */
class EngineTest {

	@Test
	void wrapDeLimitAndBreakEscapesEachLine() {
		// Both quotes gain a backslash, and each of the two line breaks yields one <br>.
		assertEquals("say \\\"hi\\\" <br><br> bye", Strings.wrapDeLimitAndBreak("say \"hi\"\n \nbye"));
	}

	@Test
	void convertKeepsOnlyTheNodesOfItsOwnDocument() throws Exception {
		Path html=Stands.ROOT.resolve("target/run-engine/note.html");
		Files.createDirectories(html.getParent());
		Files.writeString(html, "<html><head><style>.note { color: red; }</style></head><body><p class=\"note\">Note</p></body></html>");
		assertTrue(PDFEngine.convert(html.toString()));
		assertTrue(PDFEngine.convert(html.toString()));
		// After two conversions of the same file, change holds one entry, so a run does not add to
		// what an earlier run left.
		assertEquals(1, PDFEngine.change.size());
	}
}
