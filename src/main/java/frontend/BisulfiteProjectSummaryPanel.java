/*
 * Builds the bisulfite version of the project summary tab: a table of per-read-set statistics, a
 * heat map area showing project-wide SVG images, and a bar area showing either a per-read-set SVG
 * bar chart or a histogram drawn with JFreeChart. The selection lists store the chosen view
 * through setShowingHeatMap and setShowingBar, then call switchHeatMapPane or switchBarPane. Those
 * methods read an SVG from the project output directory, fit it to a Batik canvas and swap it into
 * the panel. Selecting a table row runs getSelectedIdentifier, which records the read set and its
 * output folder and then calls initBarPane. The histograms read the read set stored there. Every
 * view label is the experiment type from the application settings followed by a fixed suffix, and
 * the methods choose their branch by comparing against those exact strings.
 */
package frontend;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.JSVGScrollPane;
import org.apache.batik.util.XMLResourceDescriptor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYSeries;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the bisulfite projects summary panel. Extends the regular
 * project panel with additional components
 */

public class BisulfiteProjectSummaryPanel extends ProjectSummaryPanel<BisulfiteSample, BisulfiteReference> {

	// table column options
	private Box heatMapSummaryOptionBox; // table options box with heatmap selection list
	/**
	 * Two bar option rows exist so that histograms and the SVG chart each have their own. Box 1
	 * holds only the selection list and is shown above histograms; box 2 adds the zoom buttons and
	 * is shown above the SVG bar chart. Only one of them sits in the bar panel at a time, at index
	 * 0, and each swap copies the selected index from one to the other.
	 */
	private Box barSummaryOptionBox1; // table options box (one of two) with bar chart selection list
	private Box barSummaryOptionBox2; // table options box (two of two) with bar chart selection list

	/**
	 * Constructor for bisulfite sequencing projects, adds a summary panel for
	 * bisulfite statistics
	 * 
	 * @param project
	 *            current analysis project
	 * @param defaultTabDimension
	 *            preferred size of the panel
	 * @param app
	 *            bisulfite application
	 */
	BisulfiteProjectSummaryPanel(BisulfiteAnalysisProject project, Dimension defaultTabDimension, Application app) {
		// The panel uses a BorderLayout so that init can place the center pane at CENTER.
		super(new BorderLayout());
		this.project = project;
		this.app = app;
		// The type is read from the settings before anything else because every option label, SVG
		// file name and the table heading are built from it, e.g. type "Bisulfite" gives the label
		// "Bisulfite Loaded Reads".
		setType1(app.getGps().getType1());

		// general frame settings
		this.setPreferredSize(defaultTabDimension);
		// Set two option variables for first pane for visualization mode

		setShowingHeatMap(getType1() + " Loaded Reads");
		// The defaults are "<type> Loaded Reads" (heat map list index 0) and "<type> Bar Chart"
		// (bar list index 0). init reads both to preselect the option boxes.
		setShowingBar(getType1() + " Bar Chart");
		// init runs last because it builds labels, preselections and the table model from the type
		// and the two defaults set above.
		init();
	}

	/**
	 * Initializes the project summary table panel.
	 */

