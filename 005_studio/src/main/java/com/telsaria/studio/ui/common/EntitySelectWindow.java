/*
 * Small non-resizable window holding one combo box of the given entities. Picking any entity
 * stores it, marks the window committed and closes the window at once. Callers then read
 * isCommitted and getSelectedEntity. Closing without a pick leaves committed false and the
 * selection null.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Window;

import java.util.List;

import javax.annotation.Nullable;

public class EntitySelectWindow extends Window {

	private Entity selectedEntity;

	private boolean committed = false;

	public EntitySelectWindow(List<Entity> options) {
		setResizable(false);
		HorizontalLayout layout = new HorizontalLayout();
		layout.setSpacing(true);
		layout.setMargin(true);
		setContent(layout);
		setCaption("Add entity");
		ComboBox selectField = createSelectField(options);
		layout.addComponent(selectField);
		selectField.focus();
		layout.setWidth("400px");
	}

	private ComboBox createSelectField(List<Entity> options) {
		ComboBox selectField = new ComboBox();
		selectField.setWidth("100%");
		selectField.setImmediate(true);
		// Null selection is disallowed, so the user cannot choose an empty value.
		selectField.setNullSelectionAllowed(false);
		for (Entity entity : options) {
			selectField.addItem(entity);
		}
		selectField.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				selectedEntity = (Entity) event.getProperty().getValue();
				committed = true;
				close();
			}
		});
		return selectField;
	}

	@Nullable
	public Entity getSelectedEntity() {
		return selectedEntity;
	}

	public boolean isCommitted() {
		return committed;
	}
}
