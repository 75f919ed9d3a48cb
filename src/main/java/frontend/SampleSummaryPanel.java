/*
 * Shows the summary statistics of one sample in a Swing panel, with the sample name in a read-only
 * field at the top and a table of read sets in the centre. The constructor records the project
 * type, and init builds the fixed layout. No table exists until refresh is handed a sample; it
 * then calls initCenterBox, which builds a table over one of two inner table models. Both models
 * read cell text on demand from summary maps held by the project and keyed by read set, so
 * refreshing the same sample only needs a data-change event. ColorRenderer shades rows in pairs
 * and shortens text that is too long, adding a tooltip.
 */
package frontend;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.View;

public class SampleSummaryPanel extends JPanel {

	private static final long serialVersionUID = -3019204777858705263L;

	/**
	 * The table models cast this to the project class that matches type, so each model only works
	 * when the project type agrees with it.
	 */
	private AnalysisProject<?,?> project;

	private Reference reference;
	// The selected reference genome object is stored here.
	private Sample sample;
	// The selected sample is stored here.

	private boolean showHeatMap = true;

	private JPanel   centerBox;
	private JLabel   referenceLabel;
	private Box      heatMapBox;
	private Box      tableBox;
	private Box      summaryBox;
	private JScrollPane tablePane;

	private Box   summaryOptionBox;

	private BisulfiteSampleSummaryTableModel bisulfiteTableModel;
	private OxBisSampleSummaryTableModel oxBSTableModel;
	private JLabel sampleLabel;
	private JTextField sampleNameField;
	/**
	 * Set by the constructor to "oxBS" or "Bisulfite" and compared in initCenterBox to choose
	 * which model and table to build; it is left unset for any other project type.
	 */
	private String type;
	/**
	 * type1 and type2 feed the oxBS column headers through the identifier lookups; type2 stays
	 * empty unless the project is oxBS.
	 */
	private String type1;
	private String type2;

	SampleSummaryPanel(AnalysisProject<?, ?> project,
			Dimension defaultTabDimension)
	{
		super(new BorderLayout());

		this.project = project;
		type1 = project.getType1();
		type2 = ""; // overridden if oxBS type

		// Only the oxBS branch casts to OxBisAnalysisProject and reads a second type name, so that
		// cast runs only for projects that report the oxBS type.
		if (project.getProjectType().equals("oxBS")) {

			this.project =
				    new OxBisAnalysisProject(null, null);
			this.project = project;
			type = "oxBS";
			type2 = ((OxBisAnalysisProject) project).getType2();
		}
		else if (project.getProjectType().equals("Bisulfite")) {

			this.project =
				    new BisulfiteAnalysisProject(null, null);
			this.project = project;
			type = "Bisulfite";
		}

		this.setPreferredSize(defaultTabDimension);

		init();
	}

