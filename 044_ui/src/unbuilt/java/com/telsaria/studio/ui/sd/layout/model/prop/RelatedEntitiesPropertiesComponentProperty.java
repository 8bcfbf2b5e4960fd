/*
 * Connects the properties of a RelatedEntities component to its layout XML and to a
 * RelatedEntitiesPropertiesEditor. The word "property" is both the property name and the name of
 * the child tags the value is stored in. Loading hands the whole root tag to
 * RelatedEntitiesProperties. Saving first deletes every "property" child of root and then has the
 * value write itself there.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.RelatedEntitiesPropertiesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperties;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

public class RelatedEntitiesPropertiesComponentProperty extends ObjectComponentProperty {
    private static final String TAG = "property";

    public RelatedEntitiesPropertiesComponentProperty() {
        super(TAG, null, RelatedEntities.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        RelatedEntitiesPropertiesEditor ed = new RelatedEntitiesPropertiesEditor(screen.getProject());
        ed.setScreen(screen);
        // The editor receives both the screen and the component being edited.
        ed.setComponent(component);

        return ed;
    }

    @Override
    public Object getValue(Component component) {
        // Casts without checking, so only RelatedEntities components are accepted.
        return ((RelatedEntities) component).getProperties();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((RelatedEntities) component).setProperties((RelatedEntitiesProperties) value);
    }

    @Override
    public RelatedEntitiesProperties fromXml(XmlTag root) {
        // The root itself is parsed rather than a child, so any non-null root yields a value, even
        // one with no "property" tags.
        if (root != null) {
            RelatedEntitiesProperties props = new RelatedEntitiesProperties();
            props.fromXml(root);
            return props;
        }

        return null;
    }

    @Override
    protected void _toXml(XmlTag root, Object value) {
        XmlTag[] subTags = root.findSubTags(TAG);
        for (XmlTag tag : subTags) {
            tag.delete();
        }

        ((RelatedEntitiesProperties) value).toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
