/*
 * A popup picker action registered under the id selectDs. Clicking does nothing by itself; the
 * editor finds its button by that id and fills in the datasource list.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.ui.Button;

class SelectDsAction extends AbstractPickerField.Action {

    public SelectDsAction() {
        super("selectDs");
        setPopup(true);
    }

    @Override
    protected void actionPerformed(Button.ClickEvent e, AbstractPickerField pickerField) {
    }
}
