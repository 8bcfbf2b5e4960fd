/*
 * Builds PropertyAction instances that, when fired with the id of a changed source property,
 * compare that property's current value in the form against a trigger value and then change a
 * different target field. Enable and disable actions adjust the target's enabled, visible and
 * required state, while set-value and clean actions write the target's value. Apart from
 * cleanField, each acts only on a match and does nothing otherwise, so reversing an effect takes a
 * second action registered with the opposite trigger.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class PropertyActions {

    public static PropertyAction enableAction(final Object onValue, final String targetPropertyId,
                                               final AttributeForm form) {
        return new EnableAction(onValue, targetPropertyId, form);
    }

    /**
     * When required is given, it is also applied to the target on a match; the three-argument
     * overload leaves it null, so requiredness is not touched.
     */
    public static PropertyAction enableAction(final Object onValue, final String targetPropertyId,
                                               final AttributeForm form,
                                               boolean required) {
        return new EnableAction(onValue, targetPropertyId, form, required);
    }

    public static PropertyAction disableAction(final Object onValue, final String targetPropertyId,
                                                final AttributeForm form) {
        return new DisableAction(onValue, targetPropertyId, form, false);
    }

    /**
     * When setNull is true, the action also resets the target's value on a match; the
     * three-argument overload passes false.
     */
    public static PropertyAction disableAction(final Object onValue, final String targetPropertyId,
                                                final AttributeForm form, Boolean setNull) {
        return new DisableAction(onValue, targetPropertyId, form, setNull);
    }

    public static PropertyAction setValue(final Object onValue, final String targetPropertyId,
                                                final Object newValue,
                                               final AttributeForm form) {
        return new SetValueAction(onValue, targetPropertyId, newValue, form);
    }

    /**
     * Fires unconditionally and ignores the source property id, writing null into the target on
     * every call.
     */
    public static PropertyAction cleanField(final String targetPropertyId, final AttributeForm form) {
        return new PropertyAction() {
            @Override
            public void fire(String propertyId) {
                form.setPropertyValue(targetPropertyId, null);
            }
        };
    }

    static class EnableAction implements PropertyAction {

        private Object onValue;
        private String targetPropertyId;
        private AttributeForm form;
        private Boolean required;

        EnableAction(Object onValue, String targetPropertyId, AttributeForm form) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.form = form;
        }

        EnableAction(Object onValue, String targetPropertyId, AttributeForm form, Boolean required) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.form = form;
            this.required = required;
        }

        @Override
        public void fire(String propertyId) {
            // Objects.equals makes a null trigger match a null source value. A trigger of
            // Boolean.TRUE, for example, matches only when the source value equals Boolean.TRUE;
            // an unequal value leaves the target as it is.
            if (Objects.equals(form.getValueModel(propertyId).getValue(), onValue)) {
                form.setEnabledField(targetPropertyId, true);
                form.setVisibleField(targetPropertyId, true);
                if (required != null) {
                    form.setRequiredField(targetPropertyId, required);
                }
            }
        }
    }

    static class DisableAction implements PropertyAction {

        private Object onValue;
        private String targetPropertyId;
        private AttributeForm form;
        private Boolean setNull;


        DisableAction(Object onValue, String targetPropertyId, AttributeForm form, Boolean clean) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.form = form;
            this.setNull = clean;
        }

        @Override
        public void fire(String propertyId) {
            if (Objects.equals(form.getValueModel(propertyId).getValue(), onValue)) {
                JComponent field = form.getField(targetPropertyId);
                // Disabled through the component itself, while the enable path goes through
                // form.setEnabledField.
                field.setEnabled(false);
                form.setVisibleField(targetPropertyId, false);
                form.setRequiredField(targetPropertyId, false);
                // Check boxes are reset to Boolean.FALSE instead of null, so a boolean-bound
                // target receives false; every other field gets null.
                if (setNull) {
                    if (field instanceof JCheckBox) {
                        form.setPropertyValue(targetPropertyId, Boolean.FALSE);
                    }
                    else {
                        form.setPropertyValue(targetPropertyId, null);
                    }
                }
            }
        }
    }

    static class SetValueAction implements PropertyAction {

        Object onValue;
        String targetPropertyId;
        Object targetNewValue;
        AttributeForm form;

        SetValueAction(Object onValue, String targetPropertyId, Object targetNewValue, AttributeForm form) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.targetNewValue = targetNewValue;
            this.form = form;
        }

        @Override
        public void fire(String propertyId) {
            // Writes the same fixed value each time the trigger matches, even if the target
            // already holds it.
            if (Objects.equals(form.getValueModel(propertyId).getValue(), onValue)) {
                form.setPropertyValue(targetPropertyId, targetNewValue);
            }
        }
    }
}
