/*
 * Edits layout margins as a string through a popup holding an "enabled" checkbox and a
 * multi-select group of top, right, bottom and left. Checking the box selects all four sides and
 * unchecking clears them. Changing the sides checks the box only when all four are picked. Both
 * paths fire a value change and set the button caption to getValue. Two boolean flags stop each
 * listener from reacting to changes made by the other listener or by setValue.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.vaadin.data.Container;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.vaadin.hene.popupbutton.PopupButton;

public class MarginsField extends CustomField<String> {

    public static final String ENABLED = "enabled";
    public static final String TOP = "top";
    public static final String RIGHT = "right";
    public static final String BOTTOM = "bottom";
    public static final String LEFT = "left";

    PopupButton button;
    OptionGroup optionGroup;
    CheckBox enabledCheck;

    private List<String> options = Arrays.asList(TOP, RIGHT, BOTTOM, LEFT);

    /**
     * While true, the option group's listener returns at once; the checkbox listener and setValue
     * set it around their own changes to the options.
     */
    boolean disableOptionsListeners;
    /**
     * While true, the checkbox listener returns at once; the option listener sets it while it
     * updates the checkbox.
     */
    boolean disableEnabledListener;

    public MarginsField() {
        setStyleName("margin-fields");
        setImmediate(true);

        button = new PopupButton();
        button.setImmediate(true);
        button.setStyleName("link");

        optionGroup = new OptionGroup();

        optionGroup.setContainerDataSource(createOptionsDatasource());
        optionGroup.setImmediate(true);
        optionGroup.setMultiSelect(true);

        optionGroup.addValueChangeListener(new ValueChangeListener() {
            @Override
            public void valueChange(ValueChangeEvent event) {
                if (disableOptionsListeners) return;

                disableEnabledListener = true;

                try {
                    Collection<String> value = (Collection<String>) event.getProperty().getValue();
                    // Selecting all four sides means margins are enabled, so the checkbox follows
                    // the number of selected sides.
                    if (value.size() == 4) {
                        enabledCheck.setValue(true);
                    } else {
                        enabledCheck.setValue(false);
                    }

                    fireValueChange(true);

                    button.setCaption(getValue());
                } finally {
                    disableEnabledListener = false;
                }
            }
        });

        VerticalLayout vl = new VerticalLayout();
        vl.setSizeUndefined();
        vl.setMargin(true);

        enabledCheck = new CheckBox(ENABLED);

        enabledCheck.addValueChangeListener(new ValueChangeListener() {
            @Override
            public void valueChange(ValueChangeEvent event) {
                if (disableEnabledListener) return;

                disableOptionsListeners = true;

                try {
                    Boolean value = (Boolean) event.getProperty().getValue();
                    if (value) {
                        optionGroup.select(TOP);
                        optionGroup.select(RIGHT);
                        optionGroup.select(BOTTOM);
                        optionGroup.select(LEFT);
                    } else {
                        optionGroup.setValue(new HashSet());
                    }

                    fireValueChange(true);

                    button.setCaption(getValue());
                } finally {
                    disableOptionsListeners = false;
                }

            }
        });


        vl.addComponent(enabledCheck);
        vl.addComponent(optionGroup);

        button.setContent(vl);
    }

    @Override
    protected Component initContent() {
        return button;
    }

    /**
     * Each side name serves as both item id and shown option, in top, right, bottom, left order.
     */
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

    /**
     * Returns "false" when no side is selected and "true" when the checkbox is set. Otherwise it
     * returns four comma-separated flags in top, right, bottom, left order; for example, top and
     * bottom selected give "true,false,true,false".
     */
    @Override
    public String getValue() {
        Object value = optionGroup.getValue();
        StringBuilder sb = new StringBuilder();

        if (value instanceof Collection) {
            Collection<String> opts = (Collection<String>) value;
            if (opts.isEmpty()) {
                sb.append("false");
            } else if (enabledCheck.getValue()) {
                sb.append("true");
            } else {
                sb.append(opts.contains(TOP) ? "true" : "false").append(",");
                sb.append(opts.contains(RIGHT) ? "true" : "false").append(",");
                sb.append(opts.contains(BOTTOM) ? "true" : "false").append(",");
                sb.append(opts.contains(LEFT) ? "true" : "false");
            }
        }

        return sb.toString();
    }

    /**
     * Reads the same format and also accepts ';' as a separator. A single token is read with
     * Boolean.valueOf, so "true" checks the box and any other token clears the box and the sides.
     * With more tokens, the first four select top, right, bottom and left: "false;true;false;true"
     * selects right and left.
     */
    @Override
    public void setValue(String newValue) {
        disableOptionsListeners = true;

        try {
            String[] vs = newValue.split("[,;]");
            if (vs.length == 1) {
                Boolean value = Boolean.valueOf(vs[0]);
                if (value) {
                    enabledCheck.setValue(true);
                } else {
                    enabledCheck.setValue(false);
                    optionGroup.clear();
                }
            } else {
                enabledCheck.setValue(false);
                optionGroup.clear();

                if (Boolean.valueOf(vs[0])) {
                    optionGroup.select(TOP);
                }

                if (Boolean.valueOf(vs[1])) {
                    optionGroup.select(RIGHT);
                }

                if (Boolean.valueOf(vs[2])) {
                    optionGroup.select(BOTTOM);
                }

                if (Boolean.valueOf(vs[3])) {
                    optionGroup.select(LEFT);
                }

            }

            // The caption shows the re-encoded value rather than the raw input.
            button.setCaption(getValue());
        } finally {
            disableOptionsListeners = false;
        }
    }

}
