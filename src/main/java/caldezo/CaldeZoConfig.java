package caldezo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.tools.generic.DateTool;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The Class CaldeZoConfig.
 */
@SuppressWarnings("nls")
public final class CaldeZoConfig {

	/** The data files. */
	private File dataFiles[];

	/** The proc type. */
	private String procType = "";

	/** The peripheral list. */
	private Vector<Peripheral> peripheralList = new Vector<>();

	/** The gpio list. */
	private Vector<Peripheral> gpioList = new Vector<>();
	
	/** The list of MUX/FER registers */
	private Vector<Register> registerList = new Vector<>();

	/** The import peripheralList. */
	private Vector<Peripheral> importPeripheralList = new Vector<>();

	/** The import gpio list. */
	private Vector<Peripheral> importGpioList = new Vector<>();

	/** The extension of the generated source file. */
	private static String SOURCE_EXTENSION = "_caldezo.c";

	/** The Velocity Macro file name */
	private static String VMFileName = "";
	
	/** The pin mux configuration singleton */
	private static CaldeZoConfig instance;

	/** The interactive flag for launching events. */
	private boolean isInteractive = true;

	/** The listener list for config changes. */
	private ArrayList<ICaldeZoConfigListener> listenerList = new ArrayList<>();

	/** The XML constants */
	private final static String PERIPHERAL		= "peripheral";
	private final static String SIGNAL			= "signal";
	private final static String GPIO			= "gpio";
	private final static String CONTROL			= "control";
	private final static String REGISTER		= "register";

	/** The XML attribute constants */
	private final static String ATTR_PROCESSOR	= "processor";
	private final static String ATTR_VM			= "vm";
	private final static String ATTR_NAME		= "name";
	private final static String ATTR_DESCRIPTION= "description";
	private final static String ATTR_TYPE		= "type";
	private final static String ATTR_PORT		= "port";
	private final static String ATTR_PIN		= "pin";
	private final static String ATTR_MUX		= "mux";
	private final static String ATTR_BIT		= "bit";
	private final static String ATTR_STARTBIT	= "startbit";
	private final static String ATTR_ENDBIT		= "endbit";
	private final static String ATTR_STARTPIN	= "startpin";
	private final static String ATTR_ENDPIN		= "endpin";
	private final static String ATTR_INVERT		= "invert";

	/**
	 * Access the singleton pin mux configuration.
	 * 
	 * @return the pin mux configuration
	 *
	 */
	public static CaldeZoConfig getInstance() {
		if (instance == null) {
			instance = new CaldeZoConfig();
		}
		return instance;
	}

	/**
	 * Instantiates a new pin mux config.
	 */
	private CaldeZoConfig() {
		// The processor data files are the XML files in the class path's data folder.
		URL dataUrl = getClass().getClassLoader().getResource("data");
		dataFiles = new File(dataUrl.getPath()).listFiles(new FileListFilter(null, "xml"));
	}

	/**
	 * Gets the peripheralList.
	 *
	 * @return the peripheralList
	 */
	public Vector<Peripheral> getPeripheralList() {
		return peripheralList;
	}

	/**
	 * Gets the gpio list.
	 *
	 * @return the gpio list
	 */
	public Vector<Peripheral> getGpioList() {
		return gpioList;
	}
	
	/**
	 * Gets the register list.
	 *
	 * @return the register list
	 */
	public Vector<Register> getRegisterList() {
		return registerList;
	}

	/**
	 * Copies the import peripheralList into the given list.
	 *
	 * @param peripheralList
	 *            the list to fill
	 */
	public void getImportPeripheralList(Vector<Peripheral> peripheralList) {
		peripheralList.clear();

		for (Peripheral peripheral : importPeripheralList) {
			Vector<Signal> signals = peripheral.getSignalList();
			Peripheral p = new Peripheral(peripheral.getName(), peripheral.getDescription());
			for (Signal s : signals) {
				Signal signal = new Signal(s.getName(), s.getPort(), s.getPin(),
						s.getMux(), s.getBit());
				signal.setSelected(true);
				p.addSignal(signal);
			}
			peripheralList.add(p);
		}
	}

