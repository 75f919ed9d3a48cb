/*
 * Builds an abstract Swing summary view of an analysis project: a header row with project name,
 * output directory and genome choice, then a table, a heat-map area and a bar area held in nested
 * split panes. Subclasses supply the table model, the heat-map and bar panes and the handling of a
 * selected row. This class writes one SVG table per statistic from every sample-reference read
 * set, maps a label string to the matching SVG canvas, wires zoom buttons to those canvases and
 * draws histograms for the current read set. initGeneralData must run before refresh or
 * buildFiles, because they reuse the fields it creates. The label strings in showingHeatMap and
 * showingBar, together with type1, tie the choice methods, the zoom listeners and the canvas
 * fields together.
 */
package frontend;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.View;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.JSVGScrollPane;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYSeries;

import svg.SVGColorScheme;
import svg.SVGHeatMap;

/**
 * Abstract panel displaying a statistical overview of a project.
 */



public abstract class ProjectSummaryPanel<S extends Sample,R extends Reference> extends JPanel {
	/**
	 * The project whose samples, references and read sets are summarised. It is never assigned in
	 * this class, so a subclass must set it before any build or init method runs.
	 */
	protected AnalysisProject<S,R> project;
	/**
	 * The model that initTablePane wraps in a table. It is not assigned here, so it must be set
	 * before initCenterPane is called.
	 */
	protected ProjectSummaryTableModel summaryTableModel;
	protected String type2=null;
	/**
	 * Gives access to the global settings through getGps(), which supply the heat-map colours, the
	 * stroke flag and the relative-colour flag.
	 */
	protected Application app;
	/**
	 * Preferred size of the outer split pane, set once in initGeneralData.
	 */
	private Dimension defaultPaneDimension = new Dimension(640, 480);
	private JSplitPane centerPane, topSplitPane;
	private JTable table;
	private JPanel tablePanel;
	private JScrollPane tablePane;
	private JPanel heatMapPanel, barPanel;
	private JLabel projectNameField;
	private JTextField outDirField;
	private JComboBox<String> genomeBox;
	/**
	 * Current selection state. atmReadSet is the read set that buildStatisticDiagram plots.
	 * atmSelectedRow and rowIsSelected let initTablePane select the same row again after the table
	 * is rebuilt.
	 */
	private String atmBarLocation;
	private ReadSet atmReadSet;
	private int atmSelectedRow;
	private boolean rowIsSelected;
	/**
	 * Set by buildProjectHeatMap. getProjectHeatMapPath reads it, so it is null until that build
	 * has run.
	 */
	private MethylationHeatmap hm;
	/**
	 * Canvases come in bis/ox pairs per statistic. getSVGChoices takes the bis member when the
	 * label contains type1 and the ox member otherwise. The diff and comp canvases have no pair.
	 */
	protected JSVGCanvas bisHeatCanvas, oxHeatCanvas, diffHeatCanvas;
	protected JSVGCanvas  bisExpReadsCanvas, oxExpReadsCanvas,bisInReadsCanvas,oxInReadsCanvas,bisFilterReadsCanvas,oxFilterReadsCanvas;
	protected JSVGCanvas bisConvRateCanvas,oxConvRateCanvas,bisStdDevCanvas,oxStdDevCanvas,bisSeqIdCanvas,oxSeqIdCanvas,bisReadLengthCanvas,oxReadLengthCanvas,bisMissSitesCanvas,oxMissSitesCanvas,bisAlignScoreCanvas,oxAlignScoreCanvas;
	protected JSVGCanvas bisBarCanvas,oxBarCanvas,diffBarCanvas,compBarCanvas;
	   
	/**
	 * Scroll panes that wrap the canvases above. The zoom listeners fire the canvas actions
	 * through these panes and validate them afterwards.
	 */
	protected JSVGScrollPane bisHeatSVGPane,oxHeatSVGPane,diffHeatSVGPane;
	protected JSVGScrollPane bisExpReadsSVGPane,oxExpReadsSVGPane,bisInReadsSVGPane,oxInReadsSVGPane,bisFilterReadsSVGPane,oxFilterReadsSVGPane;
	protected JSVGScrollPane bisConvRateSVGPane,oxConvRateSVGPane,bisStdDevSVGPane,oxStdDevSVGPane,bisSeqIdSVGPane,oxSeqIdSVGPane,bisReadLengthSVGPane,oxReadLengthSVGPane,bisMissSitesSVGPane,oxMissSitesSVGPane,bisAlignScoreSVGPane,oxAlignScoreSVGPane;
	protected JSVGScrollPane bisBarSVGPane,oxBarSVGPane,diffBarSVGPane,compBarSVGPane;
	   
	/**
	 * Label strings for what is currently shown, for example type1 + " Heatmap" or "Difference Bar
	 * Chart". The zoom listeners and getSVGChoices match them by substring.
	 */
	private String showingHeatMap, showingBar;
	/**
	 * Prefix that tells the bis-side canvases apart from the ox-side ones in labels and in the
	 * names of the written SVG files. It must be set before any label lookup that reaches a
	 * contains(type1) check.
	 */
	private String type1=null;
	

	/**
	 * Initializing the panel for general information about the project.
	 */
	
