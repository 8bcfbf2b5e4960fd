/*
 * Binds the "property" conditions of a Filter component: they are read from and written to the
 * component, parsed from a screen XML tag, written back, and edited through a condition editor.
 * Writing deletes each existing "property" child of the target tag before the condition serialises
 * itself, so the previous children are replaced rather than added to.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FilterPropertyConditionEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertyCondition;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

public class FilterPropertyComponentProperty extends ObjectComponentProperty {
    /**
     * Used as the property name, the child-tag name deleted on write, and the single entry of
     * usedXmlTags.
     */
    private static final String TAG = "property";

    public FilterPropertyComponentProperty() {
        super(TAG, null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator navigator) {
        // The editor receives a LocMessageEditor for the screen's project. Its screen and
        // component are set before it is returned.
        FilterPropertyConditionEditor filterPropertyConditionEditor = new FilterPropertyConditionEditor(new LocMessageEditor(screen.getProject()));
        filterPropertyConditionEditor.setScreen(screen);
        filterPropertyConditionEditor.setComponent(component);
        return filterPropertyConditionEditor;
    }

    @Override
    public FilterPropertyCondition getValue(Component component) {
        return ((Filter)component).getPropertyConditions();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter) component).setPropertyConditions((FilterPropertyCondition)value);
    }

    @Override
    public FilterPropertyCondition fromXml(XmlTag value) {
        // A null tag yields null rather than an empty condition.
        if (value == null)
            return null;

        FilterPropertyCondition filterPropertyCondition = new FilterPropertyCondition();
        // The whole given tag goes to the condition's parser, not a "property" child of it.
        filterPropertyCondition.fromXml(value);
        return filterPropertyCondition;
    }

    @Override
    protected void _toXml(XmlTag value, Object object) {
        // Old "property" children are removed first. The object must be a FilterPropertyCondition,
        // or the cast throws ClassCastException.
        XmlTag[] conditions = value.findSubTags(TAG);
        for (XmlTag condition : conditions) {
            condition.delete();
        }
        ((FilterPropertyCondition)object).toXml(value);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
