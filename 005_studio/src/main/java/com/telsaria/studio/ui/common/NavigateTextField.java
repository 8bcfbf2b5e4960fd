/*
 * Combines a text input and an icon button into one Vaadin field; clicking the button passes the
 * typed text to a NavigateAction and hands any non-null context it returns to the CodeNavigator.
 * The wrapper keeps no value of its own. Value, read-only, immediate, data source and listener
 * calls are all forwarded to the inner TextField. Empty text reads back as null and null is
 * written as empty text. The constructor builds the button before it calls setAction, because
 * setAction attaches its listener to that button.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

public class NavigateTextField extends CustomField<String> {

    public interface NavigateAction {
        CodeNavigator.Context navigate(String str);
    }

    protected TextField      textField;
    protected Button         button;

    private CodeNavigator navigator;

    /**
     * Built once per instance, filled in the constructor and handed to Vaadin through initContent.
     */
    HorizontalLayout content = new HorizontalLayout();


    public NavigateTextField(String caption, CodeNavigator navigator) {
        this(caption, null, navigator);
    }

    public NavigateTextField(CodeNavigator navigator) {
        this(null, null, navigator);
    }

    public NavigateTextField(String caption, NavigateAction action, CodeNavigator navigator) {
        this.navigator = navigator;
        content.setWidth("100%");
        content.setStyleName("navigate-field");

        if (caption != null) {
            setCaption(caption);
        }

        textField = new TextField();
        textField.setWidth("100%");
        textField.setStyleName("navigate-field-input");
        // Edits in the inner field mark this wrapper dirty, so the composite is repainted along
        // with it.
        textField.addValueChangeListener(new ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
                markAsDirty();
            }
        });
        content.addComponent(textField);
        // An expand ratio of 1 gives the text field all remaining width, while the button keeps
        // its natural size.
        content.setExpandRatio(textField, 1);

        button = new StudioButton();
        button.setIcon(FontAwesome.ANGLE_DOUBLE_RIGHT);
        // A tab index of -1 takes the button out of the keyboard tab order, so tabbing moves past
        // it to the next field.
        button.setTabIndex(-1);
        content.addComponent(button);

        if (action != null) {
            setAction(action);
        }
    }

    @Override
    public void focus() {
        if (textField != null) {
            textField.focus();
        }
    }

    @Override
    protected Component initContent() {
        return content;
    }

    /**
     * Each call adds one more click listener, so calling this twice makes both actions run on
     * every click. The navigator field is read at click time, so a later setCodeNavigator changes
     * where navigation goes.
     */
    public void setAction(final NavigateAction action) {
        button.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent clickEvent) {
                CodeNavigator.Context context = action.navigate(textField.getValue());
                if (context != null) {
                    navigator.navigate(context);
                }
            }
        });
    }

    public void setCodeNavigator(CodeNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public String getValue() {
        // Guava's emptyToNull turns an empty input into null, so "" reads as null.
        return Strings.emptyToNull(textField.getValue());
    }

    @Override
    protected String getInternalValue() {
        // The internal value is taken from the inner field rather than from CustomField's own
        // storage.
        return getValue();
    }

    @Override
    public void setValue(String s) throws ReadOnlyException {
        // A null is stored as "", which getValue turns back into null.
        textField.setValue(Strings.nullToEmpty(s));
    }

    @Override
    public void addValueChangeListener(ValueChangeListener valueChangeListener) {
        // Listeners are registered on the inner TextField, so they fire on its value changes.
        textField.addValueChangeListener(valueChangeListener);
    }

    @Override
    public void setPropertyDataSource(Property property) {
        textField.setPropertyDataSource(property);
    }

    @Override
    public Property getPropertyDataSource() {
        return textField.getPropertyDataSource();
    }

    @Override
    public void setImmediate(boolean b) {
        textField.setImmediate(b);
    }

    @Override
    public void setReadOnly(boolean b) {
        textField.setReadOnly(b);
    }

    @Override
    public boolean isReadOnly() {
        return textField.isReadOnly();
    }

    @Override
    public boolean isImmediate() {
        return textField.isImmediate();
    }

    @Override
    public void addListener(Listener listener) {
        textField.addListener(listener);
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    public Button getButton() {
        return button;
    }
}
