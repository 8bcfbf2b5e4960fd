/*
 * Handles the "custom" conditions of a Filter component as one FilterCustomCondition value. The
 * value is read and written straight through the Filter's accessors, parsed from the filter's XML
 * element and written back into it. It is edited through a FilterCustomConditionEditor. The single
 * TAG constant serves as both property name and XML tag, so usedXmlTags and the cleanup in _toXml
 * stay in step with it.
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

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class FilterCustomComponentProperty extends ObjectComponentProperty {
    private static final String TAG = "custom";

    public FilterCustomComponentProperty() {
        super(TAG, null, Filter.class);
    }

    /**
     * The editor is built here with the app and the LocMessageEditor bean and then given the
     * screen and component; the code navigator is not passed on.
     */
    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        FilterCustomConditionEditor editor = new FilterCustomConditionEditor(app, app.getBean(LocMessageEditor.class));
        editor.setScreen(screen);
        editor.setComponent(component);

        return editor;
    }

    /**
     * Casts directly to Filter, so only Filter components can be passed here.
     */
    @Override
    public FilterCustomCondition getValue(Component component) {
        return ((Filter)component).getCustomConditions();
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        ((Filter)component).setCustomConditions((FilterCustomCondition) value);
    }

    /**
     * The filter element itself is handed to FilterCustomCondition, which picks out its own parts;
     * a null element means no value.
     */
    @Override
    public FilterCustomCondition fromXml(Element element) {
        if (element == null)
            return null;

        FilterCustomCondition value = new FilterCustomCondition();
        value.fromXml(element);
        return value;
    }

    /**
     * Only "custom" children are removed before the value writes its own, so the filter's other
     * child elements, such as property conditions, are left in place.
     */
    @Override
    protected void _toXml(Element element, Object value, App app) {
        for (Element el: DomUtil.getChildren(element, TAG)) {
            element.removeChild(el);
        }
        FilterCustomCondition customsCondition = (FilterCustomCondition)value;
        customsCondition.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList(TAG);
    }
}
