package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Resource;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Component;

import java.lang.reflect.Method;

import lombok.SneakyThrows;

public class ResourceComponentProperty extends ComponentProperty {

    public ResourceComponentProperty(String property) {
        super(property, Type.RESOURCE);
    }

    public ResourceComponentProperty(String property, Object defaultValue, Class<?> componentClass) {
        super(property, Type.RESOURCE, defaultValue, componentClass);
    }

    @Override
    public Object getValue(Component component) {
        return getStringValue(component);
    }

    @Override
    protected String getStringValue(Component component) {
        // Null and any Resource go to getResourceString; a getter result of another type gives
        // null.
        Object ret = invokeGetter(this, component);
        if (ret instanceof Resource || ret == null)
            return getResourceString((Resource) ret);
        else
            return null;
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        String stringValue = (String) value;
        // The setter is looked up by name with a Resource parameter; a missing method surfaces as
        // an exception rethrown through SneakyThrows.
        Method method = component.getClass().getMethod(getSetterName(), Resource.class);
        // Null, empty or whitespace-only strings clear the resource by passing a null Resource.
        if (value == null || "".equals(stringValue.trim())) {
            method.invoke(component, (Resource) null);
        } else if (stringValue.startsWith("theme://")) {
            Resource resource = new ThemeResource(stringValue.substring(8));
            method.invoke(component, resource);
        } else if (stringValue.startsWith("http://") || stringValue.startsWith("https://")) {
            Resource resource = new ExternalResource(stringValue);
            method.invoke(component, resource);
        }
    }

    private static String getResourceString(Resource resource) {
        String res = null;
        if (resource instanceof ExternalResource) {
            res = ((ExternalResource) resource).getURL();
        } else if (resource instanceof ThemeResource) {
            // This prefix mirrors the one setValue strips, so a theme resource read here can be
            // written back unchanged.
            res = "theme://" + ((ThemeResource) resource).getResourceId();
        }
        return res;
    }
}
