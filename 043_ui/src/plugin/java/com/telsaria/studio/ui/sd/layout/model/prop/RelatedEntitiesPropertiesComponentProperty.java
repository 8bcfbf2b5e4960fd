/*
 * Edits the property sub-tags of a RelatedEntities component as one RelatedEntitiesProperties
 * value. The editor comes from UiDesignerAdapter, and the property shows an icon in the info bar.
 * Reading hands the whole element to RelatedEntitiesProperties.fromXml. Writing first deletes
 * every existing property sub-tag, then lets the value write its own.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities;
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperties;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RelatedEntitiesPropertiesComponentProperty extends InfoBarObjectComponentProperty {
    /**
     * This is the same text as the property name passed to super. It names the sub-tags that are
     * deleted before each write and is reported by usedXmlTags.
     */
    private static final String TAG = "property";

    public RelatedEntitiesPropertiesComponentProperty() {
        super("property", null, RelatedEntities.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator navigator) {
        // The editor is taken from the adapter instance that belongs to the screen's project.
        return UiDesignerAdapter.getInstance(screen.getProject()).createRelatedEntitiesPropertiesEditor(component, screen);
    }

    @Override
    public Object getValue(Component component) {
        return ((RelatedEntities) component).getProperties();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((RelatedEntities) component).setProperties((RelatedEntitiesProperties) value);
    }

    @Override
    public RelatedEntitiesProperties fromXml(XmlTag xml) {
        // A null element gives null rather than an empty properties value.
        if (xml == null)
            return null;
        RelatedEntitiesProperties properties = new RelatedEntitiesProperties();
        properties.fromXml(xml);
        return properties;
    }

    @Override
    protected void _toXml(XmlTag element, Object value) {
        // Every old property tag is removed first, so rewriting the value does not duplicate
        // entries. The value's toXml then adds the current set.
        XmlTag[] tags = element.findSubTags(TAG);
        for (XmlTag tag : tags) {
            tag.delete();
        }

        ((RelatedEntitiesProperties) value).toXml(element);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(TAG);
    }

    @NotNull
    @Override
    public String getInfoBarIcon() {
        // Path of the icon resource shown for this property in the info bar.
        return "img/canvas/quick-action-p.svg";
    }
}
