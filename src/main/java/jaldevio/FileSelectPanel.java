package jaldevio;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text field with a button that chooses a file or folder for it.
 */
public class FileSelectPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	JTextField inp;

	/**
	 * Adding inp here removes it from any container it was in before. The text field fills the
	 * width and the button sits on the right.
	 */
	public FileSelectPanel(JTextField inp, String title, int mode) {
		super(new BorderLayout());
		this.inp = inp;
		JButton choose = new JButton("...");
		choose.addActionListener(new FileSelectPanel_actionAdapter(this, title, mode));
		add(inp, BorderLayout.CENTER);
		add(choose, BorderLayout.EAST);
	}
}
