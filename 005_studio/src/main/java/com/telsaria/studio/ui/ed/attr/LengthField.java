package com.telsaria.studio.ui.ed.attr;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import org.apache.commons.lang.StringUtils;

/**
 * Attribute length: a text field paired with an "Unlimited" checkbox. Blank text means unlimited,
 * and each control updates the other. The value is the text itself, so a static constant name is
 * kept as typed.
 */
public class LengthField extends CustomField<String> {

    /**
     * Length given to a blank field when "Unlimited" is unchecked.
     */
    private static final String DEFAULT_LENGTH = "255";

    private final TextField textField = new TextField();
    private final CheckBox checkBox = new CheckBox("Unlimited");
    /**
     * Set while one control is updated from the other, so its listener does not answer back.
     */
    private boolean changing;

    public LengthField() {
        textField.setNullRepresentation("");
        textField.setImmediate(true);
        textField.setWidth("100%");
        checkBox.setImmediate(true);
        // The value starts blank, which is shown as unlimited.
        checkBox.setValue(true);
        textField.setEnabled(false);

        textField.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                if (changing) return;
                String text = textField.getValue();
                // Typing only moves the tick; the text field stays enabled while it is edited.
                setWithoutListeners(() -> checkBox.setValue(StringUtils.isBlank(text)));
                setValue(text);
            }
        });

        checkBox.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                if (changing) return;
                boolean unlimited = Boolean.TRUE.equals(checkBox.getValue());
                textField.setEnabled(!unlimited);
                if (unlimited) {
                    setWithoutListeners(() -> textField.setValue(""));
                    setValue("");
                } else if (StringUtils.isBlank(textField.getValue())) {
                    // Unchecking gives a blank field a concrete length. Text that is already
                    // non-blank is kept.
                    setWithoutListeners(() -> textField.setValue(DEFAULT_LENGTH));
                    setValue(DEFAULT_LENGTH);
                }
            }
        });
    }

    @Override
    protected Component initContent() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        layout.setWidth("100%");
        layout.addComponent(textField);
        layout.addComponent(checkBox);
        layout.setExpandRatio(textField, 1);
        return layout;
    }

    @Override
    public Class<? extends String> getType() {
        return String.class;
    }

    @Override
    protected void setInternalValue(String newValue) {
        super.setInternalValue(newValue);
        String text = newValue == null ? "" : newValue;
        // A value that comes from the data source or from setValue is shown in both controls. A
        // value typed into the text field is already shown there, so the field keeps its state
        // while it is edited.
        if (!text.equals(StringUtils.defaultString(textField.getValue()))) {
            setWithoutListeners(() -> {
                boolean textReadOnly = textField.isReadOnly();
                boolean checkBoxReadOnly = checkBox.isReadOnly();
                textField.setReadOnly(false);
                checkBox.setReadOnly(false);
                textField.setValue(text);
                boolean unlimited = StringUtils.isBlank(text);
                checkBox.setValue(unlimited);
                textField.setEnabled(!unlimited);
                textField.setReadOnly(textReadOnly);
                checkBox.setReadOnly(checkBoxReadOnly);
            });
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        textField.setReadOnly(readOnly);
        checkBox.setReadOnly(readOnly);
    }

    @Override
    public void focus() {
        textField.focus();
    }

    private void setWithoutListeners(Runnable action) {
        try {
            // The finally block resets the flag even if the update throws, otherwise the
            // listeners would stay muted for good.
            changing = true;
            action.run();
        } finally {
            changing = false;
        }
    }
}
