/*
 * Edits a Filter's property conditions, kept in property sub-tags of the filter element. The
 * editor comes from UiDesignerAdapter for the screen's project. getValue and setValue move one
 * FilterPropertyCondition to and from the Filter component. fromXml builds that object from the
 * filter element, and _toXml deletes the old property tags before letting the object write itself.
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

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FilterPropertyComponentProperty extends InfoBarObjectComponentProperty {

    private static final String TAG = "property";

    public FilterPropertyComponentProperty() {
        super(TAG, null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen context, CodeNavigator codeNavigator) {
        // This editor factory takes context before component, the reverse of the other filter
        // editors here.
        return UiDesignerAdapter.getInstance(context.getProject())
                .createFilterPropertyConditionEditor(context, component);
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
    public FilterPropertyCondition fromXml(XmlTag xml) {
        // A missing element gives null rather than an empty condition.
        if (xml == null) {
            return null;
        }

        FilterPropertyCondition propertyCondition = new FilterPropertyCondition();
        // The whole filter element is passed, not a property sub-tag; FilterPropertyCondition
        // reads its tags from there.
        propertyCondition.fromXml(xml);

        return propertyCondition;
    }

    protected void _toXml(XmlTag xml, Object value) {
        // All property tags are deleted first, so rewriting never duplicates them. value must be a
        // non-null FilterPropertyCondition, or the cast or call fails.
        XmlTag[] existed = xml.findSubTags(TAG);
        for (XmlTag subTag : existed) {
            subTag.delete();
        }
        ((FilterPropertyCondition) value).toXml(xml);
    }

    @Override
    public @NotNull String getInfoBarIcon() {
        // Resource path of the icon shown for this property in the info bar.
        return "img/canvas/quick-action-p.svg";
    }

    @Override
    public List<String> usedXmlTags() {
        // Marks the property sub-tags as handled by this property.
        return Collections.singletonList(TAG);
    }

}
