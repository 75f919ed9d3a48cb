/*
 * Shows a modal Swing dialog that collects connection settings and alignment parameters, then
 * hands the user's choice back to the ClientThread that created it. The constructor takes the
 * host, port and matrix from the parent frame's defaults, builds and shows the dialog in jbInit,
 * and then waits on the thread's semaphore. Send copies the fields into the ClientThread and the
 * AlignmentJob through readValues, sets mode 1 (remote) or 2 (local) and releases the semaphore.
 * Cancel and closing the window set mode 0 instead, while Save only writes connection defaults
 * back into the frame. Host, port and matrix are static, so all dialogs share them.
 */
package jaldevio;

import valreFen.Sync;
import valreFenClient.AlignmentJob;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Modal dialog collecting the connection settings and alignment parameters
 * for an alignment job run at the ValreFen Server or locally.
 */
public class ClientDialog extends JDialog {
/**
 * The thread that created this dialog. The buttons set its mode and release its semaphore, and the
 * constructor itself waits on that semaphore before returning.
 */
ClientThread starter;
/**
 * Receives the gap penalty, CpG bonus and matrix path when Send is pressed. populate reads its
 * current gap penalty and bonus as the initial field values.
 */
AlignmentJob job;
// each ClientDialog has its own copy of a synchronization object mediating the alignment process
Sync so;
/**
 * Static, so every dialog shares one value. The constructor resets it from the frame's default,
 * and readValues replaces it with the typed text before Send chooses between remote and local
 * mode.
 */
public static String serverHost;
/**
 * Shared like serverHost but only used to fill the port field; the port actually used reaches
 * starter.serverPort through readValues.
 */
public static int serverPort;
/**
 * Width and height used by jbInit to center the dialog on screen before pack() sizes it to its
 * content.
 */
public int W = 900;
public int H = 500;
public static String SUGGESTED_CFG_FILE_NAME = "ValreFen Client";

public static final String[] alignmentMethods = {"Needleman-Wunsch", "ClustalW over the internet", "Local ClustalW installation", "Needleman-Wunsch at ValreFen Server"};


private String cfgFilePath = "/home/jdoe/workspace/BiQAnalyzer";
private File cfgFile;
private InputStream defaultCfg = this.getClass().getResourceAsStream("/configuration/JaldeVio_Configuration.txt");

BorderLayout borderLayout1 = new BorderLayout();
GridBagLayout gridBagLayoutBack = new GridBagLayout();
JPanel jPanel_back = new JPanel(gridBagLayoutBack);
GridBagLayout gridBagLayoutUp = new GridBagLayout();
JPanel jPanel_up = new JPanel(gridBagLayoutUp);
JLabel jLabel_instr1 = new JLabel();
JLabel jLabel_instr2 = new JLabel();
/**
 * One column and any number of rows. It is shared by jPanel_left and jPanel_right, so a label
 * added to the left panel lines up with the component added at the same position on the right, as
 * long as populate adds them in matching order.
 */
GridLayout gridLayoutColumns = new GridLayout(0, 1, 5, 5);
GridBagLayout gridBagLayoutMiddle = new GridBagLayout();
JPanel jPanel_middle = new JPanel(gridBagLayoutMiddle);

JPanel jPanel_left = new JPanel(gridLayoutColumns);
JPanel jPanel_right = new JPanel(gridLayoutColumns);
GridLayout gridLayoutDown = new GridLayout(0, 2, 10, 10);
/**
 * Two columns, so in each lower panel a label and its field fill one row because populate adds
 * them as pairs.
 */
GridLayout gridLayoutDownPanels = new GridLayout(0, 2, 5, 5);
JPanel jPanel_down = new JPanel(gridLayoutDown);
JPanel jPanel_down_left = new JPanel(gridLayoutDownPanels);
JPanel jPanel_down_right = new JPanel(gridLayoutDownPanels);
JButton jButton_Save = new JButton("Save Settings");
JButton jButton_Cancel = new JButton("Cancel");
JButton jButton_Send = new JButton("Send");


JTextField inp_mtrxFileName;
JLabel lab_mtrxFileName;
String ttt_CfgFile = "This parameter specifies the location of the configuration file in which BiQ Analyzer stores the settings made on this page.";

JTextField inp_current_Dir;
JLabel lab_current_Dir;
String ttt_current_Dir = "/home/asmith/workspace/BiQ Analyzer/";

JTextField inp_ClustalWFont;
JLabel lab_ClustalWFont;
String ttt_ClustalWFont;

JTextField inp_ElectropherogramEditorStartCommand;
JLabel lab_ElectropherogramEditorStartCommand;
String ttt_ElectropherogramEditorStartCommand;

JTextField inp_ClustalWLocalStartCommand;
JLabel lab_ClustalWLocalStartCommand;
String ttt_ClustalWLocalStartCommand;

JTextField inp_QuestionnaireFile;
JLabel lab_QuestionnaireFile;
String ttt_QuestionnaireFile;

JTextField inp_QuestionnaireHistory;
JLabel lab_QuestionnaireHistory;
String ttt_QuestionnaireHistory;

JComboBox inp_AlignmentCalculation;
JLabel lab_AlignmentCalculation;
String ttt_AlignmentCalculation;

JCheckBox inp_DisableUpdateCheck;
JLabel lab_DisableUpdateCheck;
String ttt_DisableUpdateCheck;

JCheckBox inp_DiagramTransparentBackground;
JLabel lab_DiagramTransparentBackground;
String ttt_DiagramTransparentBackground;

JCheckBox inp_DiagramSortSequences;
JLabel lab_DiagramSortSequences;
String ttt_DiagramSortSequences;

JTextField inp_MismatchScore;
JLabel lab_MismatchScore;
String ttt_MismatchScore;

JCheckBox inp_DiagramDisplayLegend;
JLabel lab_DiagramDisplayLegend;
String ttt_DiagramDisplayLegend;

JTextField inp_DiagramScalingFactor;
JLabel lab_DiagramScalingFactor;
String ttt_DiagramScalingFactor;

JTextField inp_hostName;
JLabel lab_hostName;
String ttt_hosName;

JTextField inp_serverPort;
JLabel lab_serverPort;
String ttt_serverPort;

JTextField inp_DiagramBreakAtPosition;
JLabel lab_DiagramBreakAtPosition;
String ttt_DiagramBreakAtPosition;

boolean configChanged = false;

Frontend_Frame ff = null;

Vector missing_values = new Vector();

final char sep = File.separatorChar;
boolean inited = false;

String ProgramPath = System.getProperty("user.dir") + sep;

boolean firstStartup = true;

String comment_FirstStart = "";
	
/**
 * Static initial text of the matrix field, reset from the frame's default matrix each time a
 * dialog is constructed.
 */
static String scoreMatrix;
private JLabel lab_GapPenalty;
private JTextField inp_GapPenalty;
private JLabel lab_CGbonus;
private JTextField inp_CGbonus;

GridLayout gridLayoutBottom = new GridLayout(0, 1, 5, 5);
private JPanel jPanel_bottom = new JPanel(gridLayoutBottom);
private JLabel lab_Timeout;
private Component inp_Timeout;
private JTextField inp_tmpDirName;


