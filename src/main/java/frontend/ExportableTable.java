package frontend;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A table whose rows can be exported, with the headers, as a tab-separated text file: right
 * click and choose "Export table". Every model column is kept.
 */
public class ExportableTable extends JTable {

	private static final long serialVersionUID = 1L;

	/**
	 * @param columns the columns the caller singles out; all columns are shown and exported
	 */
	public ExportableTable(TableModel model, int[] columns) {
		super(model);
		JPopupMenu menu = new JPopupMenu();
		JMenuItem export = new JMenuItem("Export table");
		export.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setDialogTitle("Export table as tab-separated text");
				// A cancelled dialog writes nothing.
				if (fc.showSaveDialog(ExportableTable.this) != JFileChooser.APPROVE_OPTION) return;
				try {
					exportTable(fc.getSelectedFile());
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(ExportableTable.this, "Could not write " + fc.getSelectedFile() + ": " + ex.getMessage());
				}
			}
		});
		menu.add(export);
		setComponentPopupMenu(menu);
	}

	/** Writes the headers and rows as tab-separated text. */
	public void exportTable(File file) throws IOException {
		PrintWriter out = new PrintWriter(file);
		TableModel model = getModel();
		// The header row: a tab goes before every column but the first, so no line ends with a
		// tab.
		for (int c = 0; c < model.getColumnCount(); c++) out.print((c > 0 ? "\t" : "") + model.getColumnName(c));
		out.println();
		for (int r = 0; r < model.getRowCount(); r++) {
			for (int c = 0; c < model.getColumnCount(); c++) {
				Object v = model.getValueAt(r, c);
				// Null cells are written as empty fields. Other values are written with toString,
				// unquoted.
				out.print((c > 0 ? "\t" : "") + (v == null ? "" : v));
			}
			out.println();
		}
		// PrintWriter does not throw on write failures. checkError after close reports them, so a
		// partial file still gives an IOException.
		out.close();
		if (out.checkError()) throw new IOException("write error");
	}
}
