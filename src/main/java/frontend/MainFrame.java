/*
 * Builds and drives the program's main window. Toolbar buttons and menu items call methods that
 * check for an open project, ask for files, change the current AnalysisProject, save it and log
 * the outcome. Selecting a node in the project tree calls showView, which builds a project, sample
 * or read-set view and reuses cached summary panels until setProject clears them. analyzeAll runs
 * the pipeline on a new thread; its callback rereads the results and refreshes the view on the
 * event thread. The static window field lets writeReport and throwPopup, called on any MainFrame,
 * reach the visible window.
 */
package frontend;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import normetra.BisulfiteAlignment;
import normetra.BisulfiteSequence;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.SymbolList;
import org.biojavax.SimpleNamespace;

import logmanager.BiQError;
import logmanager.BiQLogManager;
import logmanager.Events;
import logmanager.FileLog;
import logmanager.Info;
import genomic.BEDGraphWriter;
import genomic.BEDWriter;
import pipeline.BisulfitePipeline;
import pipeline.PipelineSettings;
import svg.SVGColorScheme;

/**
 * The main window of the methylation analysis program: toolbar, menus, the project tree on the
 * left, the views on the right and the report area below. The log outputs build a MainFrame with
 * the no-argument constructor, which builds no window: writeReport and throwPopup of every
 * MainFrame reach the one visible main window.
 */
