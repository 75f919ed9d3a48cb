/*
 * Builds a scrollable Swing view of a bisulfite alignment: a labelled methylation-site track, a
 * ruler, the reference row and a window of read rows, each base drawn on a background colored by
 * that read's methylation state at the site. The constructor computes per-label color maps and
 * adds methylation-site features to the alignment once. prepareDisplayedList then rebuilds the
 * line renderer and the sub-alignment for whichever rows are visible. The vertical scroll bar and
 * mouse wheel move that row window, and the horizontal bar shifts the symbol offset. All row
 * renderers share one symbol renderer, which each row's alignment renderer gives its label just
 * before painting.
 */
package frontend;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

import normetra.BisulfiteAlignment;
import normetra.MethylationContext;
import normetra.SimpleMethylationSite;

import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.BioRuntimeException;
import org.biojava.bio.gui.sequence.AlignmentRenderer;
import org.biojava.bio.gui.sequence.FeatureBlockSequenceRenderer;
import org.biojava.bio.gui.sequence.FeatureLabelRenderer;
import org.biojava.bio.gui.sequence.FeatureRenderer;
import org.biojava.bio.gui.sequence.GUITools;
import org.biojava.bio.gui.sequence.LabelledSequenceRenderer;
import org.biojava.bio.gui.sequence.MultiLineRenderer;
import org.biojava.bio.gui.sequence.RectangularBeadRenderer;
import org.biojava.bio.gui.sequence.RulerRenderer;
import org.biojava.bio.gui.sequence.SequenceRenderContext;
import org.biojava.bio.gui.sequence.SymbolSequenceRenderer;
import org.biojava.bio.gui.sequence.TranslatedSequencePanel;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.Location;
import org.biojava.bio.symbol.RangeLocation;
import org.biojava.bio.alignment.SimpleAlignment;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeVetoException;
import org.biojava.utils.regex.RegexException;

import svg.SVGColorScheme;

public class BisulfiteAlignmentPanel extends JPanel {

	/**
	 * Shown alignment; it also receives the methylation-site features created in prepareMethSites.
	 */
	BisulfiteAlignment ba;

	MethylationContext methContext = MethylationContext.CG;

	/**
	 * For each alignment label, a map from alignment position to background color; positions with
	 * no entry are painted white.
	 */
	HashMap<Object, HashMap<Integer, Color>> colorMaps;

	SVGColorScheme colors;
	Color cColor = Color.yellow;
	
	/**
	 * One labelled renderer per read label, built once and reused whenever the visible window
	 * changes.
	 */
	Map<Object, LabelledSequenceRenderer> seqRenderers;

	/**
	 * getFeatures returns the full alignment's features rather than those of the displayed
	 * sub-alignment, so the site features stay visible while scrolling.
	 */
	TranslatedSequencePanel tsp = new TranslatedSequencePanel() {
		private static final long serialVersionUID = 1L;

		public FeatureHolder getFeatures() {
			return ba.getFeatures();
		}
	};
	
	/**
	 * Replaced by every prepareDisplayedList call, so tsp has to be given the new instance after
	 * each rebuild.
	 */
	MultiLineRenderer multi = new MultiLineRenderer();
	/**
	 * A single instance shared by every row renderer; its label field decides which color map a
	 * paint uses.
	 */
	SymbolSequenceRenderer symbol = new BisulfiteSymbolSequenceRenderer();
	RulerRenderer ruler = new RulerRenderer();

	private FeatureLabelRenderer methSiteLabeledRenderer = new FeatureLabelRenderer(SimpleMethylationSite.LABEL_MAKER);
	private FeatureRenderer methSiteRenderer = new RectangularBeadRenderer();
	private FeatureBlockSequenceRenderer blockRenderer1 = new FeatureBlockSequenceRenderer();
	private FeatureBlockSequenceRenderer blockRenderer2 = new FeatureBlockSequenceRenderer();
	/**
	 * Width of the row label column, also subtracted from the panel width when working out how
	 * many symbols fit; labelHeight is both the label height and the height of each painted base
	 * background.
	 */
	int labelWidth = 150;
	int labelHeight = 15;
	
	JScrollBar horzScrollBar;
	JScrollBar vertScrollBar;

	/**
	 * Read labels in alignment order without the first "reference" entry; indices into this array
	 * define the visible row window.
	 */
	private Object[] labels;

	private LabelledSequenceRenderer reference;
	
	/**
	 * Number of rows shown at once, taken from screen height: a 1080-pixel screen gives round(1030
	 * / 30) = 34 rows.
	 */
	protected int visibleRowNumber = (int) Math.round((Toolkit.getDefaultToolkit().getScreenSize().getHeight()-50)/30);

