/*
 * Shows three check boxes, lookup, clear and open, each bound through JFormHelper to its own
 * presentation-model property: lookupActionsLookup, lookupActionsClear and lookupActionsOpen. When
 * the owning panel tracks a modified flag, one shared listener on all three value models sets that
 * flag on any change, but only once the panel has finished initializing.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;

import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.layout.LC;

class LookupActionsField extends JPanel {
    private final AttributePropertiesPanel panel;
    private FormPresentationModel<EntityAttributeBean> presentationModel;

    LookupActionsField(AttributePropertiesPanel panel, FormPresentationModel presentationModel) {
        // Zero insets keep the check boxes flush with the surrounding form cell.
        super(new StudioMigLayout(new LC().insets("0px")));
        this.panel = panel;
        this.presentationModel = presentationModel;
        // init reads presentationModel and panel, so both fields must be assigned before this
        // call.
        init();
    }

    private void init() {
        FormValueModel lookupActionsLookupValueModel = presentationModel.getModel("lookupActionsLookup");
        JCheckBox lookupCheckbox = JFormHelper.createCheckBox(lookupActionsLookupValueModel);
        lookupCheckbox.setText("lookup");
        add(lookupCheckbox);

        FormValueModel lookupActionsClearValueModel = presentationModel.getModel("lookupActionsClear");
        JCheckBox clearCheckbox = JFormHelper.createCheckBox(lookupActionsClearValueModel);
        clearCheckbox.setText("clear");
        add(clearCheckbox);

        FormValueModel lookupActionsOpenValueModel = presentationModel.getModel("lookupActionsOpen");
        JCheckBox openCheckBox = JFormHelper.createCheckBox(lookupActionsOpenValueModel);
        openCheckBox.setText("open");
        add(openCheckBox);

        // Without a modified-state holder no listeners are attached, so toggling a box still
        // updates the model but flags nothing.
        if (panel.entityModifiedState != null) {
            PropertyChangeListener mappedByListener = event -> {
                // Changes fired while the panel is still loading values are ignored, so filling
                // the form does not mark the entity as modified.
                if (panel.initCompleted) {
                    panel.entityModifiedState.set(true);
                }
            };
            lookupActionsLookupValueModel.addModelValueChangeListener(mappedByListener);
            lookupActionsClearValueModel.addModelValueChangeListener(mappedByListener);
            lookupActionsOpenValueModel.addModelValueChangeListener(mappedByListener);
        }
    }
}
