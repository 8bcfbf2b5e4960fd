/*
 * Binds the "resource" property of a ResourceView to the layout XML and to the designer's property
 * editor. fromXml reads exactly one child tag and uses its local name to choose the Resource kind.
 * _toXml hands the Resource to its own toXml. findObjectValueTag locates the existing child by
 * trying the known tag names in order. createHandler obtains the editor from the project's
 * UiDesignerAdapter.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.ResourceView;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.Resource;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResourceViewResourceComponentProperty extends ObjectComponentProperty {

    public ResourceViewResourceComponentProperty() {
        super("resource", null, ResourceView.class);
    }

    @Override
    public Resource getValue(Component component) {
        ResourceView view = (ResourceView) component;
        return view.getResource();
    }

    @Override
    public void setValue(Component component, Object newValue) {
        ResourceView view = (ResourceView) component;
        // A value that is neither a Resource nor null is ignored, and the view keeps its current
        // resource.
        if (newValue instanceof Resource) {
            Resource resource = (Resource) newValue;
            view.setResource(resource);
        } else if (newValue == null) {
            view.setResource(null);
        }
    }

    @Override
    public Resource fromXml(XmlTag xmlTag){
        if (xmlTag == null) {
            return null;
        }
        XmlTag[] subTags = xmlTag.getSubTags();
        // Zero children and several children both read as null, so a tag that holds both a url
        // child and a file child has no resource.
        if (subTags.length == 1) {
            XmlTag resourceTag = subTags[0];
            // The child's local name, such as "theme", goes to the Resource constructor before the
            // child's content is read into it.
            Resource resource = new Resource(resourceTag.getLocalName());
            resource.fromXml(resourceTag);
            return resource;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object newValue) {
        Resource resource = (Resource) newValue;
        resource.toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("url", "file", "classpath", "theme", "relativePath");
    }

    @Nullable
    @Override
    protected XmlTag findObjectValueTag(@NotNull XmlTag xmlTag, @NotNull ValueModel newValue) {
        // The search follows the order of usedXmlTags, so when url and file children both exist
        // the url tag is returned.
        for (String tag : usedXmlTags()) {
            XmlTag target = xmlTag.findFirstSubTag(tag);
            if (target != null) {
                return target;
            }
        }
        return null;
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator navigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createResourceEditor(screen);
    }
}
