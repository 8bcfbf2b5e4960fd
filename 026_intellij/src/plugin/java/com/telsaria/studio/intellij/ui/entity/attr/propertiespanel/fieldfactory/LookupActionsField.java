/*
 * Builds a row of three check boxes labelled lookup, clear and open, each bound to one of the form
 * values "lookupActionsLookup", "lookupActionsClear" and "lookupActionsOpen" from the attribute
 * presentation model. When a shared modified flag is supplied, a change to any of the three values
 * sets that flag to true. The flag is set only after the owning properties panel reports that its
 * initialization is complete.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory;

import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;

import java.beans.PropertyChangeListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;

import org.jetbrains.annotations.Nullable;

public class LookupActionsField extends StudioMigPanel {

    private final AttributePropertiesPanel panel;
    private final FormPresentationModel<EntityAttributeBean> presentationModel;
    /**
     * When null, no change listeners are attached, so toggling these boxes never marks the entity
     * as modified.
     */
    @Nullable
    private final AtomicBoolean entityModifiedState;

    LookupActionsField(AttributePropertiesPanel panel,
                       FormPresentationModel<EntityAttributeBean> presentationModel,
                       @Nullable AtomicBoolean entityModifiedState) {
        this.panel = panel;
        this.presentationModel = presentationModel;
        this.entityModifiedState = entityModifiedState;
        init();
    }

    private void init() {
        FormValueModel lookup = presentationModel.getModel("lookupActionsLookup");
        JCheckBox lookupCB = JFormHelper.createCheckBox(lookup);
        lookupCB.setText("lookup");
        add(lookupCB);

        FormValueModel clear = presentationModel.getModel("lookupActionsClear");
        JCheckBox clearCB = JFormHelper.createCheckBox(clear);
        clearCB.setText("clear");
        add(clearCB);

        FormValueModel open = presentationModel.getModel("lookupActionsOpen");
        JCheckBox openCB = JFormHelper.createCheckBox(open);
        openCB.setText("open");
        add(openCB);

        if (entityModifiedState != null) {
            PropertyChangeListener listener = evt -> {
                // Values pushed into the models while the panel is still being filled from the
                // attribute must not count as user edits, so the flag is left alone until init
                // completes.
                if (panel.isInitCompleted()) {
                    entityModifiedState.set(true);
                }
            };
            // One listener instance serves all three models, so toggling any box sets the same
            // flag.
            lookup.addModelValueChangeListener(listener);
            clear.addModelValueChangeListener(listener);
            open.addModelValueChangeListener(listener);
        }
    }
}
