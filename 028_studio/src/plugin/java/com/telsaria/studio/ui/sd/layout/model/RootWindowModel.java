/*
 * Models the window root element. When reading, it accepts only the sub-tags named in its fixed
 * list that the caller has not already marked as known. When the parent is itself a window tag,
 * writing builds a new tag from the properties, copies over the parent's children outside that
 * list, and then appends the model's children. Any other parent uses ordinary _toXml
 * serialization.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.psi.xml.XmlTag;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

@ForComponent(classes = {RootWindow.class}, name = "window")
public class RootWindowModel extends ComponentModel {

    // These are the child tags this model manages. The list both filters which children are read
    // and decides which existing children are regenerated rather than copied on write.
    private static final List<String> KNOWN_CHILD_TAG_NAMES = Arrays.asList(
            "data", "dsContext", "timers", "actions",
            "dialogMode", "layout", "facets");

    @Override
    protected void createChildrenFromXml(XmlTag tag, ComponentModelFactory modelFactory,
                                         Set<String> ignoredProperties, List<String> knownChildNames) {
        for (XmlTag childTag : tag.getSubTags()) {
            final String localName = childTag.getLocalName();
            // For example, a layout sub-tag is loaded unless knownChildNames already contains
            // layout, and a sub-tag named anything outside the list is skipped.
            if (!knownChildNames.contains(localName) && KNOWN_CHILD_TAG_NAMES.contains(localName)) {
                ComponentModel childComponent = modelFactory._createModel(childTag);
                childComponents.add(childComponent);
                childComponent.setParent(this);
                childComponent.fromXml(childTag, modelFactory, ignoredProperties);
            }
        }
    }

    @Nullable
    @Override
    public XmlTag toXml(XmlTag parentElement) {
        if (!getXmlName().equals(parentElement.getLocalName())) {
            // Parent is not a window tag: regular serialization
            return _toXml(parentElement);
        }

        // Parent is an existing window tag: rebuild it, keeping child tags not managed by this model
        XmlTag componentXml = parentElement.createChildTag(getQualifiedName(), Strings.isNullOrEmpty(namespaceUri) ? null : namespaceUri, null, false);
        for (ComponentProperty prop : getOrderedPropertyKeys()) {
            propertyToXml(componentXml, prop);
        }
        XmlTag[] otherChildTags = parentElement.getSubTags();
        for (XmlTag otherChild : otherChildTags) {
            final String localName = otherChild.getLocalName();
            // Unmanaged children, such as any tag not in the list, are copied and placed ahead of
            // the regenerated managed children. Managed tags like layout are dropped here and
            // rebuilt from childComponents.
            if (!KNOWN_CHILD_TAG_NAMES.contains(localName)) {
                componentXml.addSubTag((XmlTag) otherChild.copy(), false);
            }
        }
        for (ComponentModel child : childComponents) {
            child.toXml(componentXml);
        }

        return componentXml;
    }
}
