/*
 * Sends messages through GreenMail's SMTP port to the alerts account, then calls MAILEngine's two
 * readers in this JVM. receive must save the body and attachment of each message as files in a
 * folder and mark them seen. receiveMail, which reads its host, account and password from static
 * fields, must print the subjects of unseen messages.
 */
package dalmeza.iesad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Flags;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * MAILEngine's readers against the stand-in's inbox: receive over IMAP, receiveMail over IMAPS.
 */
class MailReceiveTest {

	@Test
	void receiveSavesThePartsOfUnreadMessagesAndMarksThemSeen() throws Exception {
		GreenMail mail=Stands.mail();
		// The message goes to the alerts account from Bob and carries a PDF attachment.
		GreenMailUtil.sendAttachmentEmail("alerts@mailer.example", "bob@mailer.example", "Weekly report", "see the file",
				"%PDF report".getBytes(), "application/pdf", "report.pdf", "report", Stands.SMTP);
		Path dir=Stands.ROOT.resolve("target/run-receive");
		// The folder is emptied first, so files from an earlier run cannot satisfy the assertions.
		FileUtils.deleteDirectory(dir.toFile());
		Files.createDirectories(dir);
		MAILEngine.receive("127.0.0.1", "alerts@mailer.example", "secret", dir.toString(), true);
		// The saved name is the sender and subject. The body gets .txt, and the attachment adds
		// its subtype to that name.
		assertEquals("see the file", Files.readString(dir.resolve("bob@mailer.example: Weekly report.txt")));
		// The extension is the subtype as the part gives it; the stand-in spells it in capitals.
		assertEquals("%PDF report", Files.readString(dir.resolve("bob@mailer.example: Weekly report.txt.PDF")));
		// The server is shared, so every message in the inbox must be seen, including those of
		// other tests.
		for(StoredMessage m:mail.getManagers().getImapHostManager()
				.getInbox(mail.getUserManager().getUser("alerts@mailer.example")).getMessages())
			assertTrue(m.isSet(Flags.Flag.SEEN));
	}

	@Test
	void receiveMailPrintsTheSubjectsOfUnseenMessages() throws Exception {
		Stands.mail();
		GreenMailUtil.sendTextEmail("alerts@mailer.example", "bob@mailer.example", "Gate 3 alarm", "open", Stands.SMTP);
		// receiveMail takes no arguments, so these fields must be set before it is called.
		MAILEngine.msh="127.0.0.1";
		MAILEngine.maa="alerts@mailer.example";
		MAILEngine.map="secret";
		PrintStream out=System.out;
		ByteArrayOutputStream printed=new ByteArrayOutputStream();
		// Standard output is swapped to capture what receiveMail prints, and the finally block
		// restores it for the rest of the run.
		System.setOut(new PrintStream(printed, true));
		try {
			MAILEngine.receiveMail();
		} finally {
			System.setOut(out);
		}
		// (?s) lets .* span lines. The total is only required to be at least one, since the inbox
		// may also hold other tests' messages.
		assertTrue(printed.toString().matches("(?s)Total Messages:- [1-9].*Mail Subject:- Gate 3 alarm\n.*"), printed.toString());
	}
}
