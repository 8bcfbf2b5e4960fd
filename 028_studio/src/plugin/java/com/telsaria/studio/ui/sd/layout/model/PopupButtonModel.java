/*
 * Maps a popupButton XML element to a component model and back. When reading, it takes children
 * only from the nested popup element and keeps just that element's first sub-tag. When writing, it
 * emits the id, then the ordered properties, then a newly created popup element holding the
 * children, and finally the index attribute.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@ForComponent(classes = {PopupButton.class}, name = "popupButton")
public class PopupButtonModel extends ComponentModel{

    public static final String POPUP_TAG = "popup";

    private Logger log = Logger.getInstance(getClass());

    @Override
    protected void createChildrenFromXml(XmlTag tag, ComponentModelFactory modelFactory,
                                         Set<String> ignoredProperties, List<String> knownChildNames) {
        // A popupButton with no popup sub-tag gets no children at all, and this also happens
        // without a warning.
        XmlTag popup = tag.findFirstSubTag(POPUP_TAG);
        if (popup == null) {
            return;
        }
        XmlTag[] subTags = popup.getSubTags();
        // For example, a popup with three sub-tags logs one warning and loads only the first. The
        // other two never enter childComponents, so processPropertiesAndChildren does not write
        // them back. An empty popup adds nothing.
        if (subTags.length > 1) {
            log.warn("PopupButton popup element has more than one child. Only first will be loaded");
        }
        if (subTags.length >= 1) {
            XmlTag child = subTags[0];
            // The child is created, added and given its parent before fromXml fills it in;
            // RootWindowModel uses the same order.
            ComponentModel childComponent = modelFactory._createModel(child);
            childComponents.add(childComponent);
            childComponent.setParent(this);
            childComponent.fromXml(child, modelFactory, ignoredProperties);
        }
    }

    @Override
    @NotNull
    protected XmlTag _toXml(XmlTag parentElement) {
        XmlTag thisElement = appendChild(parentElement);
        // The id attribute is written only when componentId is neither null nor empty.
        if (!Strings.isNullOrEmpty(componentId)) {
            thisElement.setAttribute("id", componentId);
        }
        processPropertiesAndChildren(thisElement);
        // The index attribute is added after the properties and the popup children have been
        // written.
        addIndexAttribute(thisElement);
        return thisElement;
    }

    @Override
    public void processPropertiesAndChildren(XmlTag thisElement) {
        for (ComponentProperty prop : getOrderedPropertyKeys()) {
            propertyToXml(thisElement, prop);
        }
        // The popup wrapper is created only when there is at least one child, so a childless model
        // writes no empty popup element.
        if (!childComponents.isEmpty()) {
            XmlTag popupElement = CubaXmlUtil.addSubTag(thisElement, null, POPUP_TAG);
            for (ComponentModel child : childComponents) {
                child.toXml(popupElement);
            }
        }
    }
}
