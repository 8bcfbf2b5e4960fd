package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jgoodies.binding.value.ValueHolder;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The attribute dialog's cardinality buttons, as AttributeFormFieldFactory builds them for a reference
 * attribute: clearing the selection (no cardinality, or one the field no longer offers) clears the
 * selected button too, so the field shows what its value model holds.
 */
@Tag("ide")
class CardinalityFieldTest {

    @Test
    void clearingTheCardinalityDeselectsItsButton() {
        FormValueModel value = new FormValueModel(new ValueHolder(Cardinality.MANY_TO_ONE), "cardinality");
        CardinalityField field = new CardinalityField(value, new EntityModel("Order", "com.demo.entity"),
                new FormValueModel(new ValueHolder(null), "type"), new FormValueModel(new ValueHolder(false), "mandatory"),
                Cardinality.MANY_TO_ONE, Cardinality.ONE_TO_MANY);
        assertEquals(Cardinality.MANY_TO_ONE, field.getSelectedCardinality());

        field.setSelectedCardinality(null);

        assertNull(value.getValue());
        assertNull(field.getSelectedCardinality());
    }
}
