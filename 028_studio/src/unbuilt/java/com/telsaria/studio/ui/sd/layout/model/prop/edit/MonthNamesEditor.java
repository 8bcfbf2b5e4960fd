/*
 * Edits a MonthNamesValue in a dialog with one row per calendar month, and each row pairs the
 * month's constant name with a localizable text field. editProperty rebuilds the twelve rows from
 * the given value and shows the window. commit collects the text of every row and writes one of
 * three outcomes: null when every field is blank, a complete MonthNamesValue when every field is
 * filled, or a notification with the window left open when only some are filled. The Clear all
 * button empties every row. Before the localization action in a row is used, setScreen must supply
 * a host screen, because that action reads its project.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.MonthNamesValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.MonthValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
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

public class MonthNamesEditor extends AbstractEditor implements ObjectPropertyHandler {
    /**
     * Property-table field that receives the result; it is replaced on each editProperty call and
     * written in commit.
     */
    private Field field;
    private VerticalLayout monthsLayout;
    //host screen of property table
    Screen screen;

    public MonthNamesEditor(Project project)  {
        super(project, "Months");
        setWidth("400px");
        setHeightUndefined();
        setResizable(false);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout mainLayout) {
        monthsLayout = new VerticalLayout();
        monthsLayout.setHeightUndefined();
        monthsLayout.setSpacing(true);

        contentLayout.addComponent(monthsLayout);
        contentLayout.setExpandRatio(monthsLayout, 1f);
        contentLayout.setHeightUndefined();

        super.initContentLayout(contentLayout, mainLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        bottomLayout.addComponent(buttonsPanel);
        bottomLayout.setComponentAlignment(buttonsPanel, Alignment.MIDDLE_LEFT);
        bottomLayout.setWidth("100%");

        Button clearButton = new StudioButton(SdResourceBundle.message("MonthNamesEditor.clearAll"));
        // The lambda is cast to an intersection type with Serializable so that the listener can be
        // serialized along with the Vaadin component.
        clearButton.addClickListener((Button.ClickListener & Serializable) event -> {
            for (Component component : monthsLayout) {
                if (component instanceof MonthContent) {
                    ((MonthContent) component).clearValue();
                }
            }
        });
        buttonsPanel.addComponent(clearButton);
        buttonsPanel.setComponentAlignment(clearButton, Alignment.MIDDLE_LEFT);

        super.initBottomLayout(bottomLayout);
    }

    public void editProperty(@Nullable Object propertyValue, Field field) {
        this.field = field;
        // The old rows are removed first, so opening the editor again does not stack a second set
        // of twelve rows.
        monthsLayout.removeAllComponents();

        MonthNamesValue monthNamesValue = (MonthNamesValue) propertyValue;

        // Month.values() runs from JANUARY to DECEMBER, and the upper-case name, for example
        // "MARCH", serves as both the row label and the key stored in the "month" property.
        for (Month month : Month.values()) {
            String value = getMonthValue(monthNamesValue, month);
            MonthContent content = new MonthContent(month.name(), value);
            monthsLayout.addComponent(content);
        }

        MainUi.getCurrentMainUi().showWindow(this);
    }

    @Nullable
    private String getMonthValue(@Nullable MonthNamesValue monthNamesValue, Month month) {
        if (monthNamesValue == null) {
            return null;
        }
        for (ValueModel valueModel : monthNamesValue.getChildren()) {
            if (valueModel instanceof MonthValue && Objects.equals(valueModel.getPropertyValue("month"), month.name())) {
                return (String) valueModel.getPropertyValue("value");
            }
        }
        return null;
    }

    @Override
    protected void commit() {
        // LinkedHashMap keeps the layout order, so the committed children follow January to
        // December.
        Map<String, String> buf = new LinkedHashMap<>();
        for (Component component : monthsLayout) {
            if (component instanceof MonthContent) {
                String value = ((MonthContent) component).getValue();
                buf.put(((MonthContent) component).getMonth(), value);
            }
        }
        // allMatch is true for every-blank input, including the case of no rows. Twelve empty
        // fields therefore clear the property to null instead of storing empty names.
        if (buf.values().stream().allMatch(StringUtils::isBlank)) {
            field.setValue(null);
        } else {
            MonthNamesValue ret = new MonthNamesValue();
            for (Map.Entry<String, String> entry : buf.entrySet()) {
                // With partial input, the first blank month shows the notification and returns
                // before field.setValue and close. If only JANUARY is filled, for example,
                // FEBRUARY stops the commit, the window stays open and the half-built value is
                // dropped.
                if (StringUtils.isBlank(entry.getValue())) {
                    CubaNotificationsManager.showNotification(SdResourceBundle.message("MonthNamesEditor.completeAllFields"));
                    return;
                }
                MonthValue monthValue = new MonthValue();
                monthValue.setPropertyValue("month", entry.getKey());
                monthValue.setPropertyValue("value", entry.getValue());
                ret.getChildren().add(monthValue);
            }
            field.setValue(ret);
        }

        close();
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    class MonthContent extends HorizontalLayout {
        LocalizableTextField field;
        private String month;

        public MonthContent(String month, String value) {
            this.month = month;

            this.setSpacing(true);
            this.setSizeFull();

            Label nameLabel = new Label(month);
            nameLabel.setWidth("80px");
            this.addComponent(nameLabel);

            // The cast picks the String overload of the constructor.
            field = new LocalizableTextField((String) null);
            field.setValue(value);
            field.addAction(new LocalizableTextField.Action() {
                @Override
                public void actionPerformed(Button.ClickEvent e, String caption) {
                    // Reads the enclosing editor's screen, which setScreen must have made non-null
                    // before this point. The message window opens only when editMessage returns
                    // true.
                    LocMessageEditor messageEditor = new LocMessageEditor(MonthNamesEditor.this.screen.getProject());
                    if (messageEditor.editMessage(MonthNamesEditor.this.screen, caption, new LocMessageEditor.CommitToField(field)))
                        MainUi.getCurrentMainUi().showWindow(messageEditor);
                }
            });
            this.addComponent(field);
            this.setExpandRatio(field, 1f);
        }

        public String getValue() {
            return field.getValue();
        }

        public String getMonth() {
            return this.month;
        }

        public void clearValue() {
            field.setValue(null);
        }
    }

}
