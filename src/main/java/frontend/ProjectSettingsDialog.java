/*
 * Shows a modal dialog that edits the GlobalSettings of the main frame's application. The form is
 * built by reflection over the GlobalSettings getters that carry a form annotation marked for the
 * start step and whose category is "Start" plus the attempt number. Each input component is kept
 * in a map under its annotation's name. fillSettingsPane copies the current values into those
 * components, and on OK readSettingsPane walks the matching setters and writes the component
 * values back. Colors are picked in a separate chooser dialog and held in a four-slot array that
 * the setters read. After OK the settings are written as XML, and for an oxBS analysis a second
 * dialog for step 2 follows.
 */
package frontend;

import jakarta.xml.bind.JAXB;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import pipeline.GlobalSettings;
import pipeline.GlobalSettings.GlobalSettingsFormAnnotation;
import pipeline.GlobalSettings.MultipleSelectionAnnotation;

/**
 * Being a JDialog lets it block the whole application while open; the attempt number picks which
 * start step's settings it shows.
 */
public class ProjectSettingsDialog extends JDialog{

	/**
	 * Maps each annotation name to the text field, check box, combo box or button built for it.
	 * getGlobalSettingsPane fills it; fillSettingsPane and readSettingsPane look components up by
	 * name, so a getter and its setter must carry the same annotation name.
	 */
	private HashMap<String, Component> settingsComponents;

	static final long serialVersionUID = 1337;
	JColorChooser jcc;
	private MainFrame mainframe;
	/**
	 * Colors for the four color settings by index: 0 methylated, 1 not methylated, 2 no data, 3
	 * stroke. They are loaded by fillSettingsPane, replaced by takeColor and written back by
	 * readSettingsPane, and each slot stays null until a color row has been filled.
	 */
	private Color[] choosen = new Color[4];
	/**
	 * Start step shown by this dialog; only annotations whose category is "Start" followed by this
	 * number are built, filled and read.
	 */
	private int attempt;

	public ProjectSettingsDialog(JFrame parent, int attempt) {
		super(parent, "Project");
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		// The parent must be a MainFrame, or this cast throws ClassCastException.
		this.mainframe = (MainFrame) parent;
		this.attempt = attempt;

		getContentPane().setBackground(Color.WHITE);
		getContentPane().setForeground(Color.WHITE);

		JPanel settingsPane = getGlobalSettingsPane();
		add(settingsPane);

		setSize(new Dimension(350, 150));
		setResizable(false);
		setLocationByPlatform(true);
		// Because the dialog is application-modal, this call blocks until the dialog is disposed,
		// so the constructor returns only after the user has closed it.
		setVisible(true);
	}

