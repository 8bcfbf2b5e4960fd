/*
 * Treats a component property as a raw XML fragment: reading takes the whole tag text, and writing
 * passes that text to the component's setter through reflection. After setting, if the component
 * also has setName(String), the fragment is parsed and its local tag name becomes the component
 * name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.Method;

public class UnmodifiableXmlComponentProperty extends ComponentProperty {

    public UnmodifiableXmlComponentProperty(String name, Object defaultValue, Class<?> componentType) {
        super(name, Type.OBJECT, defaultValue, componentType);
    }

    @Override
    public Object getValue(Component component) {
        // The getter result is cast to String, so a getter returning any other type fails here.
        return (String) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // The setter is looked up by name and must take exactly one String parameter.
            Method setter = component.getClass().getMethod(getSetterName(), String.class);
            String sValue = value.toString();
            setter.invoke(component, sValue);
            // синхронизация name
            try {
                Method methodSetName = component.getClass().getMethod("setName", String.class);
                XmlElementFactory xmlFactory = XmlElementFactory.getInstance(ProjectManager.getInstance().getDefaultProject());
                // Parsing runs inside a read action with the default project's factory; for
                // "<ns:item/>" the name set is "item".
                XmlTag tag = ReadAction.compute(() -> xmlFactory.createTagFromText(sValue));
                methodSetName.invoke(component, tag.getLocalName());
            } catch (NoSuchMethodException | SecurityException e) {
                // пропуск
            }
        } catch (Throwable t) {
            // Reflection and parse failures, apart from a missing setName, propagate unwrapped via
            // sneakyThrow.
            sneakyThrow(t);
        }
    }

    @Override
    public String fromXml(XmlTag tag) {
        // A null tag reads as null; otherwise the full markup, tag itself included, is the value.
        return tag == null ? null : tag.getText();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
