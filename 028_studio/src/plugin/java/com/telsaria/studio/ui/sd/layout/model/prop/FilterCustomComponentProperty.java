/*
 * Binds the custom conditions of a Filter to XML and to the editor built by UiDesignerAdapter.
 * getValue and setValue call the Filter's own accessors, and fromXml wraps the given tag in a
 * FilterCustomCondition. _toXml removes earlier custom children before the condition writes
 * itself.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterCustomCondition;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

public class FilterCustomComponentProperty extends InfoBarObjectComponentProperty {
    /**
     * The same name serves as the child tag removed on write and as the only entry in usedXmlTags.
     */
    private static final String TAG = "custom";

    public FilterCustomComponentProperty() {
        super("custom", null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component c, Screen xmlScreen, CodeNavigator codeNavigator) {
        // The code navigator is not passed on to this editor.
        return UiDesignerAdapter.getInstance(xmlScreen.getProject())
                .createFilterCustomConditionEditor(c, xmlScreen);
    }

    @Override
    public FilterCustomCondition getValue(Component component) {
        // The component must be a Filter; the cast throws ClassCastException otherwise.
        return ((Filter) component).getCustomConditions();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter) component).setCustomConditions((FilterCustomCondition) value);
    }

    @Override
    public FilterCustomCondition fromXml(XmlTag tag) {
        if (tag == null) {
            return null;
        }
        FilterCustomCondition filterCustomCondition = new FilterCustomCondition();
        filterCustomCondition.fromXml(tag);
        return filterCustomCondition;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Only direct children named custom are deleted; other children of the tag stay as they
        // are.
        for (XmlTag subTag : tag.findSubTags(TAG)) {
            subTag.delete();
        }
        FilterCustomCondition conditions = (FilterCustomCondition) value;
        conditions.toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
