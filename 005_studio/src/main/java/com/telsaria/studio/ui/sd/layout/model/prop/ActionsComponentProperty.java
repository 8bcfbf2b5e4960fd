/*
 * Object property kept as a nested actions element, whose ActionsValue holds the individual
 * ActionValue models. fromXml and _toXml hand the element contents to ActionsValue. getValue and
 * setValue reach the component through its getActionsValue and setActionsValue methods by
 * reflection. createHandler builds an ActionsEditor configured with the standard action ids of the
 * chosen StandardActionsType and any disabled columns. isDefaultValue recognises the usual
 * two-action sets on picker fields as default values.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class ActionsComponentProperty extends ObjectComponentProperty {

    /**
     * Preset lists of action ids handed to the editor; each call to getActions builds a new array.
     */
    public enum StandardActionsType {
        NONE {
            @Override
            public String[] getActions() {
                return new String[0];
            }
        },
        LIST {
            @Override
            public String[] getActions() {
                return new String[]{"create", "edit", "remove", "refresh", "add", "exclude", "excel"};
            }
        },
        PICKER {
            @Override
            public String[] getActions() {
                return new String[]{"lookup", "clear", "open"};
            }
        };

        public abstract String[] getActions();
    }

    /**
     * Ids taken from the StandardActionsType at construction and passed to each editor created.
     */
    private String[] standardActions;
    /**
     * May be null, because the varargs parameter is nullable; it is passed to the editor as is.
     */
    private String[] disabledColumns;

    public ActionsComponentProperty(Class<?> validBaseClass, StandardActionsType type, @Nullable String... disabledColumns) {
        // The name "actions" matches the child XML tag read here; there is no default value.
        super("actions", null, validBaseClass);
        standardActions = type.getActions();
        this.disabledColumns = disabledColumns;
    }

    @Override
    public ActionsValue fromXml(Element element) {
        if (element == null)
            return null;
        // Only a child element named actions is read; if it is missing, or the element itself is
        // null, the result is null.
        Element actionsEl = DomUtil.getChild(element, "actions");
        if (actionsEl != null) {
            ActionsValue value = new ActionsValue();
            value.fromXml(actionsEl);
            return value;
        }
        return null;
    }

    @Override
    public void _toXml(Element element, Object value, App app) {
        ActionsValue actionsValue = (ActionsValue) value;
        // The value is cast with no null check, so callers must pass an ActionsValue.
        actionsValue.toXml(element, app);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("actions");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        // The editor bean is obtained from the app, and every setting is applied before it is
        // returned.
        ActionsEditor editor = app.getBean(ActionsEditor.class);
        editor.setCodeNavigator(codeNavigator);
        editor.setStandardActions(standardActions);
        editor.setScreen(screen);
        editor.setDisabledColumns(disabledColumns);
        editor.setComponent(component);
        return editor;
    }

    @Override
    public String getGetterName() {
        return "getActionsValue";
    }

    @Override
    public ActionsValue getValue(Component component) {
        // invokeGetter uses getGetterName, so the component must expose getActionsValue.
        return (ActionsValue) invokeGetter(this, component);
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Looks up setActionsValue(ActionsValue) on the runtime class; a component without it
        // throws NoSuchMethodException.
        Method setter = component.getClass().getMethod(getSetterName(), new Class[]{ActionsValue.class});
        setter.invoke(component, value);
    }

    @Override
    public String getSetterName() {
        return "setActionsValue";
    }

    @Override
    public boolean isValid(Class componentClass) {
        return super.isValid(componentClass) && !ActionsNotSupported.class.isAssignableFrom(componentClass);
    }

    @Override
    public boolean isDefaultValue(Object value, ComponentModel model) {
        // Only picker and lookup picker field models get the special check; every other case
        // defers to the base implementation.
        if (value instanceof ActionsValue && (model instanceof PickerFieldModel || model instanceof LookupPickerFieldModel)) {
            ActionsValue actions = (ActionsValue) value;
            // Example: exactly two actions, lookup and clear, each with a single property, count
            // as default for both models; lookup plus open counts only for a lookup picker field.
            if (actions.getChildren().size() == 2 && hasActionWithoutProperties(actions, "lookup")) {
                return model instanceof LookupPickerFieldModel && hasActionWithoutProperties(actions, "open") ||
                        hasActionWithoutProperties(actions, "clear");
            }
            // Two actions that fail the test above still fall through to the base check instead of
            // returning false.
            return super.isDefaultValue(value, model);
        } else {
            return super.isDefaultValue(value, model);
        }
    }

    /**
     * True when some ActionValue with this id has exactly one entry in its property map.
     */
    private boolean hasActionWithoutProperties(ActionsValue actions, String id) {
        for (ValueModel valueModel : actions.getChildren()) {
            if (valueModel instanceof ActionValue && id.equals(valueModel.getId()) && valueModel.getProperties().size() == 1) {
                return true;
            }
        }
        return false;
    }
}
