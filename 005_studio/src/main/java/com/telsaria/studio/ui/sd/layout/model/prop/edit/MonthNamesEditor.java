/*
 * Edits a month-name property as twelve rows, one per java.time.Month, each a localizable text
 * field that can also be filled through a message editor for the screen given by setScreen.
 * editProperty rebuilds the rows from the MonthNamesValue children, matched on their "month" key,
 * and shows the window. commit reads the rows back in display order. All-blank input clears the
 * property to null, and a mix of blank and filled rows is refused with a notification. Only a
 * fully filled set becomes a new MonthNamesValue.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import javax.annotation.Nullable;

public class MonthNamesEditor extends AbstractEditor implements ObjectPropertyHandler {

	private Field field;
	private VerticalLayout monthsLayout;
	private Screen screen;

	public MonthNamesEditor(App app) {
		super(app, "Months");
		setWidth("400px");
		setHeightUndefined();
		setResizable(false);
	}

	@Override
	protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
		monthsLayout = new VerticalLayout();
		monthsLayout.setHeightUndefined();
		monthsLayout.setSpacing(true);
		// monthsLayout is added before delegating to the base class, so it comes first in
		// contentLayout.
		contentLayout.addComponent(monthsLayout);
		contentLayout.setExpandRatio(monthsLayout, 1);
		contentLayout.setHeightUndefined();
		super.initContentLayout(contentLayout, bottomLayout);
	}

	@Override
	protected void initBottomLayout(HorizontalLayout bottomLayout) {
		HorizontalLayout leftButtonsLayout = new HorizontalLayout();
		leftButtonsLayout.setSpacing(true);
		bottomLayout.addComponent(leftButtonsLayout);
		bottomLayout.setComponentAlignment(leftButtonsLayout, Alignment.MIDDLE_LEFT);
		bottomLayout.setWidth("100%");

		Button clearAllBtn = new StudioButton(msg.get("MonthNamesEditor.clearAll"));
		// Clear all only empties the text fields; nothing reaches the property until commit.
		clearAllBtn.addClickListener(((Button.ClickListener & Serializable) event -> {
			for (Component component : monthsLayout) {
				if (component instanceof MonthContent) {
					((MonthContent) component).clearValue();
				}
			}
		}));
		leftButtonsLayout.addComponent(clearAllBtn);
		leftButtonsLayout.setComponentAlignment(clearAllBtn, Alignment.MIDDLE_LEFT);

		super.initBottomLayout(bottomLayout);
	}

	@Override
	public void editProperty(@Nullable Object value, Field field) {
		this.field = field;
		// Rows from an earlier call are removed so reopening shows exactly twelve rows again.
		monthsLayout.removeAllComponents();
		MonthNamesValue monthNamesValue = (MonthNamesValue) value;
		// Month.values() runs from JANUARY to DECEMBER. The enum name, e.g. "MARCH", is both the
		// row label and the key matched against stored children.
		for (Month month : Month.values()) {
			String monthValue = getMonthValue(monthNamesValue, month);
			MonthContent monthContent = new MonthContent(month.name(), monthValue);
			monthsLayout.addComponent(monthContent);
		}
		app.showWindow(this);
	}

	@Nullable
	private String getMonthValue(@Nullable MonthNamesValue monthNamesValue, Month month) {
		// A null value, such as an unset property, gives twelve empty rows.
		if (monthNamesValue == null) {
			return null;
		}
		List<ValueModel> children = monthNamesValue.getChildren();
		for (ValueModel child : children) {
			if (child instanceof MonthValue) {
				Object monthKey = child.getPropertyValue("month");
				// The first MonthValue whose "month" equals the enum name wins, later duplicates
				// are ignored, and children of other types are skipped.
				if (Objects.equals(monthKey, month.name())) {
					return (String) child.getPropertyValue("value");
				}
			}
		}
		return null;
	}

	@Override
	protected void commit() {
		// LinkedHashMap keeps row order, so children are written January first.
		Map<String, String> values = new LinkedHashMap<>();
		for (Component component : monthsLayout) {
			if (component instanceof MonthContent) {
				String value = ((MonthContent) component).getValue();
				values.put(((MonthContent) component).getMonth(), value);
			}
		}
		// Example: twelve blank rows clear the property. Eleven filled and one blank reach the
		// loop below, which stops at the blank one.
		if (values.values().stream().allMatch(StringUtils::isBlank)) {
			//edited month names is all empty. So set whole property to null
			field.setValue(null);
		} else {
			MonthNamesValue monthNamesValue = new MonthNamesValue();
			for (Map.Entry<String, String> entry : values.entrySet()) {
				if (StringUtils.isBlank(entry.getValue())) {
					app.showWrapNotification(msg.get("MonthNamesEditor.completeAllFields"));
					// Returning here skips close(), so the window stays open with the edited text
					// for the user to complete.
					return;
				}
				MonthValue monthValue = new MonthValue();
				monthValue.setPropertyValue("month", entry.getKey());
				monthValue.setPropertyValue("value", entry.getValue());
				monthNamesValue.getChildren().add(monthValue);
			}
			field.setValue(monthNamesValue);
		}
		close();
	}

	/**
	 * One row: a fixed-width month label, then a localizable field that takes the remaining width;
	 * the field's action opens the message editor for its current text.
	 */
	private class MonthContent extends HorizontalLayout {
		private LocalizableTextField field;
		private String month;

		public MonthContent(String month, String value) {
			this.month = month;
			setSpacing(true);
			setSizeFull();
			Label captionLabel = new Label(month);
			captionLabel.setWidth("80px");
			addComponent(captionLabel);

			field = new LocalizableTextField((String) null);
			field.setValue(value);
			field.addAction(new LocalizableTextField.Action() {
				@Override
				public void actionPerformed(Button.ClickEvent event, String currentValue) {
					LocMessageEditor messageEditor = app.getBean(LocMessageEditor.class);
					// screen is read when the button is clicked, so setScreen may be called after
					// the rows are built. The message editor is shown only when editMessage
					// returns true and is handed this row's field through CommitToField.
					if (messageEditor.editMessage(screen, currentValue, new LocMessageEditor.CommitToField(field))) {
						app.showWindow(messageEditor);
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
			field.setValue(null);
		}
	}

	public Screen getScreen() {
		return screen;
	}

	public void setScreen(Screen screen) {
		this.screen = screen;
	}


}
