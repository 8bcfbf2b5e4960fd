/*
 * Margin editor shown as a popup button whose caption is the current value. The value string is
 * "false", "true", or four comma-separated flags for top, right, bottom and left. getValue builds
 * it each time from the enabled check box and the side options. setValue parses the string back
 * into the two controls while disableOptionsListeners is raised.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.common.vaadin.StudioPopupButton;
import com.vaadin.data.Container;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MarginsField extends CustomField<String> {

    public static final String ENABLED = "enabled";
    public static final String TOP = "top";
    public static final String RIGHT = "right";
    public static final String BOTTOM = "bottom";
    public static final String LEFT = "left";

    StudioPopupButton button;
    OptionGroup optionGroup;
    CheckBox enabledCheck;

    /**
     * Fixed side order, which is also the order of the four flags in the value string.
     */
    private List<String> options =
            Arrays.asList(TOP, RIGHT, BOTTOM, LEFT);
    /**
     * Package-visible. setValue raises disableOptionsListeners while it rewrites the controls.
     */
    boolean disableOptionsListeners;
    boolean disableEnabledListener;

    public MarginsField() {
        setStyleName("margin-fields");
        setImmediate(true);
        button = new StudioPopupButton();
        button.setImmediate(true);
        button.addStyleName("link");

        optionGroup = new OptionGroup();
        optionGroup.setContainerDataSource(createOptionsDatasource());
        optionGroup.setImmediate(true);
        optionGroup.setMultiSelect(true);
        optionGroup.addValueChangeListener(new OptionsChangeListener(this));

        VerticalLayout vl = new VerticalLayout();
        vl.setSizeUndefined();
        vl.setMargin(true);
        enabledCheck = new CheckBox(ENABLED);
        enabledCheck.addValueChangeListener(new EnabledValueChangeListener(this));

        vl.addComponent(enabledCheck);

        vl.addComponent(optionGroup);

        button.setPopupContent(vl);
    }

    @Override
    protected Component initContent() {
        return button;
    }

    private Container createOptionsDatasource() {
        Container container = new IndexedContainer();
        for (String option : options) {
            container.addItem(option);
        }
        return container;
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public String getValue() {
        // An empty selection gives "false" even when the check box is ticked, and a ticked box
        // with any side selected gives "true". Otherwise, top and left alone give
        // "true,false,false,true". A value that is not a Collection gives an empty string.
        Object value = optionGroup.getValue();
        StringBuilder sb = new StringBuilder();
        if (value instanceof Collection) {
            Collection vc = (Collection) value;
            if (vc.isEmpty()) {
                sb.append("false");
            } else {
                boolean res = (Boolean) enabledCheck.getValue();
                if (res) {
                    sb.append("true");
                } else {
                    sb.append(vc.contains(TOP) ? "true" : "false").append(",");
                    sb.append(vc.contains(RIGHT) ? "true" : "false").append(",");
                    sb.append(vc.contains(BOTTOM) ? "true" : "false").append(",");
                    sb.append(vc.contains(LEFT) ? "true" : "false");
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void setValue(String newFieldValue) {
        disableOptionsListeners = true;
        try {
            // Splits on commas or semicolons, and a null value throws NullPointerException from
            // split.
            String[] props = newFieldValue.split("[,;]");
            if (props.length == 1) {
                // A single token counts as true only for "true", ignoring case. True only ticks
                // the check box and keeps the sides, while anything else unticks it and clears
                // them.
                boolean val = Boolean.valueOf(props[0]);
                if (val) {
                    enabledCheck.setValue(true);
                } else {
                    enabledCheck.setValue(false);
                    optionGroup.clear();
                }
            } else {
                // Earlier sides and the enabled check are cleared first. Two or three tokens throw
                // an index exception.
                enabledCheck.setValue(false);
                optionGroup.clear();
                // Tokens after the fourth are ignored.
                if (Boolean.valueOf(props[0]))
                    optionGroup.select(TOP);
                if (Boolean.valueOf(props[1]))
                    optionGroup.select(RIGHT);
                if (Boolean.valueOf(props[2]))
                    optionGroup.select(BOTTOM);
                if (Boolean.valueOf(props[3]))
                    optionGroup.select(LEFT);
            }

            // The caption shows the value as getValue rebuilds it, not the raw input, so
            // "true;false;false;false" becomes "true,false,false,false".
            button.setCaption(getValue());

        } finally {
            disableOptionsListeners = false;
        }
    }

}
