/*
 * Factory methods build PropertyAction callbacks that, when fired with a source Property, change
 * another field of a Vaadin Form, looked up by property id. Enable, disable and set-value actions
 * act only when the source value equals onValue. Because the test uses Objects.equals, a null
 * onValue matches a null source value. Editable and clean-field actions act on every fire,
 * whatever the value. Visibility goes through FormGridLayout.setVisibleField when the form's
 * layout is one, and through the field's own setVisible otherwise.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.Layout;

import java.util.Objects;

public class PropertyActions {

    public static PropertyAction enable(Object onValue, Object targetPropertyId, Form form) {
        return new EnableAction(onValue, targetPropertyId, form);
    }

    public static PropertyAction enable(Object onValue, Object targetPropertyId, Form form, boolean required) {
        return new EnableAction(onValue, targetPropertyId, form, required);
    }

    public static PropertyAction enable(Object onValue, Object targetPropertyId, Form form, boolean required, boolean readOnly) {
        return new EnableAction(onValue, targetPropertyId, form, required, readOnly);
    }

    public static PropertyAction disable(Object onValue, Object targetPropertyId, Form form) {
        // Passes setNull as false, so the hidden field keeps its current value.
        return new DisableAction(onValue, targetPropertyId, form, false);
    }

    /**
     * setNull must not be null, because DisableAction unboxes it in an if test when fired.
     */
    public static PropertyAction disable(Object onValue, Object targetPropertyId, Form form, Boolean setNull) {
        return new DisableAction(onValue, targetPropertyId, form, setNull);
    }

    public static PropertyAction setValue(Object onValue, Object targetPropertyId, Object targetNewValue, Form form) {
        return new SetValueAction(onValue, targetPropertyId, targetNewValue, form);
    }

    public static PropertyAction editable(Object targetPropertyId, Form form, boolean editable) {
        return new EditableAction(targetPropertyId, form, editable);
    }

    /**
     * Clean field value
     *
     * @param targetPropertyId field id
     * @param form             form
     */
    public static PropertyAction cleanField(final Object targetPropertyId, final Form form) {
        return new PropertyAction() {
            @Override
            public void fire(Property property) {
                Field f = form.getField(targetPropertyId);
                // A property id with no field in the form is skipped silently.
                if (f != null) {
                    FormHelper.setPropertyValue(f, null);
                }
            }
        };
    }

    /**
     * A null required or readOnly leaves that flag unchanged, and the three-argument constructor
     * leaves both null.
     */
    static class EnableAction implements PropertyAction {
        private Object onValue;
        private Object targetPropertyId;
        private Form   form;
        private Boolean required;
        private Boolean readOnly;

        EnableAction(Object onValue, Object targetPropertyId, Form form) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.form = form;
        }

        EnableAction(Object onValue, Object targetPropertyId, Form form, Boolean required) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.form = form;
            this.required = required;
        }

        EnableAction(Object onValue, Object targetPropertyId, Form form, Boolean required, Boolean readOnly) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.form = form;
            this.required = required;
            this.readOnly = readOnly;
        }

        @Override
        public void fire(Property property) {
            if (Objects.equals(property.getValue(), onValue)) {
                // The target is used without a null check, so targetPropertyId must name a field
                // present in the form.
                Field target = form.getField(targetPropertyId);

                target.setEnabled(true);

                Layout layout = form.getLayout();
                if (layout instanceof FormGridLayout) {
                    ((FormGridLayout) layout).setVisibleField(target, true);
                } else {
                    target.setVisible(true);
                }

                // Only a non-null flag is applied; for example, enable(onValue, id, form) never
                // touches the required flag.
                if (required != null) {
                    target.setRequired(required);
                }

                if (readOnly != null) {
                    target.setReadOnly(readOnly);
                }
            }
        }
    }

    static class DisableAction implements PropertyAction {
        private Object  onValue;
        private Object  targetPropertyId;
        private Form    form;
        private Boolean setNull;

        DisableAction(Object onValue, Object targetPropertyId, Form form, Boolean setNull) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.form = form;
            this.setNull = setNull;
        }

        @Override
        public void fire(Property property) {
            if (Objects.equals(property.getValue(), onValue)) {
                Field target = form.getField(targetPropertyId);

                Layout layout = form.getLayout();
                if (layout instanceof FormGridLayout) {
                    ((FormGridLayout) layout).setVisibleField(target, false);
                } else {
                    target.setVisible(false);
                }

                // A hidden field is always made not required and writable, whatever its flags were
                // while it was shown.
                target.setRequired(false);
                target.setReadOnly(false);

                // A CheckBox is reset to false instead of null; every other field type gets null.
                if (setNull) {
                    if (target instanceof CheckBox) {
                        target.setValue(false);
                    } else {
                        target.setValue(null);
                    }
                }
            }
        }
    }

    static class SetValueAction implements PropertyAction {

        Object onValue;
        Object targetPropertyId;
        Object targetNewValue;
        Form   form;

        SetValueAction(Object onValue,
                              Object targetPropertyId,
                              Object targetNewValue,
                              Form form) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.targetNewValue = targetNewValue;
            this.form = form;
        }

        @Override
        public void fire(Property property) {
            if (Objects.equals(property.getValue(), onValue)) {
                Field f = form.getField(targetPropertyId);
                // If no field is found for the property id, nothing is written.
                if (f != null) {
                    FormHelper.setPropertyValue(f, targetNewValue);
                }
            }
        }
    }

    /**
     * Ignores the fired property's value and simply applies the fixed editable flag on every call.
     */
    static class EditableAction implements PropertyAction {
        Object targetPropertyId;
        Form   form;
        boolean editable;


        EditableAction(Object targetPropertyId, Form form, boolean editable) {
            this.targetPropertyId = targetPropertyId;
            this.form = form;
            this.editable = editable;
        }

        @Override
        public void fire(Property property) {
            Field f = form.getField(targetPropertyId);
            if (f != null) {
                // The flag is inverted: editable=false results in setReadOnly(true).
                f.setReadOnly(!editable);
            }
        }
    }
}
