package model;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Interface for nodes in a tree
 *
 */
public interface ITreeNode {
	/**
	 * Returns the name of the node
	 * 
	 * @return name
	 */
	public String getName();
	
	/**
	 * Returns the image for the node
	 * 
	 * @return image, null if no image
	 */
	public Image getImage();
	
	/**
	 * Checks if the node has any children
	 * 
	 * @return true if the node has children, otherwise false
	 */
	public boolean hasChildren();
	
	/**
	 * Returns all children of this node
	 * 
	 * @return List of ITreeNode objects
	 */
	public List<Object> getChildren();
	
	/**
	 * Returns the parent node
	 * 
	 * @return parent node, null if no parent
	 */
	public ITreeNode getParent();
	
}
