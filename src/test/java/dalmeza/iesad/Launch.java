package dalmeza.iesad;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * Test program: Launch TOOL MILLIS [VALUES...] runs the tool's main, waits, then prints each label
 * and text field of its window as "Type: text". With values, it then fills the text fields with
 * them in order, presses the window's button and closes the dialog that follows.
 */
public class Launch {
	static int field=0;

	public static void main(String[] args) throws Exception {
		Class.forName("dalmeza.iesad."+args[0]).getMethod("main", String[].class).invoke(null, (Object)new String[0]);
		Thread.sleep(Long.parseLong(args[1]));
		EventQueue.invokeAndWait(() -> {
			for(Frame f:Frame.getFrames()) visit(f, args);
			System.out.println("End of window.");
			if(args.length>2) new Timer(300, e -> {
				for(Window w:Window.getWindows()) if(w instanceof JDialog) w.dispose();
			}).start();
		});
		if(args.length>2) for(Frame f:Frame.getFrames()) press(f);
	}

	static void visit(Container c, String[] args) {
		for(Component k:c.getComponents()) {
			if(k instanceof JLabel) System.out.println("JLabel: "+((JLabel)k).getText());
			if(k instanceof JTextComponent) {
				System.out.println(k.getClass().getSimpleName()+": "+((JTextComponent)k).getText());
				if(k instanceof JTextField && args.length>2+field) ((JTextField)k).setText(args[2+field++]);
			}
			if(k instanceof Container) visit((Container)k, args);
		}
	}

	static void press(Container c) {
		for(Component k:c.getComponents()) {
			if(k instanceof AbstractButton) EventQueue.invokeLater(((AbstractButton)k)::doClick);
			else if(k instanceof Container) press((Container)k);
		}
	}
}
