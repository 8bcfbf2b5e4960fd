/*
 * Converts in both directions between the screen model's Action objects and the ActionValue and
 * ActionsValue models used by the property editor. Each known Action field becomes a string
 * PropertyValue under a fixed key. That value carries the field's state from the action's
 * inheritance map, and unknown properties travel under their own keys. Ancestor actions are
 * converted recursively so inheritance data survives the round trip. toActions replaces a list's
 * contents with the converted children.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Action;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ActionsConverter {
    /**
     * An empty list gives null rather than an empty ActionsValue.
     */
    public static ActionsValue toActionsValue(List<Action> actions) {
        if (actions.size() == 0) {
            return null;
        }

        ActionsValue value = new ActionsValue();
        for (Action action : actions) {
            value.getChildren().add(toActionValue(action));
        }
        // The ancestor model collects only the ancestors of children that have one, so it may hold
        // fewer children than value, and its indexes need not line up with value's.
        ActionsValue ancestorValue = new ActionsValue();
        for (ValueModel child : value.getChildren()) {
            if (child.getAncestorModel() != null) {
                ancestorValue.getChildren().add(child.getAncestorModel());
            }
        }
        value.setAncestorModel(ancestorValue);
        return value;
    }

    public static ActionValue toActionValue(Action action) {
        ActionValue actionValue = new ActionValue();
        // The action's own inheritance state is copied as well as the state of each property.
        actionValue.setInheritanceState(action.getInheritanceState());

        putProperty(actionValue, action, "id", action.getId());
        putProperty(actionValue, action, "caption", action.getCaption());
        putProperty(actionValue, action, "description", action.getDescription());
        // Open type, enable and visible are stored through toString, so toAction must parse them
        // back from text.
        putProperty(actionValue, action, "openType", action.getOpenType());
        putProperty(actionValue, action, "icon", action.getIcon());
        putProperty(actionValue, action, "invoke", action.getInvoke());
        putProperty(actionValue, action, "shortcut", action.getShortcut());
        putProperty(actionValue, action, "enable", action.getEnable());
        putProperty(actionValue, action, "visible", action.getVisible());

        if (action.getAncestor() != null) {
            // Recursion follows the ancestor chain until it reaches an action with no ancestor.
            actionValue.setAncestorModel(toActionValue(action.getAncestor()));
        }

        // Unknown properties are added after the known ones, so an unknown key equal to a known
        // name replaces that entry.
        for (Map.Entry<String, String> entry : action.getUnknownProperties().entrySet()) {
            putProperty(actionValue, action, entry.getKey(), entry.getValue());
        }

        return actionValue;
    }

    private static void putProperty(ActionValue actionValue, Action action, String propertyName, Object value) {
        // Null values add no entry, so an absent field is also absent from the property map.
        if (value != null) {
            String stringValue = value == null ? null : value.toString();
            PropertyValue propertyValue = new PropertyValue(stringValue);
            // A property with no entry in the inheritance map keeps the PropertyValue's initial
            // state.
            InheritanceState state = action.getInheritanceMap().get(propertyName);
            if (state != null) {
                propertyValue.setState(state);
            }
            actionValue.getProperties().put(propertyName, propertyValue);
        }
    }

    public static Action toAction(ActionValue actionValue) {
        Action action = new Action(actionValue.getId());
        action.setInheritanceState(actionValue.getInheritanceState());

        action.setCaption((String) actionValue.getPropertyValue("caption"));
        action.setDescription((String) actionValue.getPropertyValue("description"));
        String openTypeValue = (String) actionValue.getPropertyValue("openType");
        // Open type text is resolved through Screen.OpenType.fromId.
        action.setOpenType(Screen.OpenType.fromId(openTypeValue));
        action.setIcon((String) actionValue.getPropertyValue("icon"));
        action.setInvoke((String) actionValue.getPropertyValue("invoke"));
        action.setShortcut((String) actionValue.getPropertyValue("shortcut"));
        String enable = (String) actionValue.getPropertyValue("enable");
        // Empty or missing text leaves enable unset; otherwise Boolean.valueOf gives true only for
        // "true" in any case, so "yes" gives false.
        if (!Strings.isNullOrEmpty(enable))
            action.setEnable(Boolean.valueOf(enable));
        String visible = (String) actionValue.getPropertyValue("visible");
        if (!Strings.isNullOrEmpty(visible))
            action.setVisible(Boolean.valueOf(visible));

        if (actionValue.getAncestorModel() != null) {
            action.setAncestor(toAction((ActionValue) actionValue.getAncestorModel()));
        }

        // Every property, known or not, has its state copied to the inheritance map; only keys
        // outside the nine known names go to the unknown properties.
        for (String property : actionValue.getProperties().keySet()) {
            PropertyValue propValue = actionValue.getProperties().get(property);
            if (propValue != null) {
                action.getInheritanceMap().put(property, propValue.getState());
            }
            if (!Arrays.asList("id", "caption", "description", "openType", "icon", "invoke", "shortcut", "enable", "visible").contains(property)) {
                action.getUnknownProperties().put(property, (String) propValue.getValue());
            }
        }

        return action;
    }

    public static void toActions(ActionsValue value, List<Action> actions) {
        // The target list is emptied first, so its previous contents are lost even if value has no
        // children.
        actions.clear();
        for (ValueModel actionModel : value.getChildren()) {
            actions.add(toAction((ActionValue) actionModel));
        }
    }
}