	/**
	 * Copies the import gpio list into the given list.
	 *
	 * @param gpioList
	 *            the list to fill
	 */
	public void getImportGpioList(Vector<Peripheral> gpioList) {
		gpioList.clear();

		for (Peripheral peripheral : importGpioList) {
			Vector<Signal> signals = peripheral.getSignalList();
			Peripheral p = new Peripheral(peripheral.getName(), peripheral.getDescription());
			for (Signal s : signals) {
				Signal signal = new Signal(s.getName(), s.getPort(), s.getPin(),
						s.getMux(), s.getBit());
				signal.setAvailable(false);
				p.addSignal(signal);
			}
			gpioList.add(p);
		}
	}

	/**
	 * The nested class FileListFilter.
	 */
	class FileListFilter implements FilenameFilter {

		/** The name. */
		private String name;

		/** The extension. */
		private String extension;

		/**
		 * Instantiates a new file list filter.
		 *
		 * @param name
		 *            the name
		 * @param extension
		 *            the extension
		 */
		public FileListFilter(String name, String extension) {
			this.name = name;
			this.extension = extension;
		}

		/**
		 * Accept.
		 *
		 * @param directory
		 *            the directory
		 * @param filename
		 *            the filename
		 * @return true, if successful
		 */
		@Override
		public boolean accept(File directory, String filename) {
			boolean fileOK = true;

			if (name != null) {
				fileOK &= filename.startsWith(name);
			}

			if (extension != null) {
				fileOK &= filename.endsWith('.' + extension);
			}
			return fileOK;
		}
	}

	/**
	 * Gets the processor list.
	 *
	 * @return the processor list
	 */
	public List<String> getProcessorList() {
		List<String> procList = new ArrayList<>();
		int index;

		if (dataFiles.length > 0) {
			for (int i = 0; i < dataFiles.length; i++) {
				String name = dataFiles[i].getName();
				index = name.indexOf("-caldezo.xml");
				if (index > 0) {
					procList.add(name.substring(0, index));
				}
			}
			return procList;
		} else
			return procList;
	}

