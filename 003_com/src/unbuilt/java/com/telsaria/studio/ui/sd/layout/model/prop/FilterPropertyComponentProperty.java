/*
 * Edits the "property" conditions of a Filter as an object property. createHandler builds an
 * editor, getValue and setValue use the Filter's property-condition accessors, and fromXml and
 * _toXml convert a FilterPropertyCondition to and from the filter's XML element.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FilterPropertyConditionEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertyCondition;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class FilterPropertyComponentProperty extends ObjectComponentProperty {

    private static final String TAG = "property";

    public FilterPropertyComponentProperty() {
        super("property", null, Filter.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component c, App app, Screen screen, NavigationListener listener) {
        // A new editor is built on each call with the app's LocMessageEditor, and the navigation
        // listener goes unused.
        FilterPropertyConditionEditor editor = new FilterPropertyConditionEditor(app, app.getInstance(LocMessageEditor.class));
        editor.setScreen(screen);
        editor.setComponent(c);
        return editor;
    }

    @Override
    public FilterPropertyCondition getValue(Component component) {
        // The component must be a Filter, or the cast fails.
        return ((Filter) component).getPropertyConditions();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((Filter) component).setPropertyConditions((FilterPropertyCondition) value);
    }

    @Override
    public FilterPropertyCondition fromXml(Element xmlEl) {
        // A null element yields null; otherwise the whole filter element is passed to
        // FilterPropertyCondition.fromXml.
        if (xmlEl == null)
            return null;

        FilterPropertyCondition value = new FilterPropertyCondition();
        value.fromXml(xmlEl);
        return value;
    }

    @Override
    protected void _toXml(Element xmlEl, Object value, App app) {
        // Only "property" children are removed before writing, leaving "custom" and "properties"
        // children untouched.
        for (Element child : DomUtil.getChildren(xmlEl, TAG)) {
            xmlEl.removeChild(child);
        }
        ((FilterPropertyCondition) value).toXml(xmlEl, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // Lists the tag that _toXml clears and rewrites.
        return Arrays.asList("property");
    }
}
