/*
 * Edits a property that holds one localizable name per day of the week, in a fixed-width dialog.
 * editProperty rebuilds one label-and-text row per DayOfWeek, pre-filling each row from the
 * matching DayValue child of the incoming DayNamesValue, and then shows the window. The Clear All
 * button blanks every row. commit reads the rows back in week order and writes null to the bound
 * field when all rows are blank, or a new DayNamesValue when all are filled; when only some are
 * filled it keeps the dialog open and shows a notification. Each row's field can open the
 * localized message editor, passing the screen held here.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DayNamesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DayValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import javax.annotation.Nullable;

public class DayNamesEditor extends AbstractEditor implements ObjectPropertyHandler {
    /**
     * Bound property field, replaced on each editProperty call and written only by commit.
     */
    private Field field;
    private VerticalLayout daysLayout;
    /**
     * Package-private so DayContent rows can pass it to LocMessageEditor.editMessage.
     */
    Screen screen;

    public DayNamesEditor(App app) {
        super(app, "Days");
        setWidth("400px");
        setHeightUndefined();
        setResizable(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomPanel) {
        daysLayout = new VerticalLayout();
        daysLayout.setHeightUndefined();
        daysLayout.setSpacing(true);
        contentLayout.addComponent(daysLayout);
        // The day rows take all spare vertical space, and the bottom panel is added after them by
        // the superclass.
        contentLayout.setExpandRatio(daysLayout, 1f);
        contentLayout.setHeightUndefined();

        super.initContentLayout(contentLayout, bottomPanel);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomPanel) {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        bottomPanel.addComponent(buttonsLayout);
        bottomPanel.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_LEFT);
        bottomPanel.setWidth("100%");

        Button btnClear = new StudioButton(msg.get("MonthNamesEditor.clearAll"));
        btnClear.addClickListener((Button.ClickListener & Serializable) event -> {
            // Only DayContent rows are cleared, and the value is set to null, so commit then
            // treats those rows as blank.
            for (Iterator<Component> it = daysLayout.iterator(); it.hasNext(); ) {
                Component component = it.next();
                if (component instanceof DayContent) {
                    ((DayContent) component).clearValue();
                }
            }
        });
        buttonsLayout.addComponent(btnClear);
        buttonsLayout.setComponentAlignment(btnClear, Alignment.MIDDLE_LEFT);

        super.initBottomLayout(bottomPanel);
    }

    @Override
    public void editProperty(@Nullable Object value, Field field) {
        this.field = field;
        // Clearing first keeps repeated editProperty calls from stacking rows, so the layout
        // always holds exactly seven rows, Monday through Sunday.
        daysLayout.removeAllComponents();

        // A value that is not a DayNamesValue fails the cast here, while null passes and leaves
        // every row empty.
        DayNamesValue dayValues = (DayNamesValue) value;
        for (DayOfWeek day : DayOfWeek.values()) {
            String dayValue = getDayValue(dayValues, day);

            DayContent dayContent = new DayContent(day.name(), dayValue);
            daysLayout.addComponent(dayContent);
        }

        app.showWindow(this);
    }

    @Nullable
    private String getDayValue(@Nullable DayNamesValue dayValues, DayOfWeek day) {
        if (dayValues == null) {
            return null;
        }
        for (ValueModel dayValue : dayValues.getChildren()) {
            if (dayValue instanceof DayValue) {
                Object dayOfWeek = dayValue.getPropertyValue("dayOfWeek");
                if (Objects.equals(dayOfWeek, day.name())) {
                    return (String) dayValue.getPropertyValue("value");
                }
            }
        }
        return null;
    }

    @Override
    protected void commit() {
        // collect map of day names from UI
        Map<String, String> dayValuesMap = new LinkedHashMap<>();
        for (Iterator<Component> it = daysLayout.iterator(); it.hasNext(); ) {
            Component component = it.next();
            if (component instanceof DayContent) {
                String value = ((DayContent) component).getValue();
                // LinkedHashMap keeps the layout's Monday-to-Sunday order, so the stored DayValue
                // children follow that order too.
                dayValuesMap.put(((DayContent) component).getDay(), value);
            }
        }
        // convert day names map to underlying property value
        boolean allBlank = dayValuesMap.values().stream().allMatch(StringUtils::isBlank);
        // Seven blank rows clear the property to null instead of storing seven empty entries.
        if (allBlank) {
            field.setValue(null);
        } else {
            DayNamesValue dayNamesValue = new DayNamesValue();
            for (Map.Entry<String, String> entry : dayValuesMap.entrySet()) {
                // With Monday filled and Tuesday blank, the loop warns on Tuesday and returns
                // before field.setValue and close, so the dialog stays open and the field is
                // unchanged.
                if (StringUtils.isBlank(entry.getValue())) {
                    app.showWrapNotification(msg.get("MonthNamesEditor.completeAllFields"));
                    return;
                } else {
                    DayValue dayValue = new DayValue();
                    dayValue.setPropertyValue("dayOfWeek", entry.getKey());
                    dayValue.setPropertyValue("value", entry.getValue());
                    dayNamesValue.getChildren().add(dayValue);
                }
            }
            field.setValue(dayNamesValue);
        }
        // Reached only after the field has received either null or a complete DayNamesValue.
        close();
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }


    /**
     * One editor row: a fixed 80px label with the enum day name, and a text field that takes the
     * remaining width.
     */
    class DayContent extends HorizontalLayout {
        LocalizableTextField field;
        private String day;

        public DayContent(String day, String value) {
            this.day = day;
            setSpacing(true);
            setSizeFull();

            Label label = new Label(day);
            label.setWidth("80px");
            addComponent(label);

            // The initial value may be null when the incoming property has no entry for this day.
            field = new LocalizableTextField((String) null);
            field.setValue(value);
            field.addAction(new LocalizableTextField.Action() {
                @Override
                public void actionPerformed(Button.ClickEvent event, String property) {
                    // The editor opens only when editMessage accepts. The chosen message is
                    // written back into this row's field.
                    LocMessageEditor msgsEditor = app.getBean(LocMessageEditor.class);
                    if (msgsEditor.editMessage(screen, property, new LocMessageEditor.CommitToField(field))) {
                        app.showWindow(msgsEditor);
                    }
                }
            });
            addComponent(field);
            setExpandRatio(field, 1.0f);
        }

        public String getValue() {
            return field.getValue();
        }

        public String getDay() {
            return day;
        }

        /**
         * Null is what getValue returns afterwards, which StringUtils.isBlank in commit counts as
         * blank.
         */
        public void clearValue() {
            field.setValue(null);
        }
    }
}
