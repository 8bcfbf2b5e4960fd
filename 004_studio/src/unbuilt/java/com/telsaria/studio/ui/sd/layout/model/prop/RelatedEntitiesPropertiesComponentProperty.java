/*
 * Edits the properties object of a RelatedEntities component, which is stored in XML as child
 * elements named "property". createHandler builds an editor bound to the component and the screen.
 * getValue and setValue pass the RelatedEntitiesProperties object straight through. _toXml removes
 * the existing "property" children before the value writes its own, so saving twice does not
 * duplicate them.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.RelatedEntitiesPropertiesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperties;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class RelatedEntitiesPropertiesComponentProperty extends ObjectComponentProperty {

    private static final String TAG = "property";

    public RelatedEntitiesPropertiesComponentProperty() {
        // There is no default value, and the tag doubles as the property name.
        super(TAG, null, RelatedEntities.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, NavigationListener codeNavigator) {
        // Each call creates a new editor, built from the app's LocMessageEditor and Project beans.
        RelatedEntitiesPropertiesEditor editor = new RelatedEntitiesPropertiesEditor(app,
                app.getRequiredBean(LocMessageEditor.class), app.getRequiredBean(Project.class));
        editor.setComponent(component);
        editor.setScreen(screen);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        // The cast is unchecked, so a component that is not a RelatedEntities throws
        // ClassCastException.
        return ((RelatedEntities) component).getProperties();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((RelatedEntities) component).setProperties((RelatedEntitiesProperties) value);
    }

    @Override
    public RelatedEntitiesProperties fromXml(Element element) {
        // A missing element yields null instead of an empty properties object.
        if (element == null)
            return null;
        RelatedEntitiesProperties props = new RelatedEntitiesProperties();
        props.fromXml(element);
        return props;
    }

    @Override
    protected void _toXml(Element element, Object object, App app) {
        // The matching children are collected first and then removed one by one, so the rewritten
        // list replaces the old entries.
        List<Element> children = DomUtil.getChildren(element, TAG);
        for (Element child : children)
            element.removeChild(child);

        ((RelatedEntitiesProperties) object).toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // Reports the single tag this property owns inside the component element.
        return Arrays.asList(TAG);
    }
}
