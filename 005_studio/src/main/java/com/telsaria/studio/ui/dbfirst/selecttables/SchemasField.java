/*
 * Implements a Vaadin field shown as a link-styled popup button whose popup holds an "enabled"
 * checkbox above a multi-select option group. Two listeners keep the checkbox and the group in
 * step: selecting every option ticks the checkbox, and ticking or unticking it selects every
 * option or clears the group. Each listener raises a flag that makes the other listener return
 * early while it changes the other component. It then fires this field's value change and sets the
 * button caption from getValue(). setOptions must run before any user interaction, because both
 * listeners read options.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.google.common.base.Joiner;
import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.vaadin.hene.popupbutton.PopupButton;

public class SchemasField extends CustomField<Set> {

    private PopupButton button;
    private OptionGroup optionGroup;
    private CheckBox enabledCheck;
    /**
     * The full option set passed to setOptions; getValue returns this same set while the checkbox
     * is ticked.
     */
    private Set options;

    /**
     * Set by EnabledValueChangeListener while it changes the group, so that each select call does
     * not re-run OptionsChangeListener.
     */
    private boolean disableOptionsListeners;
    /**
     * Set by OptionsChangeListener while it sets the checkbox, so that setValue does not cause
     * every option to be reselected or all options to be cleared.
     */
    private boolean disableEnabledListener;

    public SchemasField() {
        setImmediate(true);

        button = new PopupButton();
        button.setImmediate(true);
        button.setStyleName("link");

        optionGroup = new OptionGroup();
        optionGroup.setImmediate(true);
        optionGroup.setMultiSelect(true);
        optionGroup.addValueChangeListener(new OptionsChangeListener());

        VerticalLayout optionsLayout = new VerticalLayout();
        optionsLayout.setSizeUndefined();
        optionsLayout.setMargin(true);

        enabledCheck = new CheckBox("enabled");
        enabledCheck.addValueChangeListener(new EnabledValueChangeListener());

        optionsLayout.addComponent(enabledCheck);
        optionsLayout.addComponent(optionGroup);
        
        button.setContent(optionsLayout);
    }

    public Set getOptions() {
        return options;
    }

    /**
     * Replaces the group's items and drops any current selection along with the old items.
     */
    public void setOptions(Set options) {
        this.options = options;
        optionGroup.removeAllItems();
        for (Object option : options) {
            optionGroup.addItem(option);
        }
    }

    @Override
    protected Component initContent() {
        return button;
    }

    @Override
    public Class<? extends Set> getType() {
        return Set.class;
    }

    /**
     * While the checkbox is ticked, returns the options set itself rather than the group's
     * selection; a non-Set group value gives an empty set.
     */
    @Override
    public Set getValue() {
        Object value = optionGroup.getValue();
        if (value instanceof Set) {
            if (enabledCheck.getValue()) {
                return options;
            } else {
                return (Set) value;
            }
        } else {
            return Collections.emptySet();
        }
    }

    private class OptionsChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (disableOptionsListeners) {
                return;
            }
            disableEnabledListener = true;
            try {
                // The group is multi-select, so its value is a collection of the selected options.
                Collection value = (Collection) event.getProperty().getValue();
                // The check turns on only when every option is selected.
                if (value.size() == options.size()) {
                    enabledCheck.setValue(true);
                } else {
                    enabledCheck.setValue(false);
                }
                // Notifies this field's own listeners, since the group's change does not reach
                // them otherwise.
                fireValueChange(true);

                // For example, if "a" and "b" are selected the caption becomes "a,b", in the set's
                // iteration order.
                button.setCaption(Joiner.on(",").join(getValue()));
            } finally {
                disableEnabledListener = false;
            }
        }
    }

    private class EnabledValueChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (disableEnabledListener) {
                return;
            }
            disableOptionsListeners = true;
            try {
                boolean value = (Boolean) event.getProperty().getValue();
                if (value) {
                    // Selects options one at a time; the flag keeps the checkbox from being
                    // re-evaluated after each single select.
                    for (Object option : options) {
                        optionGroup.select(option);
                    }
                } else {
                    // An empty set clears the multi-select group.
                    optionGroup.setValue(new HashSet<>());
                }
                fireValueChange(true);

                button.setCaption(Joiner.on(",").join(getValue()));
            } finally {
                disableOptionsListeners = false;
            }
        }
    }
}
