/*
 * Converts between the screen model's Action2 objects and the ActionValue and ActionsValue models
 * used by the layout editor, in both directions. Each action field becomes a string PropertyValue
 * whose state comes from the action's inheritance map. Ancestors are converted recursively.
 * Properties without a dedicated field travel through the unknown properties map.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Action2;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.OpenType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ActionsConverter {
    
    public static ActionsValue toActionsValue(List<Action2> actions) {
        // An empty list gives null rather than an empty ActionsValue.
        if (actions.size() == 0) {
            return null;
        }
        ActionsValue actionsValue = new ActionsValue();
        for (Action2 action : actions) {
            actionsValue.getChildren().add(toActionValue(action));
        }
        // The ancestor collection gathers only the ancestors of children that have one, and it is
        // set even when it ends up empty.
        ActionsValue ancestor = new ActionsValue();
        for (ValueModel valueModel : actionsValue.getChildren()) {
            if (valueModel.getAncestorModel() != null)
                ancestor.getChildren().add(valueModel.getAncestorModel());
        }
        actionsValue.setAncestorModel(ancestor);

        return actionsValue;
    }
    
    public static ActionValue toActionValue(Action2 action) {
        ActionValue result = new ActionValue();
        // Example: an action with id "save", caption "Save" and no other fields yields two
        // properties, id and caption, each keeping PropertyValue's initial state unless the
        // inheritance map names it.
        result.setInheritanceState(action.getInheritanceState());
        putProperty(result, action, "id", action.getId());
        putProperty(result, action, "caption", action.getCaption());
        putProperty(result, action, "description", action.getDescription());
        putProperty(result, action, "openType", action.getOpenType());
        putProperty(result, action, "icon", action.getIcon());
        putProperty(result, action, "invoke", action.getInvoke());
        putProperty(result, action, "shortcut", action.getShortcut());
        putProperty(result, action, "enable", action.getEnable());
        putProperty(result, action, "visible", action.getVisible());
        // Ancestor chains are followed recursively, giving one ActionValue per level.
        if (action.getAncestor() != null) {
            ActionValue ancestor = toActionValue(action.getAncestor());
            result.setAncestorModel(ancestor);
        }
        //--- unknown properties are added after the known ones
        for (Map.Entry<String, String> customProperty : action.getUnknownProperties().entrySet()) {
            putProperty(result, action, customProperty.getKey(), customProperty.getValue());
        }

        return result;
    }

    private static void putProperty(ActionValue actionModel, Action2 action, String property, Object objectValue) {
        // Null values are skipped, so absent fields produce no entry; other values are stored as
        // their toString.
        if (objectValue != null) {
            String value = objectValue == null ? null : objectValue.toString();
            PropertyValue propertyValue = new PropertyValue(value);
            InheritanceState state = action.getInheritanceMap().get(property);
            // Without an entry in the inheritance map, the PropertyValue keeps its initial state.
            if (state != null) {
                propertyValue.setState(state);
            }
            actionModel.getProperties().put(property, propertyValue);
        }
    }

    public static Action2 toAction(ActionValue actionValue) {
        Action2 result = new Action2(actionValue.getId());
        result.setInheritanceState(actionValue.getInheritanceState());
        result.setCaption((String) actionValue.getPropertyValue("caption"));
        result.setDescription((String) actionValue.getPropertyValue("description"));
        // openType is parsed back from its id string through OpenType.fromId.
        result.setOpenType(OpenType.fromId((String) actionValue.getPropertyValue("openType")));
        result.setIcon((String) actionValue.getPropertyValue("icon"));
        result.setInvoke((String) actionValue.getPropertyValue("invoke"));
        result.setShortcut((String) actionValue.getPropertyValue("shortcut"));

        String enable = (String) actionValue.getPropertyValue("enable");
        // An empty or missing flag leaves the action's value unset; Boolean.valueOf gives true
        // only for "true", ignoring case, so "yes" becomes false.
        if (!Strings.isNullOrEmpty(enable)) {
            result.setEnable(Boolean.valueOf(enable));
        }

        String visible = (String) actionValue.getPropertyValue("visible");
        if (!Strings.isNullOrEmpty(visible)) {
            result.setVisible(Boolean.valueOf(visible));
        }

        if (actionValue.getAncestorModel() != null) {
            // The ancestor model must be an ActionValue, otherwise the cast fails.
            Action2 ancestor = toAction((ActionValue) actionValue.getAncestorModel());
            result.setAncestor(ancestor);
        }

        // Each property's state is copied into the inheritance map, and names outside the nine
        // known ones are copied into the unknown properties with their value cast to String.
        for (String property : actionValue.getProperties().keySet()) {
            PropertyValue propertyValue = actionValue.getProperties().get(property);
            if (propertyValue != null) {
                result.getInheritanceMap().put(property, propertyValue.getState());
            }

            List<String> knownProperties = Arrays.asList("id", "caption", "description",
                    "openType", "icon", "invoke", "shortcut", "enable", "visible");
            if (!knownProperties.contains(property)) {
                result.getUnknownProperties().put(property, (String) propertyValue.getValue());
            }
        }
        return result;
    }

    public static void toActions(ActionsValue actionsModel, List<Action2> actions) {
        // The target list is emptied first, then refilled in the children's order; every child
        // must be an ActionValue.
        actions.clear();
        for (ValueModel actionModel : actionsModel.getChildren()) {
            actions.add(toAction((ActionValue) actionModel));
        }
    }

}
