package model;

import java.util.List;
import java.util.Vector;

import org.eclipse.swt.graphics.Image;

import caldezo.Signal;

/**
 * TreeNode representing a peripheral
 *
 */
public class PeripheralNode extends TreeNode {
	private String name;
	private Vector<SignalNode> signalList;

	/**
	 * Constructor
	 * 
	 * @param	name,	Node name
	 */
	public PeripheralNode(String name) {
		// Peripheral nodes are top-level, so TreeNode's parent stays null and getParent reports no
		// parent.
		super(null);
		this.name = name;
		signalList = new Vector<SignalNode>();
	}

	/**
	 * Adds a new SignalNode for the given signal
	 * 
	 * @param	signal,	Signal to add
	 * 
	 * @return	void
	 */
	public void addSignal(Signal signal) {
		signalList.add(new SignalNode(this, signal));
	}
	
	/**
	 * Returns the list of SignalNodes
	 * 
	 * @return	signalList
	 */
	public Vector<SignalNode> getSignalList() {
		// Returns the live vector, so changes made through it also change the children this node
		// reports.
		return signalList;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public boolean hasChildren() {
		if (signalList.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void createChildren(List<Object> children) {
		// The children are the same SignalNode objects held in signalList, so conflict state set
		// on them shows in the tree.
		for (int i=0;i<signalList.size();i++) {
			SignalNode signalNode = signalList.get(i);
			children.add(signalNode);
		}
	}

}
