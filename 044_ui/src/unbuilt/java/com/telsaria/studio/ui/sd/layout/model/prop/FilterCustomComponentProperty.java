/*
 * Binds the "custom" condition of a Filter component to the layout model: it is read from and
 * written to the component, parsed from a screen XML tag, written back, and edited through a
 * condition editor handler. When writing, each existing "custom" child of the target tag is
 * deleted before the condition serialises itself into that tag, so saving again does not leave the
 * old children beside the new ones.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FilterCustomConditionEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterCustomCondition;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

public class FilterCustomComponentProperty extends ObjectComponentProperty {
    /**
     * Serves as the property name given to the base class, the child-tag name deleted in _toXml,
     * and the only entry returned by usedXmlTags.
     */
    private final static String TAG = "custom";

    public FilterCustomComponentProperty() {
        super(TAG, null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator navigator) {
        // The editor is built around a LocMessageEditor for the screen's project. Screen and
        // component are set on it after construction, before it is returned as the handler.
        FilterCustomConditionEditor filterCustomConditionEditor = new FilterCustomConditionEditor(new LocMessageEditor(screen.getProject()));
        filterCustomConditionEditor.setScreen(screen);
        filterCustomConditionEditor.setComponent(component);
        return filterCustomConditionEditor;
    }

    @Override
    public FilterCustomCondition getValue(Component component) {
        // The cast assumes a Filter, the component class passed to the constructor.
        return ((Filter)component).getCustomConditions();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter) component).setCustomConditions((FilterCustomCondition)value);
    }

    @Override
    public FilterCustomCondition fromXml(XmlTag value) {
        // A missing tag gives null, not an empty condition.
        if (value == null)
            return null;

        FilterCustomCondition filterCustomCondition = new FilterCustomCondition();
        // The whole given tag is passed to the condition's parser, not a "custom" child of it.
        filterCustomCondition.fromXml(value);
        return filterCustomCondition;
    }

    @Override
    protected void _toXml(XmlTag value, Object object) {
        // Old "custom" children are removed first. The object must be a FilterCustomCondition, or
        // the cast below throws ClassCastException.
        XmlTag[] conditions = value.findSubTags(TAG);
        for (XmlTag condition : conditions) {
            condition.delete();
        }
        ((FilterCustomCondition)object).toXml(value);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
