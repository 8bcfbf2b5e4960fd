/*
 * Handles the object-valued "dsAlias" property of HasDsAlias components, whose value is a
 * DsAliasesValue read from and written to the component directly. XML parsing works on the
 * component element itself. Writing first strips existing "dsAlias" children and then lets the
 * value append its own. Editing goes through a DsAliasEditor bound to both the screen and the
 * component.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.HasDsAlias;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.DsAliasEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsAliasesValue;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class DsAliasesComponentProperty extends ObjectComponentProperty {

    private static final String TAG = "dsAlias";

    public DsAliasesComponentProperty() {
        super(TAG, null, HasDsAlias.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        DsAliasEditor editor = new DsAliasEditor(app);
        editor.setScreen(screen);
        editor.setComponent(component);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        return ((HasDsAlias) component).getDsAliases();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        ((HasDsAlias) component).setDsAliases((DsAliasesValue) value);
    }

    @Override
    public DsAliasesValue fromXml(Element element) {
        // Returns null only for a missing element; any other element yields a value, even when it
        // has no "dsAlias" children.
        if (element == null) {
            return null;
        }
        DsAliasesValue value = new DsAliasesValue();
        value.fromXml(element);
        return value;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Old "dsAlias" children are removed first, so writing the property twice does not leave
        // duplicate entries.
        for (Element el : DomUtil.getChildren(element, "dsAlias")) {
            element.removeChild(el);
        }
        DsAliasesValue dsAliasesValue = (DsAliasesValue) value;
        // The cast requires the value to be a DsAliasesValue.
        dsAliasesValue.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(TAG);
    }
}
