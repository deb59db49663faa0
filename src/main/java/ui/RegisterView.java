package ui;

import java.util.Vector;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import caldezo.CaldeZoConfig;
import caldezo.ErrorLog;
import caldezo.Register;

/**
 * Dialog listing each register of the processor with the value of the current selection. OK
 * stores the values typed by the user in the registers.
 */
public class RegisterView extends Dialog {

	private CaldeZoConfig caldezoConfig;

	/** One value field per register, in register list order. */
	private Vector<Text> valueFields = new Vector<Text>();

	/**
	 * Constructor
	 * 
	 * @param	parentShell,	Parent shell
	 * @param	caldezoConfig,	Configuration holding the registers and the selection
	 */
	public RegisterView(Shell parentShell, CaldeZoConfig caldezoConfig) {
		super(parentShell);
		this.caldezoConfig = caldezoConfig;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Register Values");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));

		// Show the register values that the current selection gives.
		Register.convertSignalListToRegisterValue(caldezoConfig.getSelectedPeripherals(), caldezoConfig);
		for (Register register : caldezoConfig.getRegisterList()) {
			Label label = new Label(container, SWT.NONE);
			label.setText(register.getName());

			Text valueField = new Text(container, SWT.BORDER);
			valueField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
			valueField.setText(String.format("0x%X", register.getValue()));
			valueFields.add(valueField);
		}
		return container;
	}

	@Override
	protected void okPressed() {
		Vector<Register> registers = caldezoConfig.getRegisterList();
		int[] values = new int[registers.size()];

		// Read every field before storing any, so a bad field leaves all registers as they were.
		for (int i = 0; i < values.length; i++) {
			String text = valueFields.get(i).getText().trim();
			try {
				if (text.toLowerCase().startsWith("0x")) {
					values[i] = (int) Long.parseLong(text.substring(2), 16);
				} else {
					values[i] = (int) Long.parseLong(text);
				}
			} catch (NumberFormatException e) {
				ErrorLog.logInfo(String.format("Register value error: %s (%s) is not a number.", registers.get(i).getName(), text));
				return;
			}
		}

		for (int i = 0; i < values.length; i++) {
			registers.get(i).setValue(values[i]);
		}
		super.okPressed();
	}
}
