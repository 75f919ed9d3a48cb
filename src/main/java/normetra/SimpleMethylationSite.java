/*
 * A sequence feature for one methylation site that keeps its context and its place among the
 * sites. LABEL_MAKER lets a feature renderer label each site with that place number.
 */
package normetra;

import org.biojava.bio.gui.sequence.FeatureLabelRenderer;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.ontology.InvalidTermException;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.SimpleRichFeature;

/**
 * A methylation site feature of a sequence, numbered in the order of the sites and labelled with
 * that number.
 */
public class SimpleMethylationSite extends SimpleRichFeature {

	public static final FeatureLabelRenderer.LabelMaker LABEL_MAKER = new FeatureLabelRenderer.LabelMaker() {
		public String makeLabel(Feature f) {
			// The cast expects every labelled feature to be a SimpleMethylationSite; any other
			// feature throws ClassCastException.
			return String.valueOf(((SimpleMethylationSite) f).orderNum);
		}
	};

	private MethylationContext context;
	private int orderNum;

	public SimpleMethylationSite(FeatureHolder parent, Feature.Template templ, MethylationContext context, int orderNum)
			throws ChangeVetoException, InvalidTermException {
		super(parent, templ);
		this.context = context;
		this.orderNum = orderNum;
	}

	/**
	 * Carries context and orderNum next to the usual feature template fields; the constructor
	 * takes both as separate arguments rather than from the template.
	 */
	public static class Template extends RichFeature.Template {
		public MethylationContext context;
		public int orderNum;
	}
}
