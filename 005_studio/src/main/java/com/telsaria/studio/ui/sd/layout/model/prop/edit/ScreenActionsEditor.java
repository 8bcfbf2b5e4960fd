/*
 * Edits the screen's own actions: editActions converts them into an ActionsValue for the base
 * editor. On commit, the result is rebuilt, its inheritance state is worked out against the
 * ancestor model, and it is written back into the screen's actions before the dialog closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionsConverter;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionsValue;

import java.util.HashSet;

public class ScreenActionsEditor extends ActionsEditor {

    public ScreenActionsEditor(App app, LocMessageEditor messageEditor) {
        super(app, messageEditor);
    }

    public void editActions() {
        super.editActions(ActionsConverter.toActionsValue(screen.getActions()));
    }

    @Override
    protected void commit() {
        ActionsValue value = buildValue();
        value.setInheritanceState(
                InheritanceManager.processValueInheritance(value, value.getAncestorModel(), new HashSet<>()));
        ActionsConverter.toActions(value, screen.getActions());
        close();
    }
}
