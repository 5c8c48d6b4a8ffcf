package dalmeza.iesad;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Test helpers: the stand-in mail server (GreenMail, in this JVM) and modem (stubs/Modem.java on a
 * pseudo-terminal), and the tools started as programs of their own.
 */
class Stands {
	static final Path ROOT=Paths.get("").toAbsolutePath();
	static final ServerSetup SMTP=new ServerSetup(3025, "127.0.0.1", "smtp");
	static GreenMail mail;

	static synchronized GreenMail mail() throws IOException {
		if(mail==null) {
			// The IMAPS client trusts the stand-in's certificate, which GreenMail's key store holds.
			Path store=ROOT.resolve("target/greenmail-test.p12");
			try(InputStream in=GreenMail.class.getResourceAsStream("/greenmail.p12")) {
				Files.copy(in, store, StandardCopyOption.REPLACE_EXISTING);
			}
			System.setProperty("javax.net.ssl.trustStore", store.toString());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			mail=new GreenMail(new ServerSetup[] {SMTP, new ServerSetup(143, "127.0.0.1", "imap"),
					new ServerSetup(993, "127.0.0.1", "imaps")});
			mail.setUser("alerts@mailer.example", "alerts@mailer.example", "secret");
			mail.start();
		}
		return mail;
	}

	/**
	 * A fresh working directory holding what the tools read from theirs, its settings naming three
	 * queue folders under it.
	 */
	static Path workDir(String name, String modems, String password) throws IOException {
		Path dir=ROOT.resolve("target/run-"+name);
		FileUtils.deleteDirectory(dir.toFile());
		Files.createDirectories(dir.resolve("lib/fop/fop/conf"));
		FileUtils.copyDirectory(ROOT.resolve("conf").toFile(), dir.resolve("conf").toFile());
		Files.copy(ROOT.resolve("lib/fop/fop/conf/fop.xconf"), dir.resolve("lib/fop/fop/conf/fop.xconf"));
		Files.writeString(dir.resolve("conf/mail.properties"), "mail.smtp.port=3025\n");
		Files.writeString(dir.resolve("conf/settings.csv"), modems+";"+dir+"/sms;127.0.0.1;alerts@mailer.example;"
				+password+";"+dir+"/mail;"+dir+"/docs");
		return dir;
	}

	/** Starts the modem stand-in at dir/tty, with stubs/messages.txt as its store; waits until it is ready. */
	static Process modem(Path dir) throws Exception {
		Files.createDirectories(dir);
		Process p=new ProcessBuilder("socat", "pty,raw,echo=0,link="+dir.resolve("tty"),
				"EXEC:java "+ROOT.resolve("stubs/Modem.java")+" E1752 "+ROOT.resolve("stubs/messages.txt")+" "+dir.resolve("sent.txt"))
				.redirectErrorStream(true).redirectOutput(dir.resolve("modem.out").toFile()).start();
		waitFor(dir.resolve("modem.out"), "ready");
		return p;
	}

	/** Runs java with the test class path in dir, the modem port at tty; the output goes to dir/out. */
	static Process start(Path dir, String out, Path tty, String... args) throws IOException {
		List<String> cmd=new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dgnu.io.rxtx.SerialPorts="+tty));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve(out).toFile()).start();
	}

	/** The file's text once it holds the text; fails after 30 s. */
	static String waitFor(Path file, String text) throws Exception {
		for(int i=0; i<300; i++) {
			String s=FileOps.readTextFileNoError(file.toString());
			if(s.contains(text)) return s;
			Thread.sleep(100);
		}
		fail(file+" never held: "+text+"\n"+FileOps.readTextFileNoError(file.toString()));
		return null;
	}

	static void waitForFile(Path file) throws Exception {
		for(int i=0; i<300 && !Files.exists(file); i++) Thread.sleep(100);
		if(!Files.exists(file)) fail(file+" never appeared");
	}
}
