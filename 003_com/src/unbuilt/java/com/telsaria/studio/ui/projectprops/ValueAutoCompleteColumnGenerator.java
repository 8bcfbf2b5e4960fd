/*
 * Generates an autocomplete text field for the value cell of each theme variable row. The field is
 * bound to that row's property, so edits change the item directly. Suggestions are the page's
 * variable names at the time the cell is built. Focusing a field selects its row, and each value
 * change re-applies the page's value-change handling to the row's override button. Fields are kept
 * in the page's valueFields map by variable.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ThemeVariablesPage;
import com.telsaria.studio.backend.model.ThemeVariable;
import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Table;

import eu.maxschuster.vaadin.autocompletetextfield.AutocompleteTextField;
import eu.maxschuster.vaadin.autocompletetextfield.provider.CollectionSuggestionProvider;
import eu.maxschuster.vaadin.autocompletetextfield.provider.MatchMode;

import java.io.Serializable;
import java.util.Collection;
import java.util.stream.Collectors;

class ValueAutoCompleteColumnGenerator implements Table.ColumnGenerator {
    final ThemeVariablesPage page;

    ValueAutoCompleteColumnGenerator(ThemeVariablesPage page) {
        this.page = page;
    }

    @Override
    public Object generateCell(Table source, Object itemId, Object columnId) {
        Property property = source.getItem(itemId).getItemProperty(columnId);
        ThemeVariable variable = (ThemeVariable) itemId;

        AutocompleteTextField field = new AutocompleteTextField();
        field.addStyleName("autocomplete-text-field");
        field.setWidth(100, Sizeable.Unit.PERCENTAGE); // set width
        field.setHeight(30, Sizeable.Unit.PIXELS);
        field.setMinChars(2); // preset the min chars to 2
        // Names are copied now, so variables added or removed later appear in suggestions only
        // after the cell is regenerated.
        Collection<String> names = page.variables.stream().map(ThemeVariable::getName).collect(Collectors.toList());
        field.setSuggestionProvider(new CollectionSuggestionProvider(names, MatchMode.BEGINS, true));
        field.setPropertyDataSource(property);
        // Selecting the row keeps the table selection on the row being edited.
        field.addFocusListener((FieldEvents.FocusListener & Serializable)
                event -> source.setValue(itemId));
        // The row's button is looked up at change time from overrideButtons, which
        // ButtonColumnGenerator fills.
        field.addValueChangeListener((Property.ValueChangeListener & Serializable)
                event -> page.setValueChangeListener(page.overrideButtons.get(itemId),
                        variable));
        page.valueFields.put(variable, field);
        return field;
    }
}
