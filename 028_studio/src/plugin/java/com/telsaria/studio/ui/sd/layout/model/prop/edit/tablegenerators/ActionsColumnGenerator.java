/*
 * Builds, for each table row, a strip of icon buttons that move the row up or down or remove it,
 * showing only the actions given to the constructor. The table's container must be a
 * MovableItemIndexedContainer, because the click handlers call its move and remove methods
 * directly. When the row's hidden "_ITEM_" property holds a ValueModel whose inheritance state is
 * set and is not NEW, all three buttons are disabled. Removing the selected row moves the
 * selection to a neighbouring row first.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.MovableItemIndexedContainer;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;

import java.util.Objects;
import java.util.Set;

public class ActionsColumnGenerator implements Table.ColumnGenerator {

	public static final String REMOVE = "Remove";
	public static final String UP = "Up";
	public static final String DOWN = "Down";

	/**
	 * Enabled action names. Being a set, duplicate names count once, and button order is fixed as
	 * up, down, remove whatever order is passed.
	 */
	private Set<String> actions;

	public ActionsColumnGenerator(String... actions) {
		this.actions = Sets.newHashSet(actions);
	}

	public ActionsColumnGenerator() {
		this(REMOVE, UP, DOWN);
	}

	@Override
	public Component generateCell(Table source, final Object itemId, Object columnId) {
		// The cast throws ClassCastException if the table is bound to any other container type.
		final MovableItemIndexedContainer containerDataSource
				= (MovableItemIndexedContainer) source.getContainerDataSource();

		final Table table = source;
		HorizontalLayout layout = new HorizontalLayout();
		layout.setStyleName("action-column-layout");
		layout.setSpacing(true);

		// Each button is created even when its action is absent, so the enabling step below can
		// reach all three without null checks; only present actions are added to the layout.
		final Button upButton = new StudioButton();
		if (actions.contains(UP)) {
			upButton.setTabIndex(-2);
			upButton.setIcon(FontAwesome.ARROW_UP);
			upButton.addStyleName("borderless");
			upButton.addStyleName("up-btn");
			upButton.addClickListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					containerDataSource.moveItemUp(itemId);
				}
			});
			layout.addComponent(upButton);
		}

		final Button downButton = new StudioButton();
		if (actions.contains(DOWN)) {
			downButton.setTabIndex(-2);
			downButton.setIcon(FontAwesome.ARROW_DOWN);
			downButton.addStyleName("borderless");
			downButton.addStyleName("down-btn");
			downButton.addClickListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					containerDataSource.moveItemDown(itemId);
				}
			});
			layout.addComponent(downButton);
		}

		final Button removeButton = new StudioButton();
		if (actions.contains(REMOVE)) {
			removeButton.setTabIndex(-2);
			removeButton.setIcon(FontAwesome.TIMES);
			removeButton.addStyleName("borderless");
			removeButton.addClickListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					removeItem(containerDataSource, itemId, table);
				}
			});
			layout.addComponent(removeButton);
		}
		if (itemId!=null && table.getItem(itemId).getItemProperty("_ITEM_") != null) {
			Object itemProperty = table.getItem(itemId).getItemProperty("_ITEM_").getValue();

			if (itemProperty instanceof ValueModel) {

				InheritanceState state = ((ValueModel) itemProperty).getInheritanceState();
				// Rows with no inheritance state, or rows in state NEW, stay movable and
				// removable; any other state locks all three buttons.
				removeButton.setEnabled(state == null || state == InheritanceState.NEW);
				upButton.setEnabled(state == null || state == InheritanceState.NEW);
				downButton.setEnabled(state == null || state == InheritanceState.NEW);
			}
		}
		return layout;
	}

	protected void removeItem(MovableItemIndexedContainer container, Object itemId, Table table) {
		// The replacement selection is found before removal, while next and previous ids still
		// resolve. Example: removing selected B from A,B,C selects C; removing selected C selects
		// B.
		Object nextSelectedId = null;
		if (Objects.equals(itemId, table.getValue())) {
			nextSelectedId = container.nextItemId(itemId);
			if (nextSelectedId == null) {
				nextSelectedId = container.prevItemId(itemId);
			}
		}

		container.removeItem(itemId);

		if (nextSelectedId != null) {
			table.select(nextSelectedId);
			table.setCurrentPageFirstItemId(nextSelectedId);
		}

		// Clears the selection once the last row is gone, since there was no neighbour to select.
		if (container.getItemIds().isEmpty()) {
			table.setValue(null);
		}
	}
}
