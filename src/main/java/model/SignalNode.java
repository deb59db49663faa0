package model;

import java.util.List;
import java.util.Vector;

import org.eclipse.swt.graphics.Image;

import caldezo.Signal;

/**
 * TreeNode representing a signal
 *
 */
public class SignalNode extends TreeNode {
	private PeripheralNode parent;
	private Signal signal;
	private Vector<SignalNode> pinConflictList;
	private Vector<SignalNode> muxConflictList;
	
	/**
	 * Constructor
	 * 
	 * @param	parent,	Parent peripheral node
	 * @param	signal,	Associated signal
	 */
	public SignalNode(PeripheralNode parent, Signal signal) {
		// The parent is kept in this class's own field and getParent is overridden, so TreeNode's
		// parent stays null.
		super(null);
		this.parent = parent;
		this.signal = signal;
		pinConflictList = new Vector<SignalNode>();
		muxConflictList = new Vector<SignalNode>();
	}

	@Override
	public String getName() {
		String name;
		
		// Set signal name based on GPIO or peripheral signal
		if (signal.isGpio()) {
			// GPIO signals are labelled by name only.
			name = String.format("%s", signal.getName());
		} else {
			// A pin of "x" leaves the GPIO pin out of the label, and a mux of "x" leaves out mux
			// and bit. The pin check runs first, so when both are "x" the mux and bit are still
			// shown.
			if (signal.getPin().contentEquals("x")) {
				// GPIO pin not used
				name = String.format("%s (Port: %s, Mux: %s, Bit: %s)",
						signal.getName(),
						signal.getPort(),
						signal.getMux(),
						signal.getBit()
						);
			} else if (signal.getMux().contentEquals("x")) {
				// Hard-wired to GPIO
				name = String.format("%s (Port: %s, GPIO pin: %s)",
						signal.getName(),
						signal.getPort(),
						signal.getPin()
						);
			} else {
				// GPIO pin used
				name = String.format("%s (Port: %s, Mux: %s, Bit: %s, GPIO pin: %s)",
						signal.getName(),
						signal.getPort(),
						signal.getMux(),
						signal.getBit(),
						signal.getPin()
						);
			}
		}

		return name;
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public boolean hasChildren() {
		return false;
	}
	
	@Override
	protected void createChildren(List<Object> children) {
		
	}

	/**
	 * Returns the associated Signal
	 * 
	 * @return	signal
	 */
	public Signal getSignal() {
		return signal;
	}
	
	/**
	 * Check if there are pin or mux conflicts
	 * 
	 * @return	true if there are pin or mux conflicts, otherwise false
	 */
	public boolean isConflict() {
		// A conflict in either list counts.
		if ((pinConflictList.size() <= 0) && (muxConflictList.size() <= 0)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Add a pin conflict for a signal
	 * 
	 * @param	signalNode,	SignalNode to add to the pin conflict list
	 * 
	 * @return	void
	 */
	public void addPinConflict(SignalNode signalNode) {
		pinConflictList.add(signalNode);
	}

	/**
	 * Returns a list of pin conflicts
	 * 
	 * @return	pinConflictList
	 */
	public Vector<SignalNode> getPinConflictList() {
		return pinConflictList;
	}
	
	/**
	 * Add a mux conflict for a signal
	 * 
	 * @param	signalNode,	SignalNode to add to the mux conflict list
	 * 
	 * @return	void
	 */
	public void addMuxConflict(SignalNode signalNode) {
		muxConflictList.add(signalNode);
	}

	/**
	 * Returns a list of mux conflicts
	 * 
	 * @return	muxConflictList
	 */
	public Vector<SignalNode> getMuxConflictList() {
		return muxConflictList;
	}

	/**
	 * Remove a signal from any conflict list
	 * 
	 * @param	signalNode,	SignalNode to remove
	 * 
	 * @return	void
	 */
	public void removeConflict(SignalNode signalNode) {
		// Vector.remove drops at most one equal entry from each list. SignalNode does not override
		// equals here, so entries match by identity.
		pinConflictList.remove(signalNode);
		muxConflictList.remove(signalNode);
	}
	
	@Override
	public PeripheralNode getParent() {
		return parent;
	}

}
