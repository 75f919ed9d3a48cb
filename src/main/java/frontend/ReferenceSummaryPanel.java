/*
 * Shows one reference of a methylation project: its name at the top, a methylation heatmap in the
 * middle, and editable genomic region fields at the bottom. The constructor records the project
 * type and two type labels, then init builds all three areas. Calling refresh or buildFiles sets
 * the current sample and reference, builds a MethylationHeatmap and loads its SVG file into one of
 * three Batik canvases, then copies the reference's region into the fields. For oxBS projects,
 * choosing another entry in the heatmap selector calls switchHeatMapPane, which reloads from file
 * but reuses the heatmap built by the last load. The string showingHeatMap, set by the selector,
 * decides which file, canvas and pane every load and zoom uses.
 */
package frontend;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.JSVGScrollPane;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The corresponding GUI for viewing methylation heatmaps under the ReferenceSummary tab.
 */
public class ReferenceSummaryPanel extends JPanel
{
	private Application app;
	private AnalysisProject<?, ?> project;

	private Reference reference;
	private Sample sample;

	/**
	 * When false, initCenterPanel puts tablePane in the center instead of a heatmap.
	 */
	private boolean showHeatMap = true;

	/**
	 * Label of the heatmap now selected. It holds type1 + " Heatmap", type2 + " Heatmap" or
	 * "Difference Heatmap", and every branch that picks a file, canvas or pane compares against
	 * these exact strings.
	 */
	private String showingHeatMap;

	/**
	 * The project type must be "oxBS" or "Bisulfite"; for any other value type stays null, and
	 * init fails with a NullPointerException at the first type.equals call.
	 */
	ReferenceSummaryPanel(AnalysisProject<?, ?> project, Dimension defaultTabDimension, Application app)
	{
		super(new BorderLayout());
		this.project = project;

		if (project.getProjectType().equals("oxBS"))
		{
			this.project = new OxBisAnalysisProject(null, null);
			this.project = project;
			type = "oxBS";
		}
		else if (project.getProjectType().equals("Bisulfite"))
		{
			this.project = new BisulfiteAnalysisProject(null, null);
			this.project = project;
			type = "Bisulfite";
		}

		this.setPreferredSize(defaultTabDimension);

		this.app = app;
		// The two labels come from the application's settings object. showingHeatMap starts on the
		// type1 heatmap, so the first load shows that map.
		type1 = app.getGps().getType1();
		type2 = app.getGps().getType2();
		showingHeatMap = type1 + " Heatmap";

		// init must run last, because it reads type, type1, type2 and showingHeatMap.
		init();
	}

