/*
 * Stores the resource of a ResourceView, kept in XML as a single child tag whose local name is
 * passed to the Resource. Reading and writing the component go through a cast to ResourceView.
 * Changes to an ImageDatasourcePropertyComponentProperty force the field to repaint.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.ResourceView;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.Arrays;
import java.util.List;

public class ResourceViewResourceComponentProperty extends com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty {
    public ResourceViewResourceComponentProperty() {
        super("resource", Type.OBJECT, null, ResourceView.class);
    }

    @Override
    public Resource getValue(Component component) {
        ResourceView view = (ResourceView) component;

        return view.getResource();
    }

    @Override
    public void setValue(Component component, Object value) {
        ResourceView view = (ResourceView) component;
        // Only a Resource or null changes the view; any other value is ignored.
        if (value instanceof Resource) {
            view.setResource((Resource) value);
        } else if (value == null) {
            view.setResource(null);
        }
    }

    @Override
    public Resource fromXml(XmlTag root) {
        if (root == null) {
            return null;
        }

        XmlTag[] subTags = root.getSubTags();
        // Exactly one child is needed: with none, or with several such as url plus file, the
        // result is null.
        if (subTags.length == 1) {
            XmlTag tag = subTags[0];
            // The child's local name, such as "file", goes to the Resource constructor before the
            // tag's contents are read.
            Resource resource = new Resource(tag.getLocalName());
            resource.fromXml(tag);

            return resource;
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        Resource resource = (Resource) value;
        resource.toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("url", "file", "classpath", "theme", "relativePath");
    }

    @Override
    public void otherPropertyChanged(ComponentProperty property, Object value, Field field, Component component, Screen screen) {
        super.otherPropertyChanged(property, value, field, component, screen);

        if (property instanceof ImageDatasourcePropertyComponentProperty) {
            // Vaadin's markAsDirtyRecursive marks the field and its children for repaint, so the
            // field shows the effect of the other property's change.
            field.markAsDirtyRecursive();
        }
    }
}