	/**
	 * Checks if is proc supported.
	 *
	 * @param projectProcType
	 *            the project proc type
	 * @return true, if is proc supported
	 */
	public boolean isProcSupported(String projectProcType) {
		int i;
		char last;

		if ((projectProcType == null) || projectProcType.isEmpty())
			return false;

		// Step through the file list and try to find the specified
		// project processor type.
		for (i = 0; i < dataFiles.length; i++) {
			String fileName = dataFiles[i].getName();
			String proc = projectProcType;

			// Replace a trailing digit with an "x" to match the XML
			// file naming convention.
			last = projectProcType.charAt(projectProcType.length()-1);
			if (Character.isDigit(last)) {
				proc = projectProcType.substring(0, projectProcType.length()-1) + "x";
			}

			if (fileName.contains(proc)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Load XML data for the specified initial peripheral configuration.
	 * Clear all previous selections first.
	 *
	 */
	public void load() {
		loadPeripheralData(procType, "");
	}

	/**
	 * Import peripheral and GPIO data from the import XML file.
	 *
	 */
	public boolean importConfigData(String path) {
		// Load and compare the import data.
		return loadPeripheralData(procType, path);
	}

	/**
	 * Import peripheral and GPIO data from the import XML file.
	 *
	 */
	public boolean importConfigData(String path, String procType) {
		// Load and compare the import data.
		return loadPeripheralData(procType, path);
	}

	/**
	 * Load peripheral data for the specified project processor type.
	 *
	 */
	public boolean loadPeripheralData(String projectProcType, String importPath) {
		String result = "";
		URL dataUrl;
		FileReader fr = null;
		BufferedReader br = null;
		String path = "";
		String nodeType = "";
		
		if ((projectProcType == null) || projectProcType.isEmpty())
			return false;
		
		if (importPath == null)
			return false;

		// A non-empty path means an import operation.
		boolean isImport = importPath.length() > 0;
		InputSource inputSource;

		if (isImport) {
			// Reset the peripheral list for an import operation.
			importPeripheralList.clear();
			importGpioList.clear();

			path = importPath;
			nodeType = "/caldezo-xml-export";
			try {
				fr = new FileReader(importPath);
			} catch (FileNotFoundException e) {
				result = String.format("File error: CaldeZo XML file (%s) not found", path);
				ErrorLog.logInfo(result);
				return false;
			}
			inputSource = new InputSource(fr);
		} else {
			// Reset peripherals, GPIO, and register list.
			peripheralList.clear();
			gpioList.clear();
			registerList.clear();

			nodeType = "/caldezo-xml";
			// Open the XML file for this processor type.
			dataUrl = getClass().getClassLoader().getResource("data/" + projectProcType + "-caldezo.xml");
			if (dataUrl == null) {
				result = String.format("File error: CaldeZo XML file not found");
				ErrorLog.logInfo(result);
				return false;
			}
			path = dataUrl.getPath();
			try {
				br = new BufferedReader(new InputStreamReader(dataUrl.openStream()));
			} catch (IOException e) {
				result = String.format("File error: CaldeZo XML file (%s) not found", path);
				ErrorLog.logInfo(result);
				return false;
			}
			inputSource = new InputSource(br);
		}

		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			// Find the caldezo module node.
			NodeList nodes = (NodeList) xpath.evaluate(nodeType, inputSource, XPathConstants.NODESET);
			Node caldezoNode = nodes.item(0);
			if (caldezoNode == null) {
				result = String.format("CaldeZo XML error: %s node not found.", nodeType);
				ErrorLog.logInfo(result);
				return false;
			}
			VMFileName = ((Element) caldezoNode).getAttribute(ATTR_VM);

			if (isImport) {
				// Validate the file's processor type against the project processor type.
				String procName = ((Element) caldezoNode).getAttribute(ATTR_PROCESSOR);
				if (!procName.contentEquals(projectProcType)) {
					result = String.format("CaldeZo XML error: Project processor type (%s) doesn't match file data (%s).", projectProcType, procName);
					ErrorLog.logInfo(result);
					return false;
				}
			} else {
				// Validate the processor type against the file name.
				String procName = ((Element) caldezoNode).getAttribute(ATTR_NAME);
				if (!path.contains(procName)) {
					result = String.format("CaldeZo XML error: Processor type (%s) doesn't match file name.", procName);
					ErrorLog.logInfo(result);
					return false;
				}
			}
			
			if (!isImport) {
				// Find the register nodes.
				NodeList registers = (NodeList) xpath.evaluate(REGISTER, caldezoNode, XPathConstants.NODESET);
				if (registers.getLength() == 0) {
					result = "CaldeZo XML error: Register node not found.";
					ErrorLog.logInfo(result);
					return false;
				}
				
				for (int i = 0; i < registers.getLength(); i++) {
					Node registerNode = registers.item(i);
					
					String registerName = ((Element) registerNode).getAttribute(ATTR_NAME);
					String registerType = ((Element) registerNode).getAttribute(ATTR_TYPE);
					String registerPort = ((Element) registerNode).getAttribute(ATTR_PORT);
					String registerInvert = ((Element) registerNode).getAttribute(ATTR_INVERT);
					Register register = new Register(registerName, registerType, registerPort, registerInvert);

					// Find the control nodes for this register.
					NodeList controls = (NodeList) xpath.evaluate(CONTROL, registerNode, XPathConstants.NODESET);
					if (controls == null) {
						result = String.format("CaldeZo XML error: No controls found for register (%s).", registerName);
						ErrorLog.logInfo(result);
						return false;
					}
					
					for (int j = 0; j < controls.getLength(); j++) {
						Node controlNode = controls.item(j);
						String startbit = ((Element) controlNode).getAttribute(ATTR_STARTBIT);
						String endbit = ((Element) controlNode).getAttribute(ATTR_ENDBIT);
						String startpin = ((Element) controlNode).getAttribute(ATTR_STARTPIN);
						String endpin = ((Element) controlNode).getAttribute(ATTR_ENDPIN);

						Control control = new Control(startbit, endbit, startpin, endpin);
						register.addControl(control);
					}
					registerList.add(register);
				}
			}
			
			// Find the peripheral nodes.
			NodeList peripherals = (NodeList) xpath.evaluate(PERIPHERAL, caldezoNode, XPathConstants.NODESET);
			if (peripherals == null) {
				result = "CaldeZo XML error: No peripherals found.";
				ErrorLog.logInfo(result);
				return false;
			}

			for (int i = 0; i < peripherals.getLength(); i++) {
				Node peripheralNode = peripherals.item(i);
				String peripheralName = ((Element) peripheralNode).getAttribute(ATTR_NAME);
				String peripheralDesc = ((Element) peripheralNode).getAttribute(ATTR_DESCRIPTION);
				Peripheral peripheral = new Peripheral(peripheralName, peripheralDesc);

				// Find the signal nodes for this peripheral.
				NodeList signals = (NodeList) xpath.evaluate(SIGNAL, peripheralNode, XPathConstants.NODESET);
				if (signals == null) {
					result = String.format("CaldeZo XML error: No signals found for peripheral (%s).", peripheralName);
					ErrorLog.logInfo(result);
					return false;
				}

				for (int j = 0; j < signals.getLength(); j++) {
					Node signalNode = signals.item(j);
					String signalName = ((Element) signalNode).getAttribute(ATTR_NAME);
					String signalPort = ((Element) signalNode).getAttribute(ATTR_PORT);
					String signalPin = ((Element) signalNode).getAttribute(ATTR_PIN);
					String signalMux = ((Element) signalNode).getAttribute(ATTR_MUX);
					String signalBit = ((Element) signalNode).getAttribute(ATTR_BIT);
					Signal signal = new Signal(signalName, signalPort, signalPin, signalMux, signalBit);
					signal.setSelected(isImport);
					peripheral.addSignal(signal);
				}

				if (isImport)
					importPeripheralList.add(peripheral);
				else
					peripheralList.add(peripheral);
			}

			// Find the GPIO nodes.
			NodeList gpioNodes = (NodeList) xpath.evaluate(GPIO, caldezoNode, XPathConstants.NODESET);
			if (gpioNodes == null) {
				result = "CaldeZo XML error: No GPIO signals found.";
				ErrorLog.logInfo(result);
				return false;
			}

			for (int i = 0; i < gpioNodes.getLength(); i++) {
				Node gpioNode = gpioNodes.item(i);
				String gpioName = ((Element) gpioNode).getAttribute(ATTR_NAME);
				String gpioPort = ((Element) gpioNode).getAttribute(ATTR_PORT);
				Peripheral gpio = new Peripheral(gpioName, "");

				// Find the signal nodes for this GPIO.
				NodeList signals = (NodeList) xpath.evaluate(SIGNAL, gpioNode, XPathConstants.NODESET);
				if (signals == null) {
					result = String.format("CaldeZo XML error: No signals found for GPIO (%s).", gpioName);
					ErrorLog.logInfo(result);
					return false;
				}

				for (int j = 0; j < signals.getLength(); j++) {
					Node signalNode = signals.item(j);
					String signalName = ((Element) signalNode).getAttribute(ATTR_NAME);
					String signalPin = ((Element) signalNode).getAttribute(ATTR_PIN);
					String signalBit = ((Element) signalNode).getAttribute(ATTR_BIT);
					Signal signal = new Signal(signalName, gpioPort, signalPin, "", signalBit);
					signal.setAvailable(!isImport);
					gpio.addSignal(signal);
				}

				if (isImport)
					importGpioList.add(gpio);
				else
					gpioList.add(gpio);
			}

		} catch (XPathExpressionException e) {
			result = String.format("CaldeZo XML error: %s", (e.getCause() != null ? e.getCause() : e).getMessage());
			ErrorLog.logInfo(result);
			return false;
		}

		// Save the new processor type info.
		procType = projectProcType;
		fireModified();

		return true;
	}

	/**
	 * Export all pin config and GPIO data to an XML file.
	 *
	 * @param path
	 *            the path to the export file
	 * @return true, if successful
	 */
	public boolean exportConfigData(String path) {
		// Save the pin configuration information.
		boolean result = saveConfig(path);
		if (result) {
			fireSaved();
		}
		return result;
	}

	/**
	 * Save the currently selected peripheral data and GPIO information.
	 *
	 * @param path
	 *            the the export file path
	 * @return true, if successful
	 */
	private boolean saveConfig(String path) {
		// Newline written between the XML elements.
		String newLine = "\n";

		if (path == null || path.length() == 0) {
			return false;
		}

		// Get the selected peripherals list.
		Vector<Peripheral> peripherals = getSelectedPeripherals();

		// Get the used GPIO list.
		Vector<Peripheral> gpios = getUnAvailableGpio();

		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		try {
			FileOutputStream file = new FileOutputStream(path);
			XMLStreamWriter writer = factory.createXMLStreamWriter(file);

			// Start a new document.
			writer.writeStartElement("caldezo-xml-export");
			writer.writeAttribute("version", "1.0");
			writer.writeAttribute("processor", procType);
			writer.writeAttribute(ATTR_VM, VMFileName);
			writer.writeCharacters(newLine);

			// Add all the selected pins.
			for (int i = 0; i < peripherals.size(); i++) {
				Peripheral peripheral = peripherals.get(i);

				// Add the peripheral text.
				writer.writeCharacters("  ");
				writer.writeStartElement(PERIPHERAL);
				writer.writeAttribute(ATTR_NAME, peripheral.getName());
				writer.writeAttribute(ATTR_DESCRIPTION, peripheral.getDescription());
				writer.writeCharacters(newLine);

				// Add all the signal pins.
				Vector<Signal> peripheralSignals = peripheral.getSignalList();
				for (int j = 0; j < peripheralSignals.size(); j++) {
					Signal signal = peripheralSignals.get(j);

					// If the signal is selected add the signal text.
					if (signal.isSelected()) {
						writer.writeCharacters("    ");
						writer.writeStartElement(SIGNAL);
						writer.writeAttribute(ATTR_NAME, signal.getName());
						writer.writeAttribute(ATTR_PORT, signal.getPort());
						writer.writeAttribute(ATTR_PIN, signal.getPin());
						writer.writeAttribute(ATTR_BIT, signal.getBit());
						writer.writeAttribute(ATTR_MUX, signal.getMux());
						writer.writeEndElement();
						writer.writeCharacters(newLine);
					}
				}

				// Tag the end of the peripheral.
				writer.writeCharacters("  ");
				writer.writeEndElement();
				writer.writeCharacters(newLine);
			}

			// Add all the GPIO pins.
			for (int i = 0; i < gpios.size(); i++) {
				Peripheral gpio = gpios.get(i);

				// Add the GPIO text.
				writer.writeCharacters("  ");
				writer.writeStartElement(GPIO);
				writer.writeAttribute(ATTR_NAME, gpio.getName());
				writer.writeCharacters(newLine);

				// Add all the gpio signal pins.
				Vector<Signal> gpioSignals = gpio.getSignalList();
				for (int j = 0; j < gpioSignals.size(); j++) {
					Signal signal = gpioSignals.get(j);

					// If the signal is in use add the signal text.
					if (!signal.isAvailable()) {
						writer.writeCharacters("    ");
						writer.writeStartElement(SIGNAL);
						writer.writeAttribute(ATTR_NAME, signal.getName());
						writer.writeAttribute(ATTR_PORT, signal.getPort());
						writer.writeAttribute(ATTR_PIN, signal.getPin());
						writer.writeAttribute(ATTR_BIT, signal.getBit());
						writer.writeEndElement();
						writer.writeCharacters(newLine);
					}
				}

				// Tag the end of the GPIO.
				writer.writeCharacters("  ");
				writer.writeEndElement();
				writer.writeCharacters(newLine);
			}

			// Signal the end of the document.
			writer.writeEndElement();
			writer.writeCharacters(newLine);
			writer.flush();
			writer.close();
			file.close();

		} catch (XMLStreamException e) {
			String result = String.format("CaldeZo XML error: %s", (e.getCause() != null ? e.getCause() : e).getMessage());
			ErrorLog.logInfo(result);
			return false;
		} catch (IOException e) {
			String result = String.format("CaldeZo XML error: %s", (e.getCause() != null ? e.getCause() : e).getMessage());
			ErrorLog.logInfo(result);
			return false;
		}

		return true;
	}

	/**
	 * Generate the pin mux C source file from the currently select peripherals and declared GPIO.
	 *
	 * @param sourcePath the source path
	 * @param procType the proc type
	 * @return true, if successful
	 */
	@SuppressWarnings("unchecked")
	public boolean generateSource(String sourcePath, String procType) {

		if (sourcePath == null || sourcePath.isEmpty()) {
			return false;
		}

		IPath filePath = new Path(sourcePath);

		// Load the currently selected peripherals.
		importPeripheralList = getSelectedPeripherals();

		// Load the currently selected GPIO.
		importGpioList = getUnAvailableGpio();

		try {
			VelocityContext context = new VelocityContext();

			// Add the selected peripheral list.
			ArrayList<String> selPeripheralList = new ArrayList<>();
			for (Peripheral peripheral : importPeripheralList) {
				String signals = "";
				Vector<Signal> signalList = peripheral.getSignalList();
				for (Signal signal : signalList) {
					if (signal.isSelected()) {
						if (signals.length() > 0) {
							signals = signals + ", ";
						}
						signals = signals + signal.getName();
					}
				}
				String peripheralText = String.format("%s (%s)", peripheral.getName(), signals);
				selPeripheralList.add(peripheralText);
			}
			context.put("selectedPeripheralList", selPeripheralList);

			ArrayList<String> unavailableGPIOList = new ArrayList<>();
			// Add the unavailable GPIO list.
			List<String> gpioInUse = new ArrayList<>();
			for (Peripheral peripheral : importGpioList) {
				Vector<Signal> signalList = peripheral.getSignalList();
				for (Signal signal : signalList) {
					if (!signal.isAvailable()) {
						gpioInUse.add(signal.getName());
					}
				}
			}
			if (gpioInUse.size() > 0) {
				StringBuilder sb = new StringBuilder();
				int count = 0;
				for (int i = 0; i < gpioInUse.size(); i++) {
					if (count > 0) {
						sb.append(", ");
						count += 2;
					}
					sb.append(gpioInUse.get(i));
					count += gpioInUse.get(i).length();
					if ((count > 75) && i != (gpioInUse.size() - 1)) {
						sb.append(",");
						unavailableGPIOList.add(sb.toString());
						sb.setLength(0);
						count = 0;
					}
				}
				// Add the remaining list if any.
				if (sb.length() != 0) {
					unavailableGPIOList.add(sb.toString());
				}
			}
			context.put("unavailableGPIOList", unavailableGPIOList);

			// Add the peripheral signal mux values list.
			ArrayList<String> muxDefineList = new ArrayList<>();
			for (Peripheral peripheral : importPeripheralList) {
				Vector<Signal> signalList = peripheral.getSignalList();
				for (Signal signal : signalList) {
					String name = peripheral.getName().toUpperCase();
					String mux ="";
					String cast  = "(uint16_t)";
					if ((signal.isSelected()) && (!signal.getMux().contentEquals("x")) && (!signal.getBit().contentEquals("x"))) {
						if (signal.getBitValue() > 15) {
							cast = "(uint32_t)";
						}
						mux = String.format("%s_%s_PORT%s_MUX  (%s (%s %s<<%s))", name, signal.getName().toUpperCase(),
								signal.getPort(), cast, cast, signal.getMux(), signal.getBit());
						muxDefineList.add(mux);
					}
				}
			}
			context.put("muxDefineList", muxDefineList);

			// Add the peripheral signal fer values list.
			ArrayList<String> ferDefineList = new ArrayList<>();
			for (Peripheral peripheral : importPeripheralList) {
				Vector<Signal> signalList = peripheral.getSignalList();
				for (Signal signal : signalList) {
					String name = peripheral.getName().toUpperCase();
					String fer ="";
					String cast  = "(uint16_t)";
					if ((signal.isSelected()) && (!signal.getPin().contentEquals("x"))) {
						if (Integer.parseInt(signal.getPin()) > 15) {
							cast = "(uint32_t)";
						}
						fer = String.format("%s_%s_PORT%s_FER  (%s (%s 1<<%s))", name, signal.getName().toUpperCase(),
								signal.getPort(), cast, cast, signal.getPin());
						ferDefineList.add(fer);
					}
				}
			}
			context.put("ferDefineList", ferDefineList);

			// Create a new mux list that organizes the signal mux
			// defines into designated register map.
			Map<String, String> muxmap = new TreeMap<>();
			Map<String, String> fermap = new TreeMap<>();

			for (Peripheral peripheral : importPeripheralList) {
				Vector<Signal> signalList = peripheral.getSignalList();
				for (Signal signal : signalList) {
					if (signal.isSelected()) {
						// Process the MUX port.
						if (!signal.getMux().contentEquals("x")) {
							String muxValue = String.format("%s_%s_PORT%s_MUX", peripheral.getName().toUpperCase(), signal.getName().toUpperCase(), signal.getPort());

							String key = signal.getPort();
							String value = muxmap.get(key);
							if (value == null) {
								value = muxValue;
							} else {
								String s = getLineWrap(value);
								value = value + s + " | " + muxValue;
							}
							muxmap.put(key, value);
						}

						// Process the FER port.
						if (!signal.getPin().contentEquals("x")) {
							String ferValue = String.format("%s_%s_PORT%s_FER", peripheral.getName().toUpperCase(), signal.getName().toUpperCase(), signal.getPort());

							String key = signal.getPort();
							String value = fermap.get(key);
							if (value == null) {
								value = ferValue;
							} else {
								String s = getLineWrap(value);
								value = value + s + " | " + ferValue;
							}
							fermap.put(key, value);
						}
					}
				}
			}

			Set<String> muxref = muxmap.keySet();
			ArrayList<String> setMuxRegisterList = new ArrayList<>();
			for (String port : muxref) {
				for (Register register : registerList) {
					if ((register.getPort().contentEquals(port) || register.getPort().isEmpty()) && register.getType().contentEquals("mux")) {
						String value = muxmap.get(port);
						if (!setMuxRegisterList.isEmpty() && register.getPort().isEmpty()) {
							setMuxRegisterList.add("*" + register.getName() + " |= " + value + ";");
						} else {
							setMuxRegisterList.add("*" + register.getName() + " = " + value + ";");
						}
						break;
					}
				}
			}
			context.put("setMuxRegisterList", setMuxRegisterList);
			
			Set<String> ferref = fermap.keySet();
			ArrayList<String> setFerRegisterList = new ArrayList<>();
			for (String port : ferref) {
				for (Register register : registerList) {
					if (register.getPort().contentEquals(port) && register.getType().contentEquals("fer")) {
						String value = fermap.get(port);
						if (register.isInverted()) {
							setFerRegisterList.add("*" + register.getName() + " = (uint16_t)~(" + value + ");");
						} else {
							setFerRegisterList.add("*" + register.getName() + " = " + value + ";");
						}
						break;
					}
				}
			}
			
			context.put("setFerRegisterList", setFerRegisterList);

			// Add the date to the context.
			final DateTool dateTool = new DateTool();
			context.put("date", dateTool);

			// Load the output template files.
			StringWriter outputC = new StringWriter();
			Properties properties = new Properties();
			properties.setProperty("runtime.log", "caldezo.log");
			properties.setProperty("resource.loader", "class");
			properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
			VelocityEngine ve = new VelocityEngine();
			ve.init(properties);
			Template templateC;
			if (VMFileName.equals(""))
				// Revert to the default template if the VM file name is unknown.
				templateC = ve.getTemplate("data/caldezo.vm");
			else
				// Use the Velocity template specific to this processor type.
				templateC = ve.getTemplate("data/" + VMFileName);

			// Generate the project source files.
			templateC.merge(context, outputC);

			// Write the source file contents.
			FileOutputStream fosC = new FileOutputStream(filePath.toOSString());
			PrintStream psC = new PrintStream(fosC);
			psC.println(outputC);
			psC.flush();
			psC.close();

		} catch (Exception e) {
			ErrorLog.logInfo(String.format("CaldeZo source error: %s", (e.getCause() != null ? e.getCause() : e).getMessage()));
			return false;
		}

		return true;
	}

	/**
	 * Gets the line wrap string.
	 *
	 * @param value the string to be modified
	 * @return the line wrap string
	 */
	private String getLineWrap(String value) {
		String newline = System.getProperty("line.separator");
		String indent = "    ";
		int wrapModulus = 3;
		String wrap = "";
		
        int count = StringUtils.countMatches(value, "|");
        count++;
        if (count >= (wrapModulus-1) && ((count - (wrapModulus-1)) % wrapModulus == 0)) {
    		wrap = newline + indent;
        }
		return wrap;
	}

	/**
	 * Clear the peripheralList and GPIO usage information.
	 */
	public void clear() {
		clearSelectedPeripherals();
		clearUnAvailableGpio();
	}

	/**
	 * Adds the listener.
	 *
	 * @param listener
	 *            the listener
	 */
	public void addListener(ICaldeZoConfigListener listener) {

		boolean found = false;
		for (ICaldeZoConfigListener l : listenerList) {
			if (l.getClass() == listener.getClass()) {
				found = true;
				break;
			}
		}

		if (!found) {
			listenerList.add(listener);
		}
	}

	/**
	 * Removes the listener.
	 *
	 * @param listener
	 *            the listener
	 */
	public void removeListener(ICaldeZoConfigListener listener) {
		listenerList.remove(listener);
	}

	/**
	 * Sets the interactive flag.
	 *
	 * @param interactive
	 *            true if interactive (i.e. fire events)
	 */
	public void setInteractive(boolean interactive) {
		isInteractive = interactive;
	}

	/**
	 * Notify and fire the modified event to all the listeners.
	 *
	 */
	protected void fireModified() {
		if (isInteractive) {
			for (ICaldeZoConfigListener listener : listenerList) {
				listener.modified();
			}
		}
	}

	/**
	 * Notify and fire the saved event to all the listeners.
	 *
	 */
	protected void fireSaved() {
		if (isInteractive) {
			for (ICaldeZoConfigListener listener : listenerList) {
				listener.saved();
			}
		}
	}

	/**
	 * Gets the currently selected peripherals.
	 *
	 * @return the selected peripherals
	 */
	public Vector<Peripheral> getSelectedPeripherals() {
		Vector<Peripheral> summaryList = new Vector<Peripheral>();

		// Step through each peripheral in the full list.
		for (int i = 0; i < peripheralList.size(); i++) {
			Peripheral peripheral = peripheralList.get(i);
			Vector<Signal> signalList = peripheral.getSignalList();

			// Find all the signals that are currently selected.
			for (int j = 0; j < signalList.size(); j++) {
				Signal signal = signalList.get(j);
				if (signal.isSelected() && !summaryList.contains(peripheral)) {
					summaryList.add(peripheral);
				}
			}
		}

		return summaryList;
	}

	/**
	 * Clear the currently selected peripherals.
	 */
	public void clearSelectedPeripherals() {
		// Step through each peripheral in the full list.
		for (int i = 0; i < peripheralList.size(); i++) {
			Peripheral peripheral = peripheralList.get(i);
			Vector<Signal> signalList = peripheral.getSignalList();

			// Deselect all the signals.
			for (int j = 0; j < signalList.size(); j++) {
				Signal signal = signalList.get(j);
				signal.setSelected(false);
			}
		}
	}

	/**
	 * Clear the currently selected import list.
	 */
	public void clearImportList() {
		importPeripheralList.clear();
		importGpioList.clear();
	}

	/**
	 * Clear the peripheral, GPIO and register lists.
	 */
	public void clearList() {
		peripheralList.clear();
		gpioList.clear();
		registerList.clear();
	}

	/**
	 * Gets the currently unavailable gpio.
	 *
	 * @return the unavailable gpio
	 */
	public Vector<Peripheral> getUnAvailableGpio() {
		Vector<Peripheral> summaryList = new Vector<Peripheral>();

		// Step through each peripheral in the full GPIO list.
		for (int i = 0; i < gpioList.size(); i++) {
			Peripheral peripheral = gpioList.get(i);
			Vector<Signal> signalList = peripheral.getSignalList();

			// Find all the signals that are currently unavailable.
			for (int j = 0; j < signalList.size(); j++) {
				Signal signal = signalList.get(j);
				if (!signal.isAvailable() && !summaryList.contains(peripheral)) {
					summaryList.add(peripheral);
				}
			}
		}
		return summaryList;
	}

	/**
	 * Clear the currently unavailable gpio lists.
	 */
	public void clearUnAvailableGpio() {
		// Step through each peripheral in the full GPIO list.
		for (int i = 0; i < gpioList.size(); i++) {
			Peripheral peripheral = gpioList.get(i);
			Vector<Signal> signalList = peripheral.getSignalList();

			// Make all the gpio available.
			for (int j = 0; j < signalList.size(); j++) {
				Signal signal = signalList.get(j);
				signal.setAvailable(true);
			}
		}
	}

	public String getProcType() {
		return procType;
	}

	public static String getSourceExtension() {
		return SOURCE_EXTENSION;
	}

}
