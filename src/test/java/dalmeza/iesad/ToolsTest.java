/*
 * Runs IESADSettings as separate processes. One test fills in and submits its window through
 * Launch. The other holds the tool's lock port on loopback to check that a second start makes the
 * first one exit cleanly while the second keeps running.
 */
package dalmeza.iesad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The settings window, and the lock port that lets a second start of a tool close the first.
 */
class ToolsTest {

	@Test
	void settingsWindowShowsAndWritesBackTheSettings() throws Exception {
		Path dir=Stands.workDir("settings", "e1752", "secret");
		// With one value given, Launch replaces only the first text field, the modem list, and
		// then presses the window's button.
		Process p=Stands.start(dir, "settings.out", dir.resolve("none"), "dalmeza.iesad.Launch", "IESADSettings", "2000", "e1750,e1752");
		assertTrue(p.waitFor(30, TimeUnit.SECONDS), "exits after the update");
		String window=FileOps.readTextFileNoError(dir.resolve("settings.out").toString());
		assertTrue(window.contains("JTextField: e1752\nJTextField: "+dir+"/sms\nJTextField: 127.0.0.1\nJTextField: alerts@mailer.example\n"
				+"JPasswordField: secret\nJTextField: "+dir+"/mail\nJTextField: "+dir+"/docs\n"), window);
		// Only the modem list changes. The seven fields are written back joined by ';', with no
		// trailing newline.
		assertEquals("e1750,e1752;"+dir+"/sms;127.0.0.1;alerts@mailer.example;secret;"+dir+"/mail;"+dir+"/docs",
				Files.readString(dir.resolve("conf/settings.csv")));
	}

	@Test
	void secondStartClosesTheFirst() throws Exception {
		Path dir=Stands.workDir("lock", "", "");
		// Stands for a running instance that takes a second and a half to let go of the port.
		ServerSocket slow=new ServerSocket(IESADSettings.PORT, 0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// It accepts one connection, reads one byte, waits 1.5 seconds, then closes the
			// listening socket, which frees the port.
			try(Socket s=slow.accept()) {
				s.getInputStream().read();
				Thread.sleep(1500);
				slow.close();
			} catch(Exception e) { }
		}).start();
		Process first=Stands.start(dir, "first.out", dir.resolve("none"), "dalmeza.iesad.IESADSettings");
		// The first start's output must show initialize() before the second start is made, so the
		// two starts cannot overlap.
		Stands.waitFor(dir.resolve("first.out"), "initialize()");
		Process second=Stands.start(dir, "second.out", dir.resolve("none"), "dalmeza.iesad.IESADSettings");
		try {
			assertTrue(first.waitFor(30, TimeUnit.SECONDS), "first closed");
			// The first start must exit with status 0 while the second is still alive.
			assertEquals(0, first.exitValue());
			assertTrue(second.isAlive());
		} finally {
			second.destroy();
			second.waitFor();
		}
	}
}