  /**
   * Constructor for the ClientDialog object, specify the ff reference and the mode of communication - alignment fetched from the ValreFen Server - running 
   * ClustalW from local machine
   * @param syncObject Sync
   * @param ff Frontend_Frame
   * @param job AlignmentJob
   * @param starter ClientThread
   */
  public ClientDialog(Sync syncObject, Frontend_Frame ff,AlignmentJob job, ClientThread starter)
  {
    super(ff, true);
    this.ff=ff;
    this.starter = starter;
    this.job = job;
    so = syncObject;

    // Each new dialog starts from the frame's stored defaults. Values typed into an earlier dialog
    // carry over only if Save Settings wrote them into the frame.
    serverHost=ff.remoteNWDefaultHost;
    serverPort=ff.remoteNWDefaultPort;
    scoreMatrix=ff.remoteNWDefaultMatrix;
    // The Send path replaces this with the matrix field's text in readValues, so it remains on the
    // job only when the dialog is cancelled.
    job.matrixFile = "score.matrix"; // default matrix
    try
    {
      // jbInit ends with setVisible(true) on a modal dialog, so this call blocks until Send or
      // Cancel disposes the dialog. An exception thrown while building the dialog is only printed.
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // The semaphore starts with no permits, so this returns only after Cancel or Send has called
    // release() (closing the window counts as Cancel). Both of those run before the modal dialog
    // lets the constructor continue.
    starter.acquire();//supposed to hang until the user closes the dialog
  }

  /**
   * Initializes the GUI
   * @throws Exception
   */
  private void jbInit() throws Exception
  {
    inited = true;
    firstStartup = false;
    //=== Margin for the big panel elements (upper level) ===
    Border emptyBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);
    // font for the border titles
    Font borderTitleFont = new Font("Arial", Font.PLAIN, 13);
    //=================================
    JPanel cp = (JPanel) getContentPane();
    cp.setLayout(borderLayout1);
    cp.add(jPanel_back, BorderLayout.CENTER);

    jPanel_back.setBorder(emptyBorder);
    jPanel_back.setBackground(new Color(161, 106, 106));

    //=== Instructions on top ===
    jLabel_instr1.setFont(new java.awt.Font("Arial", Font.BOLD | Font.ITALIC, 13));
    jLabel_instr1.setForeground(Color.white);
    jLabel_instr1.setHorizontalAlignment(SwingConstants.LEFT);
    jLabel_instr1.setText("Please insert the alignment parameters into corresponding fields.");

    jLabel_instr2.setFont(new java.awt.Font("Arial", Font.BOLD | Font.ITALIC, 13));
    jLabel_instr2.setForeground(Color.white);
    jLabel_instr2.setText("(highlighted fields indicate missing information)");
    jLabel_instr2.setHorizontalAlignment(SwingConstants.LEFT);

    //=================================
    jPanel_up.setOpaque(false);
    // The instructions span columns 0 to 1 of rows 0 and 1. Save and Cancel sit in column 2 of
    // those rows with zero weight, so they keep their preferred width.
    addComponent(gridBagLayoutUp, jPanel_up, jLabel_instr1, 0, 0, 2, 1, 0.5, 0, GridBagConstraints.HORIZONTAL);
    addComponent(gridBagLayoutUp, jPanel_up, jLabel_instr2, 0, 1, 2, 1, 0.5, 0, GridBagConstraints.HORIZONTAL);

    addComponent(gridBagLayoutUp, jPanel_up, jButton_Save, 2, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL);
    addComponent(gridBagLayoutUp, jPanel_up, jButton_Cancel, 2, 1, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL);

    //Action performed after pressing the Cancel button
    jButton_Cancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
          setVisible(false);
          // Tells the frame that no alignment result was produced for this run.
          ff.remoteNWsuccess = false;
          // The mode must be written before release(): the thread that acquires the permit reads
          // the mode next, and the semaphore orders this write before that read.
          starter.setMode(0); // 0 = close
          starter.release();
          dispose();
      }
    });

    // Closing the window is the same as pressing Cancel
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
          // doClick runs the Cancel listener synchronously, so closing the window sets mode 0 and
          // releases the waiting thread exactly as the button does.
          jButton_Cancel.doClick();
      }
    });

    //Action performed after pressing the Save button: stores the connection defaults in the frame
    jButton_Save.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Only the frame's defaults change here, to be read by the next dialog's constructor; the
        // current job and starter are not touched. A non-numeric port makes parseInt throw
        // NumberFormatException after the host is stored but before the matrix is.
        ff.remoteNWDefaultHost= inp_hostName.getText();
        ff.remoteNWDefaultPort= Integer.parseInt(inp_serverPort.getText());
        ff.remoteNWDefaultMatrix= inp_mtrxFileName.getText();        
      }
    });
    
    //Send button: reads the values and starts a remote (1) or local (2) alignment
    jButton_Send.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
          // readValues must run first because it updates the static serverHost tested below. A
          // non-numeric port, gap penalty or bonus throws NumberFormatException inside it, so the
          // mode is not set, nothing is released and the dialog stays open.
          readValues();
          System.out.println(serverHost);
          if (!serverHost.equals("localhost"))
            starter.setMode(1);
          else
            starter.setMode(2); 
          
          // Releasing after setMode lets the waiting thread read the chosen mode. dispose then
          // ends the modal loop so the constructor can continue.
          starter.release();
          dispose();
       }    
    });
 
    // populate must run before setVisible at the end of this method, because the modal call blocks
    // and the button handlers read the fields that populate creates.
    populate();
    //=======================================
    jPanel_middle.setOpaque(false);
    jPanel_right.setBorder(emptyBorder);
    jPanel_left.setBorder(emptyBorder);
    // The label column gets zero weight and the field column 0.5, so any extra width goes to the
    // input fields.
    addComponent(gridBagLayoutMiddle, jPanel_middle, jPanel_left, 0, 0, 1, 1, 0, 0, GridBagConstraints.BOTH);
    addComponent(gridBagLayoutMiddle, jPanel_middle, jPanel_right, 1, 0, 1, 1, 0.5, 0.5, GridBagConstraints.BOTH);
    jPanel_down_left.setBorder(emptyBorder);
    
    JPanel jPanel_down_left_boxed= new JPanel(new GridLayout(1,1));
    // Each inner grid sits in a one-cell panel that carries the white title, so the titled border
    // and the inner panel's empty margin stay separate.
    TitledBorder bt_down_left = BorderFactory.createTitledBorder(emptyBorder, "Connection settings",
            TitledBorder.LEFT, TitledBorder.TOP, borderTitleFont, Color.WHITE);
    jPanel_down_left_boxed.setBorder(bt_down_left);
    jPanel_down_left_boxed.setOpaque(false);
    jPanel_down_left_boxed.add(jPanel_down_left);
    
    jPanel_down_right.setBorder(emptyBorder);

    JPanel jPanel_down_right_boxed= new JPanel(new GridLayout(1,1));
    TitledBorder bb_down_right = BorderFactory.createTitledBorder(emptyBorder, "Alignment parameters",
            TitledBorder.LEFT, TitledBorder.TOP, borderTitleFont, Color.WHITE);
    jPanel_down_right_boxed.setBorder(bb_down_right);
    jPanel_down_right_boxed.setOpaque(false);
    
    jPanel_down_right_boxed.add(jPanel_down_right);


    jPanel_down.setOpaque(false);
    jPanel_down.add(jPanel_down_left_boxed);
    jPanel_down.add(jPanel_down_right_boxed);
    //=======================================
    // adding border title to the middle panel
    TitledBorder bb = BorderFactory.createTitledBorder(emptyBorder, "General Settings",
            TitledBorder.LEFT, TitledBorder.TOP, borderTitleFont, Color.WHITE);
    jPanel_up.setBorder(emptyBorder);
    jPanel_middle.setBorder(bb);

    jPanel_down.setBorder(emptyBorder);

    addComponent(gridBagLayoutMiddle, jPanel_bottom, jButton_Send, 2, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL);    

    jPanel_bottom.setOpaque(false);
    jPanel_bottom.setBorder(emptyBorder);

    // Four rows stacked in column 0: instructions with Save and Cancel, general settings,
    // connection and alignment parameters side by side, and the Send button.
    addComponent(gridBagLayoutBack, jPanel_back, jPanel_up, 0, 0, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL);
    addComponent(gridBagLayoutBack, jPanel_back, jPanel_middle, 0, 1, 1, 1, 0, 0, GridBagConstraints.BOTH);
    addComponent(gridBagLayoutBack, jPanel_back, jPanel_down, 0, 2, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL);
    addComponent(gridBagLayoutBack, jPanel_back, jPanel_bottom, 0, 3, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL);

    Dimension sSize = Toolkit.getDefaultToolkit().getScreenSize();
    this.setBounds( (sSize.width - W) / 2, (sSize.height - H) / 2, W, H);
    this.setSize(400,400);
    this.setResizable(false);
    this.setTitle("Client for the ValreFen Server");
    // pack sizes the window to the panels' preferred sizes and setLocationRelativeTo centers it
    // over the frame. setVisible must come last because on this modal dialog it does not return
    // until the dialog closes.
    this.pack();
    this.setLocationRelativeTo(this.getParent());
    this.setVisible(true);
  }

  	/**
  	 * Creates the input fields and adds each label and field in pairs; order matters because the
  	 * grid layouts place components strictly by add order. Initial values come from scoreMatrix,
  	 * the frame's temp directory, serverHost, serverPort and the job's gpen and bonus.
  	 */
  	public void populate() {
  		/*Client side detailed configuration:*/

        //--------------------
        // Settings for left components
        // Bisulfite alignment matrix
        JLabel lab_mtrxFileName = new JLabel("Alignment matrix file", JLabel.LEFT);
        inp_mtrxFileName = new JTextField(scoreMatrix);
        jPanel_left.add(lab_mtrxFileName);
        // FILES_ONLY limits the chooser to files, while the temporary directory field below uses
        // DIRECTORIES_ONLY.
        jPanel_right.add(new FileSelectPanel(inp_mtrxFileName, "Select new bisulfite alignment matrix file", JFileChooser.FILES_ONLY));

        JLabel lab_tmpDirName = new JLabel("Temporary directory for the alignment jobs", JLabel.LEFT);
        inp_tmpDirName = new JTextField(ff.clientTempDir);
        jPanel_left.add(lab_tmpDirName);
        jPanel_right.add(new FileSelectPanel(inp_tmpDirName, "Select temporary directory for the alignment Job.\n "+
        		"Note that it has to be writeable.", JFileChooser.DIRECTORIES_ONLY));

        
        // --------------------
        // Connection settings

        // Server host name
        lab_hostName = new JLabel("ValreFen Server host name ", JLabel.LEFT);
        inp_hostName = new JTextField(serverHost, 20);
        jPanel_down_left.add(lab_hostName);
        jPanel_down_left.add(inp_hostName);

        // Server port
        lab_serverPort = new JLabel("Server port", JLabel.LEFT);
        inp_serverPort = new JTextField(Integer.toString(serverPort), 20);
        jPanel_down_left.add(lab_serverPort);
        jPanel_down_left.add(inp_serverPort);    
        
        lab_Timeout = new JLabel("Connection Timeout (sec)", JLabel.LEFT);
        inp_Timeout = new JTextField(Integer.toString(100), 20);
        jPanel_down_left.add(lab_Timeout); 
        jPanel_down_left.add(inp_Timeout);            


        lab_MismatchScore = new JLabel("Mismatch score (disabled)", JLabel.LEFT);
        inp_MismatchScore= new JTextField("-5");
        lab_MismatchScore.setToolTipText("Mismatch score tooltip");
        jPanel_down_right.add(lab_MismatchScore);
        jPanel_down_right.add(inp_MismatchScore);      
        
        lab_GapPenalty = new JLabel("Gap Penalty", JLabel.LEFT);
        // The job's current gap penalty and bonus are shown as text, so values already set on the
        // job before the dialog opens appear as the defaults.
        inp_GapPenalty= new JTextField(Integer.toString(job.gpen));
        lab_GapPenalty.setToolTipText("Gap Penalty");
        jPanel_down_right.add(lab_GapPenalty);
        jPanel_down_right.add(inp_GapPenalty);  
        
        lab_CGbonus = new JLabel("Bonus for CpG alignment", JLabel.LEFT);
        inp_CGbonus= new JTextField(Integer.toString(job.bonus));
        lab_CGbonus.setToolTipText("Bonus for correct alignment of CpG dinucleotides");
        jPanel_down_right.add(lab_CGbonus);
        jPanel_down_right.add(inp_CGbonus);    
        
	}
  	
   
  /**
   * Copies the connection settings into the starter thread and the alignment parameters into the
   * job, and also updates the static serverHost. Fields are written in order, so a failing parse
   * leaves earlier ones already set: a bad port leaves starter.serverHost changed and the job
   * untouched.
   */
  protected void readValues() {
	  starter.serverHost= inp_hostName.getText();
	  serverHost= inp_hostName.getText();
	  starter.serverPort= Integer.parseInt(inp_serverPort.getText());	
	  starter.tmpDirName=inp_tmpDirName.getText();
	  
	  job.bonus=Integer.parseInt(inp_CGbonus.getText());
	  job.gpen =Integer.parseInt(inp_GapPenalty.getText());
	  job.matrixFile=inp_mtrxFileName.getText();	  	  	  
  }

  /**
   * The html tags make a Swing label or tooltip render the inserted br tags as line breaks; the
   * final br adds one trailing break.
   */
  protected static String break60HTML(String text) {
    //insert line breaks so that the text has at most about 67 characters per line and return it as HTML
    return "<html>" + breakToNColumns("<br>", 67, text) + "<br></html>";
  }

  /**
   *
   * @param delim String
   * @param n int
   * @param text String
   * @return String
   */
  protected static String breakToNColumns(String delim, int n, String text) {
    // Greedy word wrap on single spaces. With n=10 and "aaaa bbbb cccc": the length starts at 4,
    // then 4+4=8<=10 appends " bbbb" and the length becomes 9, then 9+4=13>10 starts a new line,
    // giving "aaaa bbbb" + delim + "cccc". The test leaves out the joining space, so a line can
    // reach n+1 characters. A word longer than n stays whole on its own line, repeated spaces are
    // kept, and empty text returns "".
    String[] cut = text.split(" ");
    int current_length = cut[0].length();
    String r = cut[0];
    for (int i = 1; i < cut.length; i++) {
      if ( (current_length + cut[i].length()) <= n) {
        r = r + " " + cut[i];
        current_length = current_length + cut[i].length() + 1;
      }
      else {
        r = r + delim + cut[i];
        current_length = cut[i].length();
        }
    }
    return r;
  }

  /**
   *
   * @param mayBeNull Object
   * @return String
   */
  protected static String nn(Object mayBeNull) {
    // Lets callers concatenate possibly null values without getting the text "null".
    if (mayBeNull == null) {
      return "";
    }
    else {
      return mayBeNull.toString();
    }
  }


  //-------------------------------------------------------------
  private void addComponent(  GridBagLayout gbl, Container mc, Container jc, int x, int y, int w, int h, double wx, double wy, int fill) {
    // A fresh constraints object is built on each call. GridBagLayout.setConstraints stores a
    // copy, so later changes to gbc would not affect the component already added.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = fill;
    gbc.gridx = x;
    gbc.gridy = y;
    gbc.gridwidth = w;
    gbc.gridheight = h;
    gbc.weightx = wx;
    gbc.weighty = wy;
    gbl.setConstraints(jc, gbc);
    mc.add(jc);
  }
}
