/*
 * Edits a set of twelve month names, one localizable text row per java.time.Month, and writes them
 * back as a MonthNamesValue holding MonthValue children. editProperty rebuilds the rows from the
 * incoming value, matching each child's "month" property against the enum name. The "clear all"
 * button blanks every row. commit either resets the property to null when every row is blank, or
 * requires all twelve rows to be filled. The screen set through setScreen is passed to the
 * localized message editor that each row can open.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditorWindow;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.ChooseCallback;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.MonthNamesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.MonthValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.time.Month;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.gradle.api.Nullable;

public class MonthNamesEditor extends AbstractEditorWindow implements ObjectPropertyHandler {

    private Field field;
    private VerticalLayout monthsLayout;
    Screen screen;

    public MonthNamesEditor(App app) {
        super(app, "Months");
        setWidth("400px");
        setHeightUndefined();
        setResizable(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout bottomPanel) {
        monthsLayout = new VerticalLayout();
        monthsLayout.setHeightUndefined();
        monthsLayout.setSpacing(true);

        layout.addComponent(monthsLayout);
        // The months layout gets an expand ratio of 1 so it takes the free space above the bottom
        // panel, and the window height stays undefined so it fits the twelve rows.
        layout.setExpandRatio(monthsLayout, 1);
        layout.setHeightUndefined();
        super.initContentLayout(layout, bottomPanel);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomPanel) {
        HorizontalLayout clearAllLayout = new HorizontalLayout();
        clearAllLayout.setSpacing(true);
        bottomPanel.addComponent(clearAllLayout);
        bottomPanel.setComponentAlignment(clearAllLayout, Alignment.MIDDLE_LEFT);
        bottomPanel.setWidth("100%");
        // The clear-all button is added to the left of the panel before the base buttons are added
        // by the superclass call.
        Button clearAllButton = new StudioButton(msg.getMessage("MonthNamesEditor.clearAll"));
        clearAllButton.addClickListener((Button.ClickListener & Serializable) event -> {
            // Only MonthContent rows are cleared, and the value is kept only after the user
            // commits.
            for (Component component : monthsLayout) {
                if (component instanceof MonthContent) {
                    ((MonthContent) component).clearValue();
                }
            }
        });
        clearAllLayout.addComponent(clearAllButton);
        clearAllLayout.setComponentAlignment(clearAllButton, Alignment.MIDDLE_LEFT);
        super.initBottomLayout(bottomPanel);
    }

    @Override
    public void editProperty(@Nullable Object value, Field field) {
        this.field = field;
        // The rows are rebuilt on every call, so each edit starts from the value passed in rather
        // than from earlier input.
        monthsLayout.removeAllComponents();
        MonthNamesValue monthNames = (MonthNamesValue) value;
        // The rows follow the enum order, January to December, and this order also sets the order
        // of the MonthValue children written in commit.
        for (Month month : Month.values()) {
            String availableValue = getMonthValue(monthNames, month);
            MonthContent content = new MonthContent(month.name(), availableValue);
            monthsLayout.addComponent(content);
        }
        app.openWindow(this);
    }

    @Nullable
    private String getMonthValue(@Nullable MonthNamesValue monthNames, Month month) {
        if (monthNames == null) {
            return null;
        }
        for (ValueModel child : monthNames.getChildren()) {
            if (child instanceof MonthValue && Objects.equals(child.getPropertyValue("month"), month.name())) {
                return (String) child.getPropertyValue("value");
            }
        }
        return null;
    }

    @Override
    protected void commit() {
        // A LinkedHashMap keeps the rows in month order, keyed by the enum name.
        Map<String, String> monthAndValue = new LinkedHashMap<>();
        for (Component component : monthsLayout) {
            if (component instanceof MonthContent) {
                String value = ((MonthContent) component).getValue();
                monthAndValue.put(((MonthContent) component).getMonth(), value);
            }
        }

        // all months left blank: the property is reset
        if (monthAndValue.values().stream().allMatch(StringUtils::isBlank)) {
            field.setValue(null);
        } else {
            MonthNamesValue monthNames = new MonthNamesValue();

            for (Map.Entry<String, String> entry : monthAndValue.entrySet()) {
                // Partly filled input is rejected. For example, if only January is filled, the
                // notification appears, no value is written and the window stays open.
                if (StringUtils.isBlank(entry.getValue())) {
                    app.showNotification(msg.getMessage("MonthNamesEditor.completeAllFields"));
                    return;
                }

                MonthValue monthValue = new MonthValue();
                monthValue.setPropertyValue("month", entry.getKey());
                monthValue.setPropertyValue("value", entry.getValue());
                monthNames.getChildren().add(monthValue);
            }
            field.setValue(monthNames);
        }
        close();
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /**
     * One row for a single month, made of a fixed-width label with the enum name and a localizable
     * text field that takes the remaining width.
     */
    class MonthContent extends HorizontalLayout {

        LocalizableTextField field;
        private String month;

        public MonthContent(String month, String availableValue) {
            super();
            this.month = month;
            setSpacing(true);
            setSizeFull();
            Label monthLabel = new Label(month);
            monthLabel.setWidth("80px");
            addComponent(monthLabel);
            field = new LocalizableTextField((String) null);
            field.setValue(availableValue);
            field.setActionHandler(new LocalizableTextField.Action() {
                @Override
                public void actionPerformed(Button.ClickEvent event, String propertyName) {
                    LocMessageEditor messageEditor = app.getBean(LocMessageEditor.class);
                    // The message editor is looked up from the app for the editor's current
                    // screen. Its window opens only when showScreenMessage returns true, and the
                    // ChooseCallback is given this row's field.
                    boolean sceneOpened = messageEditor.showScreenMessage(screen, propertyName,
                            new ChooseCallback(field));
                    if (sceneOpened) {
                        app.openWindow(messageEditor);
                    }
                }
            });
            addComponent(field);
            setExpandRatio(field, 1);
        }

        public String getValue() {
            return field.getValue();
        }

        public String getMonth() {
            return month;
        }

        public void clearValue() {
            field.setValue((String) null);
        }
    }
}
