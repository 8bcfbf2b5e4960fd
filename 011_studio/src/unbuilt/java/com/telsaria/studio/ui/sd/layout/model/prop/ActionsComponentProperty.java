/*
 * Object-valued "actions" property holding an ActionsValue and edited with an ActionsEditor. XML
 * goes through an actions child element, and the component is accessed through fixed
 * getActionsValue and setActionsValue methods. Classes assignable to ActionsNotSupported are
 * excluded. For picker field models, a set made only of plain lookup plus clear or open actions
 * counts as the default, so it is not written out.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.CodeNavigator;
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

import lombok.SneakyThrows;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class ActionsComponentProperty extends ObjectComponentProperty {

    private String[] standardActions;
    private String[] disabledColumns;

    /**
     * standardActions is resolved once into its action names; disabledColumns may be null.
     */
    public ActionsComponentProperty(Class<?> validBaseClass, StandardActionsType standardActions, @Nullable String... disabledColumns) {
        super("actions", null, validBaseClass);
        this.standardActions = standardActions.getActions();
        this.disabledColumns = disabledColumns;
    }

    @Override
    public ActionsValue fromXml(Element element) {
        // A null element or a missing actions child gives null, so no value is produced.
        if (element == null) {
            return null;
        }
        Element actionsElement = DomUtil.getChild(element, "actions");
        if (actionsElement != null) {
            ActionsValue actionsValue = new ActionsValue();
            actionsValue.fromXml(actionsElement);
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
        return Arrays.asList("actions");
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator) {
        // The editor is obtained from the app as a bean, then configured with this property's
        // standard actions and disabled columns plus the given screen and navigator.
        ActionsEditor result = app.getBean(ActionsEditor.class);
        result.setCodeNavigator(codeNavigator);
        result.setStandardActions(standardActions);
        result.setScreen(screen);
        result.setDisabledColumns(disabledColumns);
        return result;
    }

    /**
     * The names are fixed rather than derived, since prefixName would give getActions and
     * setActions.
     */
    @Override
    public String getGetterName() {
        return "getActionsValue";
    }

    @Override
    public ActionsValue getValue(Component component) {
        return (ActionsValue) invokeGetter(this, component);
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        // Looks up a public setter taking exactly ActionsValue; @SneakyThrows lets the checked
        // reflection exceptions propagate unchecked.
        component.getClass().getMethod(getSetterName(), ActionsValue.class).invoke(component, value);
    }

    @Override
    public String getSetterName() {
        return "setActionsValue";
    }

    @Override
    public boolean isValid(Class validClass) {
        // Also rejects any class assignable to ActionsNotSupported.
        return super.isValid(validClass) && !(ActionsNotSupported.class.isAssignableFrom(validClass));
    }

    @Override
    public boolean isDefaultValue(Object value, ComponentModel model) {
        if (value instanceof ActionsValue &&
                (model instanceof PickerFieldModel || model instanceof LookupPickerFieldModel)) {
            ActionsValue actionsModel = (ActionsValue) value;
            // With two children and a plain lookup, precedence makes the result
            // (LookupPickerFieldModel and plain open) or plain clear. Example: a PickerFieldModel
            // with plain lookup and clear is default, and with lookup and open it is not; a
            // LookupPickerFieldModel with lookup and open is default.
            if (actionsModel.getChildren().size() == 2
                    && hasActionWithoutProperties(actionsModel, "lookup")) {
                return model instanceof LookupPickerFieldModel && hasActionWithoutProperties(actionsModel, "open")
                        || hasActionWithoutProperties(actionsModel, "clear");
            } else {
                // Otherwise the null default applies, so any non-null ActionsValue is not default.
                return super.isDefaultValue(value, model);
            }
        } else {
            return super.isDefaultValue(value, model);
        }
    }

    /**
     * An action counts here when it is an ActionValue with the given id and exactly one entry in
     * its property map.
     */
    private boolean hasActionWithoutProperties(ActionsValue actionsModel, String excludeAction) {
        for (ValueModel childModel : actionsModel.getChildren()) {
            if (childModel instanceof ActionValue
                    && excludeAction.equals(childModel.getId()) && childModel.getProperties().size() == 1) {
                return true;
            }
        }
        return false;
    }
}
