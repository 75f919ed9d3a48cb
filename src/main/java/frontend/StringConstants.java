/*
 * Keeps the application's fixed user-facing texts as public static strings, so frontend code reads
 * them by class name without creating an instance. Most are HTML documents: the about box, a
 * start-screen spacer, start-screen instructions and a filtering hint. The two directory prompts
 * are plain text.
 */
package frontend;

public class StringConstants {

    /**
     * Four literals are joined into one centered HTML block, with horizontal rules framing the
     * text and line breaks separating its sections.
     */
    public static String ABOUT_MESSAGE = "<html><center><hr><br>A suite for processing bisulfite, oxidative bisulfite, TET assisted bisulfite, cCAB and fCAB sequencing data of various scale" + 
    "<br><br>BiQ Analyzer 5 HiMod Team:<br>Alex Morgan, Sam Carter, Chris Lane, Robin Hale, Jordan Price and Casey Reed" +
        "<br><br>People who also contributed to BiQ Analyzer HiMod:<br>Taylor Brooks, Morgan Ellis, Riley Stone and Jamie Wells" +
        "<br><br>Copyright:<br>2014 Sam Carter<br><br><hr>More information at <a href=\"https://www.research-group.example/resources/biq-analyzer/\">https://www.research-group.example/resources/biq-analyzer</center></html>";

    /**
     * Holds no visible text: a one-row table with two 50-pixel side cells and a middle cell of
     * four line breaks, so it only reserves space.
     */
    public static String introMessage = "<html>" +
                                        "<table><tr><td width=50></td>" +
                                        "<td><br><br><br><br></td>"
                                        + "<td width=50></td></tr></table></html>";
    /**
     * The steps follow the order the workflow needs: create the project, add samples, load
     * references, load reads for a sample-reference pair, then analyze. The 75-pixel side cells
     * indent the text.
     */
    public static String introMessage2 =  "<html><body style=\"font-family:arial;color:black;font-size:12px;\"><hr/>" +
                                    "<table><tr><td width=75></td><td><p>To start the analysis press \"Create new project\" button and select the output directory for a new analysis project or specify a new directory name. The project will be named after the output directory.</p><br>" +
                                    "<p>After that add samples via Analysis->Add sample, then load genomic reference sequences of the sequenced regions via File->Load references.</p><br>" +
                                    "<p>Select a particular sample-reference combination in the tree on the left and load the sequence reads by selecting File->Load sequence reads.</p><br>" +
                                    "<p>To analyze all loaded bisulfite sequencing reads select Analysis->Analyze all references.</p><br>"+
                                    "<p>The analysis output will be stored in the project output folder.</p></td>"+
                                    "<td width=75></td></tr></table></body></html>";

    /**
     * The directory chosen here also gives the project its name, as the instructions in
     * introMessage2 state.
     */
    public static String newOutDirRequest = "Please select an output directory of the analysis project (must be writable)";
    public static String existingOutDirRequest = "Please select output directory of an existing analysis project";
    
	public static String FILTERING_INFO_MESSAGE = "<html>" +
													" To get more information on selecting filtering criteria <br/> examine tool tip messages and refer to the corresponding </br> section of the help.</html>";
}
