/*
 * Builds the settings dialog by reflecting over the public methods of GlobalSettings: each getter
 * that carries a GlobalSettingsFormAnnotation becomes a labelled input row, grouped under a panel
 * per category. fillSettingsPane copies values from a settings object into those rows, and
 * readSettingsPane writes them back through the annotated setters. The two sides are joined only
 * by the annotation name, which keys settingsComponents, and by the choosen array for the four
 * colours. The rows must be built before either method runs, so the pane builder fills them last.
 * Apply writes into the application's live settings object, saves it as XML and closes the dialog.
 */
package frontend;

import jakarta.xml.bind.JAXB;

import java.awt.Color;
import java.awt.Component;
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
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import pipeline.GlobalSettings;

/**
 * settingsComponents maps each annotation name to its input component, and that name is the only
 * link between a getter's row and the matching setter. choosen keeps the pending colours in a
 * fixed order: 0 is methylated, 1 is not methylated, 2 is no data and 3 is stroke. jcc is the
 * chooser currently open, which takeColor reads from.
 */
public class GlobalSettingsDialog extends JDialog {
	
	/**
	 * gui components are loaded with settings from format
	 */
	private HashMap<String, Component> settingsComponents;

	static final long serialVersionUID = 1337L;

	/** 
	 * JColorChooser for color selection
	 */
	JColorChooser jcc;
	
	/**
	 * stores MainFrame
	 */
	private MainFrame mainframe;

	/** 
	 * stores choosen colors
	 */
	private Color choosen[] = new Color[4];
	