	/**
	 * Builds one row per matching getter: a label plus an input chosen by the annotation's type,
	 * grouped under a bold category heading, with the OK button below. It ends by filling the rows
	 * with current values.
	 */
	private JPanel getGlobalSettingsPane() {
		int toolTipWidth = 30;

		Method[] globalPipelineSettingsMethods = GlobalSettings.class.getMethods();

		settingsComponents = new HashMap<>();
		HashMap<String,JPanel> categories = new HashMap<>();
		for (Method method : globalPipelineSettingsMethods) {
			// getMethods returns methods in no fixed order, so the order of rows within a category
			// is not fixed either.
			if (method.getName().startsWith("get") || method.getName().startsWith("is")) {
				GlobalSettingsFormAnnotation annotation = method.getAnnotation(GlobalSettingsFormAnnotation.class);
				if (annotation != null && annotation.start()) {

					if (annotation.category().equals("Start" + attempt)) {
					// The category panel and its heading are created only for the first setting of
					// that category; later settings reuse it.
					if(!categories.containsKey(annotation.category())){
						JPanel categoryPanel = new JPanel();
						categoryPanel.setLayout(new BoxLayout(categoryPanel, BoxLayout.Y_AXIS));
						categories.put(annotation.category(), categoryPanel);
						JLabel categoryLabel = new JLabel(annotation.category());
						categoryLabel.setFont(new Font("Arial", Font.BOLD, 20));
						categories.get(annotation.category()).add(categoryLabel);
					}
					JPanel inputField = new JPanel();
					inputField.setLayout(new GridLayout(1, 2));

					JLabel description = new JLabel();
					description.setText(annotation.name() + "\t");

					// Stays null when the description is empty, so that row gets no tooltip.
					String toolTipText = null;
					if (!annotation.description().equals("")) {
						StringBuffer toolTipBuffer = new StringBuffer();
						toolTipBuffer.append("<html>");

						StringTokenizer st = new StringTokenizer(annotation.description());
						// Wraps the description for the tooltip. Only token lengths are counted,
						// not spaces. With toolTipWidth 30 and tokens of 12, 10 and 10 characters,
						// the running totals are 12, 22 and then 32. So a break goes before the
						// third token, and the count restarts with that token's length.
						int currentRowLength = 0;
						while (st.hasMoreTokens()) {
							String token = st.nextToken();
							currentRowLength += token.length();
							if (currentRowLength > toolTipWidth) {
								currentRowLength = token.length();
								toolTipBuffer.append("<br>");
							}
							toolTipBuffer.append(token + " ");
						}
						toolTipBuffer.append("</html>");
						toolTipText = new String(toolTipBuffer);
					}

					inputField.add(description);
					// Numbers use a plain text field; they are parsed only when readSettingsPane
					// runs.
					if (annotation.type().equals("String") || annotation.type().equals("double") || annotation.type().equals("int")) {
						JTextField textField = new JTextField();
						settingsComponents.put(annotation.name(), textField);
						inputField.add(textField);
					} else if (annotation.type().equals("boolean")) {
						JCheckBox checkBox = new JCheckBox();
						settingsComponents.put(annotation.name(), checkBox);
						inputField.add(checkBox);
					} else if (annotation.type().equals("multiple")) {
						JComboBox<String> comboBox = new JComboBox<>();
						settingsComponents.put(annotation.name(), comboBox);
						MultipleSelectionAnnotation ma = method.getAnnotation(MultipleSelectionAnnotation.class);
						// Item i shows descriptions()[i]; fill and read map that same index into
						// values(), so both arrays must list choices in the same order.
						for (int i = 0; i < ma.descriptions().length; i++) {
							comboBox.insertItemAt(ma.descriptions()[i], i);
						}
						inputField.add(comboBox);
					} else if (annotation.type().equals("color")) {
						JButton chooseButton = new JButton("choose...");
						// The listener's slot follows the exact annotation name; a color setting
						// with any other name gets a button with no listener.
						if (annotation.name().equals("Color for methylated")) {
							chooseButton.addActionListener(new ActionListener(){
								public void actionPerformed(ActionEvent e) {
									chooseColor(0);
								}
							});
						}
						if (annotation.name().equals("Color for not methylated")) {
							chooseButton.addActionListener(new ActionListener(){
								public void actionPerformed(ActionEvent e) {
									chooseColor(1);
								}
							});
						}
						if (annotation.name().equals("Color for no data")) {
							chooseButton.addActionListener(new ActionListener(){
								public void actionPerformed(ActionEvent e) {
									chooseColor(2);
								}
							});
						}
						if (annotation.name().equals("Color for stroke")) {
							chooseButton.addActionListener(new ActionListener(){
								public void actionPerformed(ActionEvent e) {
									chooseColor(3);
								}
							});
						}
						settingsComponents.put(annotation.name(), chooseButton);
						inputField.add(chooseButton);
					}
					// The tooltip goes on both the label and the input, so hovering either one
					// shows it.
					for (Component c : inputField.getComponents()) {
						((JComponent) c).setToolTipText(toolTipText);
					}

					categories.get(annotation.category()).add(inputField);
					}
				}
			}
		}

		JButton applySettings = new JButton("OK");
		applySettings.addActionListener(new ActionListener() {

			// Settings are read into the object before saving so the XML holds the edited values;
			// the dialog closes before any step-2 dialog opens.
			public void actionPerformed(ActionEvent e) {
				GlobalSettings gps = mainframe.getPto().getApp().getGps();
				readSettingsPane(gps);

				saveGPS(mainframe.getPto().getApp().getGps());
				close();
				// oxBS analyses need a second settings step
				if(attempt == 1 && mainframe.getPto().getApp().getGps().getAnalysisType().equals("oxBS")){
					new ProjectSettingsDialog(mainframe, 2);
				}

			}
		});

		JPanel all = new JPanel(new BorderLayout());
		Box.createVerticalBox();

		Box settings = Box.createVerticalBox();
		// Only the category equal to "Start" plus attempt was put into the map, so at most one
		// panel is added here.
		for(String s : categories.keySet()){

			if(attempt == 1 && s.equals("Start1")){
				settings.add(categories.get(s));
			}else if(attempt == 2 && s.equals("Start2")){
				settings.add(categories.get(s));
			}


		}
		all.add(settings, BorderLayout.NORTH);
		// With no constraint this glue goes to the BorderLayout center, between the settings and
		// the OK button.
		all.add(Box.createVerticalGlue());

		all.add(applySettings, BorderLayout.SOUTH);
		// Must run after every component is in settingsComponents, since filling looks each one up
		// by name and casts it.
		fillSettingsPane(mainframe.getPto().getApp().getGps());

		return all;
	}

