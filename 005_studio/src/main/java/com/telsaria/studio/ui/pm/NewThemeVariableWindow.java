/*
 * Shows a dialog for entering a new theme variable's name, value and comment, with each field
 * bound through a BeanItem to a fresh ThemeVariable. The constructor reduces the existing
 * variables to their names. Those names feed both the name validator, which checks format and
 * uniqueness, and the value field's autocomplete suggestions. On commit only the name is
 * validated; if it passes, the committed flag is set and the window closes, so callers then read
 * isCommitted and getThemeVariable.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.AbstractStringValidator;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import eu.maxschuster.vaadin.autocompletetextfield.AutocompleteSuggestionProvider;
import eu.maxschuster.vaadin.autocompletetextfield.AutocompleteTextField;
import eu.maxschuster.vaadin.autocompletetextfield.provider.CollectionSuggestionProvider;
import eu.maxschuster.vaadin.autocompletetextfield.provider.MatchMode;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class NewThemeVariableWindow extends AbstractEditor {
    private Collection<String> themeVariables;

    private ThemeVariable themeVariable;
    private boolean committed;

    private GridLayout grid;
    private TextField nameField;

    public NewThemeVariableWindow(App app, Collection<ThemeVariable> themeVariables) {
        super(app, "New theme variable");

        // The existing names are collected once into a list, and the same list serves as the
        // validator's uniqueness set and as the suggestion source for the value field.
        this.themeVariables = themeVariables.stream()
                .map(ThemeVariable::getName)
                .collect(Collectors.toList());

        setHeightUndefined();

        // initGrid dereferences grid, so it relies on initContentLayout having already created it.
        initGrid();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        contentLayout.setHeightUndefined();
        // Two columns by three rows give one label-and-field pair per row, for name, value and
        // comment; addComponent fills cells left to right, so the order of the adds below fixes
        // the layout.
        grid = new GridLayout(2, 3);
        contentLayout.addComponent(grid);
        contentLayout.setExpandRatio(grid, 1);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    private void initGrid() {
        grid.setSpacing(true);
        grid.setWidth(100, Unit.PERCENTAGE);
        grid.setHeightUndefined();

        // Only the field column takes extra width, so labels keep their natural size.
        grid.setColumnExpandRatio(1, 1);

        themeVariable = new ThemeVariable();
        // The fields read and write themeVariable through the bean item's "name", "value" and
        // "comment" properties, which is why getThemeVariable returns the edited values.
        BeanItem<ThemeVariable> beanItem = new BeanItem<>(themeVariable);

        Label nameLab = new Label(msg.get("NewThemeVariableWindow.name"));
        grid.addComponent(nameLab);

        nameField = new TextField();
        nameField.setWidth(100, Unit.PERCENTAGE);
        nameField.setPropertyDataSource(beanItem.getItemProperty("name"));
        nameField.setRequired(true);
        nameField.setRequiredError(msg.get("NewThemeVariableWindow.nameRequired"));
        nameField.setInputPrompt(msg.get("NewThemeVariableWindow.nameFieldPrompt"));
        nameField.addValidator(new NameFieldValidator(themeVariables));
        grid.addComponent(nameField);

        Label valueLab = new Label(msg.get("NewThemeVariableWindow.value"));
        grid.addComponent(valueLab);

        AutocompleteTextField valueField = new AutocompleteTextField();
        valueField.setPropertyDataSource(beanItem.getItemProperty("value"));
        valueField.addStyleName("autocomplete-text-field");
        valueField.setWidth(100, Unit.PERCENTAGE);
        valueField.setHeight(30, Unit.PIXELS);
        // Suggestions start after two typed characters; with MatchMode.BEGINS, typing "$p" offers
        // only existing names that begin with "$p".
        valueField.setMinChars(2);
        AutocompleteSuggestionProvider suggestionProvider = new CollectionSuggestionProvider(
                themeVariables, MatchMode.BEGINS, true);
        valueField.setSuggestionProvider(suggestionProvider);
        grid.addComponent(valueField);

        Label commentLab = new Label(msg.get("NewThemeVariableWindow.comment"));
        commentLab.setWidth(80, Unit.PIXELS);
        grid.addComponent(commentLab);

        TextArea commentField = new TextArea();
        commentField.setWidth(100, Unit.PERCENTAGE);
        commentField.setPropertyDataSource(beanItem.getItemProperty("comment"));
        grid.addComponent(commentField);

    }

    @Override
    protected void commit() {
        // Value and comment are never checked, so either may be left empty.
        if (validate()) {
            committed = true;
            close();
        }
    }

    /**
     * validate throws InvalidValueException both for an empty required name and for a
     * NameFieldValidator failure; the exception message becomes a notification and the window
     * stays open.
     */
    private boolean validate() {
        try {
            nameField.validate();
            return true;
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification(e.getMessage());
            return false;
        }
    }

    public boolean isCommitted() {
        return committed;
    }

    public ThemeVariable getThemeVariable() {
        return themeVariable;
    }

    private class NameFieldValidator extends AbstractStringValidator {
        /**
         * matches() needs the whole string to fit: a "$", word characters, then optional
         * hyphen-joined word groups. For example "$main-color" and "$a_b" pass, while "main-color"
         * and "$main--color" fail.
         */
        private final Pattern THEME_VARIABLE_NAME_PATTERN = Pattern.compile("^(\\$(\\w+)(-\\w+)*)");

        private Collection<String> existingNames;

        private NameFieldValidator(Collection<String> existingNames) {
            super(NewThemeVariableWindow.this.msg.get("NewThemeVariableWindow.nameValidationError"));
            this.existingNames = existingNames;
        }

        @Override
        protected boolean isValidValue(String value) {
            // The error message is set before each false return so the thrown exception carries
            // the specific reason; the format is checked first, so a malformed name never reaches
            // the duplicate check.
            Matcher matcher = THEME_VARIABLE_NAME_PATTERN.matcher(value);

            if (!matcher.matches()) {
                setErrorMessage(NewThemeVariableWindow.this.msg.get("NewThemeVariableWindow.nameValidationError"));
                return false;
            }

            // An exact, case-sensitive match against the names collected at construction time.
            if (existingNames.contains(value)) {
                setErrorMessage(NewThemeVariableWindow.this.msg.get("NewThemeVariableWindow.nameAlreadyExists"));
                return false;
            }

            return true;
        }
    }
}
