/*
 * Starts the Modem program on a pseudo-terminal, then the dispatch tool as a second process, once
 * for the whole class. The tests drop files into the tool's sms, mail and docs folders and check
 * what comes out: text in the modem's sent log, messages at the GreenMail server, and a PDF beside
 * each HTML file. Each handled queue file is followed by a file of the same name with .done or
 * .error appended, and the tests poll for that. All tests share one dispatcher and one mail
 * server, whose store keeps the messages of earlier tests.
 */
package dalmeza.iesad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * IESADispatch started as the program, draining its three queue folders into the stand-in modem
 * and mail server.
 */
class DispatchTest {
	static Path dir;
	static Process modem, dispatch;
	/**
	 * Holds the dispatcher's output up to the end of its first window dump, read once in start.
	 */
	static String window;

	@BeforeAll
	static void start() throws Exception {
		Stands.mail();
		// The two model names include e1752, which matches the Modem program's reported E1752. The
		// password secret is the one the mail account is created with.
		dir=Stands.workDir("dispatch", "e1750,e1752", "secret");
		modem=Stands.modem(dir.resolve("modem"));
		dispatch=Stands.start(dir, "dispatch.out", dir.resolve("modem/tty"), "dalmeza.iesad.Launch", "IESADispatch", "4000");
		window=Stands.waitFor(dir.resolve("dispatch.out"), "End of window.");
	}

	@AfterAll
	static void stop() throws Exception {
		dispatch.destroy();
		dispatch.waitFor();
		modem.destroy();
	}

	@Test
	void windowShowsTheSettingsAndCreatesTheQueueFolders() {
		// The seven settings appear in file order. The password shows as thirteen asterisks, not
		// one per character of the six-letter secret.
		for(String s:new String[] {"e1750,e1752", dir+"/sms", "127.0.0.1", "alerts@mailer.example", "*************",
				dir+"/mail", dir+"/docs"}) assertTrue(window.contains("JLabel: "+s+"\n"), s);
		assertFalse(window.contains("secret"));
		// The port line and the three folder lines must be adjacent and in this order.
		assertTrue(window.contains("Using port "+dir.resolve("modem/tty")+"\nSMS folder created.\nMAIL folder created.\nHTML folder created.\n"), window);
		assertTrue(Files.isDirectory(dir.resolve("docs")));
	}

	@Test
	void smsFileIsSentThroughTheModem() throws Exception {
		// An SMS file is the number on its first line, then the text lines. The sent log shows
		// each text line ended with CR LF, and the Modem program adds a final newline.
		Files.writeString(dir.resolve("sms/gate.sms"), "+15559999\nGate 3 open\nCall the guard\n");
		Stands.waitForFile(dir.resolve("sms/gate.sms.done"));
		Stands.waitFor(dir.resolve("modem/sent.txt"), "To +15559999\nGate 3 open\r\nCall the guard\r\n\n");
		// The modem refuses a number that is no number.
		Files.writeString(dir.resolve("sms/office.sms"), "Gate office\nGate 3 open\n");
		Stands.waitForFile(dir.resolve("sms/office.sms.error"));
	}

	/**
	 * Polls about ten seconds, in steps of 100 ms. The server keeps every earlier message, so each
	 * test uses a subject no other test sends.
	 */
	static MimeMessage received(String subject) throws Exception {
		for(int i=0; i<100; i++) {
			for(MimeMessage m:Stands.mail().getReceivedMessages()) if(subject.equals(m.getSubject())) return m;
			Thread.sleep(100);
		}
		throw new AssertionError("no message "+subject);
	}

	@Test
	void mailFileIsSent() throws Exception {
		Files.writeString(dir.resolve("mail/plain.mail"), "bob@mailer.example\nPlain alert\nline one\nline two\n");
		Stands.waitForFile(dir.resolve("mail/plain.mail.done"));
		MimeMessage m=received("Plain alert");
		assertEquals("[bob@mailer.example]", Arrays.toString(m.getRecipients(Message.RecipientType.TO)));
		assertEquals("[alerts@mailer.example]", Arrays.toString(m.getFrom()));
		// The body lines are joined with CR LF, and the file's final newline leaves no trailing
		// break: "line one\r\nline two".
		assertEquals("line one\r\nline two", m.getContent());
		// A file holding only a recipient, with no subject or body, is still sent and marked done.
		Files.writeString(dir.resolve("mail/bare.mail"), "bob@mailer.example\n");
		Stands.waitForFile(dir.resolve("mail/bare.mail.done"));
	}

