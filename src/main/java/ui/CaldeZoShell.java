/*
 * Builds an SWT window for choosing the peripheral signals of a processor's pin multiplexer and
 * turning the choice into source code or a saved settings file. Two trees share the CaldeZoConfig
 * singleton's data through SignalSelectionContentProvider: a checkbox tree of peripheral signals
 * and a plain GPIO tree. Checking a signal goes through signalConflictCheck, which runs
 * conflictCheck on both providers and then fixes the parent's check or gray state. Selecting a
 * signal writes its conflicts into the details area. Loading, processor changes and register input
 * each call clear() first and then selectItems, and a static flag set by check changes drives the
 * unsaved-settings prompt on close.
 */
package ui;

import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import model.PeripheralNode;
import model.SignalNode;
import model.SignalSelectionContentProvider;
import model.SignalSelectionLabelProvider;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import caldezo.Peripheral;
import caldezo.CaldeZoConfig;
import caldezo.Register;

public class CaldeZoShell extends Shell {
	
	private Composite composite;

	/**
	 * Peripheral tree with checkboxes; its content provider is built with false, and it is the
	 * only viewer whose check and gray states the class sets.
	 */
	private CheckboxTreeViewer treeViewer;

	/**
	 * GPIO tree without checkboxes; its content provider is built with true and only mirrors
	 * conflict state through refresh.
	 */
	private TreeViewer gpioTreeViewer;

	/**
	 * Filled from the config's import lists and passed to selectItems only in the constructor's
	 * branch for a non-zero combo index.
	 */
	private Vector<Peripheral> peripheralSelection = new Vector<Peripheral>();

	private Vector<Peripheral> gpioSelection = new Vector<Peripheral>();

	private StyledText detailsArea;

	/**
	 * Name of the processor whose data is loaded, or empty when "None" is chosen; the combo
	 * handler compares it with the combo text to skip reloading the same processor.
	 */
	private String procType = "";

	private Combo procCombo;

	/**
	 * Static so the close listener in main can read it; any check change sets it, and only a
	 * successful export clears it.
	 */
	private static boolean isChanged = false;
	
	/**
	 * Index 0, "None", means no processor; both the combo handler and clear() treat index 0 as
	 * having no processor data.
	 */
	private String[] supportedProcs = {"None","ADSP-CM408F","ADSP-CM403F","ADuCM350","ADuCM3025"};

