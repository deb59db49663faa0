/*
 * Base class for peripheral and signal nodes: it stores the parent and rebuilds the child list
 * from createChildren on every getChildren call.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * A root class for all Peripheral and Signal tree nodes
 *
 */
public abstract class TreeNode implements ITreeNode {
	private ITreeNode fParent;
	private List<Object> fChildren;

	/**
	 * Constructor
	 * 
	 * @param	parent,	Parent node
	 */
	public TreeNode(ITreeNode parent) {
		fParent= parent;
	}
	
	@Override
	public ITreeNode getParent() {
		return fParent;
	}

	@Override
	public List<Object> getChildren() {
		if (fChildren == null) {
			fChildren = new ArrayList<Object>();
		}
		// The same list object is cleared and refilled on each call, so a list kept from an
		// earlier call changes with the next call.
		fChildren.clear();
		createChildren(fChildren);
		return fChildren;
	}

	@Override
	public abstract Image getImage();

	@Override
	public abstract boolean hasChildren();
	
	protected abstract void createChildren(List<Object> children);
}
