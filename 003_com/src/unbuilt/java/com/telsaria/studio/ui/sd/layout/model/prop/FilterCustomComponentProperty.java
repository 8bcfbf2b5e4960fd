/*
 * Edits the "custom" conditions of a Filter as an object property. createHandler builds an editor,
 * getValue and setValue use the Filter's custom-condition accessors, and fromXml and _toXml
 * convert a FilterCustomCondition to and from the filter's XML element.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.NavigationListener;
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
        super("custom", null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component c, App app, Screen screen, NavigationListener listener) {
        // Each call builds a new editor with a LocMessageEditor from the app; the navigation
        // listener is not passed to it.
        FilterCustomConditionEditor editor = new FilterCustomConditionEditor(app, app.getInstance(LocMessageEditor.class));
        editor.setScreen(screen);
        editor.setComponent(c);
        return editor;
    }

    @Override
    public FilterCustomCondition getValue(Component component) {
        // The component must be a Filter, or the cast fails.
        return ((Filter) component).getCustomConditions();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter) component).setCustomConditions((FilterCustomCondition) value);
    }

    @Override
    public FilterCustomCondition fromXml(Element xmlEl) {
        // A null element gives no value; otherwise the whole filter element is handed to
        // FilterCustomCondition to read.
        if (xmlEl == null)
            return null;

        FilterCustomCondition value = new FilterCustomCondition();
        value.fromXml(xmlEl);
        return value;
    }

    @Override
    protected void _toXml(Element xmlEl, Object value, App app) {
        // Only "custom" children are removed before writing, so children written by the other
        // filter properties stay in place.
        for (Element child : DomUtil.getChildren(xmlEl, TAG)) {
            xmlEl.removeChild(child);
        }
        ((FilterCustomCondition) value).toXml(xmlEl, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // Lists the tag that _toXml clears and that FilterCustomCondition writes.
        return Arrays.asList("custom");
    }
}
