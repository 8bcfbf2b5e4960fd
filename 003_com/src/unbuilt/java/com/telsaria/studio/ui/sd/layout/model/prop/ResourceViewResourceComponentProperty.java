package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.ResourceView;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * Binds the resource shown by a ResourceView to the package's own Resource value type (not
 * Vaadin's) and to XML. fromXml takes the tag of the element's single child as the resource kind
 * and has a new Resource read that child; usedXmlTags lists the five such tags. setValue applies
 * only Resource or null values. After a change to an ImageDatasourcePropertyComponentProperty, the
 * field is marked for repaint.
 */
public class ResourceViewResourceComponentProperty extends ComponentProperty {

    public ResourceViewResourceComponentProperty() {
        super("resource", Type.OBJECT, null, ResourceView.class);
    }

    @Override
    public Resource getValue(Component screenComponent) {

        ResourceView resourceViewComponent = (ResourceView) screenComponent;
        
        return resourceViewComponent.getResource();
    }

    @Override
    public void setValue(Component screenComponent, Object value) {

        ResourceView resourceViewComponent = (ResourceView) screenComponent;

        // Values of any other type are ignored and the view keeps its current resource.
        if (value instanceof Resource) {
        	resourceViewComponent.setResource((Resource) value);
        }
        else if (value == null) {
        	resourceViewComponent.setResource(null);
        }
    }

    @Override
    public Resource fromXml(Element e) {
        if (e == null)
            return null;

        List<Element> resourceChildren = DomUtil.getChildren(e);
        // Exactly one child is required; zero or several children give null.
        if (resourceChildren.size() == 1) {
            Element element = resourceChildren.get(0);
            // The child's tag names the kind, so an element holding a single url child yields a
            // Resource built with "url" before it reads that child.
            Resource resource = new Resource(element.getTagName()) ;
            resource.fromXml(element);
            return resource;
        }
        return null;
    }

    /**
     * Writing is left entirely to the value, which must be a Resource; no existing children are
     * removed here first.
     */
    @Override
    protected void _toXml(Element element, Object value, App app) {
        ((Resource) value).toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("url", "file", "classpath", "theme", "relativePath");
    }

    @Override
    public void otherPropertyChanged(ComponentProperty property, Object value,
            Field field, Component component, Screen screen) {
        super.otherPropertyChanged(property, value, field, component, screen);
        // markAsDirtyRecursive asks Vaadin to repaint the field and its children, so the editor
        // reflects the datasource change after the base handling has run.
        if(property instanceof ImageDatasourcePropertyComponentProperty) {
        	field.markAsDirtyRecursive();
        }
    }
}
