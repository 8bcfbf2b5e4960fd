/*
 * Edits a Filter's custom conditions, kept in custom sub-tags of the filter element. The editor
 * comes from UiDesignerAdapter for the screen's project. getValue and setValue move one
 * FilterCustomCondition to and from the Filter component. fromXml builds that object from the
 * filter element, and _toXml deletes the old custom tags before letting the object write itself.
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

import java.util.Collections;
import java.util.List;

public class FilterCustomComponentProperty extends InfoBarObjectComponentProperty {

    private static final String TAG = "custom";

    public FilterCustomComponentProperty() {
        super(TAG, null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen context, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(context.getProject())
                .createFilterCustomConditionEditor(component, context);
    }

    @Override
    public FilterCustomCondition getValue(Component component) {
        return ((Filter) component).getCustomConditions();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter) component).setCustomConditions((FilterCustomCondition) value);
    }

    @Override
    public FilterCustomCondition fromXml(XmlTag xml) {
        // A missing element gives null rather than an empty condition.
        if (xml == null) {
            return null;
        }

        FilterCustomCondition customCondition = new FilterCustomCondition();
        // The whole filter element is passed, not a custom sub-tag; FilterCustomCondition reads
        // its tags from there.
        customCondition.fromXml(xml);

        return customCondition;
    }

    protected void _toXml(XmlTag xml, Object value) {
        // All custom tags are deleted first, so writing the condition again never duplicates them.
        // value must be a non-null FilterCustomCondition, or the cast or call fails.
        XmlTag[] existed = xml.findSubTags(TAG);
        for (XmlTag subTag : existed) {
            subTag.delete();
        }
        ((FilterCustomCondition) value).toXml(xml);
    }

    @Override
    public List<String> usedXmlTags() {
        // Marks the custom sub-tags as handled by this property.
        return Collections.singletonList(TAG);
    }
}
