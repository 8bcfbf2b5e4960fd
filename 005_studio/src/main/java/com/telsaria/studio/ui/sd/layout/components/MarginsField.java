/*
 * Edits a layout's margin setting as a string through a link-styled popup button, whose caption
 * always shows the current value. The popup holds an "enabled" checkbox above a multi-select group
 * of the four sides. getValue builds the string from the group and the checkbox, and setValue
 * parses the same forms back. Two listeners keep the checkbox and the group in step. The flags
 * disableOptionsListeners and disableEnabledListener stop each listener from reacting to changes
 * made by the other listener or by setValue.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.Reindeer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Field to choose each margin side of layout <br/>
 * Contains 4 main options (<i>top</i>, <i>right</i>, <i>bottom</i>, <i>left</i>)
 */
public class MarginsField extends CustomField<String> {

    public static final String ENABLED = "enabled";
    public static final String TOP = "top";
    public static final String RIGHT = "right";
    public static final String BOTTOM = "bottom";
    public static final String LEFT = "left";

    private PopupButton button;
    private OptionGroup optionGroup;

    private CheckBox enabledCheck;

    /**
     * Fixes both the order of the sides in the option group and the item ids that select(TOP) and
     * the other select calls look up.
     */
    private List<String> options = Arrays.asList(TOP, RIGHT, BOTTOM, LEFT);

    /**
     * While true, OptionsChangeListener returns at once, so programmatic select and clear calls do
     * not re-sync the checkbox or fire events.
     */
    private boolean disableOptionsListeners;
    /**
     * While true, EnabledValueChangeListener returns at once, so ticking the checkbox from the
     * options listener does not reselect every side.
     */
    private boolean disableEnabledListener;

    public MarginsField() {
        setStyleName("margin-fields");
        setImmediate(true);
        button = new PopupButton();
        button.setImmediate(true);
        button.setStyleName(Reindeer.BUTTON_LINK);

        optionGroup = new OptionGroup();
        // Each item id is the side name itself, so the group's value is a collection of these
        // strings.
        optionGroup.setContainerDataSource(createOptionsDatasource());
        optionGroup.setImmediate(true);
        // Multi-select makes the group's value a Collection, which getValue and
        // OptionsChangeListener both cast to.
        optionGroup.setMultiSelect(true);
        optionGroup.addValueChangeListener(new OptionsChangeListener());

        VerticalLayout optionsLayout = new VerticalLayout();
        optionsLayout.setSizeUndefined();
        optionsLayout.setMargin(true);

        enabledCheck = new CheckBox(ENABLED);
        enabledCheck.addValueChangeListener(new EnabledValueChangeListener());

        optionsLayout.addComponent(enabledCheck);
        optionsLayout.addComponent(optionGroup);

        button.setContent(optionsLayout);
    }

    @Override
    protected Component initContent() {
        // The only visible part of the field is the popup button, whose caption shows the value
        // string.
        return button;
    }

    private Container createOptionsDatasource() {
        Container c = new IndexedContainer();
        for (String option : options) {
            c.addItem(option);
        }
        return c;
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public String getValue() {
        Object value = optionGroup.getValue();

        StringBuilder sb = new StringBuilder();
        if (value instanceof Collection) {//only for multiSelect = true
            Collection collection = (Collection) value;
            // No side chosen gives "false", even when the checkbox is ticked.
            if (collection.isEmpty()) {
                sb.append("false");
            } else if (enabledCheck.getValue()) {
                sb.append("true");
            } else {
                // Flags follow the order top, right, bottom, left. For example, only top and left
                // chosen gives "true,false,false,true".
                sb.append(collection.contains(TOP) ? "true" : "false").append(",");
                sb.append(collection.contains(RIGHT) ? "true" : "false").append(",");
                sb.append(collection.contains(BOTTOM) ? "true" : "false").append(",");
                sb.append(collection.contains(LEFT) ? "true" : "false");
            }
        }

        return sb.toString();
    }

    /**
     * Accepts one boolean or at least four flags split by comma or semicolon; input must be
     * non-null. The list form selects exactly the sides it sets.
     */
    @Override
    public void setValue(String newValue) throws ReadOnlyException {
        // Keeps the clear and select calls below from running OptionsChangeListener.
        disableOptionsListeners = true;
        try {
            // For example, "true;false,true,false" splits into four flags, while "true" or ""
            // stays as one piece.
            String[] strings = newValue.split("[,;]");
            // A single piece is read with Boolean.valueOf, which ignores case and treats anything
            // but "true" as false; "" therefore counts as false.
            if (strings.length == 1) {
                if (Boolean.valueOf(strings[0])) {
                    // This goes through EnabledValueChangeListener (disableEnabledListener is
                    // false here), which selects all four sides and fires a value change.
                    enabledCheck.setValue(true);
                } else {
                    enabledCheck.setValue(false);
                    // Clearing here also covers the case where the checkbox was already false and
                    // no change event ran.
                    optionGroup.clear();
                }
            } else {
                // The list form starts from an empty selection, so only the sides flagged true end
                // up chosen. Pieces past the fourth are ignored.
                enabledCheck.setValue(false);
                optionGroup.clear();
                if (Boolean.valueOf(strings[0])) {
                    optionGroup.select(TOP);
                }
                if (Boolean.valueOf(strings[1])) {
                    optionGroup.select(RIGHT);
                }
                if (Boolean.valueOf(strings[2])) {
                    optionGroup.select(BOTTOM);
                }
                if (Boolean.valueOf(strings[3])) {
                    optionGroup.select(LEFT);
                }
            }
            // The caption is rebuilt through getValue, so it shows the normalised form. For
            // example, input "TRUE" is shown as "true".
            button.setCaption(getValue());
        } finally {
            // Runs even when parsing throws, so the options listener is never left switched off.
            disableOptionsListeners = false;
        }
    }

    /**
     * OptionsChangeListener to handle 'optionGroup' field changes
     */
    private class OptionsChangeListener implements Property.ValueChangeListener {
        /**
         * Runs when the user toggles a side. It ticks the checkbox only when all four sides are
         * chosen, so getValue switches to the short "true" form.
         */
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (disableOptionsListeners) {
                return;//select/clear from setValue
            }

            //not to reRegister this handler in 'enabledCheck' clearing
            disableEnabledListener = true;
            try {
                if (((Collection) event.getProperty().getValue()).size() == 4) {
                    enabledCheck.setValue(true);
                } else {
                    enabledCheck.setValue(false);
                }

                // Notifies this field's own listeners, then refreshes the caption from the new
                // value.
                fireValueChange(true);
                button.setCaption(getValue());
            } finally {
                disableEnabledListener = false;
            }
        }
    }

    /**
     * Handler to select or clear all options for the field
     */
    private class EnabledValueChangeListener implements Property.ValueChangeListener {
        /**
         * Runs when the user toggles the checkbox. A tick selects every side; an untick empties
         * the group, so getValue then gives "false".
         */
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            if (disableEnabledListener) {
                return;//to avoid recursion
            }

            // Stops each select call below from reaching OptionsChangeListener, which would
            // otherwise fire once per side.
            disableOptionsListeners = true;
            try {
                boolean value = (Boolean) event.getProperty().getValue();
                if (value) {
                    optionGroup.select(TOP);
                    optionGroup.select(RIGHT);
                    optionGroup.select(BOTTOM);
                    optionGroup.select(LEFT);
                } else {
                    optionGroup.setValue(new HashSet<>());
                }

                fireValueChange(true);
                button.setCaption(getValue());
            } finally {
                disableOptionsListeners = false;
            }
        }
    }
}