	private void init() {
		initGeneralData();

		// option box for the heatmap
		// action listener added to the selection list so the user can select
		// and switch between the archive images
		heatMapSummaryOptionBox = Box.createHorizontalBox();
		JLabel heatMapOptionLabel = new JLabel("Show Heatmap: ");
		heatMapSummaryOptionBox.add(heatMapOptionLabel);
		// The items come from createHeatMapOptionsBox in a fixed order, so the indexes below must
		// match it: Loaded Reads 0, Filtered 1, Exported 2, Mean Conversion Rate 3, Mean Sequence
		// Identity 4, Mean Read Length 5, Mean Alignment Score 6, Mean Missing Sites 7, Heatmap 8.
		JComboBox<String> heatMapOptionBox = createHeatMapOptionsBox(getType1());
		// The item matching the stored view is preselected before any listener is attached, so
		// this setSelectedIndex triggers no pane switch. With the constructor default the index is
		// 0. A stored view that matches no branch leaves the box on its first item.
		if (getShowingHeatMap().equals(getType1() + " Heatmap")) {
			heatMapOptionBox.setSelectedIndex(8);
		} else if (getShowingHeatMap().equals(getType1() + " Exported Reads")) {
			heatMapOptionBox.setSelectedIndex(2);
		} else if (getShowingHeatMap().equals(getType1() + " Filtered Reads")) {
			heatMapOptionBox.setSelectedIndex(1);
		} else if (getShowingHeatMap().equals(getType1() + " Loaded Reads")) {
			heatMapOptionBox.setSelectedIndex(0);
		} else if (getShowingHeatMap().equals(getType1() + " Mean Conversion Rate")) {
			heatMapOptionBox.setSelectedIndex(3);
		} else if (getShowingHeatMap().equals(getType1() + " Mean Sequence Identity")) {
			heatMapOptionBox.setSelectedIndex(4);
		} else if (getShowingHeatMap().equals(getType1() + " Mean Read Length")) {
			heatMapOptionBox.setSelectedIndex(5);
		} else if (getShowingHeatMap().equals(getType1() + " Mean Alignment Score")) {
			heatMapOptionBox.setSelectedIndex(6);
		} else if (getShowingHeatMap().equals(getType1() + " Mean Missing Sites")) {
			heatMapOptionBox.setSelectedIndex(7);
		}
		// The listener is attached only after the preselection. createHeatMapActions returns the
		// same box it was given.
		heatMapOptionBox = this.createHeatMapActions(heatMapOptionBox, getType1());
		// The maximum height keeps the horizontal Box from stretching the list vertically; the
		// preferred width fixes the list at 250 pixels.
		heatMapOptionBox.setMaximumSize(new Dimension(250, 30));
		heatMapOptionBox.setPreferredSize(new Dimension(250, 18));
		heatMapSummaryOptionBox.add(heatMapOptionBox);
		heatMapSummaryOptionBox.add(Box.createHorizontalGlue());
		// heatmap zoom buttons
		JLabel heatZoomLabel = new JLabel("Zoom: ");
		JButton heatZoomOut = new JButton("-");
		heatZoomOut = createZoomActions(heatZoomOut, getType1(), 1);
		heatZoomOut.setToolTipText("Zoom out");
		JButton heatZoomIn = new JButton("+");
		heatZoomIn = createZoomActions(heatZoomIn, getType1(), 2);
		heatZoomIn.setToolTipText("Zoom in");

		heatMapSummaryOptionBox.add(new JLabel());
		heatMapSummaryOptionBox.add(Box.createHorizontalGlue());
		heatMapSummaryOptionBox.add(heatZoomLabel);
		heatMapSummaryOptionBox.add(heatZoomOut);
		heatMapSummaryOptionBox.add(heatZoomIn);
		// The option row goes to NORTH. The heat map methods treat index 1 of this panel as the
		// picture and remove it before adding a new one.
		this.getHeatMapPanel().add(heatMapSummaryOptionBox, BorderLayout.NORTH);

		// option box for histograms and bar chart, however if it will be splitet
		// in chart and histo if the options are on the same place and you switch
		// between them, you have to switch twice to see chart ; and two rows of
		// this box is necessary cause otherwise it exceeds the size of the pane
		barSummaryOptionBox1 = Box.createHorizontalBox();
		barSummaryOptionBox2 = Box.createHorizontalBox();
		JLabel barOptionLabel1 = new JLabel("Show Bar Chart: ");
		JLabel barOptionLabel2 = new JLabel("Show Bar Chart: ");
		barSummaryOptionBox1.add(barOptionLabel1);
		barSummaryOptionBox2.add(barOptionLabel2);
		// Each bar option box gets its own list from createBarOptionBox, with the same
		// preselection and its own listener. The indexes follow that list: Bar Chart 0,
		// Modification Level 1, Conversion Rate 2, Missing Sites 3, Alignment Score 4, Sequence
		// Identity 5.
		JComboBox<String> barOptionBox1 = createBarOptionBox(getType1());
		if (getShowingBar().equals(getType1() + " Bar Chart")) {
			barOptionBox1.setSelectedIndex(0);
		} else if (getShowingBar().equals(getType1() + " Modification Level Histogram")) {
			barOptionBox1.setSelectedIndex(1);
		} else if (getShowingBar().equals(getType1() + " Conversion Rate Histogram")) {
			barOptionBox1.setSelectedIndex(2);
		} else if (getShowingBar().equals(getType1() + " Missing Sites Histogram")) {
			barOptionBox1.setSelectedIndex(3);
		} else if (getShowingBar().equals(getType1() + " Alignment Score Histogram")) {
			barOptionBox1.setSelectedIndex(4);
		} else if (getShowingBar().equals(getType1() + " Sequence Identity Histogram")) {
			barOptionBox1.setSelectedIndex(5);
		}
		barOptionBox1 = this.createBarActions(barOptionBox1, getType1());
		barOptionBox1.setMaximumSize(new Dimension(350, 30));
		barOptionBox1.setPreferredSize(new Dimension(350, 18));
		barSummaryOptionBox1.add(barOptionBox1);
		barSummaryOptionBox1.add(Box.createHorizontalGlue());

		// The second box gets the same preselection, so whichever box is swapped in first shows
		// the stored view.
		JComboBox<String> barOptionBox2 = createBarOptionBox(getType1());
		if (getShowingBar().equals(getType1() + " Bar Chart")) {
			barOptionBox2.setSelectedIndex(0);
		} else if (getShowingBar().equals(getType1() + " Modification Level Histogram")) {
			barOptionBox2.setSelectedIndex(1);
		} else if (getShowingBar().equals(getType1() + " Conversion Rate Histogram")) {
			barOptionBox2.setSelectedIndex(2);
		} else if (getShowingBar().equals(getType1() + " Missing Sites Histogram")) {
			barOptionBox2.setSelectedIndex(3);
		} else if (getShowingBar().equals(getType1() + " Alignment Score Histogram")) {
			barOptionBox2.setSelectedIndex(4);
		} else if (getShowingBar().equals(getType1() + " Sequence Identity Histogram")) {
			barOptionBox2.setSelectedIndex(5);
		}
		barOptionBox2 = this.createBarActions(barOptionBox2, getType1());
		barOptionBox2.setMaximumSize(new Dimension(350, 30));
		barOptionBox2.setPreferredSize(new Dimension(350, 18));
		barSummaryOptionBox2.add(barOptionBox2);
		barSummaryOptionBox2.add(Box.createHorizontalGlue());
		// bar chart zoom buttons
		JLabel barZoomLabel = new JLabel("Zoom: ");
		JButton barZoomIn = new JButton("+");
		barZoomIn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// bisBarSVGPane is looked up on each click, not when the listener is made. The
				// button therefore acts on the newest pane after initBarPane or switchBarPane has
				// replaced the canvas. validate lays the scroll pane out again after the zoom.
				bisBarSVGPane.getCanvas().getActionMap().get("ZoomIn").actionPerformed(e);
				bisBarSVGPane.validate();
			}

		});
		barZoomIn.setToolTipText("Zoom in");

		JButton barZoomOut = new JButton("-");
		barZoomOut.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				bisBarSVGPane.getCanvas().getActionMap().get("ZoomOut").actionPerformed(e);
				bisBarSVGPane.validate();
			}

		});
		barZoomOut.setToolTipText("Zoom out");
		// Zoom buttons go only on box 2 because only the SVG bar chart can be zoomed; histograms
		// are fixed images.
		barSummaryOptionBox2.add(barZoomLabel);
		barSummaryOptionBox2.add(barZoomOut);
		barSummaryOptionBox2.add(barZoomIn);
		// No read set or bar folder is chosen yet. getSelectedIdentifier fills both when a table
		// row is picked; until then the bar panel shows only the prompt.
		this.setAtmReadSet(null);
		this.setAtmBarLocation("");
		JLabel startBarLabel = new JLabel("Please choose a Readset above");
		// initBarPane treats any component at index 0 that is not box 1 as replaceable. This
		// prompt therefore gives way to box 2 once a bar chart is loaded.
		this.getBarPanel().add(startBarLabel);

		// The model is created here, after setType1 has run in the constructor, because its column
		// headings are computed from getType1() when the instance is built.
		summaryTableModel = new BisulfiteProjectSummaryTableModel();
		initCenterPane(true);

		// add center panel with table data and information panel
		getTablePanel().add(getTablePane(), BorderLayout.CENTER);
		// No row is selected yet; getSelectedIdentifier sets this flag to true.
		this.setRowIsSelected(false);
		getCenterPane().setAlignmentX(Component.LEFT_ALIGNMENT);
		this.add(getCenterPane(), BorderLayout.CENTER);

	}


	/**
	 * Creates an action listener for the bar chart selection
	 * 
	 * @param barOptionBox
	 *            Chart types
	 * @param type
	 *            Type of the experiment
	 * @return a JComboBox barOptionBox with the action listener
	 */

	private JComboBox<String> createBarActions(JComboBox<String> barOptionBox, final String type) {
		// The listener acts only when the chosen label differs from getShowingBar(). The new
		// stored view is whatever barChoice returns for the label and the captured type.
		barOptionBox.addActionListener(new ActionListener() {
			// The experiment type is captured in the listener, so every event uses the type the
			// box was built with.
			String mentionedType = type;

			public void actionPerformed(ActionEvent e) {
				String action = (String) ((JComboBox<?>) e.getSource()).getSelectedItem();
				String type = this.mentionedType;
				if (!((JComboBox<?>) e.getSource()).getSelectedItem()
						.equals(BisulfiteProjectSummaryPanel.this.getShowingBar())) {
					BisulfiteProjectSummaryPanel.this
							.setShowingBar(BisulfiteProjectSummaryPanel.this.barChoice(action, type));
					// Bar chart labels pass the bare type from the settings, which switchBarPane
					// compares with getType1() to load the SVG. Histogram labels pass the stored
					// view name, and switchBarPane picks its histogram branch by that name.
					if (action.contains("Bar Chart")) {
						BisulfiteProjectSummaryPanel.this.switchBarPane(
								BisulfiteProjectSummaryPanel.this.app.getGps().getType1());
					} else {
						BisulfiteProjectSummaryPanel.this.switchBarPane(BisulfiteProjectSummaryPanel.this.getShowingBar());
					}

				}

			}
		});
		return barOptionBox;
	}

	/**
	 * Creates the bar chart options box
	 * 
	 * @param type
	 *            Type of the experiment
	 * @return barChartOptionBox Option box with bar chart selection List
	 */
	public JComboBox<String> createBarOptionBox(String type) {

		// The item order sets the indexes preselected in init and copied between the two bar
		// boxes, so reordering items changes what those indexes mean. For example, type "oxBS"
		// gives "oxBS Bar Chart" at index 0.
		return new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] { type + " Bar Chart",
				type + " Modification Level Histogram", type + " Conversion Rate Histogram",
				type + " Missing Sites Histogram", type + " Alignment Score Histogram",
				type + " Sequence Identity Histogram" }));
	}

	/**
	 * Creates the heat map options box
	 * 
	 * @param type
	 *            Type of the experiment
	 * @return Option box with heat map option list
	 */
	public JComboBox<String> createHeatMapOptionsBox(String type) {
		// The order sets the indexes preselected in init, with the combined Heatmap item last at
		// index 8.
		return new JComboBox<String>(new DefaultComboBoxModel<String>(
				new String[] { type + " Loaded Reads", type + " Filtered Reads", type + " Exported Reads",
						type + " Mean Conversion Rate", type + " Mean Sequence Identity", type + " Mean Read Length",
						type + " Mean Alignment Score", type + " Mean Missing Sites", type + " Heatmap" }));
	}

	/**
	 * Creates the heat map actions
	 * 
	 * @param heatMapOptionBox
	 *            Heatmap selection list
	 * @param type
	 *            Type of the experiment
	 * @return Heatmap option list with action listener
	 */
	private JComboBox<String> createHeatMapActions(JComboBox<String> heatMapOptionBox, final String type) {
		// The listener acts only when the chosen label differs from getShowingHeatMap(). It stores
		// heatMapChoice's result for the label as the new view before switching.
		heatMapOptionBox.addActionListener(new ActionListener() {
			String mentionedType = type;

			public void actionPerformed(ActionEvent e) {
				String action = (String) ((JComboBox<?>) e.getSource()).getSelectedItem();
				String type = this.mentionedType;
				if (!((JComboBox<?>) e.getSource()).getSelectedItem()
						.equals(BisulfiteProjectSummaryPanel.this.getShowingHeatMap())) {
					BisulfiteProjectSummaryPanel.this.setShowingHeatMap(
							BisulfiteProjectSummaryPanel.this.heatMapChoice(action, type));

					// The Heatmap item passes the bare type. switchHeatMapPane then attaches the
					// loaded document to the combined heat map canvas. Other items pass the stored
					// view name, whose heatMapChoice result, when not null, names an SVG under
					// Project_Tables.
					if (action.contains("Heatmap")) {
						BisulfiteProjectSummaryPanel.this.switchHeatMapPane(
								BisulfiteProjectSummaryPanel.this.app.getGps().getType1());

					} else {
						BisulfiteProjectSummaryPanel.this.switchHeatMapPane(BisulfiteProjectSummaryPanel.this.getShowingHeatMap());
					}

				}

			}
		});
		return heatMapOptionBox;
	}

	/**
	 * Loads the Project Heatmap SVG
	 * 
	 * @param buildnew
	 *            build heatmap again
	 */
	protected void initHeatMapPane(boolean buildnew) {

		// switch the heat map pictures to view mode if there is one and if
		// selection is applicable

		if (this.project.getSamples().size() > 0 && this.project.getReferences().size() > 0
				&& this.project.getSamples().get(0).hasReadSets()
				&& this.project.getSamples().get(0).getAllReadSets().get(0).getBisulfiteSummaryData() != null) {
			// Nothing runs unless the project has at least one sample and one reference and the
			// first sample's first read set has summary data; only that first read set is checked.
			// With buildnew true, buildProjectHeatMap runs before the path is chosen and the file
			// is read.
			if (buildnew) {
				this.buildProjectHeatMap();
			}
			String inFileDir = "";

			String path = this.project.getOutDir() + "/Project_Tables/";
			String choice = this.heatMapChoice(getShowingHeatMap(), getType1());
			// The combined heat map comes from getProjectHeatMapPath. Every other view reads
			// <outDir>/Project_Tables/<choice>.svg, so a choice "X" opens Project_Tables/X.svg.
			if (getShowingHeatMap().contains(" Heatmap")) {
				inFileDir = getProjectHeatMapPath(app.getGps().getType1());

			} else {
				inFileDir = path + choice + ".svg";
			}

			// An empty path skips loading, but the panel swap below still runs with whatever pane
			// the current view already holds.
			if (!inFileDir.equals("")) {
				File inFile = new File(inFileDir);
				int width = 0;
				int height = 0;
				try {
					// The size is taken from the sixth line of the SVG. The loop leaves the fifth
					// line in line; if that exists, the next line is read and, when it starts with
					// "width", split on double quotes. For width="800" height="600" the parts are
					// width=, 800, height=, 600, so row[1] gives 800 and row[3] gives 600. A file
					// of fewer than five lines leaves both at 0.
					BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
					String line = "";
					for (int i = 0; i < 5; i++) {
						line = in.readLine();
					}

					String[] row = null;
					if (line != null) {
						line = in.readLine();
						if (line != null && line.startsWith("width")) {
							row = line.split("\"");

						}
						width = Integer.parseInt(row[1]);
						height = Integer.parseInt(row[3]);
					}

					in.close();

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// define Canvas for different heat maps and
				// initialize these if you start them first

				if (getShowingHeatMap().equals(getType1() + " Heatmap")) {
					// Each view owns its own canvas and scroll pane fields. Only the current
					// view's canvas is disposed and replaced, so the new document starts on a
					// fresh canvas while the other views keep theirs.
					if (this.bisHeatCanvas != null) {
						this.bisHeatCanvas.dispose();
					}
					this.bisHeatCanvas = new JSVGCanvas();
					this.bisHeatSVGPane = new JSVGScrollPane(this.bisHeatCanvas);
				}

				if (getShowingHeatMap().equals(getType1() + " Exported Reads")) {
					if (this.bisExpReadsCanvas != null) {
						this.bisExpReadsCanvas.dispose();
					}
					this.bisExpReadsCanvas = new JSVGCanvas();
					this.bisExpReadsSVGPane = new JSVGScrollPane(this.bisExpReadsCanvas);
				}

				if (getShowingHeatMap().equals(getType1() + " Filtered Reads")) {
					if (this.bisFilterReadsCanvas != null) {
						this.bisFilterReadsCanvas.dispose();
					}
					this.bisFilterReadsCanvas = new JSVGCanvas();
					this.bisFilterReadsSVGPane = new JSVGScrollPane(this.bisFilterReadsCanvas);
				}

				if (getShowingHeatMap().equals(getType1() + " Loaded Reads")) {
					if (this.bisInReadsCanvas != null) {
						this.bisInReadsCanvas.dispose();
					}
					this.bisInReadsCanvas = new JSVGCanvas();
					this.bisInReadsSVGPane = new JSVGScrollPane(this.bisInReadsCanvas);

				}

				if (getShowingHeatMap().equals(getType1() + " Mean Conversion Rate")) {
					if (this.bisConvRateCanvas != null) {
						this.bisConvRateCanvas.dispose();
					}
					this.bisConvRateCanvas = new JSVGCanvas();
					this.bisConvRateSVGPane = new JSVGScrollPane(this.bisConvRateCanvas);
				}

				if (getShowingHeatMap().equals(getType1() + " Mean Standard Deviation")) {
					if (this.bisStdDevCanvas != null) {
						this.bisStdDevCanvas.dispose();
					}
					this.bisStdDevCanvas = new JSVGCanvas();
					this.bisStdDevSVGPane = new JSVGScrollPane(this.bisStdDevCanvas);
				}
				if (getShowingHeatMap().equals(getType1() + " Mean Sequence Identity")) {
					if (this.bisSeqIdCanvas != null) {
						this.bisSeqIdCanvas.dispose();
					}
					this.bisSeqIdCanvas = new JSVGCanvas();
					this.bisSeqIdSVGPane = new JSVGScrollPane(this.bisSeqIdCanvas);
				}
				if (getShowingHeatMap().equals(getType1() + " Mean Read Length")) {
					if (this.bisReadLengthCanvas != null) {
						this.bisReadLengthCanvas.dispose();
					}
					this.bisReadLengthCanvas = new JSVGCanvas();
					this.bisReadLengthSVGPane = new JSVGScrollPane(this.bisReadLengthCanvas);
				}
				if (getShowingHeatMap().equals(getType1() + " Mean Alignment Score")) {
					if (this.bisAlignScoreCanvas != null) {
						this.bisAlignScoreCanvas.dispose();
					}
					this.bisAlignScoreCanvas = new JSVGCanvas();
					this.bisAlignScoreSVGPane = new JSVGScrollPane(this.bisAlignScoreCanvas);
				}
				if (getShowingHeatMap().equals(getType1() + " Mean Missing Sites")) {
					if (this.bisMissSitesCanvas != null) {
						this.bisMissSitesCanvas.dispose();
					}
					this.bisMissSitesCanvas = new JSVGCanvas();
					this.bisMissSitesSVGPane = new JSVGScrollPane(this.bisMissSitesCanvas);
				}
				try {
					// The SVG is parsed into a DOM with Batik's SAX document factory so it can be
					// edited before display.
					String parser = XMLResourceDescriptor.getXMLParserClassName();
					SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
					Document doc = factory.createDocument(inFile.toURI().toString());
					Element svg = doc.getDocumentElement();
					// A viewBox of the measured size lets the canvas scale the drawing. When the
					// size probe found nothing, the viewBox becomes "0 0 0 0".
					svg.setAttributeNS(null, "viewBox", "0 0 " + width + " " + height);
					svg.setAttributeNS(null, "text-rendering", "geometricPrecision");

					// This loop walks backwards from the root element and removes the nearest
					// processing instruction before it; at most one node is removed.
					Node n = svg.getPreviousSibling();
					while (n != null) {
						if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
							doc.removeChild(n);
							break;
						}
						n = n.getPreviousSibling();
					}
					// This loop walks backwards from the root's last child and removes only the
					// last direct child element named use.
					n = svg.getLastChild();
					while (n != null) {
						if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals("use")) {
							svg.removeChild(n);
							break;
						}
						n = n.getPreviousSibling();
					}

					// The state is set on the pane's canvas before setDocument, because Batik
					// applies it when the document is installed. Only the canvas of the current
					// view receives the document.
					if (getShowingHeatMap().equals(getType1() + " Heatmap")) {
						this.bisHeatSVGPane.getCanvas().setDocumentState(1);
						this.bisHeatCanvas.setDocument(doc);
					}

					if (getShowingHeatMap().equals(getType1() + " Exported Reads")) {
						this.bisExpReadsSVGPane.getCanvas().setDocumentState(1);
						this.bisExpReadsCanvas.setDocument(doc);
					}

					if (getShowingHeatMap().equals(getType1() + " Filtered Reads")) {
						this.bisFilterReadsSVGPane.getCanvas().setDocumentState(1);
						this.bisFilterReadsCanvas.setDocument(doc);
					}

					if (getShowingHeatMap().equals(getType1() + " Loaded Reads")) {
						this.bisInReadsSVGPane.getCanvas().setDocumentState(1);
						this.bisInReadsCanvas.setDocument(doc);
					}

					if (getShowingHeatMap().equals(getType1() + " Mean Conversion Rate")) {
						this.bisConvRateSVGPane.getCanvas().setDocumentState(1);
						this.bisConvRateCanvas.setDocument(doc);
					}

					if (getShowingHeatMap().equals(getType1() + " Mean Standard Deviation")) {
						this.bisStdDevSVGPane.getCanvas().setDocumentState(1);
						this.bisStdDevCanvas.setDocument(doc);
					}
					if (getShowingHeatMap().equals(getType1() + " Mean Sequence Identity")) {
						this.bisSeqIdSVGPane.getCanvas().setDocumentState(1);
						this.bisSeqIdCanvas.setDocument(doc);
					}
					if (getShowingHeatMap().equals(getType1() + " Mean Read Length")) {
						this.bisReadLengthSVGPane.getCanvas().setDocumentState(1);
						this.bisReadLengthCanvas.setDocument(doc);
					}
					if (getShowingHeatMap().equals(getType1() + " Mean Alignment Score")) {
						this.bisAlignScoreSVGPane.getCanvas().setDocumentState(1);
						this.bisAlignScoreCanvas.setDocument(doc);
					}
					if (getShowingHeatMap().equals(getType1() + " Mean Missing Sites")) {
						this.bisMissSitesSVGPane.getCanvas().setDocumentState(1);
						this.bisMissSitesCanvas.setDocument(doc);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The current view's pane goes into the heat map panel. Index 1 is removed only when
			// something besides the option row is present, and the new pane is then appended after
			// the row.
			if (getShowingHeatMap().equals(getType1() + " Heatmap")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}
				this.getHeatMapPanel().add(this.bisHeatSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Exported Reads")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}
				this.getHeatMapPanel().add(this.bisExpReadsSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Filtered Reads")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisFilterReadsSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Loaded Reads")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisInReadsSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Mean Conversion Rate")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisConvRateSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Mean Standard Deviation")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisStdDevSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Mean Sequence Identity")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisSeqIdSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Mean Read Length")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisReadLengthSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Mean Alignment Score")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisAlignScoreSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Mean Missing Sites")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisMissSitesSVGPane);
			}

			// validate lays the panel out again so the newly added pane becomes visible.
			this.getHeatMapPanel().validate();

		}
	}

	/**
	 * Switches the view of the Tables shown in the table view.
	 * 
	 * @param type
	 *            of the shown table
	 */
	private void switchHeatMapPane(String type) {
		// switch the heat map pictures to view mode if there is one and if
		// selection is applicable

		if (this.project.getSamples().size() > 0 && this.project.getReferences().size() > 0
				&& this.project.getSamples().get(0).hasReadSets()
				&& this.project.getSamples().get(0).getAllReadSets().get(0).getBisulfiteSummaryData() != null) {

			String inFileDir;
			// type is either the bare experiment type (from the Heatmap item) or the stored view
			// name. heatMapChoice maps it, and a null result falls back to
			// getProjectHeatMapPath(type).
			String choice = this.heatMapChoice(type, getType1());

			if (choice != null) {
				inFileDir = this.project.getOutDir() + "/Project_Tables/" + choice + ".svg";
			} else {

				inFileDir = getProjectHeatMapPath(type);
			}

			// An empty path skips loading and only reattaches the pane already stored for the
			// current view.
			if (!inFileDir.equals("")) {
				File inFile = new File(inFileDir);
				int width = 0;
				int height = 0;
				// This is the same size probe as in initHeatMapPane: the sixth line, when it
				// starts with width, gives row[1] as the width and row[3] as the height.
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
					String line = "";
					for (int i = 0; i < 5; i++) {
						line = in.readLine();
					}

					String[] row = null;
					if (line != null) {
						line = in.readLine();
						if (line != null && line.startsWith("width")) {
							row = line.split("\"");

						}
						width = Integer.parseInt(row[1]);
						height = Integer.parseInt(row[3]);
					}

					in.close();

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// define Canvas for different heat maps and
				// initialize these if you start them first
				if (getShowingHeatMap().equals(getType1() + " Heatmap")) {
					// The canvas to recreate is chosen by getShowingHeatMap(), which the listener
					// updated just before calling, not by the type argument.
					if (this.bisHeatCanvas != null) {
						this.bisHeatCanvas.dispose();
					}
					this.bisHeatCanvas = new JSVGCanvas();
					this.bisHeatSVGPane = new JSVGScrollPane(this.bisHeatCanvas);
				}

				if (getShowingHeatMap().equals(getType1() + " Exported Reads")) {
					if (this.bisExpReadsCanvas != null) {
						this.bisExpReadsCanvas.dispose();
					}
					this.bisExpReadsCanvas = new JSVGCanvas();
					this.bisExpReadsSVGPane = new JSVGScrollPane(this.bisExpReadsCanvas);
				}

				if (getShowingHeatMap().equals(getType1() + " Filtered Reads")) {
					if (this.bisFilterReadsCanvas != null) {
						this.bisFilterReadsCanvas.dispose();
					}
					this.bisFilterReadsCanvas = new JSVGCanvas();
					this.bisFilterReadsSVGPane = new JSVGScrollPane(this.bisFilterReadsCanvas);
				}

				if (getShowingHeatMap().equals(getType1() + " Loaded Reads")) {
					if (this.bisInReadsCanvas != null) {
						this.bisInReadsCanvas.dispose();
					}
					this.bisInReadsCanvas = new JSVGCanvas();
					this.bisInReadsSVGPane = new JSVGScrollPane(this.bisInReadsCanvas);

				}

				if (getShowingHeatMap().equals(getType1() + " Mean Conversion Rate")) {
					if (this.bisConvRateCanvas != null) {
						this.bisConvRateCanvas.dispose();
					}
					this.bisConvRateCanvas = new JSVGCanvas();
					this.bisConvRateSVGPane = new JSVGScrollPane(this.bisConvRateCanvas);
				}

				if (getShowingHeatMap().equals(getType1() + " Mean Standard Deviation")) {
					if (this.bisStdDevCanvas != null) {
						this.bisStdDevCanvas.dispose();
					}
					this.bisStdDevCanvas = new JSVGCanvas();
					this.bisStdDevSVGPane = new JSVGScrollPane(this.bisStdDevCanvas);
				}
				if (getShowingHeatMap().equals(getType1() + " Mean Sequence Identity")) {
					if (this.bisSeqIdCanvas != null) {
						this.bisSeqIdCanvas.dispose();
					}
					this.bisSeqIdCanvas = new JSVGCanvas();
					this.bisSeqIdSVGPane = new JSVGScrollPane(this.bisSeqIdCanvas);
				}
				if (getShowingHeatMap().equals(getType1() + " Mean Read Length")) {
					if (this.bisReadLengthCanvas != null) {
						this.bisReadLengthCanvas.dispose();
					}
					this.bisReadLengthCanvas = new JSVGCanvas();
					this.bisReadLengthSVGPane = new JSVGScrollPane(this.bisReadLengthCanvas);
				}
				if (getShowingHeatMap().equals(getType1() + " Mean Alignment Score")) {
					if (this.bisAlignScoreCanvas != null) {
						this.bisAlignScoreCanvas.dispose();
					}
					this.bisAlignScoreCanvas = new JSVGCanvas();
					this.bisAlignScoreSVGPane = new JSVGScrollPane(this.bisAlignScoreCanvas);
				}
				if (getShowingHeatMap().equals(getType1() + " Mean Missing Sites")) {
					if (this.bisMissSitesCanvas != null) {
						this.bisMissSitesCanvas.dispose();
					}
					this.bisMissSitesCanvas = new JSVGCanvas();
					this.bisMissSitesSVGPane = new JSVGScrollPane(this.bisMissSitesCanvas);
				}

				try {
					String parser = XMLResourceDescriptor.getXMLParserClassName();
					SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
					Document doc = factory.createDocument(inFile.toURI().toString());
					Element svg = doc.getDocumentElement();
					svg.setAttributeNS(null, "viewBox", "0 0 " + width + " " + height);
					svg.setAttributeNS(null, "text-rendering", "geometricPrecision");

					Node n = svg.getPreviousSibling();
					while (n != null) {
						if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
							doc.removeChild(n);
							break;
						}
						n = n.getPreviousSibling();
					}
					n = svg.getLastChild();
					while (n != null) {
						if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals("use")) {
							svg.removeChild(n);
							break;
						}
						n = n.getPreviousSibling();
					}

					// The combined heat map canvas is chosen by comparing type with the settings
					// type, matching how the listener calls for the Heatmap item. The other
					// canvases are still chosen by the stored view.
					if (type.equals(this.app.getGps().getType1())) {
						this.bisHeatSVGPane.getCanvas().setDocumentState(1);
						this.bisHeatCanvas.setDocument(doc);
					}

					if (getShowingHeatMap().equals(getType1() + " Exported Reads")) {
						this.bisExpReadsSVGPane.getCanvas().setDocumentState(1);
						this.bisExpReadsCanvas.setDocument(doc);
					}

					if (getShowingHeatMap().equals(getType1() + " Filtered Reads")) {
						this.bisFilterReadsSVGPane.getCanvas().setDocumentState(1);
						this.bisFilterReadsCanvas.setDocument(doc);
					}

					if (getShowingHeatMap().equals(getType1() + " Loaded Reads")) {
						this.bisInReadsSVGPane.getCanvas().setDocumentState(1);
						this.bisInReadsCanvas.setDocument(doc);
					}

					if (getShowingHeatMap().equals(getType1() + " Mean Conversion Rate")) {
						this.bisConvRateSVGPane.getCanvas().setDocumentState(1);
						this.bisConvRateCanvas.setDocument(doc);
					}

					if (getShowingHeatMap().equals(getType1() + " Mean Standard Deviation")) {
						this.bisStdDevSVGPane.getCanvas().setDocumentState(1);
						this.bisStdDevCanvas.setDocument(doc);
					}
					if (getShowingHeatMap().equals(getType1() + " Mean Sequence Identity")) {
						this.bisSeqIdSVGPane.getCanvas().setDocumentState(1);
						this.bisSeqIdCanvas.setDocument(doc);
					}
					if (getShowingHeatMap().equals(getType1() + " Mean Read Length")) {
						this.bisReadLengthSVGPane.getCanvas().setDocumentState(1);
						this.bisReadLengthCanvas.setDocument(doc);
					}
					if (getShowingHeatMap().equals(getType1() + " Mean Alignment Score")) {
						this.bisAlignScoreSVGPane.getCanvas().setDocumentState(1);
						this.bisAlignScoreCanvas.setDocument(doc);
					}
					if (getShowingHeatMap().equals(getType1() + " Mean Missing Sites")) {
						this.bisMissSitesSVGPane.getCanvas().setDocumentState(1);
						this.bisMissSitesCanvas.setDocument(doc);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The panel swap is keyed on the stored view, exactly as in initHeatMapPane.
			if (getShowingHeatMap().equals(getType1() + " Heatmap")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisHeatSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Exported Reads")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisExpReadsSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Filtered Reads")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisFilterReadsSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Loaded Reads")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisInReadsSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Mean Conversion Rate")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisConvRateSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Mean Standard Deviation")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisStdDevSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Mean Sequence Identity")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisSeqIdSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Mean Read Length")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisReadLengthSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Mean Alignment Score")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisAlignScoreSVGPane);
			} else if (getShowingHeatMap().equals(getType1() + " Mean Missing Sites")) {
				if (this.getHeatMapPanel().getComponentCount() > 1) {
					this.getHeatMapPanel().remove(1);
				}

				this.getHeatMapPanel().add(this.bisMissSitesSVGPane);
			}

			this.getHeatMapPanel().validate();

		}
	}

	/**
	 * Switches the view of the bar pane or the histogram
	 * 
	 * @param type
	 *            of the view
	 */

	private void switchBarPane(String type) {
		// switch the bar chart picture to view mode if there is one
		if (this.project.getSamples().size() > 0 && this.project.getReferences().size() > 0
				&& this.project.getSamples().get(0).hasReadSets()) {

			// The outer guard needs samples, references and read sets. The SVG block below also
			// needs summary data on the first read set. The histogram branches and the final
			// validate and repaint depend only on the outer guard.
			if (this.project.getSamples().get(0).getAllReadSets().get(0).getBisulfiteSummaryData() != null) {

				// Only the bar chart view passes the bare type. It reads <bar
				// location>/barChart_<type>.svg, e.g. barChart_Bisulfite.svg in the selected read
				// set's folder, and loads nothing if that file is missing.
				if (type.equals(getType1())) {
					String inFileDir = getAtmBarLocation() + "/barChart_" + getType1() + ".svg";

					if ((new File(inFileDir)).exists()) {
						File inFile = new File(inFileDir);
						int width = 0;
						int height = 0;
						try {
							// This is the same size probe as for the heat maps: the sixth line,
							// when it starts with width, gives the width and height after
							// splitting on quotes.
							BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
							String line = "";
							for (int i = 0; i < 5; i++) {
								line = in.readLine();
							}

							String[] row = null;
							if (line != null) {
								line = in.readLine();
								if (line != null && line.startsWith("width")) {
									row = line.split("\"");

								}
								width = Integer.parseInt(row[1]);
								height = Integer.parseInt(row[3]);
							}

							in.close();

						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// define Canvas for the bar chart
						if (bisBarCanvas != null) {
							bisBarCanvas.dispose();
						}
						bisBarCanvas = new JSVGCanvas();
						bisBarSVGPane = new JSVGScrollPane(bisBarCanvas);

						try {
							String parser = XMLResourceDescriptor.getXMLParserClassName();
							SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
							Document doc = factory.createDocument(inFile.toURI().toString());
							Element svg = doc.getDocumentElement();
							svg.setAttributeNS(null, "viewBox", "0 0 " + width + " " + height);
							svg.setAttributeNS(null, "text-rendering", "geometricPrecision");

							// These are the same DOM edits as for the heat maps: drop the first
							// processing instruction before the root and the last top-level use
							// element.
							Node n = svg.getPreviousSibling();
							while (n != null) {
								if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
									doc.removeChild(n);
									break;
								}
								n = n.getPreviousSibling();
							}
							n = svg.getLastChild();
							while (n != null) {
								if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals("use")) {
									svg.removeChild(n);
									break;
								}
								n = n.getPreviousSibling();
							}

							bisBarSVGPane.getCanvas().setDocumentState(1);
							bisBarCanvas.setDocument(doc);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}

				}
				// This step runs for every type once summary data exists. The old picture at index
				// 1 is removed and the SVG pane is added again, and a histogram branch below may
				// then replace it.
				if (getBarPanel().getComponentCount() > 1) {
					getBarPanel().remove(1);
				}
				// it is only possible to change the position of the
				// options if you are in another view
				if (getBarPanel().getComponentCount() > 0 && !getBarPanel().getComponent(0).equals(barSummaryOptionBox2)) {
					int index = 0;
					if (getBarPanel().getComponent(0).equals(barSummaryOptionBox1)) {
						index = ((JComboBox<?>) barSummaryOptionBox1.getComponent(1)).getSelectedIndex();
					}

					getBarPanel().remove(0);
					// Component 1 of an option box is its list, after the label at 0. Setting the
					// list's index fires that list's listener.
					getBarPanel().add(barSummaryOptionBox2, BorderLayout.NORTH);
					((JComboBox<?>) barSummaryOptionBox2.getComponent(1)).setSelectedIndex(index);
				}

				getBarPanel().add(bisBarSVGPane);
			}

			// Histogram branches are chosen by the stored view, not by the type argument.
			// buildStatisticDiagram is called before index 1 is removed because it sizes the image
			// from the component currently at index 1.
			if (this.getShowingBar().equals(getType1() + " Modification Level Histogram")) {

				JLabel barStat = this.buildStatisticDiagram(this.getShowingBar());
				if (getBarPanel().getComponentCount() > 1) {
					getBarPanel().remove(1);
				}

				// For histograms the roles flip: box 1, without zoom, goes on top and takes its
				// index from box 2 when box 2 was there.
				if (getBarPanel().getComponentCount() > 0 && !getBarPanel().getComponent(0).equals(barSummaryOptionBox1)) {
					int index = 0;
					if (getBarPanel().getComponent(0).equals(barSummaryOptionBox2)) {
						index = ((JComboBox<?>) barSummaryOptionBox2.getComponent(1)).getSelectedIndex();
					}
					getBarPanel().remove(0);
					getBarPanel().add(barSummaryOptionBox1, BorderLayout.NORTH);
					((JComboBox<?>) barSummaryOptionBox1.getComponent(1)).setSelectedIndex(index);
				}
				getBarPanel().add(barStat);
			}
			// These are the same steps for the sequence identity histogram.
			if (this.getShowingBar().equals(getType1() + " Sequence Identity Histogram")) {

				JLabel barStat = this.buildStatisticDiagram(this.getShowingBar());
				if (getBarPanel().getComponentCount() > 1) {
					getBarPanel().remove(1);
				}

				if (getBarPanel().getComponentCount() > 0 && !getBarPanel().getComponent(0).equals(barSummaryOptionBox1)) {
					int index = 0;
					if (getBarPanel().getComponent(0).equals(barSummaryOptionBox2)) {
						index = ((JComboBox<?>) barSummaryOptionBox2.getComponent(1)).getSelectedIndex();
					}
					getBarPanel().remove(0);
					getBarPanel().add(barSummaryOptionBox1, BorderLayout.NORTH);
					((JComboBox<?>) barSummaryOptionBox1.getComponent(1)).setSelectedIndex(index);
				}
				getBarPanel().add(barStat);
			}
			// These are the same steps for the conversion rate histogram.
			if (this.getShowingBar().equals(getType1() + " Conversion Rate Histogram")) {

				JLabel barStat = this.buildStatisticDiagram(this.getShowingBar());
				if (getBarPanel().getComponentCount() > 1) {
					getBarPanel().remove(1);
				}

				if (getBarPanel().getComponentCount() > 0 && !getBarPanel().getComponent(0).equals(barSummaryOptionBox1)) {
					int index = 0;
					if (getBarPanel().getComponent(0).equals(barSummaryOptionBox2)) {
						index = ((JComboBox<?>) barSummaryOptionBox2.getComponent(1)).getSelectedIndex();
					}
					getBarPanel().remove(0);
					getBarPanel().add(barSummaryOptionBox1, BorderLayout.NORTH);
					((JComboBox<?>) barSummaryOptionBox1.getComponent(1)).setSelectedIndex(index);
				}
				getBarPanel().add(barStat);
			}
			// These are the same steps for the missing sites histogram.
			if (this.getShowingBar().equals(getType1() + " Missing Sites Histogram")) {

				JLabel barStat = this.buildStatisticDiagram(this.getShowingBar());
				if (getBarPanel().getComponentCount() > 1) {
					getBarPanel().remove(1);
				}

				if (getBarPanel().getComponentCount() > 0 && !getBarPanel().getComponent(0).equals(barSummaryOptionBox1)) {
					int index = 0;
					if (getBarPanel().getComponent(0).equals(barSummaryOptionBox2)) {
						index = ((JComboBox<?>) barSummaryOptionBox2.getComponent(1)).getSelectedIndex();
					}
					getBarPanel().remove(0);
					getBarPanel().add(barSummaryOptionBox1, BorderLayout.NORTH);
					((JComboBox<?>) barSummaryOptionBox1.getComponent(1)).setSelectedIndex(index);
				}
				getBarPanel().add(barStat);
			}
			// These are the same steps for the alignment score histogram.
			if (this.getShowingBar().equals(getType1() + " Alignment Score Histogram")) {

				JLabel barStat = this.buildStatisticDiagram(this.getShowingBar());
				if (getBarPanel().getComponentCount() > 1) {
					getBarPanel().remove(1);
				}

				if (getBarPanel().getComponentCount() > 0 && !getBarPanel().getComponent(0).equals(barSummaryOptionBox1)) {
					int index = 0;
					if (getBarPanel().getComponent(0).equals(barSummaryOptionBox2)) {
						index = ((JComboBox<?>) barSummaryOptionBox2.getComponent(1)).getSelectedIndex();
					}
					getBarPanel().remove(0);
					getBarPanel().add(barSummaryOptionBox1, BorderLayout.NORTH);
					((JComboBox<?>) barSummaryOptionBox1.getComponent(1)).setSelectedIndex(index);
				}
				getBarPanel().add(barStat);
			}
			// Components were removed and added on a visible panel, so the panel is laid out and
			// painted again.
			getBarPanel().validate();
			getBarPanel().repaint();

		}
	}

	/**
	 * Loads the bar chart svg
	 */
	protected void initBarPane() {
		if (this.project.getSamples().size() > 0 && this.project.getReferences().size() > 0
				&& this.project.getSamples().get(0).hasReadSets()
				&& this.project.getSamples().get(0).getAllReadSets().get(0).getBisulfiteSummaryData() != null) {

			// The bar chart file is in the folder set by getSelectedIdentifier, e.g.
			// <outDir>/<sample>/<reference>/barChart_<type>.svg.
			String inFileDir = getAtmBarLocation() + "/barChart_";
			inFileDir = inFileDir + getType1() + ".svg";

			if ((new File(inFileDir)).exists()) {
				File inFile = new File(inFileDir);
				int width = 0;
				int height = 0;
				try {
					// This is the same sixth-line size probe as in the other loaders.
					BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
					String line = "";
					for (int i = 0; i < 5; i++) {
						line = in.readLine();
					}

					String[] row = null;
					if (line != null) {
						line = in.readLine();
						if (line != null && line.startsWith("width")) {
							row = line.split("\"");

						}
						width = Integer.parseInt(row[1]);
						height = Integer.parseInt(row[3]);
					}

					in.close();

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// define Canvas for the bar chart
				if (bisBarCanvas != null) {
					bisBarCanvas.dispose();
				}
				bisBarCanvas = new JSVGCanvas();
				bisBarSVGPane = new JSVGScrollPane(bisBarCanvas);

				try {
					String parser = XMLResourceDescriptor.getXMLParserClassName();
					SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
					Document doc = factory.createDocument(inFile.toURI().toString());
					Element svg = doc.getDocumentElement();
					svg.setAttributeNS(null, "viewBox", "0 0 " + width + " " + height);
					svg.setAttributeNS(null, "text-rendering", "geometricPrecision");

					Node n = svg.getPreviousSibling();
					while (n != null) {
						if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
							doc.removeChild(n);
							break;
						}
						n = n.getPreviousSibling();
					}
					n = svg.getLastChild();
					while (n != null) {
						if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals("use")) {
							svg.removeChild(n);
							break;
						}
						n = n.getPreviousSibling();
					}

					// The document state is set before the document is attached, as in the heat
					// map loaders.
					bisBarSVGPane.getCanvas().setDocumentState(1);
					bisBarCanvas.setDocument(doc);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Unlike switchBarPane, the SVG pane and box 2 are installed only when the file
				// exists.
				if (getBarPanel().getComponentCount() > 1) {
					getBarPanel().remove(1);
				}

				// Box 2 replaces whatever is at index 0, such as the initial prompt, taking the
				// selected index from box 1 only when box 1 was there.
				if (getBarPanel().getComponentCount() > 0 && !getBarPanel().getComponent(0).equals(barSummaryOptionBox2)) {
					int index = 0;
					if (getBarPanel().getComponent(0).equals(barSummaryOptionBox1)) {
						index = ((JComboBox<?>) barSummaryOptionBox1.getComponent(1)).getSelectedIndex();
					}
					getBarPanel().remove(0);
					getBarPanel().add(barSummaryOptionBox2, BorderLayout.NORTH);
					((JComboBox<?>) barSummaryOptionBox2.getComponent(1)).setSelectedIndex(index);
				}

				getBarPanel().add(bisBarSVGPane);
				getBarPanel().validate();

			}
			// The SVG is loaded whenever the file exists, whatever view is stored. If a histogram
			// view is stored, it then replaces the picture at index 1, and the option box on top
			// is left as it is because these branches swap no boxes.
			if (this.getShowingBar().equals(getType1() + " Modification Level Histogram")) {

				JLabel barStat = this.buildStatisticDiagram(this.getShowingBar());
				if (getBarPanel().getComponentCount() > 1) {
					getBarPanel().remove(1);
				}
				getBarPanel().add(barStat);

			}
			if (this.getShowingBar().equals(getType1() + " Sequence Identity Histogram")) {

				JLabel barStat = this.buildStatisticDiagram(this.getShowingBar());
				if (getBarPanel().getComponentCount() > 1) {
					getBarPanel().remove(1);
				}
				getBarPanel().add(barStat);

			}
			if (this.getShowingBar().equals(getType1() + " Conversion Rate Histogram")) {

				JLabel barStat = this.buildStatisticDiagram(this.getShowingBar());
				if (getBarPanel().getComponentCount() > 1) {
					getBarPanel().remove(1);
				}
				getBarPanel().add(barStat);

			}
			if (this.getShowingBar().equals(getType1() + " Missing Sites Histogram")) {

				JLabel barStat = this.buildStatisticDiagram(this.getShowingBar());
				if (getBarPanel().getComponentCount() > 1) {
					getBarPanel().remove(1);
				}
				getBarPanel().add(barStat);

			}
			if (this.getShowingBar().equals(getType1() + " Alignment Score Histogram")) {

				JLabel barStat = this.buildStatisticDiagram(this.getShowingBar());
				if (getBarPanel().getComponentCount() > 1) {
					getBarPanel().remove(1);
				}
				getBarPanel().add(barStat);

			}
			// The panel is laid out and painted again after the picture changes.
			getBarPanel().validate();
			getBarPanel().repaint();
		}
	}

	/***
	 * Table model for bisulfite sequencing.
	 */

	public class BisulfiteProjectSummaryTableModel extends ProjectSummaryPanel<BisulfiteSample, BisulfiteReference>.ProjectSummaryTableModel {

		/**
		 * Table column names
		 */
		String[] colnames = { "Sample", "Reference", "Read file", "# Reads loaded", "# Reads filtered out",
				"# Reads exported", "Mean " + getIdentifierforTable(BisulfiteProjectSummaryPanel.this.getType1()),
				"Standard deviation", "Mean conversion rate", "Analysis time" };

		/**
		 * Returns column names
		 * 
		 * @param column
		 *            column integer ID
		 * @return column name
		 */
		public String getColumnName(int column) {
			// Names come from colnames. Column 6's heading was fixed when the model was created,
			// e.g. type oxBS gives "Mean Methylation".
			return colnames[column];
		}

		/**
		 * Returns the column number
		 * 
		 * @return number of table columns
		 */
		public int getColumnCount() {
			// There are ten columns, matching the cases 0 to 9 in getValueAt.
			return colnames.length;
		}

		/**
		 * Returns the row number
		 * 
		 * @return number of table rows
		 */
		public int getRowCount() {
			// There is one row per sample and reference pair, e.g. 3 samples and 2 references give
			// 6 rows.
			return BisulfiteProjectSummaryPanel.this.project.getSamples().size()
					* BisulfiteProjectSummaryPanel.this.project.getReferences().size();
		}

		/**
		 * Returns the content of the intended table cell
		 * 
		 * @param rowIndex
		 *            row ID
		 * @param columnIndex
		 *            column ID
		 * @return content of the specific cell
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {

			// Rows index project.getAllReadSets() directly, so that list must hold one read set
			// per sample and reference pair, in row order, for the row count above to match.
			ReadSet currentReadSet = BisulfiteProjectSummaryPanel.this.project.getAllReadSets().get(rowIndex);
			switch (columnIndex) {
			case 0:
				return currentReadSet.getBisulfiteSample().getName();
			case 1:
				return currentReadSet.getBisulfiteReference().getName();
			case 2:
				// The read file cell is empty when the read set has no read files.
				if (currentReadSet.hasReadFiles()) {
					return currentReadSet.getBisulfiteReadFile();
				}
				return "";
			case 3:
				// Columns 3 to 9 read the second entry of rows 2 to 8 of the read set's summary
				// table, with column c using row c - 1; for example, # Reads exported (column 5)
				// is [4][1]. A missing map, or a read set with no entry in it, gives an empty
				// cell.
				if (BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap() != null
						&& BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap()
								.containsKey(currentReadSet)) {
					return BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap().get(currentReadSet)[2][1];
				}
				return "";
			case 4:
				if (BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap() != null
						&& BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap()
								.containsKey(currentReadSet)) {
					return BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap().get(currentReadSet)[3][1];
				}
				return "";
			case 5:
				if (BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap() != null
						&& BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap()
								.containsKey(currentReadSet)) {
					return BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap().get(currentReadSet)[4][1];
				}
				return "";
			case 6:
				// This column casts project to BisulfiteAnalysisProject for the check; the lookup
				// itself matches the other columns.
				if (((BisulfiteAnalysisProject) BisulfiteProjectSummaryPanel.this.project)
						.getBisulfiteSummaryDataMap() != null
						&& ((BisulfiteAnalysisProject) BisulfiteProjectSummaryPanel.this.project)
								.getBisulfiteSummaryDataMap().containsKey(currentReadSet)) {
					return BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap()
							.get(currentReadSet)[5][1];
				}
				return "";
			case 7:
				if (BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap() != null
						&& BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap()
								.containsKey(currentReadSet)) {
					return BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap().get(currentReadSet)[6][1];
				}
				return "";
			case 8:
				if (BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap() != null
						&& BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap()
								.containsKey(currentReadSet)) {
					return BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap().get(currentReadSet)[7][1];
				}
				return "";
			case 9:
				if (BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap() != null
						&& BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap()
								.containsKey(currentReadSet)) {
					return BisulfiteProjectSummaryPanel.this.project.getBisulfiteSummaryDataMap().get(currentReadSet)[8][1];
				}
				return "";
			default:
				// Any other column index returns the index itself.
				return columnIndex;
			}// end switch
		}// end getValueAt

		/**
		 * Returns the identifier name
		 * 
		 * @param s type of the measure.
		 * @return identifier for the measure
		 */
		public String getIdentifierforTable(String s) {
			// Maps the experiment type to a heading: Bisulfite gives Bisulfite Methylation, oxBS
			// gives Methylation, TAB gives Hydroxymethylation. Any other type gives an empty
			// string, leaving the column heading as "Mean ".
			if (s.equals("Bisulfite")) {
				return "Bisulfite Methylation";
			} else if (s.equals("oxBS")) {
				return "Methylation";
			} else if (s.equals("TAB")) {
				return "Hydroxymethylation";
			}
			return "";
		}

		/**
		 * Returns the opposite identifier name
		 * 
		 * @param s type of the measure.
		 * @return identifier for the measure
		 */
		public String getOppositeIdentifierforTable(String s) {

			// oxBS and TAB return each other's measure. Every other type, Bisulfite included,
			// gives an empty string.
			if (s.equals("oxBS")) {
				return "Hydroxymethylation";
			} else if (s.equals("TAB")) {
				return "Methylation";
			}
			return "";
		}

		public void setVisCols(int[] cols) {
			// Stores the visible column indexes in visCols without copying the array.
			visCols = cols;
		}

	}// end Summary Table model

	/**
	 * Gets the current selected sample and reference name to display the correct
	 * table data.
	 */

	protected void getSelectedIdentifier() {

		// This expects a selected table row; columns 0 and 1 of that row supply the sample and
		// reference names.
		this.setAtmSelectedRow(getTable().getSelectedRow());
		this.setRowIsSelected(true);
		// The bar folder is <outDir>/<sample>/<reference>, e.g. out/S1/R1 for sample S1 and
		// reference R1. initBarPane looks for barChart_<type>.svg there.
		this.setAtmBarLocation(this.project.getOutDir() + "/"
				+ (String) getTable().getValueAt(getTable().getSelectedRow(), 0) + "/"
				+ (String) getTable().getValueAt(getTable().getSelectedRow(), 1));
		// The read set found by these two names is the one buildStatisticDiagram reads for
		// histograms.
		this.setAtmReadSet(this.project.getReadSetByNames((String) getTable().getValueAt(getTable().getSelectedRow(), 0),
				(String) getTable().getValueAt(getTable().getSelectedRow(), 1)));
		// initBarPane runs only after the location and read set are stored, because it depends on
		// both.
		this.initBarPane();
	}

	/**
	 * Builds bar chart.
	 * 
	 * @param type
	 *            of the bar chart.
	 * @return bar chart.
	 */

	public JLabel buildStatisticDiagram(String type) {
		String[][] dataTable;

		// A view starting with "Bisulfite" reads the bisulfite results table; every other type,
		// e.g. oxBS or TAB, reads getoxBSResultsTable.
		if (type.startsWith("Bisulfite")) {
			dataTable = this.getAtmReadSet().getBisulfiteResultsTable();

		} else {
			dataTable = this.getAtmReadSet().getoxBSResultsTable();
		}

		// The first and last words are stripped, so "Bisulfite Conversion Rate Histogram" becomes
		// "Conversion Rate". That text picks the column below and labels the x axis.
		String stats = type.split("\\s", 2)[1];
		stats = stats.substring(0, stats.lastIndexOf(" "));

		String yLabel = "Count";
		String xLabel = stats;

		// The map counts how often each exact value occurs. Modification level uses column 4,
		// sequence identity column 2 and conversion rate column 6, each multiplied by 100 for a
		// percent axis; missing sites use column 5 and alignment score column 1, unscaled.
		HashMap<Double, Integer> hash = new HashMap<Double, Integer>();

		if (stats.startsWith("Modification")) {

			xLabel += ", %";

			for (int i = 0; i < dataTable.length; i++) {
				// A cell that is not a number throws NumberFormatException out of this method. A
				// fraction of 0.5 becomes 50.0.
				double value = Double.parseDouble(dataTable[i][4]) * 100;

				// The first sighting of a value stores 1, and later ones add 1, so the counts sum
				// to the number of rows read.
				if (!hash.containsKey(value)) {
					hash.put(value, 1);
				} else {

					hash.put(value, hash.get(value) + 1);
				}

			}
		}
		if (stats.startsWith("Sequence")) {

			xLabel += ", %";

			for (int i = 0; i < dataTable.length; i++) {
				double value = Double.parseDouble(dataTable[i][2]) * 100;

				if (!hash.containsKey(value)) {
					hash.put(value, 1);
				} else {

					hash.put(value, hash.get(value) + 1);
				}

			}
		}

		if (stats.startsWith("Conversion")) {

			xLabel += ", %";

			for (int i = 0; i < dataTable.length; i++) {
				double value = Double.parseDouble(dataTable[i][6]) * 100;

				if (!hash.containsKey(value)) {
					hash.put(value, 1);
				} else {

					hash.put(value, hash.get(value) + 1);
				}

			}
		}

		if (stats.startsWith("Missing")) {

			for (int i = 0; i < dataTable.length; i++) {
				double value = Double.parseDouble(dataTable[i][5]);

				if (!hash.containsKey(value)) {
					hash.put(value, 1);
				} else {

					hash.put(value, hash.get(value) + 1);
				}

			}
		}

		if (stats.startsWith("Alignment")) {

			for (int i = 0; i < dataTable.length; i++) {
				double value = Double.parseDouble(dataTable[i][1]);

				if (!hash.containsKey(value)) {
					hash.put(value, 1);
				} else {

					hash.put(value, hash.get(value) + 1);
				}

			}
		}

		XYSeries series = new XYSeries("Scores");
		HistogramDataset scoresHisto = new HistogramDataset();
		Double maxScore = 0.0;
		Double maxNumber = 0.0;

		// The array holds one slot per read: each value as often as it occurred.
		double[] scores = new double[hash.values().stream().mapToInt(Integer::intValue).sum()];

		int k = 0;
		// The counts are expanded back into individual values: {50.0=2, 75.0=1} becomes 50, 50,
		// 75. This fills scores exactly, since its length is the sum of the counts. The order
		// follows the HashMap, which does not affect the binning.
		for (Double key : hash.keySet()) {

			series.add(hash.get(key), key);
			maxScore = Math.max(maxScore, key);
			maxNumber = Math.max(maxNumber, hash.get(key));
			for (int n = 0; n < hash.get(key); n++)
				scores[k++] = key;
		}

		// Every read is binned, so each bar counts the reads whose values fall into it. The data
		// is split into 20 bins.
		scoresHisto.addSeries("Scores", scores, 20);

		// The image is 90% of the size of the component at index 1 of the bar panel, e.g. a 600 by
		// 400 picture gives 540 by 360. That component must exist, which is why callers build the
		// diagram before removing it.
		int plotsWidth = (int) Math.round(getBarPanel().getComponent(1).getWidth() * 0.9);
		int plotsHeight = (int) Math.round(getBarPanel().getComponent(1).getHeight() * 0.9);

		final JDialog statField = new JDialog();
		statField.getContentPane().setBackground(Color.WHITE);
		statField.getContentPane().setForeground(Color.WHITE);

		statField.setSize(
				new Dimension(getBarPanel().getComponent(1).getWidth(), getBarPanel().getComponent(1).getHeight()));
		statField.setResizable(false);
		statField.setLocationByPlatform(true);

		// The chart has an empty title, no legend, tooltips on and no URLs. The 20 bins span the
		// range of the scores, so each bin is (max - min) / 20 wide, e.g. values from 50 to 90
		// give bins 2 wide.
		JFreeChart histo = ChartFactory.createHistogram("", xLabel, yLabel, scoresHisto, PlotOrientation.VERTICAL,
				false, true, false);

		JLabel histLabel = new JLabel();
		// The chart is drawn once into a bitmap at the size computed above, so the label neither
		// resizes nor zooms with the panel; a new call is needed for a new size.
		histLabel.setIcon(new ImageIcon(histo.createBufferedImage(plotsWidth, plotsHeight)));

		return histLabel;

	}

}
