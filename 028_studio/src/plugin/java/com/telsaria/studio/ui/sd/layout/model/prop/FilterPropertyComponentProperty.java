/*
 * Binds the property conditions of a Filter to XML and to the editor from UiDesignerAdapter. The
 * property name and the child tag name are both "property". fromXml hands the whole tag to a new
 * FilterPropertyCondition, and _toXml deletes the old property children before the condition
 * writes itself.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertyCondition;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FilterPropertyComponentProperty extends InfoBarObjectComponentProperty {
    private static final String TAG = "property";

    public FilterPropertyComponentProperty() {
        super(TAG, null, Filter.class);
    }


    @Override
    public ObjectPropertyHandler createHandler(Component c, Screen xmlScreen, CodeNavigator codeNavigator) {
        // This editor factory takes the screen before the component, the reverse order of the
        // other filter editors.
        return UiDesignerAdapter.getInstance(xmlScreen.getProject())
                .createFilterPropertyConditionEditor(xmlScreen, c);
    }

    @Override
    public FilterPropertyCondition getValue(Component component) {
        return ((Filter) component).getPropertyConditions();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter) component).setPropertyConditions((FilterPropertyCondition) value);
    }

    @Override
    public FilterPropertyCondition fromXml(XmlTag tag) {
        if (tag == null) {
            return null;
        }
        // The condition reads from the given tag itself, not from a property child of it.
        FilterPropertyCondition filterPropertyCondition = new FilterPropertyCondition();
        filterPropertyCondition.fromXml(tag);
        return (filterPropertyCondition);
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Only children named property are removed; children with other names are kept.
        for (XmlTag subTag : tag.findSubTags(TAG)) {
            subTag.delete();
        }
        // The value must be a non-null FilterPropertyCondition, or the cast or the toXml call
        // throws.
        FilterPropertyCondition condition = (FilterPropertyCondition) value;
        condition.toXml(tag);
    }

    @Override
    public @NotNull String getInfoBarIcon() {
        return "img/canvas/quick-action-p.svg";
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
