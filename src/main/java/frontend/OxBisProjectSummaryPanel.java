/*
 * Shows an oxBS project's summary in a tab: a table with one row per read set, a heatmap pane and
 * a bar pane, each with a chooser and zoom buttons on top. Choosing a heatmap or chart stores the
 * choice in the base class and rebuilds that pane from SVG files. Selecting a table row records
 * the read set and its output folder, from which the bar pane then loads its charts. The first
 * type comes from the application's global settings and the second from the project, and both are
 * set before the choosers and table columns are built from them.
 */
package frontend;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.JSVGScrollPane;

/**
 * The project summary of an oxBS project: the read set table, the heatmaps of both types and of
 * their difference, and for the selected read set the bar charts and histograms of both types
 * and the comparison bar chart (their difference).
 */
public class OxBisProjectSummaryPanel extends ProjectSummaryPanel<OxBisSample, OxBisReference> {

	private static final long serialVersionUID = 1L;

	/**
	 * Chooser-and-zoom rows, built once in the constructor. Each rebuild of a pane removes
	 * everything, so its row is added back at the top every time.
	 */
	private JComponent heatMapOptions, barOptions;

	OxBisProjectSummaryPanel(OxBisAnalysisProject project, Dimension defaultTabDimension, Application app) {
		super(new BorderLayout());
		this.project = project;
		this.app = app;
		setType1(app.getGps().getType1());
		type2 = project.getType2();
		setPreferredSize(defaultTabDimension);
		setShowingHeatMap(getType1() + " Heatmap");
		setShowingBar(getType1() + " Bar Chart");
		initGeneralData();
		// Created only after type2 is set, because the model's column names are built from type2
		// and getType1() when the model is constructed.
		summaryTableModel = new OxBisSummaryTableModel();

		final JComboBox<String> heatMaps = new JComboBox<String>(new String[] {getType1() + " Heatmap", type2 + " Heatmap", "Difference Heatmap"});
		heatMaps.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Index 1 is the second type's heatmap. Index 0 and the difference heatmap (index
				// 2) both pass the first type.
				setShowingHeatMap(heatMapChoice((String) heatMaps.getSelectedItem(), heatMaps.getSelectedIndex() == 1 ? type2 : getType1()));
				initHeatMapPane(false);
			}
		});
		heatMapOptions = options("Show Heatmap: ", heatMaps, createZoomActions(new JButton("-"), "", 1), createZoomActions(new JButton("+"), "", 2));

		final JComboBox<String> bars = new JComboBox<String>(new String[] {getType1() + " Bar Chart", type2 + " Bar Chart", "Comparison Bar Chart"});
		// Adds ten histogram entries after the three charts, five statistics for each type, such
		// as type2 + " Conversion Rate Histogram".
		for (String type : new String[] {getType1(), type2})
			for (String stat : new String[] {"Modification Level", "Conversion Rate", "Missing Sites", "Alignment Score", "Sequence Identity"})
				bars.addItem(type + " " + stat + " Histogram");
		bars.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any entry whose text starts with the second type's name, its bar chart or one of
				// its histograms, is handled as type2; every other entry is handled as the first
				// type.
				barChoice((String) bars.getSelectedItem(), ((String) bars.getSelectedItem()).startsWith(type2) ? type2 : getType1());
				initBarPane();
			}
		});
		barOptions = options("Show Bar Chart: ", bars, createBarZoomActions(new JButton("-"), "", 1), createBarZoomActions(new JButton("+"), "", 2));
		// Both option rows exist by now; initHeatMapPane and initBarPane add them to their panels,
		// so they must be built first.
		initCenterPane(true);
		add(getCenterPane(), BorderLayout.CENTER);
	}

	/**
	 * Label, chooser, stretching glue and zoom buttons in one row, so the glue pushes the zoom
	 * controls to the right edge.
	 */
	private static JComponent options(String label, JComboBox<String> box, JButton zoomOut, JButton zoomIn) {
		Box options = Box.createHorizontalBox();
		options.add(new JLabel(label));
		options.add(box);
		options.add(Box.createHorizontalGlue());
		options.add(new JLabel("Zoom: "));
		options.add(zoomOut);
		options.add(zoomIn);
		return options;
	}

	private boolean hasData() {
		// Heatmaps are drawn only when the comparison summary map has at least one entry.
		return !((OxBisAnalysisProject) project).getCompSummaryDataMap().isEmpty();
	}

	private static JSVGScrollPane svgPane(String file) {
		JSVGCanvas canvas = new JSVGCanvas();
		// The path is turned into a file URI, the form that setURI takes.
		canvas.setURI(new File(file).toURI().toString());
		return new JSVGScrollPane(canvas);
	}

	protected void initHeatMapPane(boolean buildnew) {
		// The panel is emptied and refilled on every call; without data it shows only the options
		// row.
		getHeatMapPanel().removeAll();
		getHeatMapPanel().add(heatMapOptions, BorderLayout.NORTH);
		if (hasData()) {
			// The heatmap is built only when asked for or when none exists yet, so switching the
			// shown type reuses the one already built.
			if (buildnew || getHm() == null) buildProjectHeatMap();
			if (getShowingHeatMap().equals("Difference Heatmap")) {
				diffHeatSVGPane = svgPane(getProjectHeatMapPath("Difference"));
				getHeatMapPanel().add(diffHeatSVGPane, BorderLayout.CENTER);
			} else if (getShowingHeatMap().equals(type2 + " Heatmap")) {
				oxHeatSVGPane = svgPane(getProjectHeatMapPath(type2));
				getHeatMapPanel().add(oxHeatSVGPane, BorderLayout.CENTER);
			} else {
				bisHeatSVGPane = svgPane(getProjectHeatMapPath(getType1()));
				getHeatMapPanel().add(bisHeatSVGPane, BorderLayout.CENTER);
			}
		}
		getHeatMapPanel().validate();
		getHeatMapPanel().repaint();
	}

	protected void initBarPane() {
		getBarPanel().removeAll();
		getBarPanel().add(barOptions, BorderLayout.NORTH);
		// No read set has been chosen yet (getSelectedIdentifier sets this location), so a hint is
		// shown instead of a chart.
		if (getAtmBarLocation() == null) {
			getBarPanel().add(new JLabel("Please choose a Readset above"), BorderLayout.CENTER);
		} else if (getShowingBar().equals("Comparison Bar Chart")) {
			compBarSVGPane = svgPane(getAtmBarLocation() + "/barChart_Comparison.svg");
			getBarPanel().add(compBarSVGPane, BorderLayout.CENTER);
		} else if (getShowingBar().endsWith("Histogram")) {
			getBarPanel().add(buildStatisticDiagram(getShowingBar()), BorderLayout.CENTER);
		} else if (getShowingBar().equals(type2 + " Bar Chart")) {
			oxBarSVGPane = svgPane(getAtmBarLocation() + "/barChart_" + type2 + ".svg");
			getBarPanel().add(oxBarSVGPane, BorderLayout.CENTER);
		} else {
			bisBarSVGPane = svgPane(getAtmBarLocation() + "/barChart_" + getType1() + ".svg");
			getBarPanel().add(bisBarSVGPane, BorderLayout.CENTER);
		}
		getBarPanel().validate();
		getBarPanel().repaint();
	}

	protected void getSelectedIdentifier() {
		// No row is selected (index -1), so nothing changes.
		if (getTable().getSelectedRow() < 0) return;
		setAtmSelectedRow(getTable().getSelectedRow());
		setRowIsSelected(true);
		String sample = (String) getTable().getValueAt(getTable().getSelectedRow(), 0);
		String reference = (String) getTable().getValueAt(getTable().getSelectedRow(), 1);
		// Columns 0 and 1 hold the sample and reference names, so the charts are read from
		// outDir/sample/reference, for example barChart_Comparison.svg in that folder.
		setAtmBarLocation(project.getOutDir() + "/" + sample + "/" + reference);
		setAtmReadSet(project.getReadSetByNames(sample, reference));
		initBarPane();
	}

	/** One row per read set: its files, read counts and the comparison's mean levels. */
	private class OxBisSummaryTableModel extends ProjectSummaryTableModel {

		private static final long serialVersionUID = 1L;

		private String[] columns = {"Sample", "Reference", "Bisulfite reads", type2 + " reads",
				"# " + getType1() + " reads exported", "# " + type2 + " reads exported",
				"Mean " + getIdentifierforTable(getType1()) + " level", "Mean " + getIdentifierforTable(type2) + " level",
				"Mean " + getOppositeIdentifierforTable(type2) + " level"};

		public String getColumnName(int column) {
			return columns[column];
		}

		public int getColumnCount() {
			return columns.length;
		}

		public int getRowCount() {
			return project.getAllReadSets().size();
		}

		public Object getValueAt(int row, int column) {
			ReadSet rs = project.getAllReadSets().get(row);
			OxBisAnalysisProject p = (OxBisAnalysisProject) project;
			switch (column) {
			case 0:
				return rs.getoxBSSample().getName();
			case 1:
				return rs.getoxBSReference().getName();
			case 2:
				return rs.getBisulfiteReadFile();
			case 3:
				return rs.getoxBSReadFile();
			case 4:
				// Row 4, second cell, of a type's summary is its exported read count. The cell
				// stays empty while the map has no entry for the read set.
				return p.getBisulfiteSummaryDataMap().containsKey(rs) ? p.getBisulfiteSummaryDataMap().get(rs)[4][1] : "";
			case 5:
				return p.getoxBSSummaryDataMap().containsKey(rs) ? p.getoxBSSummaryDataMap().get(rs)[4][1] : "";
			default:
				// Columns 6 to 8 read rows 8 to 10 of the comparison summary (column + 2); for
				// example column 8, the difference column, reads row 10. A read set without an
				// entry shows an empty cell.
				return p.getCompSummaryDataMap().containsKey(rs) ? p.getCompSummaryDataMap().get(rs)[column + 2][1] : "";
			}
		}

		public String getIdentifierforTable(String s) {
			return s;
		}

		public String getOppositeIdentifierforTable(String s) {
			return "difference";
		}
	}
}
