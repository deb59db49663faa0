/*
 * Site for a view part in the workbench compatibility layer. The constructor wraps the page's
 * action bars in an ActionBars tied to the model part. The secondary id is read from a model tag.
 * dispose releases the menu and toolbar managers before the base class cleanup.
 */
package org.eclipse.ui.internal;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.internal.e4.compatibility.ActionBars;

public class ViewSite extends PartSite implements IViewSite{

	public ViewSite(MPart model, IWorkbenchPart part,
			IWorkbenchPartReference ref, IConfigurationElement element) {
		super(model, part, ref, element);
		ActionBars actionBars = new ActionBars(((WorkbenchPage)getPage()).getActionBars(), serviceLocator, model);
		setActionBars(actionBars);
	}

	@Override
	public String getSecondaryId() {
		// The first tag with the prefix wins: a tag "3x-secondary:abc" yields "abc", and null is
		// returned when no tag matches.
		for (String tag : model.getTags()) {
			if (tag.startsWith("3x-secondary:")) {
				return tag.substring("3x-secondary:".length());
			}
		}
		return null;
	}

	@Override
	public void dispose() {
		getActionBars().getMenuManager().dispose();
		IToolBarManager tbm = getActionBars().getToolBarManager();
		// Only a ToolBarManager is disposed here; other IToolBarManager implementations are left
		// untouched.
		if(tbm instanceof ToolBarManager) {
			((ToolBarManager)tbm).dispose();
		}
		super.dispose();
	}
}
