/*
 * Wraps a Vaadin text field and a trailing icon button in a horizontal layout and presents them as
 * one String-valued custom field. Clicking the button runs a NavigateAction on the current text,
 * and if the action returns a Context, that Context is passed to the CodeNavigator. Calls for
 * value, data source, immediacy, read-only state and listeners are forwarded to the inner text
 * field, so the wrapper keeps no value of its own. Empty text is reported as null, and null is
 * written as empty text.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.CodeNavigator.Context;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Component.Listener;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

public class NavigateTextField extends CustomField<String> {

    /**
     * Turns the current text into a navigation target. Returning null makes the button click do
     * nothing.
     */
    public interface NavigateAction {
        Context navigate(String value);
    }

    protected TextField textField;
    protected Button button;

    CodeNavigator navigator;

    /**
     * The layout that initContent returns. The constructor fills it with the text field first and
     * the button second.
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

        // The value is held by the inner field, so the wrapper is marked dirty on every change to
        // make it repaint along with that field.
        textField.addValueChangeListener(new ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                markAsDirty();
            }
        });
        content.addComponent(textField);
        // An expand ratio of 1 gives the text field all remaining width, so the button keeps its
        // natural size.
        content.setExpandRatio(textField, 1);

        button = new StudioButton();
        button.setIcon(FontAwesome.ANGLE_DOUBLE_RIGHT);

        // A negative tab index keeps the button out of keyboard tab order, so Tab moves from the
        // text field to the next component.
        button.setTabIndex(-1);
        content.addComponent(button);
        if (action != null) {
            setAction(action);
        }
    }

    @Override public void focus() {
        if (textField != null)
            textField.focus();
    }

    protected Component initContent() {
        return content;
    }

    /**
     * Each call adds another click listener without removing earlier ones, so calling this twice
     * runs both actions on one click.
     */
    public void setAction(NavigateAction action) {
        button.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The navigator field is read at click time, so a later setCodeNavigator call also
                // applies to actions registered before it.
                Context elementToNavigate = action.navigate(textField.getValue());
                if (elementToNavigate != null) {
                    navigator.navigate(elementToNavigate);
                }
            }
        });
    }

    public void setCodeNavigator(CodeNavigator navigator){
        this.navigator = navigator;
    }

    @Override
    public String getValue() {
        // Maps the inner field's empty string to null. For example, after setValue(null) the inner
        // field holds "" and this returns null.
        return Strings.emptyToNull(textField.getValue());
    }

    @Override
    protected String getInternalValue() {
        return getValue();
    }

    @Override
    public void setValue(String newValue) {
        // Null is stored as "" because the inner text field works with a non-null string.
        textField.setValue(Strings.nullToEmpty(newValue));
    }

    @Override
    public void addValueChangeListener(ValueChangeListener listener) {
        textField.addValueChangeListener(listener);
    }

    public void setPropertyDataSource(Property property) {
        textField.setPropertyDataSource(property);
    }

    public Property getPropertyDataSource() {

        return textField.getPropertyDataSource();
    }

    @Override
    public void setImmediate(boolean immediate) {
        textField.setImmediate(immediate);
    }

    @Override
    public void setReadOnly(boolean ReadOnly) {
        textField.setReadOnly(ReadOnly);
    }

    @Override
    public boolean isReadOnly() {
        return textField.isReadOnly();
    }

    public boolean isImmediate() {
        return textField.isImmediate();
    }

    public void addListener(Listener listener) {
        textField.addListener(listener);
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public void setEnabled(boolean enabled)  {
        super.setEnabled(enabled);
    }

    public Button getButton(){
        return this.button;
    }
}
