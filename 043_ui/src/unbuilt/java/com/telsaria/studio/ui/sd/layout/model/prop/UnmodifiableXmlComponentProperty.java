/*
 * Passes a component's raw XML fragment through unchanged. fromXml takes the tag's full text, and
 * setValue hands that text to the component's string setter. When the component also has setName,
 * it is given the local name of the fragment's root tag. That tag is parsed with the default
 * project's XML element factory.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;
import lombok.SneakyThrows;

import java.lang.reflect.Method;

/**
 * Property holding a raw xml value which could not be modified.
 */
public class UnmodifiableXmlComponentProperty extends ComponentProperty {

    public UnmodifiableXmlComponentProperty(String name, Object defaultValue,
                                            Class<?> componentClass) {
        super(name, Type.OBJECT, defaultValue, componentClass);
    }

    @Override
    public Object getValue(Component component) {
        return invokeGetter(this, component);
    }

    @SneakyThrows
    @Override
    public void setValue(Component component, Object newValue) {
        // The setter must take a String; any reflection failure is rethrown unchecked by
        // SneakyThrows.
        Method method = component.getClass().getMethod(getSetterName(), String.class);
        String xmlValue = newValue.toString();
        method.invoke(component, xmlValue);
        try {
            //after setup of the xml value, set the 'name' property so the component can be identified in a hierarchy
            Method setNameMethod = component.getClass().getMethod("setName", String.class);
            XmlElementFactory xmlElementFactory = XmlElementFactory.getInstance(ProjectManager.getInstance().getDefaultProject());
            // Parsing runs inside ReadAction.compute because IntelliJ PSI work needs read access.
            XmlTag rootTag = ReadAction.compute(() -> xmlElementFactory.createTagFromText(xmlValue));
            // Only the NoSuchMethodException and SecurityException from the setName lookup are
            // caught; a component without setName is left unnamed.
            setNameMethod.invoke(component, rootTag.getLocalName());
        } catch (NoSuchMethodException | SecurityException ignored) {
        }
    }

    @Override
    public String fromXml(XmlTag element) {
        // A null tag gives null instead of failing.
        if (element == null) return null;
        return element.getText();
    }
}