	/**
	 * Builds the parts that never change: the sample-name row at NORTH and an empty vertical
	 * summaryBox in the centre, which initCenterBox later fills.
	 */
	private void init() {

		JPanel generalData = new JPanel();

		sampleNameField = new JTextField();
		sampleNameField.setEditable(false);

		sampleLabel = new JLabel(" Sample ");

		generalData.add(sampleLabel);
		generalData.add(sampleNameField);

		generalData.setMaximumSize(new Dimension(800, 400));

		// All of the fonts for the components contained inside the generalData
		// panel set here by looping over the components themselves
		for(Component c : generalData.getComponents() ) {
			c.setFont( new Font( "SansSerif", Font.PLAIN, 20 ) );
		}
		// This is the panel that is contained in the NORTH section of the
		// window.

		add(generalData, BorderLayout.NORTH);

		centerBox = new JPanel(new BorderLayout());

		summaryOptionBox   = Box.createHorizontalBox();

		JLabel optionLabel = new JLabel("Show methylation profiles as: ");
		summaryOptionBox.add(optionLabel);

		// The option box currently offers only "Heatmap".
		JComboBox<String> optionBox = new JComboBox<String>
		(new DefaultComboBoxModel<String>(new String[] {"Heatmap"}));

		optionBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Acts only when the selection disagrees with showHeatMap, swapping tablePane and
				// heatMapBox inside summaryBox; validate recomputes the layout before the repaint.
				// For example, with showHeatMap true and any other item selected, heatMapBox is
				// removed, tablePane is added and the flag becomes false.
				if (showHeatMap != ((JComboBox<?>) e.getSource()).getSelectedItem().equals("Heatmap")) {

					if (((JComboBox<?>) e.getSource()).getSelectedItem().equals("Heatmap")) {
						summaryBox.remove(tablePane);
						summaryBox.add(heatMapBox);
						summaryBox.validate();
						SampleSummaryPanel.this.repaint();
					}
					else {
						summaryBox.remove(heatMapBox);
						summaryBox.add(tablePane);
						summaryBox.validate();
						SampleSummaryPanel.this.repaint();

					}

					// The flag is updated after the swap, so the next event is compared against
					// what is actually shown.
					showHeatMap = ((JComboBox<?>) e.getSource()).getSelectedItem().equals("Heatmap");
				}
			}
		});
		optionBox.setMaximumSize(new Dimension(100,40));
		summaryOptionBox.add(optionBox);
		summaryOptionBox.add(Box.createHorizontalGlue());


		// initCenterBox empties and refills this box, and refresh checks its component count to
		// tell whether a table has been built yet.
		summaryBox = Box.createVerticalBox();


		centerBox.add(summaryBox, BorderLayout.CENTER);
		centerBox.setAlignmentX(Component.LEFT_ALIGNMENT);

		add(centerBox, BorderLayout.CENTER);

	}

	/**
	 * Needs sample and type to be set first, so it is called only from refresh after the sample is
	 * stored. If the sample has no read sets, nothing is added and summaryBox stays empty, which
	 * makes the next refresh rebuild even for the same sample.
	 */
	private void initCenterBox() {


		sampleNameField.setText(sample.getName());

		summaryBox.removeAll();

		if (type.equals("Bisulfite")) {

			// The model is created even when there are no read sets, so the update branch of
			// refresh always finds a model for the current type.
			bisulfiteTableModel = new BisulfiteSampleSummaryTableModel((BisulfiteSample) sample);

			// Create the table model and table and add them to the panel.
			if (((BisulfiteSample) sample).getAllReadSets().size() > 0) {

				heatMapBox = Box.createVerticalBox();
				tableBox   = Box.createVerticalBox();

				JTable table = new ExportableTable(bisulfiteTableModel, new int[] {0, 1, 2});

				// Each column gets its own ColorRenderer, looked up by column name, so the names
				// in colnames must be unique.
				for (int i = 0; i < bisulfiteTableModel.getColumnCount(); i++) {
					table.getColumn(bisulfiteTableModel.getColumnName(i)).setCellRenderer(new ColorRenderer());
				}

				tablePane = new JScrollPane(table);
				summaryBox.add(tablePane);

			}

		}

		else if (type.equals("oxBS")) {
			// The oxBS model gives two rows per read set, one for each type name, so the rows go
			// through the same pairwise shading in ColorRenderer.
			oxBSTableModel = new OxBisSampleSummaryTableModel((OxBisSample) sample);

			// Create the table model and table and add them to the panel.
			if (((OxBisSample) sample).getAllReadSets().size() > 0) {

				heatMapBox = Box.createVerticalBox();
				tableBox   = Box.createVerticalBox();

				JTable table = new ExportableTable(oxBSTableModel, new int[] {0, 1, 2, 3});

				for (int i = 0; i < oxBSTableModel.getColumnCount(); i++) {
					table.getColumn(oxBSTableModel.getColumnName(i)).setCellRenderer(new ColorRenderer());
				}

				tablePane = new JScrollPane(table);
				summaryBox.add(tablePane);


			}
		}

	}


	/**
	 * A new sample, or one shown before it had read sets, rebuilds the whole centre area. Passing
	 * the same sample again only tells the existing table model to re-read its data. The reference
	 * is cast to the type that matches the sample type.
	 */
	public void refresh(Sample sample, Reference reference) {

		// The sample is compared by identity, not by equals. An equal but distinct sample object
		// therefore triggers a full rebuild, and so does an empty summaryBox left by a sample
		// without read sets.
		if (sample != this.sample || summaryBox.getComponentCount() == 0) {
			if (sample.getSampleType().equals("Bisulfite")) {
				this.sample = (BisulfiteSample) sample;
				this.reference = (BisulfiteReference) reference;
			}
			if (sample.getSampleType().equals("oxBS")) {
				this.sample = (OxBisSample) sample;
				this.reference = (OxBisReference) reference;

			}

			initCenterBox();
		}
		else {
			if (sample.getSampleType().equals("Bisulfite")) {

				bisulfiteTableModel.fireTableDataChanged();
			}
			if (sample.getSampleType().equals("oxBS")) {

				oxBSTableModel.fireTableDataChanged();
			}
		}

		// getParent is called without a check, so the panel must already sit in a container before
		// refresh is used.
		getParent().validate();
		repaint();
	}




	/**
	 * Gives one row per read set of a bisulfite sample: column 0 is the reference name and the
	 * other columns are strings taken from the project's bisulfite summary map.
	 */
	public class BisulfiteSampleSummaryTableModel extends AbstractTableModel {

		/**
		 * Auto generated Serial UID
		 *
		 */
		private static final long serialVersionUID = -5200088202345119134L;

		String[] colnames = {"Reference", "# Reads loaded", "# Reads filtered out", "# Reads exported", "Mean (5mC + 5hmC) level", "Standard deviation", "Mean conversion rate", "Analysis time"};

		BisulfiteSample sample;

		public BisulfiteSampleSummaryTableModel(BisulfiteSample sample) {
			this.sample = sample;
		}

		@Override
		public String getColumnName(int column) {
			return colnames[column];
		}

		@Override
		public Class<String> getColumnClass(int c) { return String.class; }

		@Override
		public int getColumnCount() {
			return colnames.length;
		}

		@Override
		public int getRowCount() {
			// The count is read from the sample on every call, so read sets added later appear
			// after fireTableDataChanged.
			return sample.getAllReadSets().size();
		}


		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {

			ReadSet currentReadSet = new ReadSet();

			currentReadSet = sample.getAllReadSets().get(rowIndex);

			switch (columnIndex) {
			case 0:
				BisulfiteReference obr = currentReadSet.getBisulfiteReference();
				return obr.getName();
			case 1:
				// Each statistic column c from 1 to 7 reads the second entry of row c + 1 of the
				// read set's summary array; for example, column 4 reads [5][1]. A missing map, or
				// a read set not yet in it, gives an empty string, so the table can be shown
				// before results exist.
				if(((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap() != null &&
				((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
					return ((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().get(currentReadSet)[2][1];
				}
				return "";
			case 2:
				if(((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap() != null &&
						((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
					return ((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().get(currentReadSet)[3][1];
				}
					return "";
			case 3:
				if(((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap() != null &&
						((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
					return ((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().get(currentReadSet)[4][1];
				}
				return "";
			case 4:
				if(((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap() != null &&
				((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
					return ((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().get(currentReadSet)[5][1];
				}
					return "";
			case 5:
				if(((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap() != null &&
						((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
					return ((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().get(currentReadSet)[6][1];
				}
				return "";
			case 6:
				if(((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap() != null &&
				((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
					return ((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().get(currentReadSet)[7][1];
				}
					return "";
			case 7:
				if(((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap() != null &&
						((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
					return ((BisulfiteAnalysisProject) project).getBisulfiteSummaryDataMap().get(currentReadSet)[8][1];
				}
				return "";
			// Any column past the header list shows its own index.
			default:
				return columnIndex;
			}
		}

	}


	/**
	 * Renders every cell in both tables. It shades rows in groups of two and, when text is wider
	 * than the cell, cuts it and adds "..." with the full text as a tooltip.
	 */
	public class ColorRenderer extends DefaultTableCellRenderer
	{

		public static final int       PREELIPSES  = 1;
		public static final int       POSTELIPSES = 2;
		private int elipsesType = POSTELIPSES;

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			JLabel label = (JLabel) super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);

			// On DefaultTableCellRenderer, setBackground also records the unselected background,
			// so the second super call below keeps this colour; selected rows still get the
			// table's selection colour.
			label.setBackground(Color.WHITE);

			// r rounds the row down to an even number, and shading applies when r is a multiple of
			// 4. So rows 0 and 1 are grey, 2 and 3 are white, and 4 and 5 are grey again; for
			// example, row 5 gives r 4, which is grey, and row 3 gives r 2, which is white. This
			// keeps the two oxBS rows of a read set together.
			int r = row;

			if (row%2 == 1)
			{
				r--;
			}
			if (r%4 == 0 && isSelected == false)
				label.setBackground(new Color(220, 220, 220));

			// i counts how many characters have been dropped from the text.
			int i=0;
			String strValue = value == null ? "" : value.toString();
			int strValueLen = strValue.length();
			View view = null;

			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			if (strValue.length() == 0)
				return this;

			// The usable width is the cell width minus the renderer's insets.
			int width = table.getCellRect(row, column, false).width;
			Insets insets = getInsets();
			width -= insets.left + insets.right;
			// Text that BasicHTML renders carries a View under this key. Its preferred width only
			// decides whether a tooltip is shown, and HTML text is never shortened.
			view = (View) getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);
			if (view != null) {
				int vwidth = (int)view.getPreferredSpan(View.X_AXIS);
				if (width > 0 && vwidth > width)
					setToolTipText(strValue);
				else
					setToolTipText(null);
				return this;
			}

			FontMetrics fm = getFontMetrics(getFont());
			int swidth = fm.stringWidth(strValue);
			// Example: for a usable width of 100 pixels and text 130 pixels wide, characters are
			// dropped from the end one at a time (POSTELIPSES is the default), measuring each
			// candidate with "..." until it fits. If nothing fits, every character is dropped and
			// only "..." remains.
			if (width > 0 && swidth > width)
			{
				String test;
				// Drop characters until the shortened text with ellipses fits the cell
				while (swidth > width && i < strValueLen)
				{
					i++;
					if (elipsesType == PREELIPSES)
						test = "..." + strValue.substring(i);
					else
						test = strValue.substring(0, strValue.length() - i) + "...";
					swidth = fm.stringWidth(test);
				}
				setToolTipText(strValue);
				// The shortened text is built again from the final i, because test does not
				// survive the loop.
				if (elipsesType == PREELIPSES)
					strValue = "..." + strValue.substring(i);
				else
					strValue = strValue.substring(0, strValue.length() - i) + "...";
			} else
				setToolTipText(null);

			this.setText(strValue);

			return this;
		}
	}

	/**
	 * Gives two rows per read set of an oxBS sample, first for type1 and then for type2. The
	 * statistics come from the project's bisulfite map, oxBS map or comparison map, depending on
	 * the column and the row's type.
	 */
	public class OxBisSampleSummaryTableModel extends AbstractTableModel {

		/**
		 * Auto generated Serial UID
		 *
		 */
		private static final long serialVersionUID = -5200088202345119134L;

		/**
		 * The headers are fixed when the model is created, from the panel's type1 and type2. For
		 * example, type1 "Bisulfite" and type2 "oxBS" give "Mean (5mC + 5hmC) level", "Mean 5mC
		 * level" and "Mean 5hmC level".
		 */
		String[] colnames = {"Reference", "Type", "# Reads loaded",
				"# Reads filtered out", "# Reads exported",
				"Mean " + getIdentifierforTable(type1) + " level",
				"Mean " + getIdentifierforTable(type2) + " level",
				"Mean " + getOppositeIdentifierforTable(type2) + " level",
				"Standard deviation", "Mean conversion rate", "Analysis time"};

		OxBisSample sample;

		public OxBisSampleSummaryTableModel(OxBisSample sample) {
			this.sample = sample;
		}

		@Override
		public String getColumnName(int column) {
			return colnames[column];
		}

		@Override
		public Class<String> getColumnClass(int c) { return String.class; }

		@Override
		public int getColumnCount() {
			return colnames.length;
		}

		@Override
		public int getRowCount() {
			// Twice the number of read sets, because each read set has one row per type name.
			return (sample.getAllReadSets().size() * 2);
		}


		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {

			String t1 = ((OxBisAnalysisProject) project).getType1();
			String t2 = ((OxBisAnalysisProject) project).getType2();

			String entryType = ((OxBisAnalysisProject) project).getType1();

			// Odd rows belong to type2. Example: row 5 is odd, so entryType becomes type2 and rs
			// goes from 4 to 2 after halving, while row 4 is type1 and also reaches read set 2.
			int rs =rowIndex;
			if (rowIndex%2 == 1) {
				entryType =
						((OxBisAnalysisProject) project).getType2();
				rs--;
			}

			rs /= 2; //round down

			ReadSet currentReadSet = new ReadSet();

			currentReadSet = sample.getAllReadSets().get(rs);

			switch (columnIndex) {
			case 0:
				OxBisReference obr = currentReadSet.getoxBSReference();
				return obr.getName();
			case 1:
				return entryType;
			case 2:
				// Columns 2 to 4 read rows 2 to 4 of the summary array; type1 rows use the
				// bisulfite map and type2 rows use the oxBS map.
				if (entryType.equals(t1)) {
					if (((OxBisAnalysisProject) project).
							getBisulfiteSummaryDataMap() != null &&
							((OxBisAnalysisProject) project).
							getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
						return ((OxBisAnalysisProject) project).
								getBisulfiteSummaryDataMap().get(currentReadSet)[2][1];
					}
					return "";
				} else if (entryType.equals(t2)) {
					if(((OxBisAnalysisProject) project).getoxBSSummaryDataMap() != null &&
							((OxBisAnalysisProject) project).getoxBSSummaryDataMap().containsKey(currentReadSet)) {
						return ((OxBisAnalysisProject) project).getoxBSSummaryDataMap().get(currentReadSet)[2][1];
					}
					return "";
				}
			case 3:
				if (entryType.equals(t1)) {
					if (((OxBisAnalysisProject) project).
							getBisulfiteSummaryDataMap() != null &&
							((OxBisAnalysisProject) project).
							getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
						return ((OxBisAnalysisProject) project).
								getBisulfiteSummaryDataMap().get(currentReadSet)[3][1];
					}
					return "";
				} else if (entryType.equals(t2)) {
					if(((OxBisAnalysisProject) project).getoxBSSummaryDataMap() != null &&
							((OxBisAnalysisProject) project).getoxBSSummaryDataMap().containsKey(currentReadSet)) {
						return ((OxBisAnalysisProject) project).getoxBSSummaryDataMap().get(currentReadSet)[3][1];
					}
					return "";
				}
			case 4:
				if (entryType.equals(t1)) {
					if (((OxBisAnalysisProject) project).
							getBisulfiteSummaryDataMap() != null &&
							((OxBisAnalysisProject) project).
							getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
						return ((OxBisAnalysisProject) project).
								getBisulfiteSummaryDataMap().get(currentReadSet)[4][1];
					}
					return "";
				} else if (entryType.equals(t2)) {
					if(((OxBisAnalysisProject) project).getoxBSSummaryDataMap() != null &&
							((OxBisAnalysisProject) project).getoxBSSummaryDataMap().containsKey(currentReadSet)) {
						return ((OxBisAnalysisProject) project).getoxBSSummaryDataMap().get(currentReadSet)[4][1];
					}
					return "";
				}
			// Columns 5 to 7 read rows 8 to 10 of the comparison map, so both rows of a read-set
			// pair show the same three values.
			case 5:
				if(((OxBisAnalysisProject) project).getCompSummaryDataMap() != null &&
						((OxBisAnalysisProject) project).getCompSummaryDataMap().containsKey(currentReadSet)) {
					return ((OxBisAnalysisProject) project).getCompSummaryDataMap().get(currentReadSet)[8][1];
				}
				return "";
			case 6:
				if(((OxBisAnalysisProject) project).getCompSummaryDataMap() != null &&
						((OxBisAnalysisProject) project).getCompSummaryDataMap().containsKey(currentReadSet)) {
					return ((OxBisAnalysisProject) project).getCompSummaryDataMap().get(currentReadSet)[9][1];
				}
				return "";
			case 7:
				if(((OxBisAnalysisProject) project).getCompSummaryDataMap() != null &&
						((OxBisAnalysisProject) project).getCompSummaryDataMap().containsKey(currentReadSet)) {
					return ((OxBisAnalysisProject) project).getCompSummaryDataMap().get(currentReadSet)[10][1];
				}
				return "";
			// Columns 8 to 10 read rows 6 to 8 of the map for the row's type, the same rows the
			// Bisulfite model shows as standard deviation, conversion rate and analysis time.
			case 8:
				if (entryType.equals(t1)) {
					if (((OxBisAnalysisProject) project).
							getBisulfiteSummaryDataMap() != null &&
							((OxBisAnalysisProject) project).
							getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
						return ((OxBisAnalysisProject) project).
								getBisulfiteSummaryDataMap().get(currentReadSet)[6][1];
					}
					return "";
				} else if (entryType.equals(t2)) {
					if(((OxBisAnalysisProject) project).getoxBSSummaryDataMap() != null &&
							((OxBisAnalysisProject) project).getoxBSSummaryDataMap().containsKey(currentReadSet)) {
						return ((OxBisAnalysisProject) project).getoxBSSummaryDataMap().get(currentReadSet)[6][1];
					}
					return "";
				}
			case 9:
				if (entryType.equals(t1)) {
					if (((OxBisAnalysisProject) project).
							getBisulfiteSummaryDataMap() != null &&
							((OxBisAnalysisProject) project).
							getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
						return ((OxBisAnalysisProject) project).
								getBisulfiteSummaryDataMap().get(currentReadSet)[7][1];
					}
					return "";
				} else if (entryType.equals(t2)) {
					if(((OxBisAnalysisProject) project).getoxBSSummaryDataMap() != null &&
							((OxBisAnalysisProject) project).getoxBSSummaryDataMap().containsKey(currentReadSet)) {
						return ((OxBisAnalysisProject) project).getoxBSSummaryDataMap().get(currentReadSet)[7][1];
					}
					return "";
				}
			case 10:
				if (entryType.equals(t1)) {
					if (((OxBisAnalysisProject) project).
							getBisulfiteSummaryDataMap() != null &&
							((OxBisAnalysisProject) project).
							getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
						return ((OxBisAnalysisProject) project).
								getBisulfiteSummaryDataMap().get(currentReadSet)[8][1];
					}
					return "";
				} else if (entryType.equals(t2)) {
					if(((OxBisAnalysisProject) project).getoxBSSummaryDataMap() != null &&
							((OxBisAnalysisProject) project).getoxBSSummaryDataMap().containsKey(currentReadSet)) {
						return ((OxBisAnalysisProject) project).getoxBSSummaryDataMap().get(currentReadSet)[8][1];
					}
					return "";
				}
			// Columns past the header list show their own index, as in the Bisulfite model.
			default:
				return columnIndex;
			}
		}

		/**
		 * Turns a type name into the label used in a column header. The match is exact, and an
		 * unknown name gives an empty string, leaving a header such as "Mean  level".
		 */
		public String getIdentifierforTable(String s) {

			if (s.equals("Bisulfite")) {
				return "(5mC + 5hmC)";
			} else if (s.equals("oxBS")) {
				return "5mC";
			} else if (s.equals("TAB")) {
				return "5hmC";
			} else if (s.equals("fCAB")) {
				return "5mC + 5hmC + 5fC";
			} else if (s.equals("CAB")) {
				return "5mC + 5hmC + 5caC";
			}
			return "";

		}

		/**
		 * The matching here is case-sensitive.
		 */
		public String getOppositeIdentifierforTable(String s) {
			// "Bisulfite" is not listed here, so it falls through to the empty label, like any
			// unknown name.
			if (s.equals("oxBS")) {
				return "5hmC";
			} else if (s.equals("TAB")) {
				return "5mC";
			} else if (s.equals("fCAB")) {
				return "5fC";
			} else if (s.equals("CAB")) {
				return "5caC";
			}
			return "";

		}

	}
}
