/*
 * Edits a Filter's properties condition, kept in a single properties sub-tag of the filter
 * element. The editor comes from UiDesignerAdapter. fromXml parses only the first properties
 * sub-tag and returns null when there is none. _toXml removes every properties sub-tag and writes
 * the condition back only when its include value is non-empty. getValue and setValue move the
 * FilterPropertiesCondition to and from the Filter component.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertiesCondition;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FilterPropertiesComponentProperty extends InfoBarObjectComponentProperty {

    public static final String TAG = "properties";

    public FilterPropertiesComponentProperty() {
        super(TAG, null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen context, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(context.getProject())
                .createFilterPropertiesConditionPropertyEditor(component, context);
    }

    @Override
    public FilterPropertiesCondition fromXml(XmlTag xml) {
        if (xml == null) {
            return null;
        }

        // Only the first properties sub-tag is read; any further ones are ignored here, and _toXml
        // deletes them all.
        XmlTag propertiesTag = xml.findFirstSubTag(FilterPropertiesComponentProperty.TAG);
        if (propertiesTag != null) {
            FilterPropertiesCondition propertiesCondition = new FilterPropertiesCondition();
            // Unlike the custom and property conditions, this parses the sub-tag itself, not the
            // whole filter element.
            propertiesCondition.fromXml(propertiesTag);
            return propertiesCondition;
        }
        return null;
    }

    protected void _toXml(XmlTag xml, Object value) {
        // Old tags are removed before anything is written, so the element never has two properties
        // tags.
        XmlTag[] existed = xml.findSubTags(FilterPropertiesComponentProperty.TAG);
        for (XmlTag subTag : existed) {
            subTag.delete();
        }
        FilterPropertiesCondition propertiesCondition = (FilterPropertiesCondition) value;
        // include is cast to String. When it is null or empty, nothing is written and the deleted
        // tag stays gone; for example, clearing include in the editor removes the properties tag
        // from the descriptor.
        if (!Strings.isNullOrEmpty((String) propertiesCondition.getPropertyValue("include"))) {
            propertiesCondition.toXml(xml);
        }
    }

    @Override
    public FilterPropertiesCondition getValue(Component component) {
        return ((Filter) component).getPropertiesCondition();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter) component).setPropertiesCondition((FilterPropertiesCondition) value);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(TAG);
    }

    @Override
    public @NotNull String getInfoBarIcon() {
        // Resource path of the icon shown for this property in the info bar.
        return "img/canvas/quick-action-ps.svg";
    }
}