	public BisulfiteAlignmentPanel(BisulfiteAlignment ba, MethylationContext mc, SVGColorScheme colorScheme) {
		this.ba = ba;
		methContext = mc;
		setColors(colorScheme);

		// copy the labels without reference
		List<Object> labelsList = new ArrayList<>();
		for (Object lab : ba.getLabels()) {
			labelsList.add(lab);
		}
		// List.remove(Object) drops only the first label equal to "reference"; the reference row
		// is added separately in prepareDisplayedList.
		labelsList.remove("reference");
		labels = labelsList.toArray(new Object[labelsList.size()]);

		// prepare all coloring
		prepareColorMaps();
		
		// prepare renderers for reference and sequence rows
		
		seqRenderers = new HashMap<>();
		
		
		// The reference row has its own renderer outside seqRenderers, so it is drawn in every
		// window regardless of scrolling.
		reference = prepareLabelledRenderrer("reference");
		
		// prepare methylation sites renderer
		prepareMethSites();
		
		// for each sequence label prepare separate renderers
		for (Object key : labels) {
			seqRenderers.put(key, prepareLabelledRenderrer(key));
		}
		// The initial window shows the first visibleRowNumber reads.
		SimpleAlignment displayed = prepareDisplayedList(0, visibleRowNumber);
		
		tsp.setSequence(displayed);
		tsp.setRenderer(multi);		
		tsp.setOpaque(true);
		tsp.setBackground(Color.white);

		// The value runs from 0 to 100 with zero extent, so it works as a percentage of the
		// scrollable length.
		horzScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 100);
		