	/**
	 * The parent must be a MainFrame, or the cast throws a ClassCastException. The form is built
	 * and filled from the application's current settings before the dialog is shown. This JDialog
	 * constructor makes the dialog non-modal, so the constructor returns while the dialog stays
	 * open.
	 */
	public GlobalSettingsDialog(JFrame parent) {
		super(parent,"Settings");
		mainframe = (MainFrame)parent;

		getContentPane().setBackground(Color.WHITE);
		getContentPane().setForeground(Color.WHITE);
		
		JScrollPane settingsPane = getGlobalSettingsPane();
		add(settingsPane);

		setSize(new Dimension(650,650));
		setResizable(false);
		setLocationByPlatform (true);
		setVisible(true);
	}
	
	
	/********
	 * loads GlobalSettings format and build a gui form to modify settings
	 * 
	 * @return
	 */
	private JScrollPane getGlobalSettingsPane(){

		// determines tooltip rows width
		int toolTipWidth = 30; 
		
		// get GlobalSettings methods
		Method[] globalPipelineSettingsMethods = GlobalSettings.class.getMethods();

		// A new map is created on each build, so only components of the current form are filled or
		// read. If two annotations share a name, the later component replaces the earlier one in
		// the map. The earlier row is still shown but is never filled or read.
		settingsComponents = new HashMap<String,Component>();
		HashMap<String,JPanel> categories = new HashMap<String,JPanel>(); 
		
		// getMethods returns methods in no fixed order, so the order of rows inside a category is
		// not fixed either.
		for (Method method: globalPipelineSettingsMethods){

			// Only getters build rows here. Setters are matched to these rows later, in
			// readSettingsPane, by annotation name.
			if (method.getName().startsWith("get") || method.getName().startsWith("is")){

				// maybe not an GlobalPipelineSettings setting method
				GlobalSettings.GlobalSettingsFormAnnotation annotation = 
					method.getAnnotation(GlobalSettings.GlobalSettingsFormAnnotation.class);

				if (annotation!=null){

					// Annotations marked start are left out of the form and are also skipped by
					// the fill and read passes.
					if (annotation.start()) continue;

					// A category panel is made the first time one of its settings appears, with a
					// bold header. The Filtering category also gets an extra info line under its
					// header.
					if (!categories.containsKey(annotation.category())){
						JPanel categoryPanel = new JPanel();
						categoryPanel.setLayout(new BoxLayout(categoryPanel,BoxLayout.Y_AXIS));
						categories.put(annotation.category(), categoryPanel);
						JLabel categoryLabel = new JLabel(annotation.category());
						categoryLabel.setFont(new Font("Arial",Font.BOLD,20));
						categories.get(annotation.category()).add(categoryLabel);
						if (annotation.category().equals("Filtering"))
							categoryPanel.add(new JLabel(StringConstants.FILTERING_INFO_MESSAGE));
					}

					JPanel inputField = new JPanel();
					inputField.setLayout(new GridLayout(1,2));

					JLabel description = new JLabel();
					description.setText(annotation.name()+"\t");

					// It stays null when the description is empty, and setToolTipText(null) then
					// shows no tooltip for the row.
					String toolTipText = null;
					if (!annotation.description().equals("")){
						StringBuffer toolTipBuffer = new StringBuffer();
						toolTipBuffer.append("<html>");						                                                               
						// Wraps the tooltip at about toolTipWidth characters. Only token lengths
						// are summed, not spaces, and the count restarts at the breaking token's
						// length. For example, tokens of 12, 12, 10 and 8 characters sum to 12,
						// 24 and then 34, so a break goes before the third token. The fourth
						// token then counts 18.
						StringTokenizer st = new StringTokenizer(annotation.description());  
						int currentRowLength = 0;
						while (st.hasMoreTokens()) {  
							String token = st.nextToken();
							currentRowLength += token.length();
							if (currentRowLength > toolTipWidth) {
								currentRowLength = token.length();
								toolTipBuffer.append("<br>");
							}
							toolTipBuffer.append(token+" ");
						}                                                                                                                   
						toolTipBuffer.append("</html>");
						toolTipText = new String(toolTipBuffer);
					}

					inputField.add(description);

					// The annotation type picks the input. String, double and int get a text
					// field, boolean a check box, multiple a combo box and color a button. Any
					// other type gets only the label and no entry in settingsComponents.
					if (!annotation.type().equals("String") &&
							!annotation.type().equals("double") &&
							!annotation.type().equals("int")){
						if (annotation.type().equals("boolean")){
							JCheckBox checkBox = new JCheckBox();
							settingsComponents.put(annotation.name(),checkBox);
							inputField.add(checkBox);
						}else

							if (annotation.type().equals("multiple")){
								// add combobox
								JComboBox<String> comboBox = new JComboBox<String>();
								settingsComponents.put(annotation.name(), comboBox);
								GlobalSettings.MultipleSelectionAnnotation ma = method.getAnnotation(GlobalSettings.MultipleSelectionAnnotation.class);
								// The combo box shows the descriptions, and the position of each
								// one is its index into the MultipleSelectionAnnotation values
								// array. Both fill and read rely on that index, so the two arrays
								// must stay parallel.
								for (int i=0;i<ma.descriptions().length;i++)
									comboBox.insertItemAt(ma.descriptions()[i], i);
								inputField.add(comboBox);
							}else
								if (annotation.type().equals("color")){
									// add colour chooser button
									JButton chooseButton = new JButton("choose...");

									// look for right button
									if (annotation.name().equals("Color for methylated"))
										chooseButton.addActionListener(new ActionListener() {
											public void actionPerformed(ActionEvent e) {
												chooseColor(0);	
											}
										});
									// Each colour button is wired to its slot in choosen by its
									// exact annotation name. A colour setting with any other name
									// gets a button with no listener.
									if (annotation.name().equals("Color for not methylated"))
										chooseButton.addActionListener(new ActionListener() {
											public void actionPerformed(ActionEvent e) {
												chooseColor(1); 
											}
										});
									if (annotation.name().equals("Color for no data"))
										chooseButton.addActionListener(new ActionListener() {
											public void actionPerformed(ActionEvent e) {
												chooseColor(2); 
											}
										});
									if (annotation.name().equals("Color for stroke")) 
										chooseButton.addActionListener(new ActionListener() {
											public void actionPerformed(ActionEvent e) {
												chooseColor(3); 
											}
										});
									settingsComponents.put(annotation.name(), chooseButton);
									inputField.add(chooseButton);
								}
					}

					else{
						// add textfield
						JTextField textField = new JTextField();
						settingsComponents.put(annotation.name(),textField);
						inputField.add(textField);
					}

					// add tool tips
					for (Component c : inputField.getComponents()){
						((JComponent)c).setToolTipText(toolTipText);
					}
					// Every row, including rows with no input, is added to its category panel.
					categories.get(annotation.category()).add(inputField);
				}
			}
		}


		JButton defaultSettings = new JButton("Default settings");
		defaultSettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the form is reset here: the application's settings change only when Apply
				// is pressed.
				fillSettingsPane(new GlobalSettings());
			}
		});

		JButton applySettings = new JButton("Apply");
		applySettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// readSettingsPane changes the live settings object in place, so the rest of the
				// application sees the new values before the file is saved. A field that fails to
				// parse keeps its old value, and the dialog is still saved and closed.
				readSettingsPane(mainframe.getPto().getApp().getGps());
				saveGPS(mainframe.getPto().getApp().getGps());
				close();
			}


		});

		JButton cancelSettings = new JButton("Cancel");
		cancelSettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});


		Box sp = Box.createVerticalBox();
		JPanel settingsButtonsPanel = new JPanel();
		settingsButtonsPanel.setLayout(new GridLayout(1,2));
		settingsButtonsPanel.add(defaultSettings);
		settingsButtonsPanel.add(applySettings);
		settingsButtonsPanel.add(cancelSettings);

		// Category panels appear in HashMap key order, which is not fixed. The Locked category is
		// built and filled but never added, so its values are written back unchanged by Apply.
		for (String s : categories.keySet()){
			if (!s.equals("Locked")) sp.add(categories.get(s));
		}
		sp.add(settingsButtonsPanel);

		JScrollPane scrollPane = new JScrollPane();
		Box spc = Box.createVerticalBox();
		spc.add(sp);
		scrollPane.getViewport().add(spc);
		// The form is filled only now, after every component is in settingsComponents, because
		// fillSettingsPane looks each one up by name.
		fillSettingsPane(mainframe.getPto().getApp().getGps());
		return scrollPane;
	}

	
	/************
	 * fills the GUI components with the values of the given settings
	 * 
	 * @param gps
	 */
	protected void fillSettingsPane(GlobalSettings gps) {
		// get GlobalSettings methods
		Method[] globalPipelineSettingsMethods = GlobalSettings.class.getMethods();

		// Getters are used to read values out of gps, and each value goes into the component
		// stored under the same annotation name.
		for (Method method: globalPipelineSettingsMethods){

			if (method.getName().startsWith("get") || method.getName().startsWith("is")){

				// maybe not an GlobalPipelineSettings setting method
				GlobalSettings.GlobalSettingsFormAnnotation annotation = 
					method.getAnnotation(GlobalSettings.GlobalSettingsFormAnnotation.class);

				if (annotation!=null){

					if (annotation.start()) continue;

					JPanel inputField = new JPanel();
					inputField.setLayout(new GridLayout(1,2));

					JLabel description = new JLabel();
					description.setText(annotation.name());

					inputField.add(description);

					if (!annotation.type().equals("String") &&
							!annotation.type().equals("double") &&
							!annotation.type().equals("int")){
						// Getters for boolean settings may start with is, which the prefix filter
						// above allows. The boxed result is cast and unboxed into the check box
						// state.
						if (annotation.type().equals("boolean")){
							try {
								((JCheckBox)settingsComponents.get(annotation.name())).
										setSelected((Boolean)method.invoke(gps, (Object[])null));
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}

						}else

							// for multiple values
							if (annotation.type().equals("multiple")){
								GlobalSettings.MultipleSelectionAnnotation ma = 
									method.getAnnotation(GlobalSettings.MultipleSelectionAnnotation.class);
								try {
									// The current value is looked up in the values array, and its
									// position becomes the combo box selection. For int settings
									// the value is first turned into text, so 3 is matched against
									// "3". If the value is not in the array, indexOf returns -1
									// and the selection is cleared.
									if (ma.valueType().equals(String.class)){
										((JComboBox<?>)settingsComponents.get(annotation.name()))
												.setSelectedIndex(
														Arrays.asList(ma.values()).indexOf(
																method.invoke(gps, (Object[])null)));}
									else if (ma.valueType().equals(int.class))
										((JComboBox<?>)settingsComponents.get(annotation.name()))
												.setSelectedIndex(
														Arrays.asList(ma.values()).indexOf(
																Integer.toString((int)method.invoke(gps, (Object[])null))));
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}
							}else
								// for color value
								if (annotation.type().equals("color")){
									// All four colours are reloaded whenever any colour setting is
									// visited. Default settings therefore also resets colours that
									// were chosen but not yet applied.
									choosen[0] = gps.getMethylatedColor();
									choosen[1] = gps.getNotMethylatedColor();
									choosen[2] = gps.getNoDataColor();
									choosen[3] = gps.getStrokeColor();

								}
					}
					else{

						// else get value via getter
						try {
							// A null value shows as an empty field. For a String setting, Apply
							// then writes back "" rather than null.
							Object result = method.invoke(gps, (Object[])null);
							if (result!=null)
								((JTextField)settingsComponents.get(annotation.name())).setText(result.toString());
							else
								((JTextField)settingsComponents.get(annotation.name())).setText("");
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
	
	
	/****************
	 * set modified gps
	 * 
	 * @param gps
	 */
	protected void readSettingsPane(GlobalSettings gps) {
		// get GlobalSettings methods
		Method[] globalPipelineSettingsMethods = GlobalSettings.class.getMethods();

		for (Method method: globalPipelineSettingsMethods){

			Method getter = null;

			// Setters write the form back. Each setter's annotation must use the same name as its
			// getter's, because the component is looked up by that name.
			if (method.getName().startsWith("set")){

				
				// maybe not an GlobalPipelineSettings setting method
				GlobalSettings.GlobalSettingsFormAnnotation annotation = 
					method.getAnnotation(GlobalSettings.GlobalSettingsFormAnnotation.class);

				if (annotation!=null){

					if (annotation.start()) continue;

					JPanel inputField = new JPanel();
					inputField.setLayout(new GridLayout(1,2));

					JLabel description = new JLabel();
					description.setText(annotation.name());
					inputField.add(description);
					
					// get getter  
					if (annotation.category().equals("Alignment")){
						try {
							String nameRoot = method.getName().substring(3,method.getName().length());
							getter = GlobalSettings.class.getMethod("get"+nameRoot);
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
					
					// The text field's content is passed as it is, untrimmed and possibly empty.
					if (annotation.type().equals("String")){
						try {
							method.invoke(gps, 
									((JTextField)settingsComponents.get(annotation.name())).getText());
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
					else
						if (annotation.type().equals("double")){
							try {
								// Invalid text is caught below and shown: that setting keeps its
								// value and the others are still applied and saved.
								// Double.parseDouble trims surrounding whitespace;
								// Integer.parseInt does not, so " 5" fails.
								method.invoke(gps, 
										Double.parseDouble(((JTextField)settingsComponents.get(annotation.name())).getText()));
							} catch (NumberFormatException e) {
								mainframe.throwPopup(annotation.name() + " is not a number: it keeps its value.");
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						}else
							if (annotation.type().equals("int")){
								try {
									method.invoke(gps, 
											Integer.parseInt(((JTextField)settingsComponents.get(annotation.name())).getText()));
								} catch (NumberFormatException e) {
									mainframe.throwPopup(annotation.name() + " is not a number: it keeps its value.");
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}
							}else
								if (annotation.type().equals("boolean")){
									try {
										// The check box state is autoboxed to fit the setter's
										// boolean parameter.
										method.invoke(gps, ((JCheckBox)settingsComponents.get(annotation.name())).isSelected());
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									}

								}else
									if (annotation.type().equals("multiple")){

										GlobalSettings.MultipleSelectionAnnotation ma = 
											method.getAnnotation(GlobalSettings.MultipleSelectionAnnotation.class);

										try {
											// The selected index maps back into the values array.
											// For int settings the chosen string is parsed, for
											// example "3" becomes 3. An index of -1, meaning
											// nothing selected, makes the array access throw, and
											// the catch below leaves the setting unchanged.
											if (ma.valueType().equals(String.class))
												method.invoke(gps,ma.values()[((JComboBox<?>)settingsComponents.get(annotation.name())).getSelectedIndex()]);
											else if (ma.valueType().equals(int.class))
												method.invoke(gps,Integer.parseInt(ma.values()[((JComboBox<?>)settingsComponents.get(annotation.name())).getSelectedIndex()]));
										} catch (ArrayIndexOutOfBoundsException e) {
											// nothing selected: the setting keeps its value
										} catch (IllegalArgumentException e) {
											e.printStackTrace();
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										} catch (InvocationTargetException e) {
											e.printStackTrace();
										}
									}else
										if (annotation.type().equals("color")){

											try {
												// search for coloring method
												// to which button belongs
												if (annotation.name().equals("Color for methylated")){
													method.invoke(gps, choosen[0]);}
												if (annotation.name().equals("Color for not methylated")){
													method.invoke(gps, choosen[1]);}
												if (annotation.name().equals("Color for no data")){
													method.invoke(gps,choosen[2]);}
												if (annotation.name().equals("Color for stroke")){
													method.invoke(gps,choosen[3]);}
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
	
	
	private void close(){
		this.dispose();
	}

	
	/*****************
	 * shows a colorchooser dialog
	 */
	public void chooseColor(int i){
		
        // set color default
	    jcc = new JColorChooser();
        
	    // remove not wanted color spaces
        AbstractColorChooserPanel[] oldPanels = jcc.getChooserPanels();

        // remove not wanted color choose panel
        for(AbstractColorChooserPanel accp : oldPanels) {
            // Chooser panels are removed by display name, and any panel whose name is not in this
            // list stays in the dialog.
            if(accp.getDisplayName().equals("HSV")) {
               jcc.removeChooserPanel(accp);
            } else if(accp.getDisplayName().equals("HSL")) {
               jcc.removeChooserPanel(accp);
            } else if(accp.getDisplayName().equals("Swatches")) {
               jcc.removeChooserPanel(accp);
            } else if(accp.getDisplayName().equals("CMYK")) {
               jcc.removeChooserPanel(accp);
            }
         }
      	oldPanels = jcc.getChooserPanels();
	    
        // default listener, replaced below depending on i
        ActionListener okActionListener = new ActionListener() {
	         public void actionPerformed(ActionEvent actionEvent) {
	             takeColor(0);
	          }};
        
        // Each listener stores the picked colour in slot i. Any i outside 0 to 3 keeps the default
        // listener, which writes to slot 0.
        if (i==0) okActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                takeColor(0);
             }};

        else if (i==1) okActionListener = new ActionListener() {
              public void actionPerformed(ActionEvent actionEvent) {
                  takeColor(1);
              }};

        else if (i==2) okActionListener = new ActionListener() {
          public void actionPerformed(ActionEvent actionEvent) {
              takeColor(2);
          }};

        else if (i==3) okActionListener = new ActionListener() {
          public void actionPerformed(ActionEvent actionEvent) {
              takeColor(3);
          }};

         
        // Cancel does nothing, so the colour already in choosen is kept.
        ActionListener cancelActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
               }};

                
        // The dialog is created modal, so setVisible blocks until OK or Cancel closes it.
        final JDialog dialog = JColorChooser.createDialog(null, "Choose", true, jcc, okActionListener, cancelActionListener);
        dialog.setVisible(true);
	}
	
	/***********
	 * takes selected color
	 * 
	 * @param i
	 */
	private void takeColor(int i){
		// The colour is read from the shared jcc field, which is the chooser opened by the latest
		// chooseColor call.
		choosen[i]= jcc.getColor();
	}
	
	/*******************
	 * stores changed GlobalSettings 
	 * 
	 * @param gps
	 */
	private void saveGPS(GlobalSettings gps){
		// write GlobalPipelineSettings
		if (mainframe.getProject()!=null){
			// Nothing is written unless mainframe reports a project. The file always lives in a
			// fixed folder under the user's home directory.
			String home = System.getProperty("user.home");
			home = home + "/.BiqHTSettings/";
			// mkdir creates only the last folder and returns false if it already exists; its
			// result is not checked.
			new File(home).mkdir();
			File settingsFile = new File(home,"BiqHTGlobalSettings.xml");
			FileOutputStream fos = null;
			try {
				// Opening the stream replaces any earlier file. If it cannot be opened, the stack
				// trace is printed and nothing is written.
				fos = new FileOutputStream(settingsFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (fos!=null){
				// JAXB writes the whole settings object as XML, and the stream is closed
				// afterwards.
				JAXB.marshal(gps,fos);

				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
