/*
 * Edits the seven settings held in conf/settings.csv as one line of values split by ';'. The
 * values fill seven fields on a fixed-layout form, and the button writes them back in the same
 * order, shows a dialog and exits. main takes its own lock port, different from the scanner's,
 * before it starts logging and builds the frame on the event thread.
 */
package dalmeza.iesad;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * IES Alerter Dispatch settings tool
 *
 */
public class IESADSettings {

	public final static int PORT=47049;
	
	public static AppLockPort appLock;
	
	private static Logger log;
	private JFrame frmIesAlerterDispatch;
	private JTextField mtl;
	private JTextField stf;
	private JTextField msh;
	private JTextField maa;
	private JTextField map;
	private JTextField mtf;
	private JTextField dtf;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// If another settings window is open, it is told to quit and this one takes over the port.
		appLock=new AppLockPort(PORT);
		log = LogManager.getLogger(IESADSettings.class);
		log.info("IESADSettings started at " + (new Date()));

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				IESADSettings window = new IESADSettings();
				window.frmIesAlerterDispatch.setVisible(true);
			}
		});
	}

	/**
	 * Create the application.
	 */
	public IESADSettings() {
		initialize();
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
		frmIesAlerterDispatch.getContentPane().add(t);
		return t;
	}

	// Adds a text editable single line text field to the form
	public JTextField addEdit(int x,int y,int w,int h,String t) {
		JTextField a = new JTextField();
		a.setBounds(x, y, w, h);
		frmIesAlerterDispatch.getContentPane().add(a);
		// Ten columns only affect the preferred size; the bounds set above decide the width.
		a.setColumns(10);
		a.setText(t);
		return a;
	}
	
	// Adds a text editable single line text field to the form (for passwords)
	public JPasswordField addPassword(int x,int y,int w,int h,String t) {
		JPasswordField a = new JPasswordField();
		a.setBounds(x, y, w, h);
		frmIesAlerterDispatch.getContentPane().add(a);
		a.setColumns(10);
		a.setText(t);
		return a;
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		log.info("initialize()");
		Font tFont=new Font("Tahoma", Font.PLAIN, 11);
		String settings=FileOps.readTextFileNoError("conf/settings.csv");
		settings=Strings.remove_characters(settings,"\n\r\t");
		// Padding guarantees at least seven fields after the split
		settings+="; ; ; ; ; ; ; ";
		// With "a;b" in the file, items[2] to items[6] are single spaces, shown as such and
		// written back unless cleared. A value containing ';' would split in two and shift every
		// later field.
		String[] items=settings.split(";");
		frmIesAlerterDispatch = new JFrame();
		frmIesAlerterDispatch.setResizable(false);
		frmIesAlerterDispatch.setFont(tFont);
		frmIesAlerterDispatch.setIconImage(Toolkit.getDefaultToolkit().getImage("images/ies-ad-setup.dta"));
		frmIesAlerterDispatch.setTitle("IES Alerter Dispatch Setup");
		frmIesAlerterDispatch.setBounds(100, 100, 480, 270);
		// Closing the window instead of pressing the button exits without saving anything.
		frmIesAlerterDispatch.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With no layout manager, every component is placed by its own setBounds call.
		frmIesAlerterDispatch.getContentPane().setLayout(null);
		
		addLabel(tFont,"Modem Detection List:",10,13,150,14,JLabel.RIGHT,"This is a comma separated list of modem identifier strings which will identify modems to use for SMS transmission.");
		addLabel(tFont,"SMS Transfer Folder:",10,37,150,14,JLabel.RIGHT,"This is the location of the folder which is used for the SMS transfer queue.");

		addLabel(tFont,"Mail SMTP Host:",10,62,150,14,JLabel.RIGHT,"This is the host name of the SMTP mail server to use for mail transmission.");
		addLabel(tFont,"Mail Account Address:",10,87,150,14,JLabel.RIGHT,"This is the mail account to use for mail transmission.");
		addLabel(tFont,"Account Password:",10,112,150,14,JLabel.RIGHT,"This is the password for the above mail account.");
		addLabel(tFont,"Mail Transfer Folder:",10,137,150,14,JLabel.RIGHT,"This is the location of the folder which is used for the mail transfer queue.");
		addLabel(tFont,"Document Translate Folder:",10,162,150,14,JLabel.RIGHT,"This is the location of the folder which is used for the document translation queue.");
		
		// The index order here must match the write order in the button handler, or values land in
		// the wrong fields on the next load.
		mtl=addEdit(170,10,290,20,items[0]);
		stf=addEdit(170,35,290,20,items[1]);
		msh=addEdit(170,60,203,20,items[2]);
		maa=addEdit(170,85,160,20,items[3]);
		// Masked on screen only; its text is saved in the same line as the others.
		map=addPassword(170,110,86,20,items[4]);
		mtf=addEdit(170,135,290,20,items[5]);
		dtf=addEdit(170,160,290,20,items[6]);
		
		JButton btnUpdateSettings = new JButton("Update Settings");
		btnUpdateSettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				FileOps.writeToFile(
						"conf/settings.csv",mtl.getText()+";"+stf.getText()+";"+msh.getText()+";"+maa.getText()+";"
						+map.getText()+";"+mtf.getText()+";"+dtf.getText());
				// The dialog is modal, so the exit below waits until the user dismisses it.
				JOptionPane.showMessageDialog(null,"Setting Updated.","IES Alerter Dispatch",JOptionPane.INFORMATION_MESSAGE);
				log.info("Updated settings.");
				// Exiting also frees the lock port.
				System.exit(0);
			}
		});
		btnUpdateSettings.setBounds(298, 194, 126, 23);
		frmIesAlerterDispatch.getContentPane().add(btnUpdateSettings);
	}
}
