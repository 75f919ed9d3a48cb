package frontend;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The project tree on the left of the main window: the project, its samples and, below each
 * sample, its sample-reference combinations (read sets).
 */
public class ProjectTree extends JTree {

	private static final long serialVersionUID = 1L;

	private Application app;

	ProjectTree(Application app) {
		// A placeholder root, shown until a project is shown.
		super(new DefaultMutableTreeNode("No project"));
		this.app = app;
	}

	public Application getApp() {
		return app;
	}

	void showProject(AnalysisProject<?, ?> project) {
		// The root's user object is the project, so its label comes from the project's toString.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(project);
		for (Sample sample : project.getSamples()) {
			DefaultMutableTreeNode sampleNode = new DefaultMutableTreeNode(sample);
			for (ReadSet rs : sample.getAllReadSets())
				sampleNode.add(new DefaultMutableTreeNode(rs));
			root.add(sampleNode);
		}
		// A new model replaces all old nodes and drops the selection.
		setModel(new DefaultTreeModel(root));
		// getRowCount() grows as rows expand, so the loop also reaches the rows that earlier
		// expansions uncover.
		for (int i = 0; i < getRowCount(); i++)
			expandRow(i);
	}

	/** The user object of the selected node, or null. */
	Object getSelectedObject() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		return node == null ? null : node.getUserObject();
	}
}