	@Test
	void htmlMailFileIsSentWithBodiesInlinedImageAndAttachments() throws Exception {
		// The lines are: To addresses split by ';', then Cc, then Bcc, then the subject, then
		// attachment names split by commas. The text and HTML bodies come from files with the same
		// base name.
		Files.writeString(dir.resolve("mail/report.htmlmail"),
				"ann@mailer.example;bob@mailer.example\ncarol@mailer.example\ndave@mailer.example\nHTML report\nnotes.txt, dot.png\n");
		Files.writeString(dir.resolve("mail/report.textbody"), "Plain report");
		Files.writeString(dir.resolve("mail/report.htmlbody"), "<html><body><p>Rich <b>report</b></p><img src=\"dot.png\"><img alt=\"logo\"></body></html>");
		// The bytes 1, 2, 3 encode in base64 as AQID, which the HTML part must carry as a data
		// URI.
		Files.write(dir.resolve("mail/dot.png"), new byte[] {1, 2, 3});
		Files.writeString(dir.resolve("mail/notes.txt"), "the notes");
		Stands.waitForFile(dir.resolve("mail/report.htmlmail.done"));
		MimeMessage m=received("HTML report");
		assertEquals("[ann@mailer.example, bob@mailer.example]", Arrays.toString(m.getRecipients(Message.RecipientType.TO)));
		assertEquals("[carol@mailer.example]", Arrays.toString(m.getRecipients(Message.RecipientType.CC)));
		int copies=0;
		for(MimeMessage r:Stands.mail().getReceivedMessages()) if("HTML report".equals(r.getSubject())) copies++;
		// Ann, Bob, Carol and Dave each receive their own copy, so four messages carry this
		// subject.
		assertEquals(4, copies, "one copy a recipient, bcc included");
		Multipart mixed=(Multipart)m.getContent();
		// The first part of the mixed message holds the alternatives: the plain text first, then
		// the HTML. The attachments follow in the order listed.
		Multipart bodies=(Multipart)mixed.getBodyPart(0).getContent();
		assertEquals("Plain report", bodies.getBodyPart(0).getContent());
		String html=(String)bodies.getBodyPart(1).getContent();
		assertTrue(html.contains("Rich") && html.contains("src=\"data:image/png;base64,AQID\""), html);
		assertEquals("notes.txt", mixed.getBodyPart(1).getFileName());
		assertEquals("the notes", mixed.getBodyPart(1).getContent());
		assertEquals("dot.png", mixed.getBodyPart(2).getFileName());
	}

	@Test
	void htmlFileBecomesPdf() throws Exception {
		// The image is written before report.html, so it already exists when the dispatcher picks
		// up the HTML.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("docs/dot.png").toFile());
		Files.writeString(dir.resolve("docs/report.html"), "<html><head><style>.alert, .note { color: red; font-size: 16px; } .big { font-size: 14pt; color: #00ff00; }</style>"
				+"</head><body><h1 class=\"alert\">Alarm Report</h1><p class=\"big\">All zones</p><p class=\"note\">Note</p><table><tr><td>North</td><td>Open</td></tr></table>"
				+"<img src=\"dot.png\"></body></html>");
		Stands.waitForFile(dir.resolve("docs/report.html.done"));
		String pdf=pdfText(Files.readAllBytes(dir.resolve("docs/report.html.pdf")));
		assertTrue(pdf.contains("/Subtype /Image"), "image");
		// Red and green become the PDF fill colours "1 0 0 rg" and "0 1 0 rg". 16px converts to 12
		// points (16 × 0.75), and 14pt stays 14. The selector group gives .note the same red as
		// .alert.
		for(String s:new String[] {"1 0 0 rg", "0 1 0 rg", " 12 Tf", " 14 Tf", "(Alarm Report)", "(All zones)", "(Note)", "(North)", "(Open)"})
			assertTrue(pdf.contains(s), s);
		// A vendor property is no FO attribute name, so the document can't be converted.
		Files.writeString(dir.resolve("docs/rounded.html"), "<html><body><p style=\"-webkit-border-radius: 3px\">Round</p></body></html>");
		Stands.waitForFile(dir.resolve("docs/rounded.html.error"));
	}

	/** The PDF with its compressed streams inflated. */
	static String pdfText(byte[] pdf) throws Exception {
		// ISO-8859-1 maps each byte to one char, so offsets found in raw are byte offsets into
		// pdf.
		String raw=new String(pdf, "ISO-8859-1");
		StringBuilder sb=new StringBuilder(raw);
		// For each "stream\n" keyword, the 7 characters are skipped and the span up to the next
		// "endstream" is inflated. Spans that are not deflate data throw and are skipped.
		for(int i=raw.indexOf("stream\n"); i>=0; i=raw.indexOf("stream\n", i+1)) {
			int end=raw.indexOf("endstream", i);
			try(InflaterInputStream in=new InflaterInputStream(new ByteArrayInputStream(pdf, i+7, end-i-7))) {
				ByteArrayOutputStream out=new ByteArrayOutputStream();
				in.transferTo(out);
				// The inflated text is appended after the raw text, so searches see both the page
				// content and the plain PDF objects such as /Subtype.
				sb.append(out.toString("ISO-8859-1"));
			} catch(IOException e) { }
		}
		return sb.toString();
	}
}
