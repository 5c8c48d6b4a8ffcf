/*
 * Runs the dispatch tool as a separate process with a modem list that matches no model and a blank
 * mail password. It checks that the tool reports SMS as disabled and that each queued mail file
 * gets a companion file with .error appended.
 */
package dalmeza.iesad;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * IESADispatch started with no matching modem and a blank account password.
 */
class DispatchErrorTest {

	@Test
	void smsIsDisabledAndUnsentMailIsMarkedError() throws Exception {
		Stands.mail();
		Path dir=Stands.workDir("dispatch-errors", "nomatch", "");
		// The port path dir/none names no file, so no modem can answer. Launch waits three seconds
		// before it prints the window, and waitFor polls the output until its closing line shows.
		Process p=Stands.start(dir, "dispatch.out", dir.resolve("none"), "dalmeza.iesad.Launch", "IESADispatch", "3000");
		try {
			String window=Stands.waitFor(dir.resolve("dispatch.out"), "End of window.");
			assertTrue(window.contains("JTextArea: Initializing SMS engine...\nNo usable Com port found - SMS functionality disabled.\n"), window);
			// The server refuses the blank password; the HTML variant stops before it asks.
			Files.writeString(dir.resolve("mail/plain.mail"), "bob@mailer.example\nRefused\nbody\n");
			Files.writeString(dir.resolve("mail/rich.htmlmail"), "bob@mailer.example\n\n\nNo password\n\n");
			Files.writeString(dir.resolve("mail/rich.htmlbody"), "<p>body</p>");
			Stands.waitForFile(dir.resolve("mail/plain.mail.error"));
			Stands.waitForFile(dir.resolve("mail/rich.htmlmail.error"));
			// The whole output is searched, so the server's refusal text may appear anywhere in
			// it, not only on the exception's line.
			assertTrue(Stands.waitFor(dir.resolve("dispatch.out"), "AuthenticationFailedException").contains("Must provide at password"));
		} finally {
			p.destroy();
			p.waitFor();
		}
	}
}
