/*
 * Edits the custom conditions of a filter component as one FilterCustomCondition object stored
 * under "custom" child elements. createHandler builds a FilterCustomConditionEditor around the app
 * and its LocMessageEditor bean. The value is read and written directly on the Filter, parsed from
 * the element on load, and rewritten into it on save.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FilterCustomConditionEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterCustomCondition;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class FilterCustomComponentProperty extends ObjectComponentProperty {

    private static final String TAG = "custom";

    public FilterCustomComponentProperty() {
        super(TAG, null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        LocMessageEditor messageEditor = app.getBean(LocMessageEditor.class);
        FilterCustomConditionEditor editor = new FilterCustomConditionEditor(app, messageEditor);
        editor.setScreen(screen);
        editor.setComponent(component);
        return editor;
    }

    @Override
    public FilterCustomCondition getValue(Component component) {
        // Casts without a check; the constructor passes Filter.class as the component class.
        return ((Filter) component).getCustomConditions();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter) component).setCustomConditions((FilterCustomCondition) value);
    }

    @Override
    public FilterCustomCondition fromXml(Element element) {
        // A missing element yields no condition rather than an empty one.
        if (element == null) {
            return null;
        }
        FilterCustomCondition customCondition = new FilterCustomCondition();
        customCondition.fromXml(element);
        return customCondition;
    }

    @Override
    protected void _toXml(Element element, Object object, App app) {
        // Only the "custom" children are removed, so other children of the element stay in place
        // before the condition writes its own.
        List<Element> customChildren = DomUtil.getChildren(element, TAG);
        for (Element customChild : customChildren) {
            element.removeChild(customChild);
        }
        FilterCustomCondition customCondition = (FilterCustomCondition) object;
        customCondition.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
