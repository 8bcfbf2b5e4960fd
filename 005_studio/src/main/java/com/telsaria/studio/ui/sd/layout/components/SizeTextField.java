/*
 * A text input for a size such as "100px" or "50%", with a button that resets it to the undefined
 * size given at construction, or to "auto". Most Field methods are forwarded to the inner
 * SizeUnitField, which holds the value, the listeners and the data source. The wrapper itself
 * mainly supplies the layout, the reset button and the converter. The converter maps "auto",
 * "-1px" and blank text to the undefined size, and other text through the SizeValue string
 * constructor. An undefined model value is shown as empty text with the "auto" prompt.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.sd.layout.shortcuts.EscShortcut;
import com.vaadin.data.Property;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;

import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class SizeTextField extends CustomField<String> {
    public static final String STYLENAME = "size-field";
    private SizeUnitField sizeUnitField;
    private Button undefinedButton;

    private HorizontalLayout root;

    /**
     * When null, the converter and the reset button fall back to SizeValue.SIZE_UNDEFINED and
     * "auto".
     */
    private SizeValue undefinedSize;

    public SizeTextField(@Nullable SizeValue undefinedSize) {
        this.root = new HorizontalLayout();
        this.undefinedSize = undefinedSize;

        root.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);

        sizeUnitField = new SizeUnitField();
        sizeUnitField.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);

        sizeUnitField.setStyleName(STYLENAME);
        sizeUnitField.setImmediate(true);
        // Together with the converter returning null for undefined sizes, this shows an undefined
        // size as an empty box with the "auto" prompt.
        sizeUnitField.setNullRepresentation("");
        sizeUnitField.setInputPrompt("auto");
        sizeUnitField.setBuffered(false);
        sizeUnitField.setConverter(new StringToSizeValueConverter());
        sizeUnitField.addShortcutListener(new EscShortcut(sizeUnitField));

        root.addComponent(sizeUnitField);
        // The text box takes all width the reset button leaves free.
        root.setExpandRatio(sizeUnitField, 1.0f);

        undefinedButton = new StudioButton();
        undefinedButton.setIcon(FontAwesome.TIMES);
        undefinedButton.addStyleName("size-field-button");
        // A concrete non-auto fallback size is described to the user as the default; otherwise the
        // button sets an undefined size.
        if (undefinedSize != null && !SizeValue.SIZE_AUTO.equals(undefinedSize)) {
            undefinedButton.setDescription("Set default size");
        } else {
            undefinedButton.setDescription("Set undefined size");
        }
        undefinedButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Writes text that the converter maps back. For example, with no undefinedSize,
                // "auto" becomes SIZE_UNDEFINED.
                sizeUnitField.setValue(undefinedSize == null ? "auto" : undefinedSize.toString());
            }
        });
        // A tab index of -1 keeps the button out of keyboard tab order, so Tab moves between text
        // boxes only.
        undefinedButton.setTabIndex(-1);
        root.addComponent(undefinedButton);
    }

    @Override
    public void attach() {
        super.attach();
        sizeUnitField.setConverter(new StringToSizeValueConverter());
    }

    @Override
    protected Component initContent() {
        return root;
    }

    private class StringToSizeValueConverter implements Converter<String, SizeValue> {

        @Override
        public SizeValue convertToModel(String value, Class<? extends SizeValue> targetType, Locale locale) throws ConversionException {
            // For example, "auto", "-1px", "" and "  " all become the fallback size rather than an
            // error.
            if ("auto".equals(value) || "-1px".equals(value) || StringUtils.isBlank(value)) {
                return undefinedSize == null ? SizeValue.SIZE_UNDEFINED : undefinedSize;
            }
            try {
                // An IllegalArgumentException from the SizeValue constructor is wrapped as a
                // ConversionException, so the text field reports a conversion error instead of
                // throwing.
                return new SizeValue(value);
            } catch (IllegalArgumentException e) {
                throw new ConversionException(e);
            }
        }

        @Override
        public String convertToPresentation(SizeValue value, Class<? extends String> targetType, Locale locale) throws ConversionException {
            // null here is shown as "" because of the null representation set in the constructor.
            if (value == null || SizeValue.SIZE_UNDEFINED.equals(value)) {
                return null;
            }
            return value.getStringValue();
        }

        @Override
        public Class<SizeValue> getModelType() {
            return SizeValue.class;
        }

        @Override
        public Class<String> getPresentationType() {
            return String.class;
        }
    }

    @Override
    public void setPropertyDataSource(Property newDataSource) {
        sizeUnitField.setPropertyDataSource(newDataSource);
    }

    @Override
    public Property getPropertyDataSource() {
        return sizeUnitField.getPropertyDataSource();
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    public void setInputPrompt(String caption){
        sizeUnitField.setInputPrompt(caption);
    }

    @Override
    public void setValue(String newValue) throws Property.ReadOnlyException {
        sizeUnitField.setValue(newValue);
    }

    @Override
    protected String getInternalValue() {
        return sizeUnitField.getValue();
    }

    @Override
    public String getValue() {
        return sizeUnitField.getValue();
    }

    @Override
    public void addValueChangeListener(Property.ValueChangeListener listener) {
        // Listeners are registered on the inner field, so the events they receive come from that
        // field as their source.
        sizeUnitField.addValueChangeListener(listener);
    }

    @Override
    public void removeValueChangeListener(Property.ValueChangeListener listener) {
        sizeUnitField.removeValueChangeListener(listener);
    }

    @Override
    public void setImmediate(boolean immediate) {
        sizeUnitField.setImmediate(immediate);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Read-only is applied to the wrapper, the text box and the reset button alike.
        super.setReadOnly(readOnly);
        sizeUnitField.setReadOnly(readOnly);
        undefinedButton.setReadOnly(readOnly);
    }

    @Override
    public void focus() {
        // Focus goes to the text box, the only part that accepts typing.
        sizeUnitField.focus();
    }
}
