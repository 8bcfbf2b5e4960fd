/*
 * Connects the related-entities settings of a RelatedEntities component to the layout editor and
 * to screen XML. Reads and writes go straight to the component's getProperties and setProperties.
 * fromXml builds a RelatedEntitiesProperties from the given element, and _toXml strips old
 * property children before the value writes itself.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.RelatedEntitiesPropertiesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperties;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class RelatedEntitiesPropertiesComponentProperty extends ObjectComponentProperty {

    /**
     * Serves as the property name given to the superclass, the child tag removed before writing,
     * and the only tag reported by usedXmlTags.
     */
    private static final String TAG = "property";

    public RelatedEntitiesPropertiesComponentProperty() {
        super(TAG, null, RelatedEntities.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        // A new editor is built on each call from beans looked up in the app, and it gets the
        // screen and component before it is returned.
        RelatedEntitiesPropertiesEditor editor =
                new RelatedEntitiesPropertiesEditor(app, app.getBean(LocMessageEditor.class), app.getBean(Project.class));
        editor.setScreen(screen);
        editor.setComponent(component);
        return editor;
    }

    @Override
    public Object getValue(Component component) {
        return ((RelatedEntities) component).getProperties();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((RelatedEntities) component).setProperties((RelatedEntitiesProperties) value);
    }

    @Override
    public RelatedEntitiesProperties fromXml(Element element) {
        // A null element yields null rather than an empty value.
        if (element == null)
            return null;

        RelatedEntitiesProperties value = new RelatedEntitiesProperties();
        value.fromXml(element);
        return value;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Existing property children are dropped first, so the value's toXml writes into an
        // element without stale entries.
        for (Element el : DomUtil.getChildren(element, TAG)) {
            element.removeChild(el);
        }
        RelatedEntitiesProperties properties = (RelatedEntitiesProperties) value;
        properties.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