		horzScrollBar.addAdjustmentListener(new AdjustmentListener() {

			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				double horzScrollBarValue =  e.getValue();
				double horzScrollBarRatio = horzScrollBarValue/horzScrollBar.getMaximum();
				// Maps the percentage onto the symbols that do not fit: length 500, panel width
				// 950, scale 8 leaves (950 - 150) / 8 = 100 visible symbols, and value 50 gives
				// 0.5 * (500 - 100) = 200 as the offset.
				double pos = (horzScrollBarRatio*(tsp.getSequence().length() - ((getWidth()-labelWidth)/tsp.getScale())));
				tsp.setSymbolTranslation((int) Math.round(pos));
			}
		});
		
		// Counts every label including the reference, so it can be one more than labels.length; it
		// is the bar maximum.
		final int seqNum = ba.getLabels().size();

		vertScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, seqNum);

		vertScrollBar.addAdjustmentListener(new AdjustmentListener() {

			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				double vertScrollBarValue = e.getValue();
				double vertScrollBarRatio = vertScrollBarValue / vertScrollBar.getMaximum();
				// With 100 labels, 34 rows and value 50, currentSeq is round(0.5 * 66) = 33 and
				// rows 33 to 66 are shown; with only 20 labels the result goes negative and
				// firstSeq is clamped to 0.
				int currentSeq =  (int) Math.round( (vertScrollBarRatio * (seqNum-visibleRowNumber)));		
				int firstSeq = Math.max(0, (((currentSeq + visibleRowNumber) > seqNum) ? (seqNum - visibleRowNumber) : currentSeq));
				int lastSeq = firstSeq + visibleRowNumber;

				SimpleAlignment displayed = prepareDisplayedList(firstSeq, lastSeq);
				tsp.setSequence(null);
				// prepareDisplayedList replaced multi with a new object, so it must be installed
				// again or tsp keeps drawing the old rows.
				tsp.setRenderer(multi);
				tsp.setSequence(displayed);

			}

		});
		
		addMouseWheelListener(new MouseWheelListener() {
		
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Each notch moves one row; with Ctrl held it moves visibleRowNumber - 4 rows, so
				// with 34 rows, value 10 and two notches down the new value is 10 + 2 * 30 = 70.
				int notches = e.getWheelRotation();
				int newValue=0;
				if(e.isControlDown()){
					newValue = vertScrollBar.getValue()+notches*(visibleRowNumber-4);
				} else{
					newValue = vertScrollBar.getValue()+notches;
				}
				// Scrolling down is clamped only at the minimum and scrolling up only at the
				// maximum; the scroll bar's model also keeps the value within its range.
				if (notches > 0) {
					vertScrollBar.setValue(Math.max(newValue, vertScrollBar.getMinimum()));
				}
				else{
					vertScrollBar.setValue(Math.min(newValue, vertScrollBar.getMaximum()));
				}
			}
		});

		this.setLayout(new BorderLayout());
		this.add(tsp, BorderLayout.CENTER);
		this.add(tsp);
		this.add(horzScrollBar, BorderLayout.SOUTH);
		this.add(vertScrollBar, BorderLayout.EAST);
		
		

		// The symbol renderer sizes and offsets each base from the maximum character bounds of the
		// context font.
		tsp.setFont(new Font("Monospaced", Font.BOLD, 12));
	}

	/**
	 * Turns each site of the chosen context into a MethylationSite feature on the alignment, with
	 * the site's two values as a range location and orderNum counting from 1 in list order, then
	 * wires the labelled renderer into the block renderer that prepareDisplayedList puts first.
	 */
	private void prepareMethSites() {
		List<Integer[]> sites = null;
		try {
			sites = ba.getMethylationSites2(methContext);
		} catch (RegexException e1) {
			e1.printStackTrace();
		} catch (IllegalAlphabetException e1) {
			e1.printStackTrace();
		}
		int k = 1;
		for (Integer[] site : sites) {
			SimpleMethylationSite.Template temp = new SimpleMethylationSite.Template();
			temp.annotation = Annotation.EMPTY_ANNOTATION;
			temp.location = new RangeLocation(site[0], site[1]);
			temp.source = "BiQ";

			temp.type = "MethylationSite";

			temp.orderNum = k;
			
			
			temp.context = methContext;
			try {
				// A vetoed or failed creation is only printed and that site gets no feature, while
				// k still advances so later sites keep their list position.
				ba.getFeatures().createFeature(temp);
			} catch (ChangeVetoException e) {
				e.printStackTrace();
			} catch (BioException e) {
				e.printStackTrace();
			}
			k++;
		}

		
		blockRenderer1.setFeatureRenderer(methSiteLabeledRenderer);
		blockRenderer2.setFeatureRenderer(methSiteRenderer);
		
	}

	/**
	 * Each row gets its own alignment renderer bound to its label, all sharing the symbol
	 * renderer; the label must be a String and is also written into the label column.
	 */
	private LabelledSequenceRenderer prepareLabelledRenderrer(Object label) {
		BisulfiteAlignmentRenderer render = new BisulfiteAlignmentRenderer();
		render.setLabel((String) label);
		render.setRenderer(symbol);

		LabelledSequenceRenderer labRen = new LabelledSequenceRenderer(labelWidth, labelHeight);
		labRen.addLabelString(render.getLabel().toString());
		labRen.setRenderer(render);
		return labRen;
	}

	/**
	 * Rebuilds the line renderer with the site track, ruler and reference, then the rows from
	 * firstSeq up to but excluding lastSeq, clipped to labels.length, and returns the
	 * sub-alignment of just those labels plus the reference; firstSeq 33 and lastSeq 67 with 50
	 * reads shows reads 33 to 49.
	 */
	private SimpleAlignment prepareDisplayedList(int firstSeq, int lastSeq) {
		
		// create the complete, custom renderer
		multi = new MultiLineRenderer();
		multi.addRenderer(blockRenderer1);
		multi.addRenderer(ruler);
		multi.addRenderer(reference);
		Set<String> labelSet = new HashSet<>();
		labelSet.add("reference");
		for (int i = firstSeq; i < Math.min(lastSeq, labels.length); i++) {
			multi.addRenderer(seqRenderers.get(labels[i]));
			labelSet.add((String) labels[i]);
		}
		// Take only sequences with labels defined in this renderer
		return (SimpleAlignment) ba.subAlignment(new TreeSet<>(labelSet), null);
	}

	/**
	 * For every label, the reference included, pairs the site list one-to-one in order with that
	 * label's methylation pattern, so the pattern needs at least one entry per site.
	 */
	private void prepareColorMaps() {
		// for each sequence prepare a color map of its methylation sites

		colorMaps = new HashMap<>();
		for (Object label : ba.getLabels()) {

			HashMap<Integer, Color> colorMap = new HashMap<>();

			String ll = (String) label;
			List<Integer> mp = null;
			List<Integer[]> ms = null;
			try {
				mp = ba.getMethylationPattern(methContext, ll);
				ms = ba.getMethylationSites2(methContext);
			} catch (RegexException e) {
				e.printStackTrace();
			} catch (IllegalAlphabetException e) {
				e.printStackTrace();
			}

			Iterator<Integer> mpi = null;
			if (ms != null) {
				mpi = mp.iterator();
			} else {
				System.out.println("ms is null");
			}
			for (Integer[] site : ms) {
				Integer state = mpi.next();
				// Every position from site[0] to site[1] inclusive gets the site's color: a site
				// [12, 13] with state 1 colors 12 and 13 with the methylated color; a null state
				// uses the no-data color, or light gray when that is white so it stays distinct
				// from the white default, and any other state leaves the positions uncolored.
				for (int i = 0; i < site[1] - site[0] + 1; i++) {
					Color mutatedColor = colors.getNoDataColor();
					if (colors.getNoDataColor().equals(Color.WHITE)) {
						mutatedColor = Color.LIGHT_GRAY;
					}
					if (state == null)
						colorMap.put(site[0] + i, mutatedColor);
					else if (state == 1)
						colorMap.put(site[0] + i, colors.getMethylatedColor());
					else if (state == 0)
						colorMap.put(site[0] + i, colors.getNotMethylatedColor());
				}
			}
			colorMaps.put(label, colorMap);
		}

	}

	public void setColors(SVGColorScheme colorScheme) {
		colors = colorScheme;
	}

	public class BisulfiteAlignmentFeatureRenderer {

	}

	/**
	 * Pushes its own label into the shared symbol renderer before delegating, so the symbol
	 * renderer paints with this row's color map.
	 */
	public class BisulfiteAlignmentRenderer extends AlignmentRenderer {

		@Override
		public void paint(Graphics2D g, SequenceRenderContext ctx) {
			((BisulfiteSymbolSequenceRenderer) getRenderer()).setLabel(getLabel());

			super.paint(g, ctx);
		}

	}

	/**
	 * Draws each visible base as its letter on a colored box; depth only shifts the text baseline.
	 */
	public class BisulfiteSymbolSequenceRenderer extends SymbolSequenceRenderer {
		Object label;
		private double depth = 10;

		public double getDepth() {
			return depth;
		}

		public void setDepth(double depth) {
			this.depth = depth;
		}

		public Object getLabel() {
			return label;
		}

		public void setLabel(Object label) {
			this.label = label;
		}

		/*
		 * Renders the visible symbols of the sequence for the current label,
		 * each on a background colored by its methylation state.
		 * 
		 * @param g2 - the graphics context to draw into.
		 * 
		 * @param context - the SequenceRenderContext for this paint request.
		 */

		public void paint(Graphics2D g2, SequenceRenderContext context) {

			// store the current graphics tranform

			AffineTransform prevTransform = g2.getTransform();

			// prime for font rendering

			g2.setPaint(null);

			Font font = context.getFont();
			Rectangle2D maxCharBounds = font.getMaxCharBounds(g2.getFontRenderContext());

			double scale = context.getScale();

			// When a symbol is narrower or shorter than 30% of the font's maximum character
			// bounds, nothing is drawn, so zoomed-out views show no bases.
			if (scale >= maxCharBounds.getWidth() * 0.30 && scale >= maxCharBounds.getHeight() * 0.30) {
				// font characters are big enough to be rendered clean.

				double xFontOffset = maxCharBounds.getCenterX() * (0.250);
				// The horizontal offset is a quarter of the bounds' center x; the baseline is
				// moved by the center y plus half the depth, 5 pixels at the default depth of 10.
				double yFontOffset = -maxCharBounds.getCenterY()+depth*0.5;

				// render symbols with color

				SymbolList seq = context.getSymbols();

				SymbolTokenization toke = null;

				try {
					toke = seq.getAlphabet().getTokenization("token");
				} catch (Exception ex) {
					throw new BioRuntimeException(ex);
				}

				Location visible = GUITools.getVisibleRange(context, g2);

				// This is the map for the row whose label the alignment renderer set just before;
				// positions missing from it fall back to white below.
				HashMap<Integer, Color> colorMap = colorMaps.get(label);

				int leftBound = visible.getMin();
				int rightBound = visible.getMax();

				for (int sPos = leftBound; sPos <= rightBound; sPos++) {
					// map from sequence coordinates into graphics coordinates
					double gPos = context.sequenceToGraphics(sPos);

					Color color = colorMap.get(sPos);

					if (color == null) {
						color = Color.white;
					}

					g2.setColor(color);

					String s = "?";
					try {
						// A symbol that cannot be tokenized keeps the "?" placeholder.
						s = toke.tokenizeSymbol(seq.symbolAt(sPos));
					} catch (Exception ex) {
					}

					// The box starts 1.5 pixels left of the glyph, spans one symbol at the panel's
					// scale and is labelHeight tall.
					g2.fill(
							new Rectangle2D.Double(gPos + xFontOffset - 1.50, 0,
								tsp.getScale(), labelHeight));
					
					
					g2.setColor(new Color(0x53, 0x53, 0x53));

					g2.drawString(s.toUpperCase(), (float) (gPos + xFontOffset), (float) (yFontOffset));
				}
			}

			// reset to the initial transform

			g2.setTransform(prevTransform);

		}

	}

}
