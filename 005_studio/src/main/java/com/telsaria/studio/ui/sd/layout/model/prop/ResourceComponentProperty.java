package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ResourceComponentProperty extends ComponentProperty {

    public ResourceComponentProperty(String property) {
        super(property, Type.RESOURCE);
    }

    public ResourceComponentProperty(String property, Object defaultValue, Class<?> validBaseClass) {
        super(property, Type.RESOURCE, defaultValue, validBaseClass);
    }

    @Override
    public Object getValue(Component component) {
        return getStringValue(component);
    }

    @Override
    protected String getStringValue(Component component) {
        Object value = invokeGetter(this, component);
        // Every case but an ExternalResource or ThemeResource ends as null, including a null
        // getter result and any non-Resource value.
        if (value instanceof Resource || value == null)
            return getResourceString((Resource) value);
        return null;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String strValue = (String) value;
        Method setter = component.getClass().getMethod(getSetterName(), Resource.class);
        // Null or blank input clears the resource, and a null value short-circuits before
        // strValue.trim() is reached.
        if (value == null || "".equals(strValue.trim())) {
            setter.invoke(component, (Resource) null);
        } else {
            if (strValue.startsWith("theme://")) {
                ThemeResource resource = new ThemeResource(strValue.substring(8));
                setter.invoke(component, resource);
            } else if (strValue.startsWith("http://") || strValue.startsWith("https://")) {
                ExternalResource resource = new ExternalResource(strValue);
                setter.invoke(component, resource);
            }
        }
    }

    private static String getResourceString(Resource r) {
        String res = null;
        if (r instanceof ExternalResource) {
            res = ((ExternalResource) r).getURL();
        } else if (r instanceof ThemeResource) {
            res = "theme://" + ((ThemeResource) r).getResourceId();
        }
        return res;
    }
}
