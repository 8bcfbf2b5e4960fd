/*
 * Reads and writes a popup button whose XML layout depends on the project's platform version. When
 * platform_6_7_plus holds, child components sit inside a "popup" wrapper element. Reading loads
 * only the first child of that wrapper, and writing emits the id, all properties, then the
 * children inside a new wrapper. Otherwise both directions use the inherited ComponentModel
 * handling. Reading gets the project from the factory and writing gets it from the app's bean
 * lookup, so both must give the same project for a round trip to keep one format.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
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

    private Logger log = LoggerFactory.getLogger(getClass());

    @Override
    protected void createChildrenFromXml(Element element, ComponentModelFactory factory, Set<String> componentIds, List<String> tagsUsedByProperties) {
        // A null project falls through to the inherited child handling.
        Project project = factory.getProject();
        if (project != null && BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup())) {
            Element popupEl = DomUtil.getChild(element, POPUP_TAG);
            // With no popup element the button gets no children, and in this branch
            // tagsUsedByProperties is not used.
            if (popupEl == null) return;
            List<Element> childElements = DomUtil.getChildren(popupEl);
            // For example, a popup holding two components logs this warning and builds one child
            // model, so the next save writes a popup with only that child.
            if (childElements.size() > 1) {
                log.warn("PopupButton popup element has more than one child. Only first will be loaded");
            }
            if (!childElements.isEmpty()) {
                // The first child element is taken from the popup and attached to this button.
                Element childEl = childElements.get(0);
                ComponentModel childModel = factory.createModel(childEl.getLocalName());
                childComponents.add(childModel);
                childModel.setParent(this);
                // The parent is set before the child parses, the same order used by the other
                // container models.
                childModel.fromXml(childEl, factory, componentIds);
            }
        } else {
            super.createChildrenFromXml(element, factory, componentIds, tagsUsedByProperties);
        }
    }

    @Override
    protected Element _toXml(Element parentEl, App app) {
        Project project = app.getBeanOrNull(Project.class);
        if (project != null && BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup())) {
            Element element = appendChild(parentEl, app);
            if (!Strings.isNullOrEmpty(componentId))
                element.setAttribute("id", componentId);
            for (ComponentProperty property : properties.keySet()) {
                property.toXml(element, properties.get(property), this, app);
            }
            // No popup wrapper is written when there are no children, and reading that XML back
            // also leaves the button without children.
            if (!childComponents.isEmpty()) {
                Element popupEl = DomUtil.appendChild(element, POPUP_TAG);
                for (ComponentModel childComponent : childComponents) {
                    childComponent.toXml(popupEl, app);
                }
            }
            addIndexAttribute(element, app);
            return element;
        } else {
            return super._toXml(parentEl, app);
        }
    }
}
