package jaldevio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

//Button of a FileSelectPanel: opens a file chooser and writes the selection into the text field
  class FileSelectPanel_actionAdapter implements ActionListener {
  private FileSelectPanel adaptee;
  private final int fileSelectionMode;
private String title;

  FileSelectPanel_actionAdapter(FileSelectPanel adaptee, String title, int fileSelectionMode ) {
    this.adaptee = adaptee;
    this.fileSelectionMode = fileSelectionMode;
    this.title = title;
  }

  /**
   * Opens the chooser in the folder of the current field value, and a cancelled chooser leaves the
   * field unchanged.
   */
  public void actionPerformed(ActionEvent e) {
	  String currentDirectory;
	  currentDirectory = adaptee.inp.getText();
	  // Keeps everything up to and including the last separator. For example, "/a/b/c.txt" becomes
	  // "/a/b/", and "/a/b" becomes "/a/".
	  if(!currentDirectory.endsWith(File.separator)){
		  // strip the file name to get the parent directory
		  int end = currentDirectory.lastIndexOf(File.separatorChar);
		  currentDirectory=currentDirectory.substring(0, end+1);
	  }
	  
      JFileChooser c = new JFileChooser(currentDirectory);
      c.setFileSelectionMode(fileSelectionMode);
      c.setDialogTitle(title);
      if (c.showOpenDialog(adaptee) == JFileChooser.APPROVE_OPTION) {
    	  adaptee.inp.setText(c.getSelectedFile().getAbsolutePath());
      }
  }
}
