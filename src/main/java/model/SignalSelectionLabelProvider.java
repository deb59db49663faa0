/*
 * Supplies the text and icon for each node of the signal selection tree. Text comes from the
 * node's getName. The icon depends on the node kind and, for signal nodes, on whether they have
 * conflicts. The constructor creates three images once from classpath resources, and dispose
 * releases them, so labels must not be requested after dispose.
 */
package model;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class SignalSelectionLabelProvider implements ILabelProvider {
	private Image signalImage;
	private Image conflictImage;
	private Image containerImage;
	
	public SignalSelectionLabelProvider() {
		URL imageUrl;
		ImageDescriptor signalDescriptor;
		ImageDescriptor conflictDescriptor;
		ImageDescriptor containerDescriptor;
		
		// Load resource images
		imageUrl = this.getClass().getResource("/icons/signal.gif");
		signalDescriptor = ImageDescriptor.createFromURL(imageUrl);
		// createImage allocates an SWT image owned by this provider; it stays alive until dispose
		// releases it.
		signalImage = signalDescriptor.createImage();
		
		imageUrl = this.getClass().getResource("/icons/conflict.gif");
		conflictDescriptor = ImageDescriptor.createFromURL(imageUrl);
		conflictImage = conflictDescriptor.createImage();
		
		imageUrl = this.getClass().getResource("/icons/container_obj.gif");
		containerDescriptor = ImageDescriptor.createFromURL(imageUrl);
		containerImage = containerDescriptor.createImage();
	}
	
	@Override
	public Image getImage(Object element) {
		Image image = null;
		
		if (element instanceof PeripheralNode) {
			image = containerImage;
		} else {
			// Check if there are any conflicts on the SignalNode
			if (element instanceof SignalNode) {
				SignalNode signalNode = (SignalNode)element;
				// isConflict is true as soon as either the pin or the mux conflict list holds an
				// entry, as filled by conflictCheck in the content provider.
				if (signalNode.isConflict()) {
					image = conflictImage;
				} else {
					image = signalImage;
				}
			}
		}
		// Elements that are neither PeripheralNode nor SignalNode get null, meaning no icon is
		// drawn.
		return image;
	}

	@Override
	public String getText(Object element) {
		// The cast means only TreeNode elements are accepted; any other element type throws
		// ClassCastException.
		return ((TreeNode)element).getName();
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
		signalImage.dispose();
		conflictImage.dispose();
		containerImage.dispose();
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Returning false tells the viewer that no property change alters a label, so labels
		// refresh only on a full refresh of the element.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

}
