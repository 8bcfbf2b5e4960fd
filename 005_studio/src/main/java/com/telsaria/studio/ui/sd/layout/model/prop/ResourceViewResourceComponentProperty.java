/*
 * Handles the resource of a ResourceView, which the XML stores as a single child element whose tag
 * names the resource kind. fromXml builds a Resource from that child, and _toXml lets the Resource
 * write itself. A change to an image datasource property marks the editing field dirty so that it
 * repaints.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.ResourceView;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class ResourceViewResourceComponentProperty extends ComponentProperty {

    public ResourceViewResourceComponentProperty() {
        super("resource", Type.OBJECT, null, ResourceView.class);
    }

    @Override
    public Resource getValue(Component component) {
        return ((ResourceView) component).getResource();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ResourceView resourceView = (ResourceView) component;
        // Values that are neither a Resource nor null are ignored, and the current resource stays.
        if (value instanceof Resource) {
            resourceView.setResource((Resource) value);
        } else if (value == null) {
            resourceView.setResource(null);
        }
    }

    @Override
    public Resource fromXml(Element element) {
        if (element == null)
            return null;

        List<Element> children = DomUtil.getChildren(element);
        // Exactly one child is required, so no child or several children give null.
        if (children.size() == 1) {
            Element resourceEl = children.get(0);
            // The child's tag name, such as url or theme, is passed to Resource as its kind.
            Resource value = new Resource(resourceEl.getTagName());
            value.fromXml(resourceEl);
            return value;
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        Resource resource = (Resource) value;
        resource.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // Lists the child tags that this property owns in the component's XML.
        return Arrays.asList("url", "file", "classpath", "theme", "relativePath");
    }

    @Override
    public void otherPropertyChanged(ComponentProperty otherProperty, Object value, Field field, Component component, Screen screen) {
        super.otherPropertyChanged(otherProperty, value, field, component, screen);
        // After the inherited handling, a change to an ImageDatasourcePropertyComponentProperty
        // makes the field and its children repaint.
        if (otherProperty instanceof ImageDatasourcePropertyComponentProperty) {
            field.markAsDirtyRecursive();
        }
    }
}
