/*
 * Starts the Modem program once for the class and restricts serial probing to its pseudo-terminal.
 * Then it runs the scanner window and TestAll as processes and calls SMSEngine directly. The Modem
 * program keeps its message store for the whole class, so reads and deletes in one test can change
 * what the next one sees.
 */
package dalmeza.iesad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gnu.io.SerialPort;

/**
 * The modem scan window, TestAll's message list and SMSEngine's replies, against the modem
 * stand-in.
 */
class SmsTest {
	static Path dir, tty;
	static Process modem;

	@BeforeAll
	static void start() throws Exception {
		// Only e1752 is listed, and the mail password is blank, since no mail is sent here.
		dir=Stands.workDir("sms", "e1752", "");
		tty=dir.resolve("modem/tty");
		modem=Stands.modem(dir.resolve("modem"));
		// Only this port is probed, here and in the programs started below.
		System.setProperty("gnu.io.rxtx.SerialPorts", tty.toString());
	}

	@AfterAll
	static void stop() {
		modem.destroy();
	}

	@Test
	void scannerWindowListsTheModem() throws Exception {
		// The scanner window lists each model it finds, numbered, in its text area.
		Process p=Stands.start(dir, "scanner.out", tty, "dalmeza.iesad.Launch", "IESADScanner", "3000");
		try {
			assertTrue(Stands.waitFor(dir.resolve("scanner.out"), "End of window.").contains("JTextArea: \n  1) e1752\n"));
		} finally {
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	void testAllListsTheStoredMessagesAndExits() throws Exception {
		Process p=Stands.start(dir, "testall.out", tty, "dalmeza.iesad.TestAll");
		// TestAll runs without Launch and must exit by itself within 30 seconds.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS), "exits");
		String out=FileOps.readTextFileNoError(dir.resolve("testall.out").toString());
		// Each status may read REC READ or REC UNREAD. The Modem program marks a message read once
		// it lists or reads it, and other tests may run first.
		assertTrue(out.matches("(?s).*\\(1\\) REC (UN)?READ,\\+15550001,24/01/02\\.10:00:00\\+00\n    Gate 3 alarm\n"
				+"\\(2\\) REC (UN)?READ,\\+15550002,24/01/03\\.11:30:00\\+00\n    Power restored\n.*"), out);
	}

	@Test
	void scanForPortMatchesWholeModelNamesOnly() {
		// The modem reports E1752 and the list says e1752, so the match ignores case. The port is
		// closed so later tests can open it again.
		SerialPort port=SMSEngine.scanForPort("E1750,e1752");
		assertNotNull(port);
		port.close();
		// Neither the prefix e17 nor the longer e1752x is accepted.
		assertNull(SMSEngine.scanForPort("e17,e1752x"));
	}

	@Test
	void identifyPortsGivesUpOnARefusedNumber() {
		// Listed already, so the scan window, which is not open here, is not written to.
		SMSEngine.modemList.add("e1752");
		// The Modem program answers ERROR to a number that is not digits, and identifyPorts must
		// give up within 20 seconds instead of waiting.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> SMSEngine.identifyPorts("Gate office"));
	}

	@Test
	void writeAndReadKeepsOnlyPrintableCharacters() {
		ByteArrayOutputStream sent=new ByteArrayOutputStream();
		// The CR and LF bytes are dropped, so the two reply lines join as E1752OK. The command
		// itself is written out unchanged.
		assertEquals("E1752OK", SMSEngine.writeAndRead("at+cgmm\r", new ByteArrayInputStream("\r\nE1752\r\n\r\nOK\r\n".getBytes()), sent));
		assertEquals("at+cgmm\r", sent.toString());
		// An empty stream gives an empty reply.
		assertEquals("", SMSEngine.writeAndRead("at\r", new ByteArrayInputStream(new byte[0]), sent));
	}

	@Test
	void engineReadsMessagesAndReportsErrors() {
		// The engine opens the modem by model name. The finally block releases the port even when
		// an assertion fails.
		SMSEngine engine=new SMSEngine("e1752");
		try {
			assertTrue(engine.getSM(2).contains("+CMGR: \"REC"), "read");
			// The store holds two messages, so index 9 draws ERROR from the modem, which the
			// engine returns as "error!".
			assertEquals("error!", engine.deleteSM(9));
			// The list is zero-based, so get(1) is the modem's message 2.
			assertEquals("Power restored", engine.listMessages().get(1).text);
		} finally {
			engine.shutdown();
		}
	}
}