	/**
	 * Launch the application.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Creates the shell, adds the close prompt, then runs the event loop until the shell is
		// disposed; an exception is only printed.
		try {
			Display display = Display.getDefault();
			final CaldeZoShell shell = new CaldeZoShell(display);
			shell.addListener(SWT.Close, new Listener() {
				public void handleEvent(Event event) {
			
					// With no unsaved change the close event is left alone and the window closes.
					if (isChanged) {

						MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.YES | SWT.NO | SWT.ICON_QUESTION);
						messageBox.setText("Pin Multiplexing");
					    messageBox.setMessage("Settings have not been saved.  Quit without saving?");
					    int returnCode = messageBox.open();

					    // Answering No sets doit to false, which vetoes the close.
					    event.doit = returnCode == SWT.YES; 
					     
					}

				}
			});
					
					shell.open();
					shell.layout();
					while (!shell.isDisposed()) {
						if (!display.readAndDispatch()) {
							display.sleep();
						}
					}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Create the shell.
	 * 
	 * @param display
	 */
	public CaldeZoShell(Display display) {
		// The shell holds one child, sc, a two-column grid: the tree composite and the control
		// panel share the first row, and the conflict group and an empty label fill the next.
		super(display, SWT.SHELL_TRIM);
		setLayout( new GridLayout( 1, false ) );
		
		Composite sc = new Composite(this,SWT.NONE);
		GridData gd_sc = new GridData(GridData.FILL, GridData.FILL, true, true, 1,1);
		gd_sc.heightHint = 323;
		gd_sc.widthHint = 419;
		
		sc.setLayoutData(gd_sc);
		sc.setLayout(new GridLayout(2,false));
		
		composite = new Composite(sc, SWT.NONE);
		composite.setLayout(new GridLayout( 2, false ));
		GridData gd_composite = new GridData( GridData.FILL, GridData.FILL, true, true, 1, 1 );
		gd_composite.widthHint = 332;
		composite.setLayoutData(gd_composite);
		
		treeViewer = new CheckboxTreeViewer(composite, SWT.BORDER);
		
		Tree tree = treeViewer.getTree();
		GridData gd_tree = new GridData( GridData.FILL, GridData.FILL, true, true, 1, 1 );
		gd_tree.widthHint = 197;
		tree.setLayoutData(gd_tree);
		tree.setHeaderVisible(true);
		tree.setForeground(SWTResourceManager.getColor(0, 0, 0));
		
		
		TreeColumn treeColumn = new TreeColumn(tree, SWT.LEFT);
		treeColumn.setText("Peripherals");
		
		// Fits the single column to the tree: the width is the tree's width minus its trim, and
		// because the trim includes the vertical bar, the bar's width is added back while it is
		// hidden. For example, a 200 pixel tree with 22 pixels of trim, 17 of them the hidden bar,
		// gets a 195 pixel column.
		tree.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Point point = treeViewer.getTree().getSize();
				ScrollBar vBar = treeViewer.getTree().getVerticalBar();
				int width = point.x - treeViewer.getTree().computeTrim(0, 0, 0, 0).width;
				if (!vBar.isVisible())
					width += vBar.getSize().x;
				treeViewer.getTree().getColumn(0).setWidth(width);
			}
		});
		treeViewer.setContentProvider(new SignalSelectionContentProvider(false));
		treeViewer.setLabelProvider(new SignalSelectionLabelProvider());
		treeViewer.setInput("root");
		
		// Clicking a peripheral acts as a toggle for all its signals. If any signal is selected,
		// each selected one is unchecked. If none is, each signal is checked through
		// signalConflictCheck, so conflicting signals stay unchecked. Every check event marks the
		// settings unsaved.
		treeViewer.addCheckStateListener(new ICheckStateListener() {
			
			public void checkStateChanged(CheckStateChangedEvent event) {
				
				Object element = event.getElement();
				if (element instanceof PeripheralNode) {
					PeripheralNode peripheralNode = (PeripheralNode) element;
					int checkCount = getSelectedSignalCount( peripheralNode );
					Vector<SignalNode> nodeSignals = peripheralNode.getSignalList();

					// Each conflicting signal rewrites the details area in signalConflictCheck, so
					// after this loop it shows only the last conflicting signal's text.
					clearDetailsArea();
					if (checkCount > 0) {
						for( SignalNode signalNode : nodeSignals ) {
							if (signalNode.getSignal().isSelected()) {
								treeViewer.setChecked(signalNode, false);
								signalConflictCheck( signalNode, false );
							}
						}
					} else {
						for( SignalNode signalNode : nodeSignals ) {
							signalConflictCheck( signalNode, true);
						}
					}
					
				} else if (event.getElement() instanceof SignalNode) {
					SignalNode signalNode = (SignalNode)event.getElement();
					signalConflictCheck( signalNode, event.getChecked() );
										
				}
				isChanged = true;
			}
		});
		
		// Highlighting a signal, as opposed to checking it, shows its conflict text; highlighting
		// a peripheral leaves the area as it was.
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				
				TreeSelection select = (TreeSelection) event.getSelection();
				if (select.getFirstElement() instanceof SignalNode) {
					clearDetailsArea();
					SignalNode signalNode = (SignalNode) select.getFirstElement();
					selectionConflictCheck(signalNode);
				}
			}
			
			
		});
		
		gpioTreeViewer = new TreeViewer(composite, SWT.BORDER);
		Tree gpioTree = gpioTreeViewer.getTree();
		gpioTree.setLayoutData(new GridData( GridData.FILL, GridData.FILL, true, true, 1, 1 ));
		gpioTree.setHeaderVisible(true);

		TreeColumn gpioTreeColumn = new TreeColumn(gpioTree, SWT.LEFT);
		gpioTreeColumn.setText("GPIO");
		
		// Same column sizing as the peripheral tree, applied to the GPIO tree.
		gpioTree.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Point point = gpioTreeViewer.getTree().getSize();
				ScrollBar vBar = gpioTreeViewer.getTree().getVerticalBar();
				int width = point.x - gpioTreeViewer.getTree().computeTrim(0, 0, 0, 0).width;
				if (!vBar.isVisible())
					width += vBar.getSize().x;
				gpioTreeViewer.getTree().getColumn(0).setWidth(width);
			}
		});
		gpioTreeViewer.setContentProvider(new SignalSelectionContentProvider(true));
		gpioTreeViewer.setLabelProvider(new SignalSelectionLabelProvider());
		gpioTreeViewer.setInput("root");
		
		// No clearDetailsArea here: selectionConflictCheck always replaces the whole text, empty
		// when the signal has no conflict.
		gpioTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				
				TreeSelection select = (TreeSelection) event.getSelection();
				if (select.getFirstElement() instanceof SignalNode) {
					SignalNode signalNode = (SignalNode) select.getFirstElement();
					selectionConflictCheck(signalNode);
				}
				
			}
		});
		
		composite.pack();
		
		Composite controlPanel = new Composite(sc, SWT.NONE);
		GridData gd_controlPanel = new GridData( GridData.FILL, GridData.FILL, false, true, 1, 1 );
		gd_controlPanel.widthHint = 118;
		controlPanel.setLayoutData(gd_controlPanel);
		controlPanel.setLayout(new GridLayout(1,false));
		
		final Text txtProcessorType = new Text(controlPanel, SWT.READ_ONLY);
		txtProcessorType.setText("Processor type:");
		txtProcessorType.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, false, false, 1, 1 ));
		
		procCombo = new Combo(controlPanel, SWT.READ_ONLY);
		// Index 0 drops procType and the config list and resets the trees. Another index reloads
		// the config's built-in data for that processor, passing an empty path, and resets the
		// trees. This happens only when the name differs from procType, so choosing the current
		// processor again keeps the selections.
		procCombo.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected( SelectionEvent e ) {
				
				String name = procCombo.getText();
				if (procCombo.getSelectionIndex() == 0) {
					procType = "";
					CaldeZoConfig.getInstance().clearList();
					clear();
				} else {
					if (name.compareTo(procType) != 0) {
						procType = name;
						CaldeZoConfig.getInstance().importConfigData("",procType);		
						clear();
					}
				}
				
			}
		});
		procCombo.setItems(supportedProcs);
		procCombo.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, false, false, 1, 1 ) );
		procCombo.setText("Proc Type");
		procCombo.select(0);
		
		Button btnGenerateCode = new Button(controlPanel, SWT.NONE);
		btnGenerateCode.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, false, false, 1, 1 ) );
		// FileDialog.open returns null when cancelled, and the path is passed on to generateSource
		// as returned, together with procType.
		btnGenerateCode.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected( SelectionEvent e ) {
				FileDialog fdlg = new FileDialog( composite.getShell(), SWT.SAVE );
				String[] ext = new String[1];
				ext[0] = "*.c";
				fdlg.setFilterExtensions( ext );
				fdlg.setOverwrite( true );
				String path = fdlg.open();	

				CaldeZoConfig.getInstance().generateSource( path, procType );
			}
		});
		btnGenerateCode.setText("Generate Code...");
			
		Label label = new Label(controlPanel, SWT.NONE);
		
		Button btnImport = new Button(controlPanel, SWT.NONE);
		// Imports the chosen XML for the processor named in the combo. On success the imported
		// lists are copied into local vectors before clear() reloads the trees, and selectItems
		// then re-applies them. Loading does not touch the unsaved flag.
		btnImport.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected( SelectionEvent e ) {
				FileDialog fdlg = new FileDialog( composite.getShell(), SWT.OPEN );
				String[] ext = new String[1];
				ext[0] = "*.xml";
				fdlg.setFilterExtensions( ext );
				String path = fdlg.open();	
				boolean result = CaldeZoConfig.getInstance().importConfigData( path, procCombo.getText() );
				if ( result ) {
					Vector<Peripheral> importPeripheral = new Vector<Peripheral>();
					Vector<Peripheral> importGpio = new Vector<Peripheral>();
					CaldeZoConfig.getInstance().getImportPeripheralList(importPeripheral);
					CaldeZoConfig.getInstance().getImportGpioList(importGpio);
					clear();
					selectItems( importPeripheral, importGpio );
				}
			}
		});
		btnImport.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, false, false, 1, 1 ) );
		btnImport.setText("Load Settings...");
		btnImport.setToolTipText("Import previously saved configuration data");
		
		
		Button btnExport = new Button(controlPanel, SWT.NONE);
		btnExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected( SelectionEvent e ) {
				 FileDialog fdlg = new FileDialog( composite.getShell(), SWT.SAVE );
				   String[] ext = new String[1];
				   ext[0] = "*.xml";
				   fdlg.setFilterExtensions( ext );
				   fdlg.setOverwrite( true );
				   String path = fdlg.open();	
					// The unsaved flag is cleared only when the export succeeds.
					if ( CaldeZoConfig.getInstance().exportConfigData( path ) ) {
						isChanged = false;
					}

			}
		}
				);
		
		btnExport.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, false, false, 1, 1 ) );
		btnExport.setText("Save Settings...");
		btnExport.setToolTipText("Export configuration data to a file");
		
		
		Label label_1 = new Label(controlPanel, SWT.NONE);
		
		Button btnRegisterValue = new Button(controlPanel, SWT.NONE);
		btnRegisterValue.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
		btnRegisterValue.setToolTipText("Use register values to select peripheral signals.");
		btnRegisterValue.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				RegisterView regDialog = new RegisterView(composite.getShell(), CaldeZoConfig.getInstance());
				// Only OK from the dialog applies the register values. Any other result
				// leaves the trees unchanged.
				if (regDialog.open() == Window.OK) {
					Vector<Peripheral> selectedPeripherals = new Vector<Peripheral>();
					Vector<Peripheral> selectedGpio = new Vector<Peripheral>();
					// Selected peripherals, unavailable GPIO and the import list in the config are
					// reset before the registers are converted, so the result reflects only the
					// register values.
					CaldeZoConfig.getInstance().clearSelectedPeripherals();
					CaldeZoConfig.getInstance().clearUnAvailableGpio();
					CaldeZoConfig.getInstance().clearImportList();
					Vector<Register> registers = CaldeZoConfig.getInstance().getRegisterList();
					
					// Pair each mux register with the fer register of the same port.
					for (Iterator<Register> registerIter = registers.iterator(); registerIter.hasNext();) {
					    Register reg = registerIter.next();
					    
					    String type = reg.getType();
					    if (type.contentEquals("mux")) {
						    String port = reg.getPort();
						    for (Iterator<Register>regIter = registers.iterator(); regIter.hasNext();) {
						    	Register innerReg = regIter.next();
						    	String innerType = innerReg.getType();
						    	String innerPort = innerReg.getPort();
						    	if (innerType.contentEquals("fer") && port.contentEquals(innerPort)) {
									// Each mux register is matched with every fer register of the
									// same port, so a mux register with no such fer adds nothing.
									// Each match's converted peripherals are all added, duplicates
									// included.
									Vector<Peripheral> peripherals = Register.convertRegisterToSignalList(reg, innerReg, CaldeZoConfig.getInstance());
									for(Iterator<Peripheral> pIter = peripherals.iterator(); pIter.hasNext();) {

										Peripheral p = pIter.next();
										
										selectedPeripherals.add( p );							
									}
						    	}
						    }
					    }
					}
					clear();
					// selectedGpio is never filled here, so only peripheral signals are re-applied
					// from the registers.
					selectItems( selectedPeripherals, selectedGpio );
				}
			}
		});
		btnRegisterValue.setText("Register Values...");
		
		Group group = new Group(sc, SWT.NONE);
		group.setLayout(new GridLayout(1,false));
		GridData gd_group = new GridData( GridData.FILL, GridData.FILL, true, true, 1, 1 );
		gd_group.minimumHeight = 60;
		group.setLayoutData(gd_group);
		group.setText("Conflict Details");
		
		// Read-only and wrapping, and it uses the group's background so it reads as a label rather
		// than an input field.
		detailsArea = new StyledText(group, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		detailsArea.setLayoutData(new GridData( GridData.FILL, GridData.FILL, true, true, 1, 1 ));
		detailsArea.setBackground(group.getBackground());
		
		label = new Label(sc, SWT.NONE);
		
		// procCombo.select(0) has just run, so at this point the index reflects that selection.
		if (procCombo.getSelectionIndex() == 0) {
			clear();
		} else {
			CaldeZoConfig.getInstance().importConfigData("",procCombo.getText());

			CaldeZoConfig.getInstance().getImportPeripheralList(peripheralSelection);
			CaldeZoConfig.getInstance().getImportGpioList(gpioSelection);
			clear();
			selectItems(peripheralSelection, gpioSelection);
		}
		// Runs after the layout hints are set; the fixed size set there decides the window's size
		// when it opens.
		createContents();
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Pin Multiplexing Code Generator");
		setSize(482, 373);

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	

	/**
	 * A signal already marked as in conflict is forced unchecked, and its conflict text is shown
	 * instead of spreading its state. Otherwise both providers run conflictCheck with the
	 * requested state and their trees are refreshed. Either way the model's selected flag and the
	 * checkbox get the final state, and the parent peripheral's state is recomputed from its
	 * signals.
	 */
	private void signalConflictCheck( SignalNode signalNode, boolean checked ) {

		if ( signalNode.isConflict()) {
			checked = false;
			selectionConflictCheck( signalNode );
		} else {
			SignalSelectionContentProvider content = (SignalSelectionContentProvider) treeViewer.getContentProvider();
			content.conflictCheck(signalNode, checked);
			treeViewer.refresh();
			
			SignalSelectionContentProvider gpioContent = (SignalSelectionContentProvider) gpioTreeViewer.getContentProvider();
			gpioContent.conflictCheck(signalNode, checked);
			gpioTreeViewer.refresh();
		}
		
		signalNode.getSignal().setSelected(checked);
		treeViewer.setChecked(signalNode, checked);
		peripheralCheckState( signalNode.getParent() );
	}
	
	/**
	 * Writes one line per pin conflict and one per mux conflict, in that order. A single red
	 * StyleRange covers the whole text, so a signal with two pin conflicts and one mux conflict
	 * gives three red lines. A signal with no conflict gives empty text and a zero-length range,
	 * which blanks the area.
	 */
	private void selectionConflictCheck( SignalNode signalNode ) {
		StringBuilder sb = new StringBuilder();
		if (signalNode.isConflict()) {
			String conflictText; 
			Vector<SignalNode> pinSignalList = signalNode.getPinConflictList();
			for( SignalNode conflictSignal : pinSignalList ) {
				conflictText = String.format("%s-%s GPIO is unavailable due to %s-%s selection",
						signalNode.getParent().getName(),
						signalNode.getSignal().getName(),
						conflictSignal.getParent().getName(),
						conflictSignal.getSignal().getName());
				sb.append(conflictText);
				sb.append("\n");
			}
			
			Vector<SignalNode> muxSignalList = signalNode.getMuxConflictList();
			for ( SignalNode conflictSignal : muxSignalList ) {
				
				conflictText = String.format( "%s-%s (mux: %s) has a mux group conflict with %s-%s (mux: %s)",
						signalNode.getParent().getName(),
						signalNode.getSignal().getName(),
						signalNode.getSignal().getMux(),
						conflictSignal.getParent().getName(),
						conflictSignal.getSignal().getName(),
						conflictSignal.getSignal().getMux() );
				sb.append(conflictText);
				sb.append("\n");
			}
		}
		
		ArrayList<StyleRange> styleRanges = new ArrayList<StyleRange>();
		StyleRange range = new StyleRange();
		range.foreground = composite.getDisplay().getSystemColor(SWT.COLOR_RED);
		range.start = 0;
		range.length = sb.length();
		styleRanges.add(range);
		
		updateDetailsArea( sb.toString(), styleRanges.toArray(new StyleRange[styleRanges.size()]));		
	}
	
	/**
	 * Counts the signals whose model flag is selected, not the tree's checkboxes, so it reflects
	 * any state forced by signalConflictCheck.
	 */
	private int  getSelectedSignalCount( PeripheralNode peripheralNode ) {
		int checkCount = 0;
		Vector< SignalNode > nodeSignals = peripheralNode.getSignalList();
		for( SignalNode signalNode : nodeSignals ) {
			if (signalNode.getSignal().isSelected())
				checkCount++;
		}
		return checkCount;
	}

	/**
	 * All signals selected gives a plain check, or no check when the peripheral has no signals,
	 * since then 0 equals 0. Some selected gives a gray check; none selected clears both check and
	 * gray. For example, 2 of 3 selected is gray-checked, and 0 of 3 is unchecked.
	 */
	private void peripheralCheckState( PeripheralNode peripheralNode ) {
		int checkCount = getSelectedSignalCount( peripheralNode );
		Vector< SignalNode > nodeSignals = peripheralNode.getSignalList();
		if (checkCount == nodeSignals.size()) {
			treeViewer.setGrayed( peripheralNode, false );
			treeViewer.setChecked( peripheralNode, checkCount > 0);			
		} else {
			treeViewer.setGrayChecked(peripheralNode, checkCount > 0);
		}		
	}
	

	
	/**
	 * Clears every check, checks the peripheral provider's nodes for the given peripherals, and
	 * runs conflictCheck on each of those signals in both providers. The GPIO provider's nodes for
	 * the gpio list then get conflictCheck in both providers without being checked. Last, each
	 * top-level peripheral's check state is recomputed and both trees are refreshed.
	 */
	public void selectItems( Vector<Peripheral> peripherals, Vector<Peripheral> gpio ) {
		
		SignalSelectionContentProvider gpioContent;
		SignalSelectionContentProvider peripheralContent;
		
		//Clear all checks.
		Object[] elements = treeViewer.getCheckedElements();
		
		for( int i = 0; i < elements.length; i++ ) {
			// setSubtreeChecked on each checked element also unchecks its children.
			treeViewer.setSubtreeChecked(elements[i], false);
		}
		
		//select peripherals
		
		peripheralContent = (SignalSelectionContentProvider) treeViewer.getContentProvider();
		gpioContent = (SignalSelectionContentProvider) gpioTreeViewer.getContentProvider();
		
		Object[] selectedNodes = peripheralContent.select( peripherals );
		// Only nodes returned by the provider's select are checked, so peripherals the provider
		// cannot match are dropped.
		treeViewer.setCheckedElements(selectedNodes);
		
		for( int i = 0; i < selectedNodes.length; i++ ) {
			if (selectedNodes[i] instanceof SignalNode ) {
				SignalNode signalNode = (SignalNode) selectedNodes[i];
				peripheralContent.conflictCheck(signalNode, true);
			}		
		}
		
		for( int i = 0; i < selectedNodes.length; i++ ) {
			if (selectedNodes[i] instanceof SignalNode ) {
				SignalNode signalNode = (SignalNode) selectedNodes[i];
				gpioContent.conflictCheck(signalNode, true);
			}		
		}
		
		selectedNodes = ((SignalSelectionContentProvider)gpioTreeViewer.getContentProvider()).select( gpio );
		
		//Apply the gpio selection to both trees.
		for( int i = 0; i < selectedNodes.length; i++ ) {
			if (selectedNodes[i] instanceof SignalNode ) {
				SignalNode signalNode = (SignalNode) selectedNodes[i];
				peripheralContent.conflictCheck( signalNode, true );
			}		
		}
		
		for( int i = 0; i < selectedNodes.length; i++ ) {
			if (selectedNodes[i] instanceof SignalNode ) {
				SignalNode signalNode = (SignalNode) selectedNodes[i];
				gpioContent.conflictCheck( signalNode, true );
			}		
		}
		
		//Gray selected peripherals that have partial selections.
		TreeItem[] items = treeViewer.getTree().getItems();
		for( int i = 0; i < items.length; i++ ) {
			TreeItem item = items[i];
			if (item.getData() instanceof PeripheralNode) {
				peripheralCheckState( (PeripheralNode)item.getData() ); 
			}
		}
		treeViewer.refresh();
		
		// These peripheral nodes come from the GPIO tree, but peripheralCheckState sets check and
		// gray state through treeViewer.
		items = gpioTreeViewer.getTree().getItems();
		for( int i = 0; i < items.length; i++ ) {
			TreeItem item = items[i];
			if (item.getData() instanceof PeripheralNode) {
				peripheralCheckState( (PeripheralNode)item.getData() ); 
			}
		}
		gpioTreeViewer.refresh();
	}
		
	/**
	 * With a processor chosen, the config is reloaded first so the providers load fresh data. Each
	 * tree is collapsed, its provider cleared, and the tree refreshed before load repopulates it,
	 * so the viewer drops the old items first. The null checks matter only if it runs before the
	 * viewers exist.
	 */
	public void clear() {
		if (procCombo.getSelectionIndex() != 0) {
			CaldeZoConfig.getInstance().load();
		}
		if (treeViewer != null) {
			treeViewer.collapseAll();
			((SignalSelectionContentProvider)treeViewer.getContentProvider()).clear();
			treeViewer.refresh();
			
			((SignalSelectionContentProvider)treeViewer.getContentProvider()).load();
			treeViewer.refresh();
		}
		
		if (gpioTreeViewer != null) {
			gpioTreeViewer.collapseAll();
			((SignalSelectionContentProvider)gpioTreeViewer.getContentProvider()).clear();
			gpioTreeViewer.refresh();
			
			((SignalSelectionContentProvider)gpioTreeViewer.getContentProvider()).load();
			gpioTreeViewer.refresh();
		}
	}
	
	
	/**
	 * Text is set before the ranges because StyledText rejects style ranges that reach past the
	 * current text length.
	 */
	private void updateDetailsArea( String text, StyleRange[] ranges ) {
		
		detailsArea.setText( text);
		detailsArea.setStyleRanges(ranges);
	}
	
	/**
	 * An empty range array goes with the empty text, since ranges over the old text would exceed
	 * the new length.
	 */
	private void clearDetailsArea() {
		updateDetailsArea("",new StyleRange[0]);
	}
	

}
