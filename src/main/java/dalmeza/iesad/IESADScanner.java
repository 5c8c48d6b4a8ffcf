/*
 * Shows the modem names found by a scan in a small window. main first takes the single-instance
 * port, ending any copy already running, then calls Utility.copyCommsLibs and builds the frame on
 * the event thread. Building the frame starts a background thread that creates an SMSEngine with
 * "*". The static log method feeds a capped text buffer, which is shown in the read-only area and
 * also sent to the logger. textArea and the logger must both be set before that thread starts,
 * since log uses them.
 */
package dalmeza.iesad;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modem Display/Scan Tool
 */
public class IESADScanner implements Runnable {

	public final static int PORT=47047;

	public static AppLockPort appLock;

	private static Logger log;
	private JFrame frmIESADScanner;

	public static Thread kicker;
	public static StringBuilder curText=new StringBuilder();
	public static JTextArea textArea;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Taken before the logger exists; didKill tells whether a running instance had to be told
		// to quit.
		appLock=new AppLockPort(PORT);
		log = LogManager.getLogger(IESADScanner.class);
		if (appLock.didKill)
			log.info("Killed Previous instance.");
		log.info("IES Alerter Dispatch Modem Scanner started at " + (new Date()));

		Utility.copyCommsLibs(log);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				IESADScanner window = new IESADScanner();
				window.frmIESADScanner.setVisible(true);
			}
		});
	}

	/**
	 * Create the application.
	 */
	public IESADScanner() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		log.info("initialize()");
		Font tFont=new Font("Tahoma", Font.PLAIN, 11);
		frmIESADScanner = new JFrame();
		frmIESADScanner.setResizable(false);
		frmIESADScanner.setFont(tFont);
		frmIESADScanner.setIconImage(Toolkit.getDefaultToolkit().getImage("images/ies-ad-scan.dta"));
		frmIESADScanner.setTitle("IES Alerter Dispatch Modem Scan Tool");
		frmIESADScanner.setBounds(100, 100, 450, 250);
		frmIESADScanner.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frmIESADScanner.getContentPane().setLayout(null);
		
		addLabel(tFont,"<html>Add name(s) from the list below to the <b>Modem detection List</b> field (comma seperated) in the setttings application to enable this modem for SMS dispatch.</html>",
			10,7,414,30);
		addLabel(tFont,"<html><b><i>Detected Modem Names:</i></b></html>",10,46,414,30,JLabel.LEFT,"");

		// The 5000 rows only set the preferred size inside the scroll pane; the pane's bounds fix
		// what is visible.
		textArea = new JTextArea(5000,20);
		JScrollPane scrollPane = new JScrollPane(textArea);
		textArea.setEditable(false);
		scrollPane.setBounds(10, 70, 424, 144);
		frmIESADScanner.getContentPane().add(scrollPane);
		kicker = new Thread(this);
		kicker.start();
	}

	// Adds a label to the form
	private JLabel addLabel(Font tfont,String text,int x,int y,int w,int h,int align,String tooltip) {
		JLabel t=new JLabel(text);
		t.setFont(tfont);
		t.setHorizontalAlignment(align);
		t.setBounds(x, y, w, h);
		if(tooltip!=null) {
			t.setToolTipText(tooltip);
		}
		frmIESADScanner.getContentPane().add(t);
		return t;
	}
	
	// Adds a right-aligned text label to the form
	private JLabel addLabel(Font tfont,String text,int x,int y,int w,int h) {
		return addLabel(tfont,text,x,y,w,h,JLabel.RIGHT,"");
	}

	// Adds a plain text label at the given position
	public void addEdit(int x,int y,int w,int h,String t) {
		JLabel a = new JLabel();
		a.setBounds(x, y, w, h);
		frmIESADScanner.getContentPane().add(a);
		a.setText(t);
	}

	// Append text to displayed and logging stream
	public static void log(String s) {
		// Keeps the buffer near 32768 characters by dropping its oldest text: at 33000 the first
		// 232 are deleted before the new line is added.
		if(curText.length()>32768) {
			curText.delete(0,curText.length()-32768);
		}
		curText.append(s+"\n");
		// The text is copied here so the event thread gets a fixed snapshot, not the builder that
		// later calls keep changing.
		String text=curText.toString();
		EventQueue.invokeLater(() -> textArea.setText(text));
		log.info(s);
	}

	@Override
	public void run() {
		log("");
		new SMSEngine("*");
	}
}
