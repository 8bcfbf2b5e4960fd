/*
 * Builds a horizontal split whose first pane holds a checkbox, a single-select table of FtsItem
 * beans and a bar with add and delete buttons; the second pane holds the editor of the selected
 * item and is filled and cleared by the table's selection listener. loadConfig fills the container
 * from a config and selects the first row, while saveConfig commits the open editor, copies the
 * checkbox and the container's beans back into the config and passes it to storage. addEntities
 * gathers the project's and its base projects' entities, keeps those that are not yet listed and
 * that the filter accepts, and opens a modal picker. Small listener classes, each given this
 * panel, carry out the selection and button actions.
 */
package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.backend.fts.EntityFilter;
import com.telsaria.studio.backend.fts.FtsStorage;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.FtsItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.EntitySelectWindow;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FtsPropertiesPanel extends VerticalLayout {

    private final Project model;
    final Messages messages;
    private final App app;
    /**
     * Receives the config at the end of saveConfig.
     */
    private final FtsStorage storage;
    /**
     * Decides which not-yet-listed entities addEntities may offer.
     */
    private final EntityFilter filter;

    protected HorizontalSplitPanel splitPanel;
    protected CheckBox includeBaseCheckBox;
    /**
     * The FtsItem beans themselves are the item ids, so loadConfig and saveConfig copy beans
     * directly between this container and the config's item list.
     */
    protected BeanItemContainer<FtsItem> itemContainer;
    /**
     * Single-select, so its value is one FtsItem bean or null.
     */
    protected Table itemTable;

    protected Button deleteButton;
    protected Button addButton;
    protected HorizontalLayout buttonBar;

    public FtsPropertiesPanel(Project model, Messages messages, App app, FtsStorage storage, EntityFilter filter) {
        this.model = model;
        this.messages = messages;
        this.app = app;
        this.storage = storage;
        this.filter = filter;

        setSpacing(true);

        splitPanel = new HorizontalSplitPanel();
        addComponent(splitPanel);
        setSizeFull();
        splitPanel.setSizeFull();
        // Splits the width evenly; the true flag measures the position from the second pane's
        // side.
        splitPanel.setSplitPosition(50, Sizeable.Unit.PERCENTAGE, true);

        VerticalLayout tableWrapper = new VerticalLayout();
        tableWrapper.setSpacing(true);
        tableWrapper.setMargin(true);
        tableWrapper.setSizeFull();

        // The second pane stays empty until the table's value-change listener shows an editor for
        // a selected row.
        buildTablePanel(tableWrapper);
        splitPanel.setFirstComponent(tableWrapper);
    }

    private void buildTablePanel(VerticalLayout parent) {
        includeBaseCheckBox = new CheckBox(messages.getMessage("FtsPropertiesPanel.includeBasePrg"));
        // Immediate mode sends each toggle to the server right away instead of waiting for another
        // request.
        includeBaseCheckBox.setImmediate(true);
        parent.addComponent(includeBaseCheckBox);

        VerticalLayout tablePanel = new VerticalLayout();
        tablePanel.setSpacing(true);

        itemTable = new Table();
        itemTable.setSizeFull();
        itemTable.setCaption(messages.getMessage("FtsPropertiesPanel.entity"));
        itemTable.setSortEnabled(false);
        itemTable.setSelectable(true);
        itemTable.setMultiSelect(false);
        itemTable.setImmediate(true);
        // Headers are hidden because the table shows only the single entity column.
        itemTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);

        // The container exposes FtsItem's bean properties, so setVisibleColumns below needs
        // FtsItem to have an "entity" property or it throws.
        itemContainer = new BeanItemContainer<>(FtsItem.class);
        itemTable.setContainerDataSource(itemContainer);
        itemTable.setVisibleColumns("entity");
        itemTable.addValueChangeListener(new FtsTableSelectionListener(this));
        parent.addComponent(itemTable);
        parent.setComponentAlignment(itemTable, Alignment.MIDDLE_LEFT);
        // An expand ratio of 1 gives the table all vertical space left after the checkbox and the
        // button bar.
        parent.setExpandRatio(itemTable, 1);

        buildButtons(parent);
    }

    private void buildButtons(VerticalLayout parent) {
        buttonBar = new HorizontalLayout();
        // 150 pixels fit the two 65 pixel buttons plus the spacing between them.
        buttonBar.setWidth(150, Sizeable.Unit.PIXELS);
        buttonBar.setSpacing(true);

        addButton = new StudioButton(messages.getCommonMessage(Messages.Common.ADD));
        addButton.setWidth(65, Sizeable.Unit.PIXELS);
        // Only a tooltip; no key binding is registered in this method.
        addButton.setDescription("Ctrl+\\");
        addButton.addClickListener(new FtsAddClickListener(this));
        buttonBar.addComponent(addButton);

        deleteButton = new StudioButton(messages.getCommonMessage(Messages.Common.DELETE));
        deleteButton.setWidth(65, Sizeable.Unit.PIXELS);
        // No row is selected when the panel is built, so delete starts disabled.
        deleteButton.setEnabled(false);
        deleteButton.addClickListener(new FtsDeleteClickListener(this));
        buttonBar.addComponent(deleteButton);

        parent.addComponent(buttonBar);
        parent.setComponentAlignment(buttonBar, Alignment.MIDDLE_LEFT);
    }

    /**
     * Does nothing when no row is selected; otherwise removes the bean from the container, closes
     * the editor pane and disables delete.
     */
    final void removeSelectedItem() {
        final FtsItem selected = (FtsItem) itemTable.getValue();
        if (selected != null) {
            itemContainer.removeItem(selected);
            if (splitPanel.getSecondComponent() != null) {
                splitPanel.removeComponent(splitPanel.getSecondComponent());
            }
            deleteButton.setEnabled(false);
        }
    }

    public void addEntities() {
        // Copies the project's entity list so that adding base-project entities below leaves the
        // model's own list unchanged.
        List<Entity> allEntities = new ArrayList<>(model.getEntities());
        for (BaseProject base : model.getBaseProjects()) {
            for (BaseEntity baseEntity : base.getEntities(model)) {
                allEntities.add(baseEntity);
            }
        }

        // Offer only accepted entities that are not in the table yet
        List<Entity> entities = new ArrayList<>();
        for (Entity entity : allEntities) {
            boolean isUsed = false;
            // A linear scan per entity; Objects.equals lets two null fqns count as a match, so an
            // entity with a null fqn is hidden once any listed item also has a null fqn.
            for (FtsItem item : itemContainer.getItemIds()) {
                if (Objects.equals(entity.getFqn(), item.getFqn())) {
                    isUsed = true;
                    break;
                }
            }

            // The filter is consulted only for entities not already listed; for example, an entity
            // whose fqn matches a listed item is dropped without a filter call.
            if (!isUsed && filter.accepts(entity)) {
                entities.add(entity);
            }
        }

        // With nothing to offer, a notification is shown instead of an empty picker.
        if (!entities.isEmpty()) {
            EntitySelectWindow window = new EntitySelectWindow(entities);
            window.addCloseListener(new FtsPickerCloseListener(this));
            // Modal, so the rest of the UI is blocked until the picker closes and its close
            // listener runs.
            window.setModal(true);
            app.addWindow(window);
        } else {
            app.showNotification(messages.getMessage("FtsPropertiesPanel.noEntity"));
        }
    }

    public void loadConfig(FtsConfig config) {
        // Clearing first keeps items from an earlier load from piling up alongside the new ones.
        itemContainer.removeAllItems();
        for (FtsItem item : config.getItems()) {
            itemContainer.addBean(item);
        }
        includeBaseCheckBox.setValue(config.isIncludeBaseProjects());

        // Rows keep the config's item order, so the first config item is the one selected.
        focusFirstItem();
    }

    private void focusFirstItem() {
        if (itemTable != null && !itemTable.getItemIds().isEmpty()) {
            itemTable.focus();
            // Changing the table value fires FtsTableSelectionListener, which opens the editor for
            // this item and enables delete.
            itemTable.select(itemTable.getItemIds().iterator().next());
        } else {
            // With no rows, focus goes to the panel itself instead.
            this.focus();
        }
    }

    /**
     * Always returns true; a failure inside storage.save can only surface as an exception.
     */
    public boolean saveConfig(FtsConfig config) {
        final FtsItemEditor itemEditor = (FtsItemEditor) splitPanel.getSecondComponent();
        if (itemEditor != null) {
            // The commit writes the open editor's pending field values into its bean before the
            // beans are copied below.
            itemEditor.commit();
        }

        config.setIncludeBaseProjects(includeBaseCheckBox.booleanValue());
        // The config's own list is cleared and refilled in place, so getItems must return a live,
        // modifiable list; items are saved in container order.
        config.getItems().clear();
        for (FtsItem item : itemContainer.getItemIds()) {
            config.getItems().add(item);
        }

        storage.save(config);
        return true;
    }
}
