package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.DynamicForm;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.FormLayout;

/**
 * Property form of the attribute editor: a DynamicForm whose fields come from the given factory.
 * Subclasses replace the layout and decide where each field is attached.
 */
public class PropertiesTable extends DynamicForm {

    public PropertiesTable(FormFieldFactory fieldFactory) {
        super(new FormLayout(), fieldFactory);
    }
}
