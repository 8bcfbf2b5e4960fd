/*
 * Loads and saves a popup button. For projects in the base group, its child widget sits inside a
 * nested popup element rather than directly under the button. Both directions check the project
 * group: loading reads the project from the factory, and saving reads it from the app's services.
 * With no project or a non-base group, both directions defer to the base class. In base-group mode
 * only one child is read, and all children are written back inside a single popup element.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;

import java.util.List;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@ForComponent(classes = PopupButton.class, name = "popupButton")
public class PopupButtonModel extends ComponentModel {

    private static final String POPUP_TAG = "popup";

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    protected void createChildrenFromXml(Element element, ComponentModelFactory factory, Set<String> partFileNames, List<String> filePaths) {
        Project project = factory.getProject();
        if (project != null && ProjectGroups.isBaseGroup(project.getBaseProjectsGroup())) {
            Element popupElement = DomUtil.getChild(element, POPUP_TAG);
            // Without a popup element the button loads with no child.
            if (popupElement == null)
                return;

            List<Element> widgets = DomUtil.getChildren(popupElement);
            // Extra widgets are dropped. A popup holding three widgets loads only the first, so
            // the other two are missing on the next save.
            if (widgets.size() > 1) {
                log.warn("PopupButton " + POPUP_TAG + " element has more than one child. Only first will be loaded");
            }
            if (!widgets.isEmpty()) {
                Element child = widgets.get(0);
                ComponentModel childModel = factory.createModel(child.getLocalName());
                childComponents.add(childModel);
                // The child is linked into the tree before its own fromXml runs.
                childModel.setParent(this);

                childModel.fromXml(child, factory, partFileNames);

            }
        } else {
            super.createChildrenFromXml(element, factory, partFileNames, filePaths);
        }
    }

    @Override
    protected Element _toXml(Element parent, App app) {
        Project project = app.getService(Project.class);
        if (project != null && ProjectGroups.isBaseGroup(project.getBaseProjectsGroup())) {
            Element buttonElement = appendChild(parent, app);
            if (!Strings.isNullOrEmpty(componentId))
                buttonElement.setAttribute("id", componentId);

            for (ComponentProperty prop : properties.keySet())
                prop.toXml(buttonElement, properties.get(prop), this, app);

            // The popup element is only written when there are children, so an empty button saves
            // without it.
            if (!childComponents.isEmpty()) {
                Element popupElement = DomUtil.appendChild(buttonElement, POPUP_TAG);
                for (ComponentModel child : childComponents)
                    child.toXml(popupElement, app);
            }

            addIndexAttribute(buttonElement, app);
            return buttonElement;
        }
        return super._toXml(parent, app);
    }
}
