/*
 * Edits a screen's actions. editActions converts the screen's actions into an ActionsValue for the
 * inherited editor. commit builds the edited value, resolves its inheritance state against its
 * ancestor model, writes it back into the screen's action list and then closes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.screendesigner.ComponentInheritanceUpdater;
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
        value.setInheritanceState(ComponentInheritanceUpdater.resolveValueInheritance(value, value.getAncestorModel(), new HashSet<>()));
        ActionsConverter.toActions(value, screen.getActions());
        close();
    }
}
