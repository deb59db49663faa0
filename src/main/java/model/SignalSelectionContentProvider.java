package model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import caldezo.Peripheral;
import caldezo.CaldeZoConfig;
import caldezo.Signal;

/**
 * Builds a two-level tree of peripheral and signal nodes from CaldeZoConfig. Whether it holds the
 * GPIO list or the peripheral list is fixed at construction.
 */
public class SignalSelectionContentProvider implements ITreeContentProvider {
	private List<TreeNode> root = new ArrayList<TreeNode>();
	private boolean gpio; 
	
	public SignalSelectionContentProvider(boolean gpio) {
		this.gpio = gpio;
	}
	
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// TreeNode.getChildren rebuilds the child list on every call.
		return ((ITreeNode)parentElement).getChildren().toArray();
	}

	@Override
	public Object getParent(Object element) {
		return ((ITreeNode)element).getParent();
	}

	@Override
	public boolean hasChildren(Object element) {
		return ((ITreeNode)element).hasChildren();
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The viewer input is ignored, and the tree is whatever load last put into root.
		return root.toArray();
	}

	/**
	 * Clear all items and subitems from tree
	 * 
	 * @return	void
	 */
	public void clear() {
		root.clear();
	}
	
	/**
	 * Load and display all signals from the available peripherals
	 * 
	 * @return	void
	 */
	public void load() {
		// Clearing first keeps repeated loads from duplicating peripherals. Every load creates new
		// nodes, so earlier conflict lists are discarded.
		clear();
		
		// Update content provider
		Vector<Peripheral> peripheralList; 
		
		if (gpio) {
			peripheralList = CaldeZoConfig.getInstance().getGpioList();
		} else {
			peripheralList = CaldeZoConfig.getInstance().getPeripheralList();
		}
		
		for (Peripheral peripheral : peripheralList) {
			// Nodes hold the Signal objects from CaldeZoConfig, so setSelected and setAvailable act
			// on those signals directly.
			PeripheralNode peripheralNode = new PeripheralNode(peripheral.getNodeName());
			Vector<Signal> signalList = peripheral.getSignalList();
			for (Signal signal : signalList) {
				peripheralNode.addSignal(signal);
			}
			root.add(peripheralNode);
		}
	}

	/**
	 * Unselect all nodes
	 * 
	 * @return void
	 */
	private void deselectAll() {
		for (Iterator<TreeNode> peripheralIter = root.iterator();peripheralIter.hasNext();) {
			// The cast holds because load only ever adds PeripheralNode entries to root.
			PeripheralNode peripheralNode = (PeripheralNode)peripheralIter.next();
			for (Iterator<SignalNode> signalIter = peripheralNode.getSignalList().iterator();signalIter.hasNext();) {
				SignalNode signalNode = signalIter.next();
				Signal signal = signalNode.getSignal();
				signal.setSelected(false);
			}
		}
	}
	
	/**
	 * Select all nodes in the given list
	 * 
	 * @param	selectList,	List of signals to find and set selected status
	 * 
	 * @return	TreeNodes that have been selected
	 */
	public Object[] select(Vector<Peripheral> selectList) {
		// Returns the nodes that matched, in the order of selectList. If no selected signal
		// matches, the array is empty.
		Vector<SignalNode> selectedNodes = new Vector<SignalNode>();
		
		// Remove all selections
		deselectAll();
		
		// Search peripheral list for each signal in select list
		for (Peripheral peripheral : selectList) {
			// Peripherals are matched by node name, so every root node sharing that name is
			// searched.
			for (TreeNode treeNode : root) {
				PeripheralNode peripheralNode = (PeripheralNode)treeNode;
				if (peripheral.getNodeName().contentEquals(peripheralNode.getName())) {
					Vector<Signal> signalList = peripheral.getSignalList();
					for (Signal signal : signalList) {
						if (signal.isSelected()) {
							for (Iterator<SignalNode> signalIter = peripheralNode.getSignalList().iterator();signalIter.hasNext();) {
								SignalNode signalNode = signalIter.next();
								Signal nodeSignal = signalNode.getSignal();
								// A node matches only if name, port, pin, bit and mux are all
								// equal. The break marks at most one node per peripheral for each
								// selected signal.
								if (signal.getName().contentEquals(nodeSignal.getName()) &&
									signal.getPort().contentEquals(nodeSignal.getPort()) &&
									signal.getPin().contentEquals(nodeSignal.getPin()) &&
									signal.getBit().contentEquals(nodeSignal.getBit()) &&
									signal.getMux().contentEquals(nodeSignal.getMux())) {
									nodeSignal.setSelected(true);
									selectedNodes.add(signalNode);
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return selectedNodes.toArray();
	}

	/**
	 * Searches for conflicts, updates conflict list and updates availability for all pins
	 * 
	 * @param	selectedSignalNode,	Reference signal node
	 * @param	isChecked,	True if the selected signal is checked, false if it is unchecked
	 * 
	 * @return	void
	 */
	public void conflictCheck(SignalNode selectedSignalNode, boolean isChecked) {
		// cycle through all signals and detect conflicts
		for (Iterator<TreeNode> peripheralIter = root.iterator();peripheralIter.hasNext();) {
			PeripheralNode peripheralNode = (PeripheralNode)peripheralIter.next();
			for (Iterator<SignalNode> signalIter = peripheralNode.getSignalList().iterator();signalIter.hasNext();) {
				SignalNode signalNode = signalIter.next();
				
				// A signal never conflicts with itself.
				if (selectedSignalNode.equals(signalNode) == false) {
					Signal selectedSignal = selectedSignalNode.getSignal();
					Signal signal = signalNode.getSignal();
					
					// Remove selected signal from list and check if it should be re-added
					signalNode.removeConflict(selectedSignalNode);
	
					// Check for GPIO pin conflicts on peripherals
					if ((isChecked == true) &&
						(selectedSignal.isGpio() == true) &&
						(signal.isGpio() == false) &&
						(selectedSignal.getPort().contentEquals(signal.getPort())) &&
						(selectedSignal.getPin().contentEquals(signal.getPin()))) {
						signalNode.addPinConflict(selectedSignalNode);
						selectedSignal.setAvailable(false);
					}
					
					// Check for GPIO pin conflicts on GPIOs
					if ((isChecked == true) &&
						(selectedSignal.isGpio() == false) &&
						(signal.isGpio() == true) &&
						(selectedSignal.getPort().contentEquals(signal.getPort())) &&
						(selectedSignal.getPin().contentEquals(signal.getPin()))) {
						signalNode.addPinConflict(selectedSignalNode);
						signal.setAvailable(false);
					}
					
					// Make all GPIOs with the same port and pin as the selected signal available again
					if ((isChecked == false) &&
						(selectedSignal.isGpio() == false) &&
						(signal.isGpio() == true) &&
						(selectedSignal.getPort().contentEquals(signal.getPort())) &&
						(selectedSignal.getPin().contentEquals(signal.getPin()))) {
						signal.setAvailable(true);
					}
					
					// Check for peripheral signal mux conflicts
					if ((isChecked == true) &&
						(selectedSignal.isGpio() == false) &&
						(signal.isGpio() == false) &&
						(selectedSignal.getPort().contentEquals(signal.getPort())) &&
						(selectedSignal.getBit().contentEquals(signal.getBit())) &&
						(selectedSignal.getMux().contentEquals(signal.getMux()) == false)) {
						signalNode.addMuxConflict(selectedSignalNode);
					}
				}
			}
		}
	}

}
