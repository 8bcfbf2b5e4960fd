/*
 * Binds the properties condition of a Filter to XML and to its editor. The value lives in a single
 * properties child tag. fromXml reads from the first such child, while _toXml deletes all of them
 * and writes a new one only when the include value has text.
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

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FilterPropertiesComponentProperty extends InfoBarObjectComponentProperty {

    public static final String TAG = "properties";

    public FilterPropertiesComponentProperty() {
        super("properties", null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component c, Screen xmlScreen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(xmlScreen.getProject())
                .createFilterPropertiesConditionPropertyEditor(c, xmlScreen);
    }

    @Override
    public FilterPropertiesCondition fromXml(XmlTag tag) {
        if (tag == null) {
            return null;
        }
        // With no properties child the result is null; with several, only the first is read.
        XmlTag condition = tag.findFirstSubTag(TAG);
        if (condition != null) {
            FilterPropertiesCondition filterPropertyCondition = new FilterPropertiesCondition();
            filterPropertyCondition.fromXml(condition);
            return filterPropertyCondition;
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Because deletion comes first, an empty include leaves no properties child at all, which
        // clears the condition from the XML.
        for (XmlTag subTag : tag.findSubTags(TAG)) {
            subTag.delete();
        }
        FilterPropertiesCondition conditions = (FilterPropertiesCondition) value;
        // The include value is cast to String, so it must be a String or null; null and "" both
        // count as empty. Example: include "name" is written, while include "" writes nothing.
        if (!Strings.isNullOrEmpty((String) conditions.getPropertyValue("include"))) {
            conditions.toXml(tag);
        }
    }

    @Override
    public FilterPropertiesCondition getValue(Component component) {
        return ((Filter) component).getPropertiesCondition();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter) component).setPropertiesCondition(((FilterPropertiesCondition) value));
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }

    @Override
    public @NotNull String getInfoBarIcon() {
        return "img/canvas/quick-action-ps.svg";
    }
}