	@SuppressWarnings("serial")
	protected void initGeneralData() {
		// Lays out the header left to right: name, output directory and genome, with 20-pixel gaps
		// between the groups.
		Box generalData = Box.createHorizontalBox();
		
		JLabel projectNameLabel = new JLabel("Project: ");
		setProjectNameField(new JLabel());
		
		setOutDirField(new JTextField());
		// Read-only. The directory is only shown and is reset from the project on every
		// initCenterPane.
		getOutDirField().setEditable(false);
		getOutDirField().setText(project.getOutDir());
		JLabel outDirLabel = new JLabel("Output directory: ");
		outDirLabel.setToolTipText("<html>Use \"Open output directory\" button in the toolbar<br/> to browse it in the systems default file manager</html>");
		
		JLabel genomeLabel = new JLabel("Genome: ");
		setGenomeBox(new JComboBox<String>());
		getGenomeBox().addItem("Human");
		getGenomeBox().addItem("Mouse");
		// The current genome is selected before the listener is attached, so this first selection
		// does not trigger a location fetch. For a non-editable JComboBox a value that is not in
		// the list leaves the selection unchanged.
		getGenomeBox().setSelectedItem(this.project.getGenomeString());
		getGenomeBox().addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A change also deselects the genome being left: only the chosen one is looked up.
				if (e.getStateChange() != ItemEvent.SELECTED) return;
				// The project stores the new genome before fetchLocations runs, so that call sees
				// the choice just made.
				String genome = (String) e.getItem();
				project.setGenomeString(genome);
				project.fetchLocations();
			}	
		});
		generalData.add(projectNameLabel);
		generalData.add(getProjectNameField());
		generalData.add(Box.createHorizontalStrut(20));
		generalData.add(outDirLabel);
		generalData.add(getOutDirField());
		generalData.add(Box.createHorizontalStrut(20));
		generalData.add(genomeLabel);
		generalData.add(getGenomeBox());
		// Caps the header size so the box does not stretch to fill the whole north region.
		generalData.setMaximumSize(new Dimension(800,400));
		
		// Uses BorderLayout.NORTH, which relies on the panel having been built with the
		// BorderLayout the constructor takes.
		add(generalData, BorderLayout.NORTH);
		
		setTablePanel(new JPanel());
		getTablePanel().setLayout(new BorderLayout());
		setTablePane(new JScrollPane());
		setHeatMapPanel(new JPanel());
		getHeatMapPanel().setLayout(new BorderLayout());
		setBarPanel(new JPanel());
		getBarPanel().setLayout(new BorderLayout());
		// Table on the left and heat map on the right form the top half. The outer vertical split
		// puts that pair above the bar panel.
		setTopSplitPane(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, getTablePanel(), getHeatMapPanel()));
		getTopSplitPane().setOneTouchExpandable(true);
		setCenterPane(new JSplitPane(JSplitPane.VERTICAL_SPLIT, getTopSplitPane(), getBarPanel()));
		getCenterPane().setOneTouchExpandable(true);
		getCenterPane().setPreferredSize(getDefaultPaneDimension());
		
		// The top half gets 70% of any extra height and the table and heat map split extra width
		// evenly. For example, 100 extra pixels of height give 70 to the top and 30 to the bar
		// panel.
		getCenterPane().setResizeWeight(0.7);
		getTopSplitPane().setResizeWeight(0.5);
	}
	
	/**
	 * Attaches a listener to the given button and returns the same button. The canvas is not fixed
	 * when the button is made: each click looks it up from getShowingHeatMap(), so the button
	 * always acts on whatever map is shown at that moment. zoomType 1 zooms out, 2 zooms in, and
	 * any other value does nothing.
	 */
	protected JButton createZoomActions(JButton heatZoom, final String type, int mentionedZoomType){
		
	    heatZoom.addActionListener(new ActionListener() {
	    	int zoomType=mentionedZoomType;
	    	JSVGScrollPane zoomSVGPane=null;	
	    	public void actionPerformed(ActionEvent e) {
	    		// Element 0 of the list is the scroll pane. It is null when showingHeatMap names
	    		// none of the known charts.
	    		zoomSVGPane= (JSVGScrollPane) getSVGChoices(getShowingHeatMap()).get(0);
	    		
	    		switch(zoomType) {
	    		// "ZoomOut" and "ZoomIn" are the keys of the zoom actions Batik registers in the
	    		// canvas's action map. The event is passed through to the action unchanged.
	    		case 1: zoomSVGPane.getCanvas().getActionMap().get("ZoomOut").actionPerformed(e);
	    				// Re-lays out the scroll pane so its scroll bars match the new zoom.
	    				zoomSVGPane.validate();
	    				break;
			           
			    case 2: zoomSVGPane.getCanvas().getActionMap().get("ZoomIn").actionPerformed(e);
			            zoomSVGPane.validate();
			            break;
			           
			    default: break;
	        	}	
		   }
	   });
		return heatZoom;
}
	
	
	/**
	 * Accesses the SVG-file of the MethylationHeatMap in the ProjectSummaryPanel.
	 * @param type	String containing information about which heatmap should be accessed in the path
	 * @return	String with path to SVG-file of selected heatmap
	 */
	public String getProjectHeatMapPath(String type){
		// Delegates to the heat map made by buildProjectHeatMap, which must have run first or hm
		// is still null.
		return getHm().getHeatMapPath(type,"ProjectSummary", "");
	}
	
	
	/**
	 * Refresh method of ProjectSummaryPanel, refreshes the tables and fields
	 */
	public void refresh() {
		// Rebuilds the view from files that already exist. The parent is validated so the replaced
		// children are laid out again. Before the panel is added to a container there is no parent
		// and this step is skipped.
		initCenterPane(false);
		if (getParent()!=null){
			getParent().validate();
		}
	}
    /**
     * Builds the view with newly created files
     */
	
	public void buildFiles(){
		// Same path as refresh, but asks the subclass to write new files first, and does not
		// validate the parent.
		initCenterPane(true);
	}
	
	/**
	 * Initializing the panel containing the information-table, heat maps and bar charts
	 * @param buildnew Boolean, whether new files should be build or it should be able to rebuild the view with existing files
	 * @return void
	 */
	protected void initCenterPane(boolean buildnew) {
		// Uses the label and text field created by initGeneralData, so that method must have run
		// before this one.
		getProjectNameField().setText(project.getName());
		getOutDirField().setText(project.getOutDir());
		
		// The table and heat maps are filled before the bar area.
		initTopSplitPane(buildnew);
		initBarPane();
	}
	
	/**
	 * Initializing the top panel containing the information-table and the heat maps
	 * @param buildnew Boolean, whether new files should be build or it should be able to rebuild the view with existing files
	 * @return void
	 */
	protected void initTopSplitPane(boolean buildnew) {
		// The table is rebuilt first, which also restores the saved row selection before the heat
		// maps are drawn.
		initTablePane();
		initHeatMapPane(buildnew);
	}
	
	/**
	 * Builds the heat-map colour scheme for the given data. When a colour setting exists, its
	 * string is split on "-". The first three parts are always kept, and with stroke on a fourth
	 * part is added: the stored one if present, otherwise "gray". For example "a-b-c" with stroke
	 * on becomes "a-b-c-gray", and "a-b-c-d" with stroke off becomes "a-b-c". A setting with fewer
	 * than three parts throws ArrayIndexOutOfBoundsException.
	 */
	public SVGColorScheme buildColorScheme(double[][] data) {
		
		boolean stroke=app.getGps().getStroke();
		
		if (app.getGps().getHeatMapColors()!=null) {
			
			String[] colorArray=app.getGps().getHeatMapColors().toString().split("-");
			String cs=colorArray[0]+"-"+colorArray[1]+"-"+colorArray[2];
			
			if(colorArray.length>3 && stroke){
				cs=cs+"-"+colorArray[3];
				}
			if(colorArray.length<=3 && stroke){
				cs=cs+"-gray";
			}
			SVGColorScheme hmcs = new SVGColorScheme(data, cs);
			return hmcs;}
		
		else{
			// No colour setting: the scheme is built from the data alone.
			SVGColorScheme hmcs = new SVGColorScheme(data);
		return hmcs;
		}
	}
	/**
	 * Fills heatMapPanel. buildnew says whether the SVG files must be written again or the
	 * existing ones reused.
	 */
	protected abstract void initHeatMapPane(boolean buildnew);
	
	/**
	 *  Builds the project summary tables as SVG files
	 *  (exported reads, conversion rate, sequence identity...)
	 */
	
	@SuppressWarnings("unchecked")
	public void buildProjectHeatMap() {
		// Makes a heat map of the matching project type with a null reference. Any other project
		// type leaves hm as it was.
		BisulfiteAnalysisProject bisProject = null;
		OxBisAnalysisProject oProject = null;
		if (project instanceof BisulfiteAnalysisProject) {
			bisProject = (BisulfiteAnalysisProject)project;
			setHm(new MethylationHeatmap(bisProject, "ProjectSummary",(BisulfiteReference)null,app));
		}
		else if (project instanceof OxBisAnalysisProject) {
			oProject = (OxBisAnalysisProject)project;
			setHm(new MethylationHeatmap(oProject, "ProjectSummary",(OxBisReference)null,app));
		}
		else {
			System.out.println("Error");
		}
		
		Vector<String> colNames = new Vector<String>();
		Vector<String> rowNames = new Vector<String>();
		// The output folder is made with mkdir. This makes only the last level and does nothing if
		// the folder already exists.
		String path = project.getOutDir() + "/Project_Tables";
		new File(path).mkdir();
		path = path+"/";
		// Each matrix has one row per sample and one column per reference, so cell [i][j] holds
		// the statistic for sample i against reference j.
		double[][] bisExpReads = new double[project.getSamples().size()][project.getReferences().size()];
		double[][] bisFilReads = new double[project.getSamples().size()][project.getReferences().size()];
		double[][] bisInReads = new double[project.getSamples().size()][project.getReferences().size()];
		double[][] bisConvRate = new double[project.getSamples().size()][project.getReferences().size()];
		double[][] bisStdDev = new double[project.getSamples().size()][project.getReferences().size()];
		double[][] bisSeqId = new double[project.getSamples().size()][project.getReferences().size()];
		
		double[][] bisReadL = new double[project.getSamples().size()][project.getReferences().size()];
		double[][] bisAlignS = new double[project.getSamples().size()][project.getReferences().size()];
		double[][] bisMissS = new double[project.getSamples().size()][project.getReferences().size()];
		for (int i=0;i<project.getSamples().size();i++) {
			if (project instanceof BisulfiteAnalysisProject) 
				rowNames.add(bisProject.getSamples().get(i).getName());
			else 
				rowNames.add(oProject.getSamples().get(i).getName());
			for (int j=0;j<project.getReferences().size();j++) {
				// Column names are collected only while the first sample is handled, so each
				// reference is named once. With no samples, colNames stays empty.
				if (i==0) {
					if (project instanceof BisulfiteAnalysisProject) 
						colNames.add(bisProject.getReferences().get(j).getName());
					else
						colNames.add(oProject.getReferences().get(j).getName());
				}
				// The read set for this sample-reference pair is the key into the summary map.
				ReadSet rs = project.getReadSet(project.getSamples().get(i), project.getReferences().get(j));
				
				
		
				if (project.getBisulfiteSummaryDataMap().get(rs) != null) {
					
					// The summary rows are read by fixed index: 4 exported, 3 filtered, 2 loaded,
					// 7 conversion rate, 6 standard deviation, 10 identity, 9 read length. Column 1
					// holds the value. The read counts must parse as int.
					bisExpReads[i][j] = Integer.parseInt(project.getBisulfiteSummaryDataMap().get(rs)[4][1]);
					bisFilReads[i][j] = Integer.parseInt(project.getBisulfiteSummaryDataMap().get(rs)[3][1]);
					bisInReads[i][j] = Integer.parseInt(project.getBisulfiteSummaryDataMap().get(rs)[2][1]);
					bisConvRate[i][j] = Double.parseDouble(project.getBisulfiteSummaryDataMap().get(rs)[7][1]);
					bisStdDev[i][j] = Double.parseDouble(project.getBisulfiteSummaryDataMap().get(rs)[6][1]);
					bisSeqId[i][j] = Double.parseDouble(project.getBisulfiteSummaryDataMap().get(rs)[10][1]);
					
					bisReadL[i][j] = Double.parseDouble(project.getBisulfiteSummaryDataMap().get(rs)[9][1]);
					// Averages column 1 (alignment score) and column 5 (missing sites) over all
					// rows of the results table and rounds to one decimal place. For example 12.34
					// and 15.0 give 13.67, Math.round(136.7) is 137, so the cell holds 13.7. An
					// empty table gives 0.0/0, which is NaN.
					double alignmentScore=0.0; double missingSites=0.0;
					String[][] d = rs.getBisulfiteResultsTable();
					for(int k=0;k<d.length;k++) {
						alignmentScore+=Double.parseDouble(d[k][1]);
						missingSites+=Double.parseDouble(d[k][5]);
					}
					alignmentScore=alignmentScore/rs.getBisulfiteResultsTable().length;
					alignmentScore=Math.round(alignmentScore *10.)/10.;
					bisAlignS[i][j] = alignmentScore;
					missingSites=missingSites/rs.getBisulfiteResultsTable().length;
					missingSites=Math.round(missingSites *10.)/10.;
					bisMissS[i][j] = missingSites;
			
				}		
				else {
					// NaN marks a pair with no summary. All nine matrices are marked together, so
					// every table has the same gaps.
					bisExpReads[i][j] = Double.NaN;
					bisFilReads[i][j] = Double.NaN;
					bisInReads[i][j] = Double.NaN;
					bisConvRate[i][j] = Double.NaN;
					bisStdDev[i][j] = Double.NaN;
					bisSeqId[i][j] = Double.NaN;
					bisReadL[i][j] = Double.NaN;
					bisAlignS[i][j] = Double.NaN;
					bisMissS[i][j] = Double.NaN;
				}
			}
		}
		
		// A one-element array reused as the output path for each SVGHeatMap call.
		String[] s = new String[1];
		
		// The scheme is built from the conversion-rate data and reused for the sequence-identity
		// table as well.
		SVGColorScheme hmcs=buildColorScheme(bisConvRate);
		
		
		// Files are named after type1. For example, with type1 "T" this writes
		// outDir/Project_Tables/T Exported Reads.svg.
		s[0]= path+getType1()+" Exported Reads.svg";
		new SVGHeatMap(bisExpReads, colNames, rowNames, null,"Exported Reads","Table",false, s);
		
		s[0]= path+getType1()+" Filtered Reads.svg";
		new SVGHeatMap(bisFilReads, colNames, rowNames, null,"Filtered Reads","Table",false, s);
		
		s[0]= path+getType1()+" Loaded Reads.svg";
		new SVGHeatMap(bisInReads, colNames, rowNames, null,"Loaded Reads","Table",false, s);
		
		
		s[0]= path+getType1()+" Mean Conversion Rate.svg";
		// Only conversion rate and sequence identity are drawn in "ProjectSummary" mode with the
		// colour scheme and the relative-colours setting. The other tables use "Table" mode with
		// no scheme.
		new SVGHeatMap(bisConvRate, colNames, rowNames, hmcs,"Conversion Rate","ProjectSummary",this.app.getGps().getRelativeColors(), s);
		
		s[0]= path+getType1()+" Mean Sequence Identity.svg";
		new SVGHeatMap(bisSeqId, colNames, rowNames,hmcs,"Sequence Identity","ProjectSummary",this.app.getGps().getRelativeColors(), s);
				
		s[0]= path+getType1()+" Mean Read Length.svg";
		new SVGHeatMap(bisReadL, colNames, rowNames, null,"Read Length","Table",false, s);
		
		s[0]= path+getType1()+" Mean Alignment Score.svg";
		new SVGHeatMap(bisAlignS, colNames, rowNames, null,"Alignment Score","Table",false, s);
		
		s[0]= path+getType1()+" Mean Missing Sites.svg";
		new SVGHeatMap(bisMissS, colNames, rowNames, null,"Missing Sites","Table",false, s);
	}
	
	/**
	 * Cell renderer that stripes rows in pairs and shortens text too wide for its cell with "...".
	 * The ellipsis goes at the end by default, or at the start with PREELIPSES. Whenever text is
	 * shortened, or HTML text overflows, the full text becomes the tooltip.
	 */
	@SuppressWarnings("serial")
	public class EllipsisRenderer extends DefaultTableCellRenderer
	{
		/**
		 * PREELIPSES cuts from the start of the text, POSTELIPSES from the end.
		 */
		public static final int PREELIPSES=1;
		public static final int POSTELIPSES=2;		

		private int elipsesType;

		public EllipsisRenderer()
		{
			// The default cuts from the end.
			this.elipsesType = POSTELIPSES;
		}

		public EllipsisRenderer(int elipsesType)
		{
			this.elipsesType = elipsesType;
		}

		
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			// DefaultTableCellRenderer.setBackground also stores the colour as the unselected
			// background. That is why white is set for every cell first, and why the grey stripe
			// survives the second super call below.
			label.setBackground(Color.WHITE);
			// The row is rounded down to an even number, and pairs starting at a multiple of 4 are
			// grey. So rows 0 and 1 are grey, 2 and 3 white, 4 and 5 grey. Selected rows keep the
			// selection colour.
			int r=row;
			if (row%2==1) {
				r--;
			}
			if (r%4==0 && !isSelected) {
				label.setBackground(new Color(220,220,220));
			}						
			int i = 0;
			// A null value is shown as an empty cell. Empty text returns before any width check.
			String strValue = (value==null) ? "" : value.toString();
			int strValueLen = strValue.length();
			View view = null;
			int swidth;
			// Called again so text and colours come from the renderer itself, using the unselected
			// background stored above.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				
			if (strValue.length()==0)
				return this;    
			// The space actually usable for text is the cell width minus the renderer's left and
			// right insets.
			int width = table.getCellRect(row,column,false).width;			
			Insets insets = getInsets();
			
			width -= insets.left + insets.right;			
			// For HTML text Swing keeps a rendered View in this client property. Such text is
			// never cut; its tooltip is set only when its preferred width exceeds the cell.
			view = (View)getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);
			if (view != null)
			{
				int vwidth = (int)view.getPreferredSpan(View.X_AXIS);
				if (width>0 && vwidth>width)
					setToolTipText(strValue);
				else
					setToolTipText(null);
				return this;	
			}
			
			FontMetrics fm = getFontMetrics(getFont());
			// For plain text the real pixel width in the current font decides whether cutting is
			// needed. A width of 0 or less never triggers cutting.
			swidth = fm.stringWidth(strValue);
				
			if (width>0 && swidth>width)
			{
				String test;
				// Removes one character at a time on the ellipsis side until the text with its
				// ellipsis fits, or until the string runs out.
				while (swidth > width && i < strValueLen)
				{
					i++;
					if (elipsesType == PREELIPSES)
						test = "..."+strValue.substring(i);
					else
						test = strValue.substring(0,strValueLen-i)+"...";
					swidth = fm.stringWidth(test);
				}
				// The tooltip keeps the full text while the cell shows the shortened form.
				setToolTipText(strValue);
				// i is the number of characters removed. For example, with PREELIPSES, "abcdef"
				// and i = 2, the cell shows "...cdef".
				if (elipsesType == PREELIPSES)
					strValue = "..."+strValue.substring(i);
				else
				strValue = strValue.substring(0,strValueLen-i)+"...";
			}
			else
				setToolTipText(null);
			setText(strValue);
		return this;
		}
	}


	/**
	 * Base model for the summary table. Every column is reported as String, and subclasses supply
	 * the names, sizes, cell values and identifier lookups.
	 */
	@SuppressWarnings("serial")
	public abstract class ProjectSummaryTableModel extends AbstractTableModel {
		/**
		 * Indices of the columns shown by default.
		 */
		int[] visCols = {0,1,2};
		public int[] getVisCols() {
			return visCols;
		}

		@Override
		public abstract String getColumnName(int column);

		public Class<String> getColumnClass(int c) {
			return String.class;
		}

		@Override
		public abstract int getColumnCount();

		@Override
		public abstract int getRowCount();

		@Override
		public abstract Object getValueAt(int row, int column);

		public abstract String getIdentifierforTable(String identifier);

		public abstract String getOppositeIdentifierforTable(String identifier);

	}
	
	protected abstract void initBarPane();
	
	/** 
	 * Creates the table with the information saved in the project
	 */
	protected void initTablePane() {
		// The table shows columns 0, 1 and 2. Columns are found by name, so column names must be
		// unique.
		setTable(new ExportableTable(summaryTableModel, new int[] {0,1,2}));
		for (int i=0;i<summaryTableModel.getColumnCount();i++) {
			//the third column is "path", it gets its own renderer below
			if(i==2) {
			}
			else {					
				getTable().getColumn(summaryTableModel.getColumnName(i)).setCellRenderer(new EllipsisRenderer());
			}
			
		}
		// Column 2 cuts from the start, so the end of a long value stays visible.
		getTable().getColumn(summaryTableModel.getColumnName(2)).setCellRenderer(new EllipsisRenderer(EllipsisRenderer.PREELIPSES));
		// The listener is added before the old selection is restored, so restoring it also runs
		// getSelectedIdentifier.
		getTable().getSelectionModel().addListSelectionListener(new RowListener()); 
		if (isRowIsSelected()) { //restore the previously selected row
			// The saved row must still exist in the new model, or setRowSelectionInterval throws
			// IllegalArgumentException.
			getTable().setRowSelectionInterval(getAtmSelectedRow(), getAtmSelectedRow());
		}

		// A new scroll pane replaces the old one. removeAll runs first so the panel never holds
		// two tables.
		setTablePane(new JScrollPane(getTable()));
		getTablePane().validate();
		getTablePanel().removeAll();
		getTablePanel().add(getTablePane());
		getTablePanel().validate();
		getTablePanel().repaint();
	}
	
	/**
	 * Called on each finished selection change. Implementations read the selected row and update
	 * the dependent state.
	 */
	protected abstract void getSelectedIdentifier();
	

	
	/**
	 * Sends table selection changes to getSelectedIdentifier.
	 */
	protected class RowListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Skips the events sent while a selection is still being dragged, so one change gives
			// one update.
			if (e.getValueIsAdjusting()) return;
			getSelectedIdentifier();

		}
	}
	
	/**
	 * Prints each value to standard output and then lets the default renderer show it.
	 */
	public class PathColumnRenderer extends DefaultTableCellRenderer {
		int minPrefixLength = 5;
		
		public void setValue(Object value) {
			System.out.println(value);
			super.setValue(value);
		}

	}

	/**
	 * type1 is the text that every contains(type1) check looks for in a label.
	 */
	public String getType1(){
		return type1;
	}
	public void setType1(String str){
		type1=str;
	}
	public String getShowingHeatMap(){
		return this.showingHeatMap;
	}
	public void setShowingHeatMap(String str){
		this.showingHeatMap=str;
	}
	public String getShowingBar(){
		return this.showingBar;
	}
	public void setShowingBar(String str){
		this.showingBar=str;
	}

	/**
	 * Plain accessors for the canvas and scroll-pane fields. They let subclasses and other panels
	 * install the SVG views that getSVGChoices and the zoom listeners later look up.
	 */
	public JSVGCanvas getBisHeatCanvas() {
		return bisHeatCanvas;
	}

	public void setBisHeatCanvas(JSVGCanvas bisHeatCanvas) {
		this.bisHeatCanvas = bisHeatCanvas;
	}

	public JSVGScrollPane getBisHeatSVGPane() {
		return bisHeatSVGPane;
	}

	public void setBisHeatSVGPane(JSVGScrollPane bisHeatSVGPane) {
		this.bisHeatSVGPane = bisHeatSVGPane;
	}

	public JSVGCanvas getOxHeatCanvas() {
		return oxHeatCanvas;
	}

	public void setOxHeatCanvas(JSVGCanvas oxHeatCanvas) {
		this.oxHeatCanvas = oxHeatCanvas;
	}

	public JSVGScrollPane getOxHeatSVGPane() {
		return oxHeatSVGPane;
	}

	public void setOxHeatSVGPane(JSVGScrollPane oxHeatSVGPane) {
		this.oxHeatSVGPane = oxHeatSVGPane;
	}

	public JSVGCanvas getDiffHeatCanvas() {
		return diffHeatCanvas;
	}

	public void setDiffHeatCanvas(JSVGCanvas diffHeatCanvas) {
		this.diffHeatCanvas = diffHeatCanvas;
	}

	public JSVGScrollPane getDiffHeatSVGPane() {
		return diffHeatSVGPane;
	}

	public void setDiffHeatSVGPane(JSVGScrollPane diffHeatSVGPane) {
		this.diffHeatSVGPane = diffHeatSVGPane;
	}

	public JSVGCanvas getBisExpReadsCanvas() {
		return bisExpReadsCanvas;
	}

	public void setBisExpReadsCanvas(JSVGCanvas bisExpReadsCanvas) {
		this.bisExpReadsCanvas = bisExpReadsCanvas;
	}

	public JSVGScrollPane getBisExpReadsSVGPane() {
		return bisExpReadsSVGPane;
	}

	public void setBisExpReadsSVGPane(JSVGScrollPane bisExpReadsSVGPane) {
		this.bisExpReadsSVGPane = bisExpReadsSVGPane;
	}

	public JSVGCanvas getOxExpReadsCanvas() {
		return oxExpReadsCanvas;
	}

	public void setOxExpReadsCanvas(JSVGCanvas oxExpReadsCanvas) {
		this.oxExpReadsCanvas = oxExpReadsCanvas;
	}

	public JSVGScrollPane getOxExpReadsSVGPane() {
		return oxExpReadsSVGPane;
	}

	public void setOxExpReadsSVGPane(JSVGScrollPane oxExpReadsSVGPane) {
		this.oxExpReadsSVGPane = oxExpReadsSVGPane;
	}

	public JSVGCanvas getBisInReadsCanvas() {
		return bisInReadsCanvas;
	}

	public void setBisInReadsCanvas(JSVGCanvas bisInReadsCanvas) {
		this.bisInReadsCanvas = bisInReadsCanvas;
	}

	public JSVGScrollPane getBisInReadsSVGPane() {
		return bisInReadsSVGPane;
	}

	public void setBisInReadsSVGPane(JSVGScrollPane bisInReadsSVGPane) {
		this.bisInReadsSVGPane = bisInReadsSVGPane;
	}

	public JSVGCanvas getOxInReadsCanvas() {
		return oxInReadsCanvas;
	}

	public void setOxInReadsCanvas(JSVGCanvas oxInReadsCanvas) {
		this.oxInReadsCanvas = oxInReadsCanvas;
	}

	public JSVGScrollPane getOxInReadsSVGPane() {
		return oxInReadsSVGPane;
	}

	public void setOxInReadsSVGPane(JSVGScrollPane oxInReadsSVGPane) {
		this.oxInReadsSVGPane = oxInReadsSVGPane;
	}

	public JSVGCanvas getBisFilterReadsCanvas() {
		return bisFilterReadsCanvas;
	}

	public void setBisFilterReadsCanvas(JSVGCanvas bisFilterReadsCanvas) {
		this.bisFilterReadsCanvas = bisFilterReadsCanvas;
	}

	public JSVGScrollPane getBisFilterReadsSVGPane() {
		return bisFilterReadsSVGPane;
	}

	public void setBisFilterReadsSVGPane(JSVGScrollPane bisFilterReadsSVGPane) {
		this.bisFilterReadsSVGPane = bisFilterReadsSVGPane;
	}

	public JSVGCanvas getOxFilterReadsCanvas() {
		return oxFilterReadsCanvas;
	}

	public void setOxFilterReadsCanvas(JSVGCanvas oxFilterReadsCanvas) {
		this.oxFilterReadsCanvas = oxFilterReadsCanvas;
	}

	public JSVGScrollPane getOxFilterReadsSVGPane() {
		return oxFilterReadsSVGPane;
	}

	public void setOxFilterReadsSVGPane(JSVGScrollPane oxFilterReadsSVGPane) {
		this.oxFilterReadsSVGPane = oxFilterReadsSVGPane;
	}

	public JSVGCanvas getBisConvRateCanvas() {
		return bisConvRateCanvas;
	}

	public void setBisConvRateCanvas(JSVGCanvas bisConvRateCanvas) {
		this.bisConvRateCanvas = bisConvRateCanvas;
	}

	public JSVGScrollPane getBisConvRateSVGPane() {
		return bisConvRateSVGPane;
	}

	public void setBisConvRateSVGPane(JSVGScrollPane bisConvRateSVGPane) {
		this.bisConvRateSVGPane = bisConvRateSVGPane;
	}

	public JSVGCanvas getOxConvRateCanvas() {
		return oxConvRateCanvas;
	}

	public void setOxConvRateCanvas(JSVGCanvas oxConvRateCanvas) {
		this.oxConvRateCanvas = oxConvRateCanvas;
	}

	public JSVGScrollPane getOxConvRateSVGPane() {
		return oxConvRateSVGPane;
	}

	public void setOxConvRateSVGPane(JSVGScrollPane oxConvRateSVGPane) {
		this.oxConvRateSVGPane = oxConvRateSVGPane;
	}

	public JSVGCanvas getBisStdDevCanvas() {
		return bisStdDevCanvas;
	}

	public void setBisStdDevCanvas(JSVGCanvas bisStdDevCanvas) {
		this.bisStdDevCanvas = bisStdDevCanvas;
	}

	public JSVGScrollPane getBisStdDevSVGPane() {
		return bisStdDevSVGPane;
	}

	public void setBisStdDevSVGPane(JSVGScrollPane bisStdDevSVGPane) {
		this.bisStdDevSVGPane = bisStdDevSVGPane;
	}

	public JSVGCanvas getOxStdDevCanvas() {
		return oxStdDevCanvas;
	}

	public void setOxStdDevCanvas(JSVGCanvas oxStdDevCanvas) {
		this.oxStdDevCanvas = oxStdDevCanvas;
	}

	public JSVGScrollPane getOxStdDevSVGPane() {
		return oxStdDevSVGPane;
	}

	public void setOxStdDevSVGPane(JSVGScrollPane oxStdDevSVGPane) {
		this.oxStdDevSVGPane = oxStdDevSVGPane;
	}

	public JSVGCanvas getBisSeqIdCanvas() {
		return bisSeqIdCanvas;
	}

	public void setBisSeqIdCanvas(JSVGCanvas bisSeqIdCanvas) {
		this.bisSeqIdCanvas = bisSeqIdCanvas;
	}

	public JSVGScrollPane getBisSeqIdSVGPane() {
		return bisSeqIdSVGPane;
	}

	public void setBisSeqIdSVGPane(JSVGScrollPane bisSeqIdSVGPane) {
		this.bisSeqIdSVGPane = bisSeqIdSVGPane;
	}

	public JSVGCanvas getOxSeqIdCanvas() {
		return oxSeqIdCanvas;
	}

	public void setOxSeqIdCanvas(JSVGCanvas oxSeqIdCanvas) {
		this.oxSeqIdCanvas = oxSeqIdCanvas;
	}
	
	public JSVGScrollPane getOxSeqIdSVGPane() {
		return oxSeqIdSVGPane;
	}

	public void setOxSeqIdSVGPane(JSVGScrollPane oxSeqIdSVGPane) {
		this.oxSeqIdSVGPane = oxSeqIdSVGPane;
	}

	public JSVGCanvas getBisReadLengthCanvas() {
		return bisReadLengthCanvas;
	}

	public void setBisReadLengthCanvas(JSVGCanvas bisReadLengthCanvas) {
		this.bisReadLengthCanvas = bisReadLengthCanvas;
	}

	public JSVGScrollPane getBisReadLengthSVGPane() {
		return bisReadLengthSVGPane;
	}

	public void setBisReadLengthSVGPane(JSVGScrollPane bisReadLengthSVGPane) {
		this.bisReadLengthSVGPane = bisReadLengthSVGPane;
	}

	public JSVGCanvas getOxReadLengthCanvas() {
		return oxReadLengthCanvas;
	}

	public void setOxReadLengthCanvas(JSVGCanvas oxReadLengthCanvas) {
		this.oxReadLengthCanvas = oxReadLengthCanvas;
	}

	public JSVGScrollPane getOxReadLengthSVGPane() {
		return oxReadLengthSVGPane;
	}

	public void setOxReadLengthSVGPane(JSVGScrollPane oxReadLengthSVGPane) {
		this.oxReadLengthSVGPane = oxReadLengthSVGPane;
	}

	public JSVGCanvas getBisMissSitesCanvas() {
		return bisMissSitesCanvas;
	}

	public void setBisMissSitesCanvas(JSVGCanvas bisMissSitesCanvas) {
		this.bisMissSitesCanvas = bisMissSitesCanvas;
	}

	public JSVGScrollPane getBisMissSitesSVGPane() {
		return bisMissSitesSVGPane;
	}

	public void setBisMissSitesSVGPane(JSVGScrollPane bisMissSitesSVGPane) {
		this.bisMissSitesSVGPane = bisMissSitesSVGPane;
	}

	public JSVGCanvas getOxMissSitesCanvas() {
		return oxMissSitesCanvas;
	}

	public void setOxMissSitesCanvas(JSVGCanvas oxMissSitesCanvas) {
		this.oxMissSitesCanvas = oxMissSitesCanvas;
	}

	public JSVGScrollPane getOxMissSitesSVGPane() {
		return oxMissSitesSVGPane;
	}

	public void setOxMissSitesSVGPane(JSVGScrollPane oxMissSitesSVGPane) {
		this.oxMissSitesSVGPane = oxMissSitesSVGPane;
	}

	public JSVGCanvas getBisAlignScoreCanvas() {
		return bisAlignScoreCanvas;
	}

	public void setBisAlignScoreCanvas(JSVGCanvas bisAlignScoreCanvas) {
		this.bisAlignScoreCanvas = bisAlignScoreCanvas;
	}

	public JSVGScrollPane getBisAlignScoreSVGPane() {
		return bisAlignScoreSVGPane;
	}

	public void setBisAlignScoreSVGPane(JSVGScrollPane bisAlignScoreSVGPane) {
		this.bisAlignScoreSVGPane = bisAlignScoreSVGPane;
	}

	public JSVGCanvas getOxAlignScoreCanvas() {
		return oxAlignScoreCanvas;
	}

	public void setOxAlignScoreCanvas(JSVGCanvas oxAlignScoreCanvas) {
		this.oxAlignScoreCanvas = oxAlignScoreCanvas;
	}

	public JSVGScrollPane getOxAlignScoreSVGPane() {
		return oxAlignScoreSVGPane;
	}

	public void setOxAlignScoreSVGPane(JSVGScrollPane oxAlignScoreSVGPane) {
		this.oxAlignScoreSVGPane = oxAlignScoreSVGPane;
	}

	public JSVGCanvas getBisBarCanvas() {
		return bisBarCanvas;
	}

	public void setBisBarCanvas(JSVGCanvas bisBarCanvas) {
		this.bisBarCanvas = bisBarCanvas;
	}

	public JSVGScrollPane getBisBarSVGPane() {
		return bisBarSVGPane;
	}

	public void setBisBarSVGPane(JSVGScrollPane bisBarSVGPane) {
		this.bisBarSVGPane = bisBarSVGPane;
	}

	public JSVGCanvas getOxBarCanvas() {
		return oxBarCanvas;
	}

	public void setOxBarCanvas(JSVGCanvas oxBarCanvas) {
		this.oxBarCanvas = oxBarCanvas;
	}

	public JSVGScrollPane getOxBarSVGPane() {
		return oxBarSVGPane;
	}

	public void setOxBarSVGPane(JSVGScrollPane oxBarSVGPane) {
		this.oxBarSVGPane = oxBarSVGPane;
	}

	public JSVGCanvas getDiffBarCanvas() {
		return diffBarCanvas;
	}

	public void setDiffBarCanvas(JSVGCanvas diffBarCanvas) {
		this.diffBarCanvas = diffBarCanvas;
	}

	public JSVGScrollPane getDiffBarSVGPane() {
		return diffBarSVGPane;
	}

	public void setDiffBarSVGPane(JSVGScrollPane diffBarSVGPane) {
		this.diffBarSVGPane = diffBarSVGPane;
	}

	public JSVGCanvas getCompBarCanvas() {
		return compBarCanvas;
	}

	public void setCompBarCanvas(JSVGCanvas compBarCanvas) {
		this.compBarCanvas = compBarCanvas;
	}

	public JSVGScrollPane getCompBarSVGPane() {
		return compBarSVGPane;
	}

	public void setCompBarSVGPane(JSVGScrollPane compBarSVGPane) {
		this.compBarSVGPane = compBarSVGPane;
	}

	/**
	 * Plain accessors for the selection state, the heat map and the layout components created in
	 * initGeneralData and initTablePane.
	 */
	public String getAtmBarLocation() {
		return atmBarLocation;
	}

	public void setAtmBarLocation(String atmBarLocation) {
		this.atmBarLocation = atmBarLocation;
	}

	public ReadSet getAtmReadSet() {
		return atmReadSet;
	}

	public void setAtmReadSet(ReadSet atmReadSet) {
		this.atmReadSet = atmReadSet;
	}

	public int getAtmSelectedRow() {
		return atmSelectedRow;
	}

	public void setAtmSelectedRow(int atmSelectedRow) {
		this.atmSelectedRow = atmSelectedRow;
	}

	public boolean isRowIsSelected() {
		return rowIsSelected;
	}

	public void setRowIsSelected(boolean rowIsSelected) {
		this.rowIsSelected = rowIsSelected;
	}

	public MethylationHeatmap getHm() {
		return hm;
	}

	public void setHm(MethylationHeatmap hm) {
		this.hm = hm;
	}

	public JLabel getProjectNameField() {
		return projectNameField;
	}

	public void setProjectNameField(JLabel projectNameField) {
		this.projectNameField = projectNameField;
	}

	public JTextField getOutDirField() {
		return outDirField;
	}

	public void setOutDirField(JTextField outDirField) {
		this.outDirField = outDirField;
	}

	public JComboBox<String> getGenomeBox() {
		return genomeBox;
	}

	public void setGenomeBox(JComboBox<String> genomeBox) {
		this.genomeBox = genomeBox;
	}

	public JTable getTable() {
		return table;
	}

	public void setTable(JTable table) {
		this.table = table;
	}

	public JPanel getTablePanel() {
		return tablePanel;
	}

	public void setTablePanel(JPanel tablePanel) {
		this.tablePanel = tablePanel;
	}

	public JScrollPane getTablePane() {
		return tablePane;
	}

	public void setTablePane(JScrollPane tablePane) {
		this.tablePane = tablePane;
	}

	public JPanel getHeatMapPanel() {
		return heatMapPanel;
	}

	public void setHeatMapPanel(JPanel heatMapPanel) {
		this.heatMapPanel = heatMapPanel;
	}

	public JPanel getBarPanel() {
		return barPanel;
	}

	public void setBarPanel(JPanel barPanel) {
		this.barPanel = barPanel;
	}

	public JSplitPane getCenterPane() {
		return centerPane;
	}

	public void setCenterPane(JSplitPane centerPane) {
		this.centerPane = centerPane;
	}

	public Dimension getDefaultPaneDimension() {
		return defaultPaneDimension;
	}

	public void setDefaultPaneDimension(Dimension defaultPaneDimension) {
		this.defaultPaneDimension = defaultPaneDimension;
	}

	public JSplitPane getTopSplitPane() {
		return topSplitPane;
	}

	public void setTopSplitPane(JSplitPane topSplitPane) {
		this.topSplitPane = topSplitPane;
	}
	/**
	 * The given layout becomes the panel layout. initGeneralData relies on it being a
	 * BorderLayout.
	 */
	public ProjectSummaryPanel(BorderLayout borderLayout) {
		 super(borderLayout);
	}
	/**
	 * Returns a new translucent image of the requested size with the source drawn scaled into it.
	 * Sizes are rounded first, so 99.6 by 50.4 gives 100 by 50. The source image itself is not
	 * changed.
	 */
	public static BufferedImage scaledImage(BufferedImage image,double width,double height) {
		int width2 = (int) Math.round(width);
		int height2 = (int) Math.round(height);
		BufferedImage newImage = createCompatibleImage(width2,height2);
		
		Graphics graphics = newImage.createGraphics();
		graphics.drawImage(image, 0, 0, width2,height2,null);
		graphics.dispose();
		return newImage;
	}
	
	/**
	 * The image format matches the default screen's configuration. GraphicsEnvironment throws
	 * HeadlessException when no screen is available.
	 */
	private static BufferedImage createCompatibleImage(int width, int height) {
		GraphicsConfiguration configuration = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		return configuration.createCompatibleImage(width, height, Transparency.TRANSLUCENT);		
	}
	
	/**
	 * Maps a label string to a two-element list holding a scroll pane and then its canvas. Checks
	 * run in order and the first substring match wins. Within a match, a label containing type1
	 * picks the bis field, otherwise the ox field. If nothing matches, both entries are null.
	 */
	public ArrayList getSVGChoices(String checker){
		
		JSVGScrollPane zoomSVGPane=null;
		JSVGCanvas svgCanvas=null;
		// "Difference Heatmap" is tested before the plain "Heatmap" case, because a difference
		// label would otherwise match "Heatmap" too.
		if (checker.contains("Difference Heatmap")){
			zoomSVGPane=diffHeatSVGPane;
			svgCanvas=diffHeatCanvas;	
		}
		else if (checker.contains("Heatmap")){
			zoomSVGPane=(checker.contains(type1))? bisHeatSVGPane:oxHeatSVGPane;
			svgCanvas=(checker.contains(type1))? bisHeatCanvas:oxHeatCanvas;	
		}
			
		else if (checker.contains("Exported Reads")) {
			zoomSVGPane=(checker.contains(type1))? bisExpReadsSVGPane:oxExpReadsSVGPane;
			svgCanvas=(checker.contains(type1))? bisExpReadsCanvas:oxExpReadsCanvas;	
		}
		
		else if (checker.contains("Filtered Reads")) {
			zoomSVGPane=(checker.contains(type1))? bisFilterReadsSVGPane:oxFilterReadsSVGPane;
			svgCanvas=(checker.contains(type1))? bisFilterReadsCanvas:oxFilterReadsCanvas;	
		}
		
		else if (checker.contains("Loaded Reads")) {
			zoomSVGPane=(checker.contains(type1))? bisInReadsSVGPane:oxInReadsSVGPane;
			svgCanvas=(checker.contains(type1))? bisInReadsCanvas:oxInReadsCanvas;	
		}
		
		else if (checker.contains("Mean Conversion Rate")) {
			zoomSVGPane=(checker.contains(type1))? bisConvRateSVGPane:oxConvRateSVGPane;
			svgCanvas=(checker.contains(type1))? bisConvRateCanvas:oxConvRateCanvas;	
		}
		else if (checker.contains("Mean Standard Deviation")) {
			zoomSVGPane=(checker.contains(type1))? bisStdDevSVGPane:oxStdDevSVGPane;
			svgCanvas=(checker.contains(type1))? bisStdDevCanvas:oxStdDevCanvas;	
		}
		else if (checker.contains(" Mean Sequence Identity")) {
			zoomSVGPane=(checker.contains(type1))? bisSeqIdSVGPane:oxSeqIdSVGPane;
			svgCanvas=(checker.contains(type1))? bisSeqIdCanvas:oxSeqIdCanvas;	
		}
		
		else if (checker.contains(" Mean Read Length")) {
			zoomSVGPane=(checker.contains(type1))? bisReadLengthSVGPane:oxReadLengthSVGPane;
			svgCanvas=(checker.contains(type1))? bisReadLengthCanvas:oxReadLengthCanvas;	
		}
		
		else if (checker.contains(" Mean Alignment Score")) {
			zoomSVGPane=(checker.contains(type1))? bisAlignScoreSVGPane:oxAlignScoreSVGPane;
			svgCanvas=(checker.contains(type1))? bisAlignScoreCanvas:oxAlignScoreCanvas;	
		}
		else if (checker.contains("Mean Missing Sites")) {
			zoomSVGPane=(checker.contains(type1))? bisMissSitesSVGPane:oxMissSitesSVGPane;
			svgCanvas=(checker.contains(type1))? bisMissSitesCanvas:oxMissSitesCanvas;	
		}
		// Element 0 is the pane and element 1 the canvas, the order createZoomActions depends on.
		ArrayList returnList=new ArrayList();
		returnList.add(zoomSVGPane);
		returnList.add(svgCanvas);
		return returnList;
	
	}
	
	/**
	 * Same pattern as createZoomActions, but the pane comes from showingBar on each click. The
	 * pane field belongs to the listener, so when showingBar names none of the charts, the pane
	 * chosen on an earlier click is used again.
	 */
	protected JButton createBarZoomActions(JButton barZoom, final String type, int mentionedZoomType){
		
	    barZoom.addActionListener(new ActionListener() {
	    	int zoomType=mentionedZoomType;
	    	JSVGScrollPane zoomSVGPane;
	    				
	    	public void actionPerformed(ActionEvent e) {
	    		
	    		// Difference and comparison charts are tested before the plain "Bar Chart" case,
	    		// because both names end with "Bar Chart".
	    		if (showingBar.contains("Difference Bar Chart")){
	    			zoomSVGPane=diffBarSVGPane;
	    		}		
	    		else if (showingBar.contains("Comparison Bar Chart")){
	    			zoomSVGPane=compBarSVGPane;
	    		}
	    		else if (showingBar.contains("Bar Chart")){
				    zoomSVGPane=(showingBar.contains(type1))? bisBarSVGPane:oxBarSVGPane;	
	    		}
	    		
	    		switch(zoomType) {
	    		case 1: zoomSVGPane.getCanvas().getActionMap().get("ZoomOut").actionPerformed(e);
	    				zoomSVGPane.validate();
	    				break;
			           
			    case 2: zoomSVGPane.getCanvas().getActionMap().get("ZoomIn").actionPerformed(e);
			            zoomSVGPane.validate();
			            break;
			           
			    default: break;
	       	}	
	    }
	   });
	    return barZoom;
	}
	
	/**
	 * Turns an action string into the label that is shown, prefixing type. Only "Difference
	 * Heatmap" needs an exact match; the other cases use contains. For example, action "x Mean
	 * Read Length" with type "T" gives "T Mean Read Length". An action that matches no case
	 * returns null.
	 */
	public String heatMapChoice(String action, String type){
		String showString="";
		if (action.equals("Difference Heatmap")) {
		showString= "Difference Heatmap";
		}
		else if (action.contains("Heatmap")) {
			showString=type+" Heatmap";
		}
		else if (action.contains("Exported Reads")) {
			showString=type+" Exported Reads";
		}
		else if (action.contains("Filtered Reads")) {
			showString=type+" Filtered Reads";
		}
		else if (action.contains("Loaded Reads")) {
			showString = type+ " Loaded Reads";
		}
		else if (action.contains("Mean Conversion Rate")) {
			showString = type+ " Mean Conversion Rate";
		}
		else if (action.contains("Mean Standard Deviation")) {
			showString = type+ " Mean Standard Deviation";
		}
		else if (action.contains("Mean Sequence Identity")) {
			showString = type+ " Mean Sequence Identity";
		}
		else if (action.contains("Mean Read Length")) {
			showString = type+ " Mean Read Length";
		}
		else if (action.contains("Mean Alignment Score")){
			showString = type+ " Mean Alignment Score";
		}
		else if (action.contains("Mean Missing Sites") ){
			showString = type+ " Mean Missing Sites";
		}
		else {
			return null;
		}
		
		return showString;
	}
	
	/**
	 * Like heatMapChoice, but it also stores the result in showingBar, which the bar zoom listener
	 * reads. An action that matches no case leaves showingBar and the return value unchanged.
	 */
	public String barChoice(String action, String type){
		if (action.contains("Difference Bar Chart")) {
			showingBar="Difference Bar Chart";
		}
		else if (action.contains("Comparison Bar Chart")) {
			showingBar= "Comparison Bar Chart";
		}
		else if (action.contains("Bar Chart")) {
			showingBar= type+" Bar Chart";
		}
		else if (action.contains("Modification Level Histogram")) {
			showingBar= type+" Modification Level Histogram";
		}
		else if (action.contains("Conversion Rate Histogram")) {
			showingBar= type+" Conversion Rate Histogram";
		}
		else if (action.contains("Missing Sites Histogram")) {
			showingBar= type+" Missing Sites Histogram";
		}
		else if (action.contains("Alignment Score Histogram")) {
			showingBar= type+" Alignment Score Histogram";
		}
		else if (action.contains( " Sequence Identity Histogram")) {
			showingBar= type+" Sequence Identity Histogram";
		}
		return showingBar;
	}

	/**
	 * Builds a 20-bin histogram of one per-row statistic of the current read set and returns it as
	 * a JLabel that holds a rendered image. atmReadSet must be set. A type starting with
	 * "Bisulfite" reads the bisulfite results table, any other type reads the oxBS table.
	 */
	public JLabel buildStatisticDiagram(String type) {
		String[][] dataTable;
		if (type.startsWith("Bisulfite")) dataTable = getAtmReadSet().getBisulfiteResultsTable();
		else dataTable = getAtmReadSet().getoxBSResultsTable();
		// The first and last words are removed. For example, "Bisulfite Conversion Rate Histogram"
		// gives "Conversion Rate". The type needs at least three words, or the split or the
		// substring throws.
		String stats = type.split("\\s",2)[1];
		stats=stats.substring(0,stats.lastIndexOf(" "));
		String yLabel = "Count"; String xLabel = stats;
		// The map counts how many rows have each value. Each value is passed to the histogram
		// dataset as often as it occurs, so the bins count rows.
		HashMap<Double,Integer> hash = new HashMap<Double,Integer>();
		// The statistic picks the column: modification 4, sequence identity 2, conversion 6,
		// missing sites 5, alignment 1. The first three are fractions scaled to percent, so 0.85
		// is counted as 85.0. An unknown statistic leaves the map empty.
		if (stats.startsWith("Modification")) {
			xLabel+=", %";
			for (int i=0;i<dataTable.length;i++) {
				double value = Double.parseDouble(dataTable[i][4])*100.;
				if (!hash.containsKey(value)) 
					hash.put(value, 1);
				else
					hash.put(value, hash.get(value)+1);
			}
		}
		if (stats.startsWith("Sequence")) {
			xLabel+=", %";
			for (int i=0;i<dataTable.length;i++) {
				double value = Double.parseDouble(dataTable[i][2])*100.;
				if (!hash.containsKey(value)) 
					hash.put(value, 1);
				else
					hash.put(value, hash.get(value)+1);
			}
		}
		if (stats.startsWith("Conversion")) {
			xLabel+=", %";
			for (int i=0;i<dataTable.length;i++) {
				double value = Double.parseDouble(dataTable[i][6])*100.;
				if (!hash.containsKey(value)) 
					hash.put(value, 1);
				else
					hash.put(value, hash.get(value)+1);
			}
		}
		if (stats.startsWith("Missing")) {
			for (int i=0;i<dataTable.length;i++) {
				double value = Double.parseDouble(dataTable[i][5]);
				if (!hash.containsKey(value)) 
					hash.put(value, 1);
				else
					hash.put(value, hash.get(value)+1);
			}
		}
		if (stats.startsWith("Alignment")) {
			for (int i=0;i<dataTable.length;i++) {
				double value = Double.parseDouble(dataTable[i][1]);
				if (!hash.containsKey(value)) 
					hash.put(value, 1);
				else
					hash.put(value, hash.get(value)+1);
			}
		}
		
		XYSeries series = new XYSeries("Scores");
		HistogramDataset scoresHisto = new HistogramDataset();
		Double maxScore=0.;
		Double maxNumber=0.;
		// The length is the sum of all counts, which is the number of table rows read, so every
		// row adds exactly one value to the histogram.
		double[] scores = new double[hash.values().stream().mapToInt(Integer::intValue).sum()];
		int k=0;
		for (Double key:hash.keySet()) {
			series.add(hash.get(key), key);
			maxScore = Math.max(maxScore, key);
			maxNumber = Math.max(maxNumber, hash.get(key));
			for (int n=0;n<hash.get(key);n++)
				scores[k++] = key;
		}
		// Uses 20 bins over every read's value. If hash is empty, scores is an empty array.
		scoresHisto.addSeries("Scores", scores, 20);
		
		// size of the histogram image
		int plotsWidth=(int)Math.round(this.getBarPanel().getWidth()*0.9);
		// The oxBS layout takes the bar panel height minus its first component. Other layouts take
		// the second component's height. Either way 90% of it is used, matching the 90% of the
		// panel width above.
		int plotsHeight=0; 
		if (project.getProjectType().equals("oxBS")){
			plotsHeight=(int)Math.round((this.getBarPanel().getHeight()-this.getBarPanel().getComponent(0).getHeight())*0.9);
		}
		else{
			plotsHeight=(int)Math.round(this.getBarPanel().getComponent(1).getHeight()*0.9);
		}
		JDialog statField = new JDialog();		
		statField.getContentPane().setBackground(Color.WHITE);
		statField.getContentPane().setForeground(Color.WHITE);
		
			if (project.getProjectType().equals("oxBS")){
			statField.setSize(new Dimension(this.getBarPanel().getWidth(),this.getBarPanel().getHeight()-this.getBarPanel().getComponent(0).getHeight()));
			}
			else {statField.setSize(new Dimension(this.getBarPanel().getComponent(1).getWidth(),
					this.getBarPanel().getComponent(1).getHeight()));
			}
		statField.setResizable(false);
		statField.setLocationByPlatform(true);
		// No title and no legend. Tooltips are on but have no effect, because the chart is drawn
		// to an image.
		JFreeChart histo = ChartFactory.createHistogram("", xLabel, yLabel, scoresHisto, PlotOrientation.VERTICAL, false, true, false);
		JLabel histLabel= new JLabel();
		// The chart is rendered once to a fixed-size image, so the label does not grow or shrink
		// with the panel later.
		histLabel.setIcon(new ImageIcon(histo.createBufferedImage(plotsWidth, plotsHeight)));
		return histLabel;
		
		
	}		

}
