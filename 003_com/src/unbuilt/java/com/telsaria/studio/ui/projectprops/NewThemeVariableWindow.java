/*
 * Dialog for creating a theme variable. The name, value and comment fields are bound through a
 * BeanItem to a fresh ThemeVariable, so typed input goes straight into that object. The name is
 * checked for format and uniqueness against the existing variables' names, and the value field
 * suggests those same names. Commit validates the name, marks the dialog confirmed and closes it.
 * Callers then read isConfirmed and getVariable.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import eu.maxschuster.vaadin.autocompletetextfield.AutocompleteTextField;
import eu.maxschuster.vaadin.autocompletetextfield.provider.CollectionSuggestionProvider;
import eu.maxschuster.vaadin.autocompletetextfield.provider.MatchMode;

import java.util.Collection;
import java.util.stream.Collectors;

public class NewThemeVariableWindow extends AbstractEditor {

    /**
     * Names of the variables that already exist, used both to reject duplicate names and to offer
     * value suggestions.
     */
    private Collection<String> existingNames;
    private ThemeVariable variable;
    /**
     * Set only by a successful commit and never reset.
     */
    private boolean confirmed;

    private GridLayout grid;
    private TextField nameField;

    public NewThemeVariableWindow(App app, Collection<ThemeVariable> existingVariables) {
        super(app, "New theme variable");
        // Only the names are copied into a new list, so later changes to the passed collection are
        // seen neither by the validator nor by the suggestions.
        this.existingNames = existingVariables.stream().map(ThemeVariable::getName).collect(Collectors.toList());
        setHeightUndefined();

        // buildLayout uses grid, which only initContentLayout assigns, so initContentLayout must
        // have run before this call or grid is null.
        buildLayout();
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout confirmation) {
        layout.setHeightUndefined();

        // Two columns, label then field, across three rows; components are added left to right, so
        // each label lands beside its field.
        grid = new GridLayout(2, 3);
        layout.addComponent(grid);
        layout.setExpandRatio(grid, 1);

        // The grid is added before the parent's setup runs, so it sits above whatever the parent
        // adds to the layout.
        super.initContentLayout(layout, confirmation);
    }

    private void buildLayout() {
        grid.setSpacing(true);
        grid.setWidth(100, Sizeable.Unit.PERCENTAGE);
        grid.setHeightUndefined();
        // Only the field column stretches; the label column keeps its natural width.
        grid.setColumnExpandRatio(1, 1);

        variable = new ThemeVariable();
        // Fields bind by bean property name, name, value and comment, so renaming those
        // ThemeVariable accessors breaks the binding.
        BeanItem beanItem = new BeanItem(variable);

        Label nameLabel = new Label(msg.getMessage("NewThemeVariableWindow.name"));
        grid.addComponent(nameLabel);

        nameField = new TextField();
        nameField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        nameField.setPropertyDataSource(beanItem.getItemProperty("name"));
        nameField.setRequired(true);
        nameField.setRequiredError(msg.getMessage("NewThemeVariableWindow.nameRequired"));
        nameField.setInputPrompt(msg.getMessage("NewThemeVariableWindow.nameFieldPrompt"));
        // The validator keeps a reference to this window and uses its messages for error text.
        nameField.addValidator(new ThemeVariableNameValidator(this, existingNames));

        grid.addComponent(nameField);

        Label valueLabel = new Label(msg.getMessage("NewThemeVariableWindow.value"));
        grid.addComponent(valueLabel);

        AutocompleteTextField valueField = new AutocompleteTextField();
        valueField.setPropertyDataSource(beanItem.getItemProperty("value"));
        valueField.addStyleName("autocomplete-text-field");
        valueField.setWidth(100, Sizeable.Unit.PERCENTAGE); // set width
        valueField.setHeight(30, Sizeable.Unit.PIXELS);
        valueField.setMinChars(2); // preset the min chars to 2
        // Suggestions appear after two characters and list existing names that begin with the
        // typed text.
        valueField.setSuggestionProvider(new CollectionSuggestionProvider(existingNames, MatchMode.BEGINS, true));

        grid.addComponent(valueField);

        Label commentLabel = new Label(msg.getMessage("NewThemeVariableWindow.comment"));
        commentLabel.setWidth(80, Sizeable.Unit.PIXELS);
        grid.addComponent(commentLabel);


        TextArea commentField = new TextArea();
        commentField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        commentField.setPropertyDataSource(beanItem.getItemProperty("comment"));

        grid.addComponent(commentField);
    }

    @Override
    protected void commit() {
        // An invalid name keeps the window open and shows the error; the bound variable may
        // already hold the typed text, but confirmed stays false.
        if (isNameValid()) {
            this.confirmed = true;
            close();
        }
    }

    /**
     * validate throws for an empty required field or a failing validator. The message shown is the
     * required error or the validator's current error.
     */
    private boolean isNameValid() {
        try {
            nameField.validate();
            return true;
        } catch (Validator.InvalidValueException e) {
            app.showNotification(e.getMessage());
            return false;
        }
    }

    /**
     * False whenever the window closed without a successful commit.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Returns the bound object whether or not the dialog was confirmed, so callers should check
     * isConfirmed first.
     */
    public ThemeVariable getVariable() {
        return variable;
    }
}