	/**
	 * Loads the current value of each shown setting from gps into its component, matching by
	 * annotation name. It rebuilds the same getter filter as the pane builder so that only rows
	 * that exist are touched.
	 */
	protected void fillSettingsPane(GlobalSettings gps) {
		Method[] globalPipelineSettingsMethods = GlobalSettings.class.getMethods();
		for (Method method : globalPipelineSettingsMethods) {
			if (method.getName().startsWith("get") || method.getName().startsWith("is")) {
				GlobalSettingsFormAnnotation annotation = method.getAnnotation(GlobalSettingsFormAnnotation.class);
				if (annotation != null && annotation.start()) {
					if (annotation.category().equals("Start" + attempt)) {
						JPanel inputField = new JPanel();
						inputField.setLayout(new GridLayout(1, 2));

						JLabel description = new JLabel();
						description.setText(annotation.name());

						inputField.add(description);
						if (annotation.type().equals("String") || annotation.type().equals("double") || annotation.type().equals("int")) {

							try {
								// A null result clears the field instead of showing "null".
								Object result = method.invoke(gps, (Object[]) null);
								if (result != null) {
									((JTextField) settingsComponents.get(annotation.name())).setText(result.toString());
								} else {
									((JTextField) settingsComponents.get(annotation.name())).setText("");
								}
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}

						} else if (annotation.type().equals("boolean")) {

							try {
								((JCheckBox) settingsComponents.get(annotation.name())).setSelected((Boolean) method.invoke(gps, (Object[]) null));
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}

						} else if (annotation.type().equals("multiple")) {
							MultipleSelectionAnnotation ma = method.getAnnotation(MultipleSelectionAnnotation.class);
							try {
								// For int values the number is turned into text before lookup.
								// With values {"1","2","4"} and a getter returning 2, indexOf("2")
								// is 1, so the second description is selected. A value not in the
								// list gives -1, which leaves nothing selected.
								if (ma.valueType().equals(String.class)) {
									((JComboBox<?>) settingsComponents.get(annotation.name())).setSelectedIndex(Arrays.asList(ma.values()).indexOf(method.invoke(gps, (Object[]) null)));
								} else if (ma.valueType().equals(int.class)) {
									((JComboBox<?>) settingsComponents.get(annotation.name())).setSelectedIndex(Arrays.asList(ma.values()).indexOf(Integer.toString((Integer) method.invoke(gps, (Object[]) null))));
								}

							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						} else if (annotation.type().equals("color")) {
							// Any color row loads all four colors at once, so every slot holds the
							// stored color until the user picks a new one.
							choosen[0] = gps.getMethylatedColor();
							choosen[1] = gps.getNotMethylatedColor();
							choosen[2] = gps.getNoDataColor();
							choosen[3] = gps.getStrokeColor();
						}
					}
				}
			}
		}
	}

	/**
	 * Writes component values back through the setters. A setter is used only if it carries the
	 * same form annotation, start flag and category as its getter, because its annotation name is
	 * the key into settingsComponents.
	 */
	protected void readSettingsPane(GlobalSettings gps) {
		Method[] globalPipelineSettingsMethods = GlobalSettings.class.getMethods();
		for (Method method : globalPipelineSettingsMethods) {
			Method getter = null;
			if (method.getName().startsWith("set")) {
				GlobalSettingsFormAnnotation annotation = method.getAnnotation(GlobalSettingsFormAnnotation.class);
				if (annotation != null && annotation.start()) {
					if (annotation.category().equals("Start" + attempt)) {
						JPanel inputField = new JPanel();
						inputField.setLayout(new GridLayout(1, 2));

						JLabel description = new JLabel();
						description.setText(annotation.name());

						inputField.add(description);
						if(annotation.category().equals("Alignment")){
							try {

								String nameRoot = method.getName().substring(3, method.getName().length());
								getter = GlobalSettings.class.getMethod("get" + nameRoot);
								getter.invoke(gps);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							}
						}
						// The raw text is stored as typed, including an empty string.
						if (annotation.type().equals("String")) {
							try {
								method.invoke(gps, ((JTextField) settingsComponents.get(annotation.name())).getText());
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}

						} else if (annotation.type().equals("double")) {
							try {
								// "0.5" is passed as 0.5; text such as "abc" shows a popup and the
								// setter is not called, so the old value stays.
								method.invoke(gps, Double.parseDouble(((JTextField) settingsComponents.get(annotation.name())).getText()));
							} catch (NumberFormatException e) {
								mainframe.throwPopup(annotation.name() + " is not a number: it keeps its value.");
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						} else if (annotation.type().equals("int")) {
							try {
								method.invoke(gps, Integer.parseInt(((JTextField) settingsComponents.get(annotation.name())).getText()));
							} catch (NumberFormatException e) {
								mainframe.throwPopup(annotation.name() + " is not a number: it keeps its value.");
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						} else if (annotation.type().equals("boolean")) {
							try {
								method.invoke(gps, ((JCheckBox) settingsComponents.get(annotation.name())).isSelected());
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						} else if (annotation.type().equals("multiple")) {
							MultipleSelectionAnnotation ma = method.getAnnotation(MultipleSelectionAnnotation.class);
							try {
								if (ma.valueType().equals(String.class)) {
									// The selected index picks the stored value: index 1 of
									// {"1","2","4"} stores "2", or 2 for int settings. With no
									// selection the index is -1, and the array access throws the
									// exception caught below.
									method.invoke(gps, ma.values()[((JComboBox<?>) settingsComponents.get(annotation.name())).getSelectedIndex()]);
								} else if (ma.valueType().equals(int.class)) {
									method.invoke(gps, Integer.parseInt(ma.values()[((JComboBox<?>) settingsComponents.get(annotation.name())).getSelectedIndex()]));
								}
							} catch (ArrayIndexOutOfBoundsException e) {
								// nothing selected: the setting keeps its value
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						} else if (annotation.type().equals("color")) {
							try {
								// Each color setter takes the slot matching its exact name; a
								// color setting with any other name is not written.
								if (annotation.name().equals("Color for methylated")) {
									method.invoke(gps, choosen[0]);
								}
								if (annotation.name().equals("Color for not methylated")) {
									method.invoke(gps, choosen[1]);
								}
								if (annotation.name().equals("Color for no data")) {
									method.invoke(gps, choosen[2]);
								}
								if (annotation.name().equals("Color for stroke")) {
									method.invoke(gps, choosen[3]);
								}
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	private void close() {
		this.dispose();
	}

	/**
	 * Opens a modal color chooser for slot i with the HSV, HSL, Swatches and CMYK panels removed,
	 * so only the remaining panels show. OK copies the color into the slot, and cancel leaves it
	 * unchanged.
	 */
	public void chooseColor(int i){

		jcc = new JColorChooser();
		AbstractColorChooserPanel oldPanels[] = jcc.getChooserPanels(); 
		for (AbstractColorChooserPanel accp : oldPanels) { 
			// Panels are matched by display name; a panel with any other name stays in the
			// chooser.
			if (accp.getDisplayName().equals("HSV")) { 
				jcc.removeChooserPanel(accp);
			} else if (accp.getDisplayName().equals("HSL")) { 
				jcc.removeChooserPanel(accp); 
			} else if (accp.getDisplayName().equals("Swatches")) { 
				jcc.removeChooserPanel(accp); 
			} else if (accp.getDisplayName().equals("CMYK")) { 
				jcc.removeChooserPanel(accp); 
			}
		}

		oldPanels = jcc.getChooserPanels(); 

		// Defaults to slot 0 and is replaced for i from 1 to 3, so any other i writes to slot 0.
		ActionListener okActionListener= new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				takeColor( 0 );
			}
		};
		if(i == 0){
			okActionListener= new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					takeColor( 0 );
				}
			};
		}else if(i == 1){
			okActionListener= new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					takeColor( 1 );
				}
			};
		}else if(i == 2){
			okActionListener= new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					takeColor( 2 );
				}
			};
		}else if(i == 3){
			okActionListener= new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					takeColor( 3 );
				}
			};
		}
		// Does nothing, so a cancelled choice keeps the earlier color in choosen.
		ActionListener cancelActionListener= new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
			}
		};
		// The dialog is modal with no parent, so setVisible blocks until the user presses OK or
		// cancel.
		JDialog dialog = JColorChooser.createDialog( null, "Choose", true, jcc, okActionListener, cancelActionListener);
		dialog.setVisible(true);
	}

	private void takeColor(int i){
		// Reads from the jcc field, which holds the chooser of the latest chooseColor call.
		choosen[i] = jcc.getColor();
	}

	/**
	 * Writes gps as XML to BiqHTGlobalSettings.xml in the .BiqHTSettings folder under the user's
	 * home directory, replacing any earlier file. Nothing is written when no project is open.
	 */
	private void saveGPS(GlobalSettings gps) {

		if(mainframe.getProject() != null){
			String home = System.getProperty("user.home");
			home = home + "/.BiqHTSettings/";
			// The result of mkdir is ignored; if the folder cannot be made, opening the stream
			// fails below and the error is only printed.
			new File(home).mkdir();
			File settingsFile = new File(home, "BiqHTGlobalSettings.xml");


			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(settingsFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// When the file could not be opened, marshalling is skipped and the settings stay only
			// in memory.
			if (fos != null) {

				JAXB.marshal(gps, fos);
			}
			// The stream is closed after marshalling; a close error is printed and not passed on.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

}
