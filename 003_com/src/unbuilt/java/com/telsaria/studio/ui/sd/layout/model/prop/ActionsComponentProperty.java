/*
 * Maps a component's "actions" child element to an ActionsValue and back. The value is read and
 * written on the component through reflective getActionsValue/setActionsValue calls. For editing,
 * it configures the ActionsEditor supplied by the App with the screen, the component, the code
 * navigator, the standard actions and the disabled columns. Picker fields whose action set matches
 * their built-in pair are treated as default, so that pair is not written.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.ActionsNotSupported;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.LookupPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.PickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ActionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class ActionsComponentProperty extends ObjectComponentProperty {
    /**
     * Taken once from the StandardActionsType at construction and handed to every editor created.
     */
    private String[] standardActions;
    /**
     * The varargs may be null; the array is passed to the editor as given.
     */
    private String[] disabledColumns;

    /**
     * The XML name is fixed to "actions" and there is no default value.
     */
    public ActionsComponentProperty(Class<?> componentClass, ActionsComponentProperty.StandardActionsType standardActionsType, @Nullable String... disabledColumns) {
        super("actions", null, componentClass);
        this.standardActions = standardActionsType.getActions();
        this.disabledColumns = disabledColumns;
    }

    @Override
    public ActionsValue fromXml(Element element) {
        if (element == null) {
            return null;
        }
        // Only a direct "actions" child is read; without one the result is null.
        Element child = DomUtil.getChild(element, "actions");
        if (child != null) {
            ActionsValue actionsValue = new ActionsValue();
            actionsValue.fromXml(child);
            return actionsValue;
        }

        return null;
    }

    @Override
    public void _toXml(Element element, Object value, App app) {
        ((ActionsValue) value).toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        // Declares "actions" as a child tag owned by this property.
        return Arrays.asList("actions");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                               NavigationListener codeCallback) {
        // The editor comes from the App, and every setter is applied on each call, so settings
        // from a previous component are replaced.
        ActionsEditor actionsEditor = app.get(ActionsEditor.class);
        actionsEditor.setCodeNavigator(codeCallback);
        actionsEditor.setStandardActions(standardActions);
        actionsEditor.setScreen(screen);
        actionsEditor.setDisabledColumns(disabledColumns);
        actionsEditor.setComponent(component);
        return actionsEditor;
    }

    @Override
    public String getGetterName() {
        return "getActionsValue";
    }

    @Override
    public ActionsValue getValue(Component component) {
        return (ActionsValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // Looks up a public setter that takes exactly ActionsValue. A missing method or a
            // failure inside it reaches rethrow as the reflection exception, which is not
            // unwrapped.
            component.getClass().getMethod(getSetterName(), ActionsValue.class).invoke(component, value);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public String getSetterName() {
        return "setActionsValue";
    }

    @Override
    public boolean isValid(Class clazz) {
        // Classes marked ActionsNotSupported are excluded even when the base check accepts them.
        return super.isValid(clazz) && !ActionsNotSupported.class.isAssignableFrom(clazz);
    }

    @Override
    public boolean isDefaultValue(Object value, ComponentModel componentModel) {
        if (value instanceof ActionsValue) {
            if (componentModel instanceof PickerFieldModel || componentModel instanceof LookupPickerFieldModel) {

                ActionsValue actionsValue = (ActionsValue) value;
                // A picker with exactly two actions, one of them a bare "lookup", is default when
                // the other is a bare "clear". A lookup picker is also default with a bare "open".
                // So lookup+open on a plain picker gives false, not the base result.
                if (actionsValue.getChildren().size() == 2 && hasActionWithoutProperties(actionsValue, "lookup")) {
                    return componentModel instanceof LookupPickerFieldModel && hasActionWithoutProperties(actionsValue, "open")
                            || hasActionWithoutProperties(actionsValue, "clear");
                }
            }
        }
        return super.isDefaultValue(value, componentModel);
    }

    /**
     * "Without properties" means the action has exactly one property entry; for an ActionValue
     * built by ActionsConverter, that entry is the id.
     */
    private boolean hasActionWithoutProperties(ActionsValue actionsValue, String id) {
        for (ValueModel vm : actionsValue.getChildren()) {
            if (vm instanceof ActionValue && id.equals(vm.getId()) && vm.getProperties().size() == 1) {
                return true;
            }
        }
        return false;
    }

    // Rethrows any throwable unchanged without declaring checked exceptions
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
