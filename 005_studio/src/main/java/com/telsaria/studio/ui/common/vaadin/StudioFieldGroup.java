package com.telsaria.studio.ui.common.vaadin;

import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;

/**
 * Field group of the Studio forms. StudioForm sets it unbuffered and gives it the
 * StudioFieldGroupFactory.
 */
public class StudioFieldGroup extends FieldGroup {

    public StudioFieldGroup() {
        super();
    }

    public StudioFieldGroup(Item itemDataSource) {
        super(itemDataSource);
    }
}
