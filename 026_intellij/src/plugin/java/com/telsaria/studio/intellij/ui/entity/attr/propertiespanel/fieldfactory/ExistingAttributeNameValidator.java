/*
 * Rejects an attribute name that another attribute of the same entity already uses.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory;

import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.validation.AbstractNotEmptyStringValidator;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

public class ExistingAttributeNameValidator extends AbstractNotEmptyStringValidator {
    private final EntityModel entity;
    private final EntityAttributeBean attributeItem;

    public ExistingAttributeNameValidator(String requireMessage, JComponent fieldToValidate, EntityModel entity, EntityAttributeBean attributeItem) {
        super(requireMessage, fieldToValidate);
        this.entity = entity;
        this.attributeItem = attributeItem;
    }

    @Override
    protected boolean isValidNotEmptyValue(String value) {
        // The edited attribute is skipped by identity, so keeping its own name passes. The name
        // comparison is case-sensitive, so "Name" and "name" do not clash.
        return StreamEx.of(entity.getAttributes())
                .noneMatch(attr -> attr != attributeItem.getItem() && attr.getName().equals(value));
    }
}
