/*
 * Static factories build PropertyAction objects that, when fired with a source Property, change a
 * field of a Form looked up by property id. The enable, disable and setValue actions first compare
 * the source value with a trigger value using Objects.equals and do nothing unless they match. The
 * editable and cleanField actions ignore the source and always act. Showing and hiding goes
 * through FormGridLayout.setVisibleField when the form's layout is of that type, and through
 * field.setVisible otherwise.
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
    /**
     * This overload leaves required and read-only unchanged; the overloads below also set them.
     */
    public static PropertyAction enable(Object onValue, Object targetPropertyId, Form form) {
        return new EnableAction(onValue, targetPropertyId, form);
    }

    public static PropertyAction enable(Object onValue, Object targetPropertyId,
                                        Form form, boolean setRequired) {
        return new EnableAction(onValue, targetPropertyId, form, setRequired);
    }

    public static PropertyAction enable(Object onValue, Object targetPropertyId,
                                        Form form, boolean required, boolean readOnly) {
        return new EnableAction(onValue, targetPropertyId, form, required, readOnly);
    }

    public static PropertyAction disable(Object onValue, Object targetPropertyId, Form form) {
        // This overload passes false, so the field is hidden but keeps its value.
        return new DisableAction(onValue, targetPropertyId, form, false);
    }

    public static PropertyAction disable(Object onValue, Object targetPropertyId, Form form, Boolean clearField) {
        return new DisableAction(onValue, targetPropertyId, form, clearField);
    }

    public static PropertyAction setValue(Object onValue, Object targetPropertyId,
                                          Object targetNewValue, Form form) {
        return new SetValueAction(onValue, targetPropertyId, targetNewValue, form);
    }

    public static PropertyAction editable(Object targetPropertyId, Form form, boolean editable) {
        return new EditableAction(targetPropertyId, form, editable);
    }

    public static PropertyAction cleanField(Object targetPropertyId, Form form) {
        // Acts whenever fired, whatever the source value, and does nothing if the form has no
        // field for the id.
        return new PropertyAction() {
            @Override
            public void fire(Property property) {
                Field field = form.getField(targetPropertyId);
                if (field != null) {
                    FormHelper.setPropertyValue(field, null);
                }
            }
        };
    }

    /**
     * On a match it hides the target field and clears its required and read-only flags. Those
     * flags must be set again on re-show, e.g. through the required/readOnly overloads of enable.
     */
    static class DisableAction implements PropertyAction {

        private Object onValue;
        private Object targetPropertyId;
        private Form form;
        private Boolean setNull;

        DisableAction(Object onValue, Object targetPropertyId,
                      Form form, Boolean setNull) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.form = form;
            this.setNull = setNull;
        }

        @Override
        public void fire(Property property) {
            // Because Objects.equals is used, a null onValue fires when the source value is null.
            if (Objects.equals(property.getValue(), onValue)) {
                Field field = form.getField(targetPropertyId);
                Layout layout = form.getLayout();
                if (layout instanceof FormGridLayout) {
                    ((FormGridLayout) layout).setVisibleField(field, false);
                } else {
                    field.setVisible(false);
                }
                field.setRequired(false);
                // Read-only is cleared before any value write, because Vaadin rejects setValue on
                // a read-only field.
                field.setReadOnly(false);
                if (setNull) {
                    // A CheckBox is reset to false; any other field is reset to null.
                    if (field instanceof CheckBox) {
                        field.setValue(false);
                    } else {
                        field.setValue(null);
                    }
                }
            }
        }
    }

    /**
     * Sets read-only to the opposite of editable on every fire, e.g. editable false makes the
     * field read-only; a missing field is skipped.
     */
    static class EditableAction implements PropertyAction {

        Object targetPropertyId;
        Form form;
        boolean editable;

        EditableAction(Object targetPropertyId, Form form, boolean editable) {
            this.targetPropertyId = targetPropertyId;
            this.form = form;
            this.editable = editable;
        }

        @Override
        public void fire(Property property) {
            Field field = form.getField(targetPropertyId);
            if (field != null) {
                field.setReadOnly(!editable);
            }
        }
    }

    /**
     * Null required or readOnly means that flag is left as it is when the action fires.
     */
    static class EnableAction implements PropertyAction {

        private Object onValue;
        private Object targetPropertyId;
        private Form form;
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

        EnableAction(Object onValue, Object targetPropertyId,
                     Form form, Boolean required, Boolean readOnly) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.form = form;
            this.required = required;
            this.readOnly = readOnly;
        }

        @Override
        public void fire(Property property) {
            if (Objects.equals(property.getValue(), onValue)) {
                Field field = form.getField(targetPropertyId);
                // On a match it enables and shows the field. A mismatch changes nothing, so
                // undoing it needs a separate disable action for the other value.
                field.setEnabled(true);

                Layout layout = form.getLayout();

                if (layout instanceof FormGridLayout) {
                    ((FormGridLayout) layout).setVisibleField(field, true);
                } else {
                    field.setVisible(true);
                }

                // Applied only when a Boolean overload supplied the flag.
                if (required != null) {
                    field.setRequired(required);
                }
                if (readOnly != null) {
                    field.setReadOnly(readOnly);
                }
            }
        }
    }

    /**
     * On a match it writes targetNewValue into the target field through FormHelper; a missing
     * field is skipped.
     */
    static class SetValueAction implements PropertyAction {

        Object onValue;
        Object targetPropertyId;
        Object targetNewValue;
        Form form;

        SetValueAction(Object onValue, Object targetPropertyId,
                       Object targetNewValue, Form form) {
            this.onValue = onValue;
            this.targetPropertyId = targetPropertyId;
            this.targetNewValue = targetNewValue;
            this.form = form;
        }

        @Override
        public void fire(Property property) {
            // The comparison uses Objects.equals, so a value of an equal but different type, such
            // as Integer 1 against Long 1, does not match.
            if (Objects.equals(property.getValue(), onValue)) {
                Field field = form.getField(targetPropertyId);
                if (field != null) {
                    FormHelper.setPropertyValue(field, targetNewValue);
                }
            }
        }
    }
}
