package com.telsaria.studio.ui.common.vaadin;

import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.Field;

/**
 * Field group of the Studio forms. StudioForm sets it unbuffered and gives it the
 * StudioFieldGroupFactory; it can mark the fields it binds as required.
 */
public class StudioFieldGroup extends FieldGroup {

    private boolean makeFieldRequired;

    public StudioFieldGroup() {
        super();
    }

    public StudioFieldGroup(Item itemDataSource) {
        super(itemDataSource);
    }

    /**
     * When set, every field bound from then on is marked required.
     */
    public void setMakeFieldRequired(boolean makeFieldRequired) {
        this.makeFieldRequired = makeFieldRequired;
    }

    public boolean isMakeFieldRequired() {
        return makeFieldRequired;
    }

    @Override
    protected void configureField(Field<?> field) {
        super.configureField(field);
        if (makeFieldRequired) {
            field.setRequired(true);
        }
    }
}