	private void init()
	{
		JPanel generalData = new JPanel();

		referenceLabel = new JLabel(" Reference");
		referenceField = new JTextField();
		referenceField.setEditable(false);

		generalData.add(referenceLabel);
		generalData.add(referenceField);

		generalData.setMaximumSize(new Dimension(800, 400));

		// Only the name label and field exist in the panel at this point, so only they get the
		// larger font.
		for (Component c : generalData.getComponents())
		{
			c.setFont(new Font("SansSerif", Font.PLAIN, 20));
		}

		this.add(generalData, BorderLayout.NORTH);

		centerPanel = new JPanel(new BorderLayout());

		summaryOptionBox = Box.createHorizontalBox();

		JLabel optionLabel = new JLabel("Show methylation profiles as: ");
		summaryOptionBox.add(optionLabel);

		JComboBox<String> optionBox;
		// Bisulfite projects keep this one-entry selector, which has no listener, so their view
		// never changes heatmap.
		optionBox = new JComboBox<>(new DefaultComboBoxModel<String>(new String[] { type1 + " Heatmap" }));

		if (type.equals("Bisulfite") && showingHeatMap.equals(type1 + " Heatmap"))
		{
			optionBox.setSelectedIndex(0);
		}

		if (type.equals("oxBS"))
		{
			// For oxBS the selector is replaced with three entries. Their order, index 0 to 2,
			// matches the showingHeatMap checks below.
			optionBox = new JComboBox<>(
					new DefaultComboBoxModel<String>(new String[] { type1 + " Heatmap", type2 + " Heatmap", "Difference Heatmap" }));

			if (showingHeatMap.equals(type1 + " Heatmap"))
			{
				optionBox.setSelectedIndex(0);
			}
			else if (showingHeatMap.equals(type2 + " Heatmap"))
			{
				optionBox.setSelectedIndex(1);
			}
			else if (showingHeatMap.equals("Difference Heatmap"))
			{
				optionBox.setSelectedIndex(2);
			}

			optionBox.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Re-selecting the heatmap already shown does nothing. Otherwise
					// showingHeatMap is updated first, because switchHeatMapPane reads it to pick
					// the file and the canvas.
					if (!((JComboBox<?>) e.getSource()).getSelectedItem().equals(showingHeatMap))
					{
						if (((JComboBox<?>) e.getSource()).getSelectedItem().equals(type1 + " Heatmap"))
						{
							showingHeatMap = type1 + " Heatmap";
							switchHeatMapPane();
						}
						else if (((JComboBox<?>) e.getSource()).getSelectedItem().equals(type2 + " Heatmap"))
						{
							showingHeatMap = type2 + " Heatmap";
							switchHeatMapPane();
						}
						else if (((JComboBox<?>) e.getSource()).getSelectedItem().equals("Difference Heatmap"))
						{
							showingHeatMap = "Difference Heatmap";
							switchHeatMapPane();
						}
					}
				}
			});
		}

		optionBox.setMaximumSize(new Dimension(100, 40));
		summaryOptionBox.add(optionBox);

		// The glue pushes the zoom label and buttons to the right edge of the row.
		summaryOptionBox.add(Box.createHorizontalGlue());

		JLabel heatZoomLabel = new JLabel("Zoom: ");
		JButton heatZoomOut = new JButton("-");
		heatZoomOut.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Zoom goes to the canvas of the heatmap now shown, through Batik's "ZoomOut"
				// action. Before a heatmap load has created that pane there is nothing to zoom.
				if (showingHeatMap.equals(type1 + " Heatmap") && bisSVGPane != null)
				{
					(bisSVGPane.getCanvas().getActionMap().get("ZoomOut")).actionPerformed(e);
					bisSVGPane.validate();
				}
				if (showingHeatMap.equals(type2 + " Heatmap") && oxSVGPane != null)
				{
					(oxSVGPane.getCanvas().getActionMap().get("ZoomOut")).actionPerformed(e);
					oxSVGPane.validate();
				}
				if (showingHeatMap.equals(("Difference Heatmap")) && diffSVGPane != null)
				{
					(diffSVGPane.getCanvas().getActionMap().get("ZoomOut")).actionPerformed(e);
					diffSVGPane.validate();
				}
			}
		});
		heatZoomOut.setToolTipText("Zoom out");

		JButton heatZoomIn = new JButton("+");
		heatZoomIn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Mirrors the zoom-out handler but triggers Batik's "ZoomIn" action on the canvas
				// of the heatmap now shown.
				if (showingHeatMap.equals(type1 + " Heatmap") && bisSVGPane != null)
				{
					(bisSVGPane.getCanvas().getActionMap().get("ZoomIn")).actionPerformed(e);
					bisSVGPane.validate();
				}
				if (showingHeatMap.equals(type2 + " Heatmap") && oxSVGPane != null)
				{
					(oxSVGPane.getCanvas().getActionMap().get("ZoomIn")).actionPerformed(e);
					oxSVGPane.validate();
				}
				if (showingHeatMap.equals(("Difference Heatmap")) && diffSVGPane != null)
				{
					(diffSVGPane.getCanvas().getActionMap().get("ZoomIn")).actionPerformed(e);
					diffSVGPane.validate();
				}
			}
		});
		heatZoomIn.setToolTipText("Zoom in");

		summaryOptionBox.add(heatZoomLabel);
		summaryOptionBox.add(heatZoomOut);
		summaryOptionBox.add(heatZoomIn);
		// The option row is component 0 of centerPanel. The heatmap loaders remove and add
		// component 1, so this row must stay the first child.
		centerPanel.add(summaryOptionBox, BorderLayout.NORTH);

		centerPanel.setAlignmentX(LEFT_ALIGNMENT);

		this.add(centerPanel, BorderLayout.CENTER);

		initGenomicRegionBox();
		this.add(genomicRegionBox, BorderLayout.SOUTH);
	}

	/**
	 * Builds the bottom row of labelled chromosome, start and end fields and a strand selector.
	 * The struts put 5 pixels between a label and its field and 20 pixels between groups.
	 */
	private void initGenomicRegionBox()
	{
		genomicRegionBox = Box.createHorizontalBox();

		chrField = new JTextField();
		genomicRegionBox.add(new JLabel("Chromosome:"));
		genomicRegionBox.add(Box.createHorizontalStrut(5));
		genomicRegionBox.add(chrField);
		genomicRegionBox.add(Box.createHorizontalStrut(20));

		startField = new JTextField();
		genomicRegionBox.add(new JLabel("Start:"));
		genomicRegionBox.add(Box.createHorizontalStrut(5));
		genomicRegionBox.add(startField);
		genomicRegionBox.add(Box.createHorizontalStrut(20));

		endField = new JTextField();
		genomicRegionBox.add(new JLabel("End:"));
		genomicRegionBox.add(Box.createHorizontalStrut(5));
		genomicRegionBox.add(endField);
		genomicRegionBox.add(Box.createHorizontalStrut(20));

		// "+" is index 0 and "-" is index 1; fillGenomicRegionBox selects by these indexes.
		strandBox = new JComboBox<>();
		strandBox.addItem("+");
		strandBox.addItem("-");
		strandBox.setSelectedItem(0);
		genomicRegionBox.add(new JLabel("Strand:"));
		genomicRegionBox.add(Box.createHorizontalStrut(5));
		genomicRegionBox.add(strandBox);
		genomicRegionBox.add(Box.createHorizontalStrut(20));

		JButton setButton = new JButton("Set");
		setButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Long.parseLong throws NumberFormatException on an empty or non-numeric Start or
				// End field, before anything is set on the reference.
				long start = Long.parseLong(startField.getText()), end = Long.parseLong(endField.getText());
				// The reference is the one set by the last refresh or buildFiles. All four values
				// are written to it before the project is saved.
				reference.setChr(chrField.getText());
				reference.setStart(start);
				reference.setEnd(end);
				// The strand is stored as a flag: "-" gives true and "+" gives false.
				reference.setNegative(strandBox.getSelectedItem().equals("-"));
				project.save();

			}
		});
		genomicRegionBox.add(setButton);

		genomicRegionBox.add(Box.createHorizontalGlue());
	}

	/**
	 * Copies the current reference's region into the bottom fields. A missing chromosome and a
	 * start or end of -1 show as empty text; for example a start of 1200 shows "1200" and -1 shows
	 * "".
	 */
	public void fillGenomicRegionBox()
	{
		chrField.setText((reference.getChr() == null ? "" : reference.getChr()));
		// The conditional mixes a String and a long, so its result is an Object: the long is boxed
		// and its toString gives the digits.
		startField.setText(((reference.getStart() == -1) ? "" : reference.getStart()).toString());
		endField.setText(((reference.getEnd() == -1) ? "" : reference.getEnd()).toString());
		strandBox.setSelectedIndex((reference.isNegative()) ? 1 : 0);
	}

	/**
	 * Puts the reference name in the top field, then fills the center. Validation lays out
	 * whatever component was swapped in.
	 */
	private void initCenterPanel()
	{
		referenceField.setText(reference.getName());

		if (!showHeatMap)
		{
			centerPanel.add(tablePane, BorderLayout.CENTER);
		}
		else
		{

			initHeatMapPane();
		}
		centerPanel.validate();
	}

	/**
	 * Works only when the project has a mean methylation profile for the reference: the single map
	 * for Bisulfite, or all three maps for oxBS. Otherwise the center panel is left unchanged. It
	 * rebuilds hm, then loads the SVG file for the selected heatmap into a new canvas.
	 */
	private void initHeatMapPane()
	{
		if ((type.equals("Bisulfite") && ((BisulfiteAnalysisProject) project).getMeanMethProfiles().containsKey(reference))
				|| (type.equals("oxBS") && ((OxBisAnalysisProject) project).getBisulfiteMeanMethProfiles().containsKey(reference)
						&& ((OxBisAnalysisProject) project).getoxBSMeanMethProfiles().containsKey(reference)
						&& ((OxBisAnalysisProject) project).getDiffMeanMethProfiles().containsKey(reference)))
		{
			buildMethPatternHeatMap();

			// The path stays empty if showingHeatMap matches none of the three labels, and the
			// file loading below is then skipped.
			String inFileDir = "";
			if (showingHeatMap.equals(type1 + " Heatmap"))
			{
				inFileDir = getMethPatternHeatMapPath(app.getGps().getType1());
			}
			if (showingHeatMap.equals(type2 + " Heatmap"))
			{
				inFileDir = getMethPatternHeatMapPath(app.getGps().getType2());
			}
			if (showingHeatMap.equals(("Difference Heatmap")))
			{
				// The difference file is looked up under "Difference_" followed by the type2
				// label.
				inFileDir = getMethPatternHeatMapPath("Difference_" + app.getGps().getType2());
			}

			if (!inFileDir.equals(""))
			{
				File inFile = new File(inFileDir);
				// Both stay 0 if the file ends before the fifth line or reading fails. The viewBox
				// set below then has zero size.
				int width = 0, height = 0;

				BufferedReader in = null;
				try
				{

					in = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
					String line = "";
					// The first five lines are skipped. Only the fifth is kept, to check that the
					// file has not ended yet.
					for (int i = 0; i < 5; i++)
					{
						line = in.readLine();
					}
					String[] row = null;

					// the sixth line of the SVG file carries the quoted width and height
					if (line != null)
					{
						line = in.readLine();
						if (line != null && line.startsWith("width"))
						{
							// Splitting on double quotes puts the values at odd indexes. For
							// example, width="800" height="600" gives ["width=", "800", "
							// height=", "600"], so index 1 is the width and index 3 the height.
							row = line.split("\"");
						}
						width = Integer.parseInt(row[1]);
						height = Integer.parseInt(row[3]);
					}
				}

				catch (FileNotFoundException e1)
				{
					e1.printStackTrace();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				finally
				{
					try
					{
						// Closing happens in finally so the file is released whether the header
						// was read or an exception was printed.
						if (in != null) in.close();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}

				// Only the canvas for the shown heatmap is replaced, after disposing the old one.
				// The other two canvases and panes stay as they were.
				if (showingHeatMap.equals(type1 + " Heatmap"))
				{
					if (this.bisCanvas != null)
					{
						this.bisCanvas.dispose();
					}
					this.bisCanvas = new JSVGCanvas();
					this.bisSVGPane = new JSVGScrollPane(this.bisCanvas);
				}
				if (showingHeatMap.equals(type2 + " Heatmap"))
				{
					if (this.oxCanvas != null)
					{
						this.oxCanvas.dispose();
					}
					this.oxCanvas = new JSVGCanvas();
					this.oxSVGPane = new JSVGScrollPane(this.oxCanvas);
				}
				if (showingHeatMap.equals(("Difference Heatmap")))
				{
					if (this.diffCanvas != null)
					{
						this.diffCanvas.dispose();
					}
					this.diffCanvas = new JSVGCanvas();
					this.diffSVGPane = new JSVGScrollPane(this.diffCanvas);
				}

				SAXSVGDocumentFactory f;
				try
				{
					Document doc;
					// The document factory uses the XML parser class that Batik is configured
					// with.
					String parser = XMLResourceDescriptor.getXMLParserClassName();
					f = new SAXSVGDocumentFactory(parser);
					doc = f.createDocument(inFile.toURI().toString());

					Element svg;
					svg = doc.getDocumentElement();

					// A viewBox built from the header size lets the canvas scale the whole
					// drawing. For example, 800 by 600 gives "0 0 800 600".
					svg.setAttributeNS(null, "viewBox", "0 0 " + width + " " + height);
					svg.setAttributeNS(null, "text-rendering", "geometricPrecision");

					// Walks backwards from the root element and removes only the first processing
					// instruction it meets before it.
					for (Node n = svg.getPreviousSibling(); n != null; n = n.getPreviousSibling())
					{
						if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
						{
							doc.removeChild(n);
							break;
						}
					}
					// Scans the root's children from the last one backwards and removes only the
					// last "use" element.
					for (Node n = svg.getLastChild(); n != null; n = n.getPreviousSibling())
					{
						if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals("use"))
						{
							svg.removeChild(n);
							break;
						}
					}

					if (showingHeatMap.equals(type1 + " Heatmap"))
					{
						// The document state is set before setDocument because Batik reads it when
						// the document is loaded. The pane's canvas is the bisCanvas created
						// above.
						this.bisSVGPane.getCanvas().setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
						this.bisCanvas.setDocument(doc);
					}
					if (showingHeatMap.equals(type2 + " Heatmap"))
					{
						this.oxSVGPane.getCanvas().setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
						this.oxCanvas.setDocument(doc);
					}
					if (showingHeatMap.equals(("Difference Heatmap")))
					{
						this.diffSVGPane.getCanvas().setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
						this.diffCanvas.setDocument(doc);
					}
				}
				catch (Exception ex)
				{
					// A parse or DOM error is only printed. The new, empty canvas is still put in
					// the center below.
					ex.printStackTrace();
				}

			}

			// Removing index 1 drops the previous heatmap pane and keeps the option row at index
			// 0. add with no constraint places the new pane in BorderLayout.CENTER.
			if (showingHeatMap.equals(type1 + " Heatmap"))
			{
				if (centerPanel.getComponentCount() > 1)
				{
					centerPanel.remove(1);
				}
				centerPanel.add(bisSVGPane);
			}
			else if (showingHeatMap.equals(type2 + " Heatmap"))
			{
				if (centerPanel.getComponentCount() > 1)
				{
					centerPanel.remove(1);
				}
				centerPanel.add(oxSVGPane);
			}
			else if (showingHeatMap.equals(("Difference Heatmap")))
			{
				if (centerPanel.getComponentCount() > 1)
				{
					centerPanel.remove(1);
				}
				centerPanel.add(diffSVGPane);
			}

			centerPanel.validate();

		}
	}

	/**
	 * Same file loading and pane swap as initHeatMapPane, but without building a new heatmap. It
	 * uses the hm left by the last initHeatMapPane, so a refresh or buildFiles with a loaded
	 * heatmap must come first.
	 */
	private void switchHeatMapPane()
	{
		if ((type.equals("Bisulfite") && ((BisulfiteAnalysisProject) project).getMeanMethProfiles().containsKey(reference))
				|| (type.equals("oxBS") && ((OxBisAnalysisProject) project).getBisulfiteMeanMethProfiles().containsKey(reference)
						&& ((OxBisAnalysisProject) project).getoxBSMeanMethProfiles().containsKey(reference)
						&& ((OxBisAnalysisProject) project).getDiffMeanMethProfiles().containsKey(reference)))
		{

			String inFileDir = "";
			if (showingHeatMap.equals(type1 + " Heatmap"))
			{
				inFileDir = getMethPatternHeatMapPath(app.getGps().getType1());
			}
			if (showingHeatMap.equals(type2 + " Heatmap"))
			{
				inFileDir = getMethPatternHeatMapPath(app.getGps().getType2());
			}
			if (showingHeatMap.equals(("Difference Heatmap")))
			{
				inFileDir = getMethPatternHeatMapPath("Difference_" + app.getGps().getType2());
			}

			if (!inFileDir.equals(""))
			{
				File inFile = new File(inFileDir);
				int width = 0, height = 0;

				BufferedReader in = null;
				try
				{

					in = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));
					String line = "";
					for (int i = 0; i < 5; i++)
					{
						line = in.readLine();
					}
					String[] row = null;

					// the sixth line of the SVG file carries the quoted width and height
					if (line != null)
					{
						line = in.readLine();
						if (line != null && line.startsWith("width"))
						{
							row = line.split("\"");
						}
						width = Integer.parseInt(row[1]);
						height = Integer.parseInt(row[3]);
					}
				}

				catch (FileNotFoundException e1)
				{
					e1.printStackTrace();
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				finally
				{
					try
					{
						if (in != null) in.close();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}

				if (showingHeatMap.equals(type1 + " Heatmap"))
				{
					if (this.bisCanvas != null)
					{
						this.bisCanvas.dispose();
					}
					this.bisCanvas = new JSVGCanvas();
					this.bisSVGPane = new JSVGScrollPane(this.bisCanvas);
				}
				if (showingHeatMap.equals(type2 + " Heatmap"))
				{
					if (this.oxCanvas != null)
					{
						this.oxCanvas.dispose();
					}
					this.oxCanvas = new JSVGCanvas();
					this.oxSVGPane = new JSVGScrollPane(this.oxCanvas);
				}
				if (showingHeatMap.equals(("Difference Heatmap")))
				{
					if (this.diffCanvas != null)
					{
						this.diffCanvas.dispose();
					}
					this.diffCanvas = new JSVGCanvas();
					this.diffSVGPane = new JSVGScrollPane(this.diffCanvas);
				}

				SAXSVGDocumentFactory f;
				try
				{
					Document doc;
					String parser = XMLResourceDescriptor.getXMLParserClassName();
					f = new SAXSVGDocumentFactory(parser);
					doc = f.createDocument(inFile.toURI().toString());

					Element svg;
					svg = doc.getDocumentElement();

					svg.setAttributeNS(null, "viewBox", "0 0 " + width + " " + height);
					svg.setAttributeNS(null, "text-rendering", "geometricPrecision");

					for (Node n = svg.getPreviousSibling(); n != null; n = n.getPreviousSibling())
					{
						if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
						{
							doc.removeChild(n);
							break;
						}
					}
					for (Node n = svg.getLastChild(); n != null; n = n.getPreviousSibling())
					{
						if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals("use"))
						{
							svg.removeChild(n);
							break;
						}
					}

					if (showingHeatMap.equals(type1 + " Heatmap"))
					{
						this.bisSVGPane.getCanvas().setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
						this.bisCanvas.setDocument(doc);
					}
					if (showingHeatMap.equals(type2 + " Heatmap"))
					{
						this.oxSVGPane.getCanvas().setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
						this.oxCanvas.setDocument(doc);
					}
					if (showingHeatMap.equals(("Difference Heatmap")))
					{
						this.diffSVGPane.getCanvas().setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
						this.diffCanvas.setDocument(doc);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

			}

			if (showingHeatMap.equals(type1 + " Heatmap"))
			{
				if (centerPanel.getComponentCount() > 1)
				{
					centerPanel.remove(1);
				}
				centerPanel.add(bisSVGPane);
			}
			else if (showingHeatMap.equals(type2 + " Heatmap"))
			{
				if (centerPanel.getComponentCount() > 1)
				{
					centerPanel.remove(1);
				}
				centerPanel.add(oxSVGPane);
			}
			else if (showingHeatMap.equals(("Difference Heatmap")))
			{
				if (centerPanel.getComponentCount() > 1)
				{
					centerPanel.remove(1);
				}
				centerPanel.add(diffSVGPane);
			}

			centerPanel.validate();

		}
	}

	/**
	 * Returns the heatmap file path for the current reference, or null when the project lacks the
	 * required profiles. Callers first make the same profile check.
	 */
	public String getMethPatternHeatMapPath(String which)
	{
		if (type.equals("Bisulfite") && ((BisulfiteAnalysisProject) project).getMeanMethProfiles().containsKey(reference))
		{
			// For Bisulfite the argument is ignored and the path always uses the type1 label.
			return hm.getHeatMapPath(app.getGps().getType1(), "ReferenceSummary", reference.getName());
		}
		else if (type.equals("oxBS") && ((OxBisAnalysisProject) project).getBisulfiteMeanMethProfiles().containsKey(reference)
				&& ((OxBisAnalysisProject) project).getoxBSMeanMethProfiles().containsKey(reference)
				&& ((OxBisAnalysisProject) project).getDiffMeanMethProfiles().containsKey(reference))
		{
			// For oxBS the argument picks the map: a type label or the "Difference_" form.
			return hm.getHeatMapPath(which, "ReferenceSummary", reference.getName());
		}

		return null;
	}

	/**
	 * Replaces hm with a heatmap for the current reference under "ReferenceSummary". The project
	 * and reference are cast to the Bisulfite or oxBS classes. If the profiles are missing, hm
	 * keeps its previous value.
	 */
	public void buildMethPatternHeatMap()
	{
		if (type.equals("Bisulfite") && ((BisulfiteAnalysisProject) project).getMeanMethProfiles().containsKey(reference))
		{

			hm = new MethylationHeatmap((BisulfiteAnalysisProject) project, "ReferenceSummary", (BisulfiteReference) reference, app);

		}

		if (type.equals("oxBS") && ((OxBisAnalysisProject) project).getBisulfiteMeanMethProfiles().containsKey(reference)
				&& ((OxBisAnalysisProject) project).getoxBSMeanMethProfiles().containsKey(reference)
				&& ((OxBisAnalysisProject) project).getDiffMeanMethProfiles().containsKey(reference))
		{

			hm = new MethylationHeatmap((OxBisAnalysisProject) project, "ReferenceSummary", (OxBisReference) reference, app);

		}
	}

	/**
	 * Sets the sample and reference; the casts throw ClassCastException if they do not match the
	 * project type. Then it reloads the center and region fields and validates the parent, so the
	 * panel must already be inside a container.
	 */
	public void refresh(Sample sample, Reference reference)
	{
		this.reference = reference;
		if (type.equals("oxBS"))
		{
			this.reference = (OxBisReference) reference;
			this.sample = (OxBisSample) sample;
		}
		else
		{
			this.reference = (BisulfiteReference) reference;
			this.sample = (BisulfiteSample) sample;
		}
		initCenterPanel();
		fillGenomicRegionBox();

		this.getParent().validate();
	}

	/**
	 * Same loading as refresh, but it never touches the parent, so it does not need the panel to
	 * be inside a container.
	 */
	public void buildFiles(Sample sample, Reference reference)
	{
		this.reference = reference;
		if (type.equals("oxBS"))
		{
			this.reference = (OxBisReference) reference;
			this.sample = (OxBisSample) sample;
		}
		else
		{
			this.reference = (BisulfiteReference) reference;
			this.sample = (BisulfiteSample) sample;
		}
		initCenterPanel();
		fillGenomicRegionBox();

	}

	/* Image scaling helpers */
	public static BufferedImage scaledImage(BufferedImage image, double width, double height)
	{
		// Sizes are rounded to whole pixels with Math.round, so 99.5 becomes 100 and 99.4 becomes
		// 99.
		int width2 = (int) Math.round(width);
		int height2 = (int) Math.round(height);
		BufferedImage newImage = createCompatibleImage(width2, height2);
		Graphics g = newImage.createGraphics();
		// drawImage stretches the whole source image to fill the new size. It passes no observer,
		// so the source image is expected to be fully loaded.
		g.drawImage(image, 0, 0, width2, height2, null);
		g.dispose();
		return newImage;
	}

	private static BufferedImage createCompatibleImage(int width, int height)
	{
		// Uses the default screen's configuration, so it throws HeadlessException when no display
		// is available. The image has an alpha channel.
		GraphicsConfiguration configuration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration();
		return configuration.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
	}

	private JScrollPane tablePane;
	private JLabel referenceLabel;
	private JTextField referenceField;

	private JTextField chrField;
	private JTextField startField;
	private JTextField endField;
	private JComboBox<String> strandBox;

	private JPanel centerPanel;

	private Box genomicRegionBox;
	private Box summaryOptionBox;

	/**
	 * One pane and canvas per heatmap kind. The zoom buttons act on the pair that matches
	 * showingHeatMap, and each is null until its heatmap is first loaded.
	 */
	private JSVGScrollPane bisSVGPane, oxSVGPane, diffSVGPane;
	private JSVGCanvas bisCanvas, oxCanvas, diffCanvas;
	/**
	 * Set by buildMethPatternHeatMap and used by getMethPatternHeatMapPath to resolve file paths.
	 */
	private MethylationHeatmap hm;

	/**
	 * "oxBS" or "Bisulfite", taken from the project type in the constructor. It decides the
	 * selector entries, profile checks and casts.
	 */
	private String type;
	private String type1;
	private String type2;

}
