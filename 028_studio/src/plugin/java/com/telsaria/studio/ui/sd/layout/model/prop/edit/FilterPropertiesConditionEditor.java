/*
 * Dialog for editing a filter's include, exclude and exclude-properties settings, held in a
 * FilterPropertiesCondition. editProperties loads a condition into three input fields, and value
 * changes on the two text fields write back into that same object, rerun inheritance against its
 * ancestor model and restyle the fields. The exclude-properties field offers autocomplete of
 * entity attribute paths, using the entity of the datasource the edited Filter is bound to. commit
 * validates the fields, writes them once more and closes the dialog. The editorInitialized flag
 * keeps listener-driven writes off while fields are being filled.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.autocomplete.AttributeSuggestionFactory;
import com.telsaria.studio.ui.common.autocomplete.AutoCompleteSupportImpl;
import com.telsaria.studio.ui.common.autocomplete.StudioSuggester;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertiesCondition;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.Suggestion;

public class FilterPropertiesConditionEditor extends AbstractEditor implements Property.ValueChangeListener {
	public static final String INCLUDE = "include";
	public static final String EXCLUDE = "exclude";
	public static final String EXCLUDE_PROPERTIES = "excludeProperties";

	/**
	 * Fixed width shared by the include and exclude text fields.
	 */
	protected static final String FIELD_WIDTH = "300px";

	/* UI fields */
	private Component component;
	private Screen screen;
	protected TextField includeField;
	protected TextField excludeField;
	protected CodeEditor excludePropertiesField;

	/* Other fields */
	private FilterPropertiesCondition value;
	/**
	 * False while fields are being filled programmatically, so valueChange ignores those changes;
	 * it also stays false until the first editProperties call has assigned value.
	 */
	private boolean editorInitialized = false;

	public FilterPropertiesConditionEditor(Component component, Screen screen) {
		super(screen.getProject(), "Properties");
		this.component = component;
		this.screen = screen;
		setWidth("460px");
		setHeight("240px");
	}

	@Override
	protected void initContentLayout(VerticalLayout parent, HorizontalLayout buttons) {
		// Two columns (label, input) by three rows, one row per edited property.
		GridLayout grid = new GridLayout(2, 3);
		grid.setSpacing(true);

		int row = 0;
		Label includeLabel = new Label("Include");
		grid.addComponent(includeLabel, 0, row);
		grid.setComponentAlignment(includeLabel, Alignment.MIDDLE_RIGHT);
		includeField = new TextField();
		includeField.setImmediate(true);
		includeField.addValueChangeListener(this);
		includeField.setWidth(FIELD_WIDTH);
		// Default include pattern; the listener ignores this write because editorInitialized is
		// still false.
		includeField.setValue(".*");
		grid.addComponent(includeField, 1, row);

		row++;
		Label excludeLabel = new Label("Exclude");
		grid.addComponent(excludeLabel, 0, row);
		grid.setComponentAlignment(excludeLabel, Alignment.MIDDLE_RIGHT);
		excludeField = new TextField();
		excludeField.setImmediate(true);
		excludeField.addValueChangeListener(this);
		excludeField.setWidth(FIELD_WIDTH);
		grid.addComponent(excludeField, 1, row);

		row++;
		Label excludePropertiesLabel = new Label("Exclude properties");
		grid.addComponent(excludePropertiesLabel, 0, row);
		grid.setComponentAlignment(excludePropertiesLabel, Alignment.MIDDLE_RIGHT);
		// Only the two text fields register this editor as a listener, so text typed here reaches
		// value when another field changes or at commit.
		excludePropertiesField = new CodeEditor();
		excludePropertiesField.setHeight(30, Unit.PIXELS);
		excludePropertiesField.setWidth(100, Unit.PERCENTAGE);
		excludePropertiesField.setSingleRowMode(true);
		StudioSuggestionExtension suggestionExtension = new StudioSuggestionExtension(new StudioSuggester() {
			@Override
			public List<Suggestion> getSuggestions(String content, int cursorPosition) {
				// Suggestions are computed for the comma-separated segment under the cursor,
				// trimmed, so earlier entries in the list do not affect the hint.
				String propertyOnCursor = getPropertyOnCursor(content, cursorPosition);
				AutoCompleteSupportImpl autoCompleteSupport = new AutoCompleteSupportImpl(cursorPosition, propertyOnCursor);
				return AttributeSuggestionFactory.requestHint(propertyOnCursor.trim(), cursorPosition, getFilterEntity(), autoCompleteSupport);
			}
		});
		suggestionExtension.setCutEnterKeyHandler(true);
		suggestionExtension.extend(excludePropertiesField);
		excludePropertiesField.setImmediate(true);
		grid.addComponent(excludePropertiesField, 1, row);

		parent.addComponent(grid);
		parent.setExpandRatio(grid, 1.0f);
		super.initContentLayout(parent, buttons);
	}

	/**
	 * Walks the segments, with position as a segment's start and commaPosition as the next comma,
	 * and returns the segment whose span holds the cursor. Example: "a,bc" at cursor 3 skips "a"
	 * (comma at 1), then finds no further comma and returns "bc"; a cursor on the comma itself (1)
	 * returns "a". With fewer than two segments after split, the whole content is returned
	 * unchanged.
	 */
	final String getPropertyOnCursor(String content, int cursorPosition) {
		String[] split = content.split(",");
		if (split.length > 1) {
			int position = 0;
			for (String splitPart : split) {
				int commaPosition = StringUtils.indexOf(content, ",", position);
				if (cursorPosition >= position && (cursorPosition <= commaPosition || commaPosition == -1)) {
					return splitPart;
				}
				position = commaPosition + 1;
			}
		}
		return content;
	}

	@Nullable
	final Entity getFilterEntity() {
		if (component instanceof Filter) {
			String dataSourceId = ((Filter) component).getDataId();

			RootWindow rootWindow = RootWindow.getInstance(component);

			for (AbstractDataDatasource datasource : rootWindow.getAllDataDatasources()) {
				if (datasource.getComponentId().equals(dataSourceId)) {
					return datasource.getEntityObj(screen.getProject());
				}
			}
		}
		return null;
	}

	/**
	 * When given null, a fresh condition is edited but the fields keep whatever they already show.
	 * Always returns true.
	 */
	public boolean editProperties(FilterPropertiesCondition filterProperties) {
		editorInitialized = false;
		if (filterProperties != null) {
			value = filterProperties;
			includeField.setValue(Strings.nullToEmpty((String) filterProperties.getPropertyValue(INCLUDE)));
			excludeField.setValue(Strings.nullToEmpty((String) filterProperties.getPropertyValue(EXCLUDE)));
			excludePropertiesField.setValue(Strings.nullToEmpty((String) filterProperties.getPropertyValue(EXCLUDE_PROPERTIES)));
		} else {
			value = new FilterPropertiesCondition();
		}
		// Styles are applied before the flag is raised so they reflect the loaded states.
		updateStyles();
		editorInitialized = true;
		return true;
	}

	/**
	 * Empty strings are stored as null, so a cleared field removes the setting rather than saving
	 * "".
	 */
	protected void updateValue() {
		String include = includeField.getValue();
		String exclude = excludeField.getValue();
		String excludeProperties = excludePropertiesField.getValue();
		value.setPropertyValue(INCLUDE, Strings.emptyToNull(include));
		value.setPropertyValue(EXCLUDE, Strings.emptyToNull(exclude));
		value.setPropertyValue(EXCLUDE_PROPERTIES, Strings.emptyToNull(excludeProperties));
	}

	protected void updateStyles() {
		updateStyle(includeField, INCLUDE);
		updateStyle(excludeField, EXCLUDE);
		updateStyle(excludePropertiesField, EXCLUDE_PROPERTIES);
	}

	/**
	 * MODIFIED shows the "modified" style, PARENT shows "inherited"; any other state, or no entry
	 * for the property, clears both.
	 */
	private void updateStyle(Component component, String property) {
		PropertyValue propertyValue = value.getProperties().get(property);
		if (propertyValue != null) {
			switch (propertyValue.getState()) {
				case MODIFIED:
					ComponentHelper.replaceStyleName(component, "inherited", "modified");
					break;
				case PARENT:
					ComponentHelper.replaceStyleName(component, "modified", "inherited");
					break;
				default:
					component.removeStyleName("inherited");
					component.removeStyleName("modified");
			}
		} else {
			component.removeStyleName("inherited");
			component.removeStyleName("modified");
		}
	}

	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		if (editorInitialized) {
			updateValue();
			processInheritance();
			updateStyles();
		}
	}

	@Override
	protected void commit() {
		// On failure the dialog stays open with the user's input intact.
		if (isValid()) {
			updateValue();
			close();
		}
	}

	/**
	 * Both checks always run, so the user may see two notifications at once.
	 */
	private boolean isValid() {
		boolean result = true;
		String include = includeField.getValue();
		String exclude = excludeField.getValue();

		// Exclude without include is rejected; include alone, or both empty, passes.
		if (Strings.isNullOrEmpty(include) && !Strings.isNullOrEmpty(exclude)) {
			CubaNotificationsManager.showNotification("Validation Error", "Field include is required");
			result = false;
		}

		String excludeProperties = excludePropertiesField.getValue();
		// Accepts dotted attribute paths separated by commas, each comma followed by at most one
		// space: "name, group.code" passes, while "a,,b" or "a,  b" fails.
		if (StringUtils.isNotBlank(excludeProperties) && !excludeProperties.matches("\\w+(\\.\\w+)*(,\\s?\\w+(\\.\\w+)*)*")) {
			CubaNotificationsManager.showNotification("Validation Error", "Exclude propreties should be comma separated list of properties");
			result = false;
		}

		return result;
	}

	public FilterPropertiesCondition getValue() {
		return value;
	}

	/**
	 * Skipped when the condition has no ancestor model, as for a condition created fresh in
	 * editProperties.
	 */
	protected void processInheritance() {
		if (value.getAncestorModel() != null) {
			InheritanceManager.processValueInheritance(value, value.getAncestorModel(), new HashSet<>());
		}
	}

}