public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/** the one visible main window */
	private static MainFrame window;

	private Application app;
	private ProjectTree pto;
	/**
	 * The open project; it stays null until one is created or opened, which hasProject checks.
	 */
	private AnalysisProject<?, ?> project;
	private JTextArea report;
	private JPanel viewPanel;
	/**
	 * Created on the first logged event and reused afterwards.
	 */
	private BiQLogManager manager;
	/**
	 * Cached view panels of the current project; setProject nulls both so that showView builds new
	 * ones for the next project.
	 */
	private ProjectSummaryPanel projectPanel;
	private SampleSummaryPanel samplePanel;

	/**
	 * Builds no window and leaves every field null; writeReport and throwPopup still work on such
	 * an instance because they go through the static window.
	 */
	public MainFrame() {
	}

	public MainFrame(Application app) {
		super("BiQ Analyzer HiMod");
		// Registers this frame as the window that every MainFrame's writeReport and throwPopup
		// reach.
		window = this;
		this.app = app;
		// Closing the main window ends the program.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JToolBar toolBar = new JToolBar();
		toolBar.add(button("Create new project", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File dir = chooseFile(StringConstants.newOutDirRequest, JFileChooser.DIRECTORIES_ONLY);
				// A cancelled chooser gives null, and nothing is created.
				if (dir != null) createProject(dir);
			}
		}));
		toolBar.add(button("Open existing project", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File dir = chooseFile(StringConstants.existingOutDirRequest, JFileChooser.DIRECTORIES_ONLY);
				if (dir != null) openProject(dir);
			}
		}));
		toolBar.add(button("Open output directory", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openOutputDirectory();
			}
		}));

		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu("File");
		file.add(item("Load references", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadReferencesAction();
			}
		}));
		file.add(item("Load sequence reads", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadReadsAction();
			}
		}));
		file.add(item("Import reads from SAM/BAM", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importReadsAction();
			}
		}));
		file.add(item("Export BED", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportAction(false);
			}
		}));
		file.add(item("Export bedGraph", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportAction(true);
			}
		}));
		menuBar.add(file);
		JMenu analysis = new JMenu("Analysis");
		analysis.add(item("Add sample", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A cancelled input dialog gives null, which addSample ignores.
				if (hasProject()) addSample(JOptionPane.showInputDialog(MainFrame.this, "Sample name"));
			}
		}));
		analysis.add(item("Analyze all references", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				analyzeAll();
			}
		}));
		menuBar.add(analysis);
		JMenu settings = new JMenu("Settings");
		settings.add(item("Settings", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new GlobalSettingsDialog(MainFrame.this);
			}
		}));
		menuBar.add(settings);
		JMenu help = new JMenu("Help");
		help.add(item("About", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(MainFrame.this, new JLabel(StringConstants.ABOUT_MESSAGE), "About", JOptionPane.INFORMATION_MESSAGE);
			}
		}));
		menuBar.add(help);
		setJMenuBar(menuBar);

		// The tree's selection decides what showView puts in the right-hand panel.
		pto = new ProjectTree(app);
		pto.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				showView();
			}
		});
		viewPanel = new JPanel(new BorderLayout());
		// Placeholder shown until a node is selected; showView puts it back for any selection that
		// is not a project, sample or read set.
		viewPanel.add(new JLabel(StringConstants.introMessage2), BorderLayout.NORTH);
		report = new JTextArea(8, 80);
		report.setEditable(false);

		JSplitPane treeAndView = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(pto), viewPanel);
		treeAndView.setDividerLocation(250);
		JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treeAndView, new JScrollPane(report));
		// The tree and views take 80% of any extra height, the report area the other 20%.
		main.setResizeWeight(0.8);
		add(toolBar, BorderLayout.NORTH);
		add(main, BorderLayout.CENTER);
		setSize(new Dimension(1200, 850));
		setLocationByPlatform(true);
	}

	private static JButton button(String text, ActionListener action) {
		JButton b = new JButton(text);
		b.addActionListener(action);
		return b;
	}

	private static JMenuItem item(String text, ActionListener action) {
		JMenuItem i = new JMenuItem(text);
		i.addActionListener(action);
		return i;
	}

	/**
	 * Returns null when the dialog is cancelled; every caller stops on null.
	 */
	private File chooseFile(String title, int mode) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(title);
		fc.setFileSelectionMode(mode);
		return fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
	}

	/** Appends a line to the report area of the main window. */
	public void writeReport(final String text) {
		// Reads the static window rather than this instance's fields, so a MainFrame built without
		// a window still reaches the visible one; before any window exists, the text goes to
		// standard output.
		final MainFrame w = window;
		if (w == null) {
			System.out.println(text);
			return;
		}
		// Swing components must be changed on the event thread, so the append is queued there
		// whichever thread calls.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				w.report.append(text + "\n");
			}
		});
	}

	/** Shows a message dialog over the main window. */
	public void throwPopup(final String text) {
		// Same routing as writeReport; without a window, the message goes to standard error.
		final MainFrame w = window;
		if (w == null) {
			System.err.println(text);
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(w, text);
			}
		});
	}

	public ProjectTree getPto() {
		return pto;
	}

	public AnalysisProject<?, ?> getProject() {
		return project;
	}

	JTextArea getReport() {
		return report;
	}

	void log(Events event) {
		if (manager == null) manager = new BiQLogManager();
		manager.handleEvent(event);
	}

	void info(String message) {
		log(new Info(message, new Timestamp(System.currentTimeMillis()), "MainFrame"));
	}

	void error(String message, Exception e) {
		BiQError error = new BiQError(message, new Timestamp(System.currentTimeMillis()), "MainFrame");
		error.convertException(e);
		log(error);
	}

	/**
	 * Shows the popup and returns false when no project is open; each action starts with this
	 * guard.
	 */
	private boolean hasProject() {
		if (project == null) throwPopup("Please create a new project or open an existing one first.");
		return project != null;
	}

	/** Asks for the project settings and creates a project in the directory. */
	public void createProject(File dir) {
		// Creates the directory and any missing parents; the result is not checked, so an existing
		// directory is fine.
		dir.mkdirs();
		// The project class is chosen from the global analysis type that is read after this call
		// returns, so a type set there decides between an oxBS and a Bisulfite project.
		new ProjectSettingsDialog(this, 1);
		if (app.getGps().getAnalysisType().equals("oxBS"))
			setProject(new OxBisAnalysisProject(dir.getAbsolutePath(), app));
		else
			setProject(new BisulfiteAnalysisProject(dir.getAbsolutePath(), app));
		// Saved at once, so the directory holds project.xml and can be opened later.
		project.save();
		info("Created " + project.getProjectType() + " project " + project.getName() + " in " + dir.getAbsolutePath());
	}

	public void openProject(File dir) {
		try {
			AnalysisProject<?, ?> p = AnalysisProject.load(dir, app);
			// Copies the loaded project's type, and for oxBS its second type, into the global
			// settings so they match the open project.
			app.getGps().setAnalysisType(p.getProjectType());
			if (p instanceof OxBisAnalysisProject) app.getGps().setType2(((OxBisAnalysisProject) p).getType2());
			setProject(p);
			info("Opened project " + p.getName());
		} catch (Exception e) {
			error("Could not open a project in " + dir, e);
		}
	}

	private void setProject(AnalysisProject<?, ?> p) {
		project = p;
		projectPanel = null;
		samplePanel = null;
		// Sets the file log's path to log.txt in the new project's output directory.
		new FileLog().setDir(new File(p.getOutDir(), "log.txt").getPath());
		pto.showProject(p);
	}

	public void addSample(String name) {
		if (name == null) return;
		// Blank names are refused; the stored name is trimmed, so " liver " becomes "liver".
		if (name.trim().length() == 0) {
			throwPopup("Please enter a sample name.");
			return;
		}
		// The project also adds one read set for the new sample with each existing reference.
		project.addSample(name.trim());
		project.save();
		pto.showProject(project);
		info("Added sample " + name.trim());
	}

	private void loadReferencesAction() {
		if (!hasProject()) return;
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Select the reference sequences (FASTA)");
		fc.setMultiSelectionEnabled(true);
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) loadReferences(fc.getSelectedFiles());
	}

	public void loadReferences(File[] files) {
		// Each file is tried on its own: a failing FASTA is logged while the rest still load, and
		// the project is saved once after all of them.
		for (File f : files) {
			try {
				info("Loaded reference " + project.addReference(f).getName());
			} catch (Exception e) {
				error("Could not load the reference " + f, e);
			}
		}
		project.save();
		pto.showProject(project);
	}

	private void loadReadsAction() {
		if (!hasProject()) return;
		Object selected = pto.getSelectedObject();
		// Reads belong to one sample-reference read set, so the tree selection must be one.
		if (!(selected instanceof ReadSet)) {
			throwPopup("Please select a sample-reference combination in the project tree first.");
			return;
		}
		File bisulfite = chooseFile("Select the bisulfite reads (FASTA or FASTQ file, or a folder)", JFileChooser.FILES_AND_DIRECTORIES);
		if (bisulfite == null) return;
		File second = null;
		// oxBS projects need a second read file; cancelling either chooser loads nothing.
		if (project instanceof OxBisAnalysisProject) {
			second = chooseFile("Select the " + ((OxBisAnalysisProject) project).getType2() + " reads (FASTA or FASTQ file, or a folder)", JFileChooser.FILES_AND_DIRECTORIES);
			if (second == null) return;
		}
		loadReads((ReadSet) selected, bisulfite, second);
	}

	/** Attaches read files to a read set; second is the oxBS project's second read file. */
	public void loadReads(ReadSet rs, File bisulfite, File second) {
		// The absolute path keeps the entry valid from any working directory.
		rs.addBisulfiteReadFile(bisulfite.getAbsolutePath());
		if (second != null) rs.addoxBSReadFile(second.getAbsolutePath());
		project.save();
		info("Loaded reads for " + rs.getPipelineSettings().getOutDir());
	}

	private Sample selectedSample() {
		Object selected = pto.getSelectedObject();
		// Shows the popup and returns null when the selection is not a sample.
		if (!(selected instanceof Sample)) throwPopup("Please select a sample in the project tree first.");
		return selected instanceof Sample ? (Sample) selected : null;
	}

	private void importReadsAction() {
		if (!hasProject()) return;
		Sample sample = selectedSample();
		if (sample == null) return;
		File bisulfite = chooseFile("Select the bisulfite reads (SAM or BAM file)", JFileChooser.FILES_ONLY);
		if (bisulfite == null) return;
		File second = null;
		if (project instanceof OxBisAnalysisProject) {
			second = chooseFile("Select the " + ((OxBisAnalysisProject) project).getType2() + " reads (SAM or BAM file)", JFileChooser.FILES_ONLY);
			if (second == null) return;
		}
		importReads(sample, bisulfite, second);
	}

	/**
	 * Copies the reads within each reference's coordinates from SAM/BAM files into FASTQ files
	 * of the sample's read sets; second is the oxBS project's second read file.
	 */
	public void importReads(Sample sample, File bisulfite, File second) {
		try {
			// The casts hold because an oxBS project's samples are OxBisSample objects and a
			// Bisulfite project's are BisulfiteSample objects; only the oxBS importer takes the
			// second file.
			if (project instanceof OxBisAnalysisProject)
				new BAMImporter(bisulfite, second, (OxBisSample) sample, (OxBisAnalysisProject) project).run();
			else
				new BAMImporter(bisulfite, (BisulfiteSample) sample, (BisulfiteAnalysisProject) project).run();
			// Saved only after the import succeeds; on an exception, the project file is left as
			// it was.
			project.save();
			info("Imported the reads of " + sample.getName() + " from " + bisulfite + (second == null ? "" : " and " + second));
		} catch (Exception e) {
			error("Could not import the reads of " + sample.getName() + " (are the references' coordinates set?)", e);
		}
	}

	private void exportAction(boolean bedGraph) {
		if (!hasProject()) return;
		Sample sample = selectedSample();
		if (sample == null) return;
		String type = "Bisulfite";
		// Only oxBS projects offer a choice of levels; a Bisulfite project always exports
		// "Bisulfite". Cancelling the choice gives null and ends the export.
		if (project instanceof OxBisAnalysisProject) {
			type = (String) JOptionPane.showInputDialog(this, "Export which levels?", "Export", JOptionPane.QUESTION_MESSAGE, null,
					new String[] {"Bisulfite", "oxBS", "Diff"}, "Bisulfite");
			if (type == null) return;
		}
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(bedGraph ? "Export bedGraph" : "Export BED");
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) export(sample, fc.getSelectedFile(), type, bedGraph);
	}

	/** Writes the sample's mean levels at the sites' genomic coordinates as BED or bedGraph. */
	public void export(Sample sample, File file, String type, boolean bedGraph) {
		try {
			if (bedGraph)
				new BEDGraphWriter(project, sample, file, type).run();
			else
				new BEDWriter(project, sample, file, type).run();
			info("Exported " + sample.getName() + " to " + file);
		} catch (RuntimeException e) {
			error("Could not export " + sample.getName() + " to " + file, e);
		}
	}

	/** Analyses every read set with read files on a thread of its own, which is returned. */
	public Thread analyzeAll() {
		if (!hasProject()) return null;
		// Kept in a final local so the callback refreshes only if this same project is still open
		// when the analysis ends.
		final AnalysisProject<?, ?> analysed = project;
		ArrayList<PipelineSettings> readSets = new ArrayList<PipelineSettings>();
		// Only read sets with read files are analysed; each one's PipelineSettings carries its
		// output folder, types and context.
		for (ReadSet rs : analysed.getAllReadSets())
			if (rs.hasReadFiles()) readSets.add(rs.getPipelineSettings());
		if (readSets.isEmpty()) {
			throwPopup("Please load sequence reads first.");
			return null;
		}
		// The Runnable handed to the pipeline rereads the project's results on the calling thread,
		// then queues the view refresh on the event thread.
		Thread t = new Thread(new BisulfitePipeline(readSets, app.getGps(), new Runnable() {
			public void run() {
				analysed.readResults();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// A project opened while the analysis ran is left alone.
						if (analysed != project) return;
						// The project panel's file list is rebuilt; showView then redraws whatever
						// node is selected.
						if (projectPanel != null) projectPanel.buildFiles();
						showView();
					}
				});
			}
		}));
		t.start();
		return t;
	}

	/** Shows the view of the node selected in the project tree. */
	void showView() {
		Object selected = pto.getSelectedObject();
		viewPanel.removeAll();
		// Size taken before rebuilding and passed to newly built panels.
		Dimension size = viewPanel.getSize();
		if (selected instanceof AnalysisProject) {
			// Built once per project and reused; the type of the open project picks the oxBS or
			// Bisulfite panel.
			if (projectPanel == null) {
				if (project instanceof OxBisAnalysisProject)
					projectPanel = new OxBisProjectSummaryPanel((OxBisAnalysisProject) project, size, app);
				else
					projectPanel = new BisulfiteProjectSummaryPanel((BisulfiteAnalysisProject) project, size, app);
			}
			viewPanel.add(projectPanel, BorderLayout.CENTER);
			projectPanel.refresh();
		} else if (selected instanceof Sample) {
			// Built once per project, then refreshed with the selected sample.
			if (samplePanel == null) samplePanel = new SampleSummaryPanel(project, size);
			viewPanel.add(samplePanel, BorderLayout.CENTER);
			samplePanel.refresh((Sample) selected, null);
		} else if (selected instanceof ReadSet) {
			ReadSet rs = (ReadSet) selected;
			// The read set's type picks the oxBS or Bisulfite getters for its sample and
			// reference.
			boolean ox = rs.getType().equals("oxBS");
			// Unlike the cached panels, the reference panel and the alignment tab are built anew
			// on every selection.
			ReferenceSummaryPanel referencePanel = new ReferenceSummaryPanel(project, size, app);
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab("Reference summary", referencePanel);
			tabs.addTab("Alignment", alignmentView(rs));
			viewPanel.add(tabs, BorderLayout.CENTER);
			referencePanel.refresh(ox ? rs.getoxBSSample() : rs.getBisulfiteSample(), ox ? rs.getoxBSReference() : rs.getBisulfiteReference());
		} else {
			viewPanel.add(new JLabel(StringConstants.introMessage2), BorderLayout.NORTH);
		}
		// Revalidate and repaint so the swapped content is laid out and drawn.
		viewPanel.revalidate();
		viewPanel.repaint();
	}

	/** The read set's exported reads aligned to the reference, as the analysis wrote them. */
	private JComponent alignmentView(ReadSet rs) {
		// The name follows the first analysis type, giving for example alignment_Bisulfite.fasta
		// in the read set's folder.
		File file = new File(rs.getPipelineSettings().getOutDir(), "alignment_" + rs.getPipelineSettings().getType1() + ".fasta");
		try {
			LinkedHashMap<String, SymbolList> rows = new LinkedHashMap<String, SymbolList>();
			BufferedReader in = new BufferedReader(new FileReader(file));
			// Each record must be exactly a '>' header line, whose rest becomes the row name,
			// followed by a single sequence line.
			for (String name = in.readLine(); name != null; name = in.readLine())
				rows.put(name.substring(1), DNATools.createDNA(in.readLine()));
			in.close();
			// The row named "reference" serves as the alignment's reference; with fewer than two
			// rows, no reads are shown.
			if (rows.size() < 2) return new JLabel("No reads were exported.");
			BisulfiteAlignment ba = new BisulfiteAlignment(rows, "reference");
			ba.setFeatures(new BisulfiteSequence(new SimpleNamespace("alignment"), "reference", "reference", 0, rows.get("reference"), 0.0));
			BisulfiteAlignmentPanel panel = new BisulfiteAlignmentPanel(ba, rs.getPipelineSettings().getContext(), new SVGColorScheme(null, app.getGps().getHeatMapColors()));
			// The panel shows as many rows as the screen is high: the tab scrolls down to them, and
			// the panel takes the tab's width.
			panel.setPreferredSize(new Dimension(1, panel.getPreferredSize().height));
			return new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		} catch (FileNotFoundException e) {
			return new JLabel("No alignment yet: analyse the reads first.");
		} catch (Exception e) {
			error("Could not show the alignment " + file, e);
			return new JLabel("The alignment could not be read.");
		}
	}

	public void openOutputDirectory() {
		if (!hasProject()) return;
		try {
			// Opens the folder through java.awt.Desktop; platforms without desktop support throw,
			// and the error is logged.
			Desktop.getDesktop().open(new File(project.getOutDir()));
		} catch (Exception e) {
			error("Could not open the output directory " + project.getOutDir(), e);
		}
	}
}
