/*
 * Page that lists a project's mapping entities in a table and lets the user edit them, remap them,
 * change their primary key or remove them. It keeps two collections. One is entities, the list
 * given through setEntities, which also holds embeddable composite-key entities. The other is
 * tableContainer, which reload rebuilds from that list without the embeddables. Each remap goes
 * through DbConnectionProvider, after which new entities are appended, the rows are reloaded and
 * the edited row is reselected. setEntities must be called before reload or any action, because
 * entities starts out null.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.dbfirst.DbConnectionProvider;
import com.telsaria.studio.backend.db.session.DatabaseSession;
import com.telsaria.studio.backend.db.session.DatabaseSessionFactory;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.EntityStatus;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DialogCallback;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.generatemodel.PageView;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class MappingPanel extends VerticalLayout implements PageView {

    final Messages messages;
    final Table table;
    /**
     * Shared with the caller: setEntities keeps the given list itself, so removals and additions
     * here change the caller's list.
     */
    private List<MappingEntity> entities;
    /**
     * Rows shown in the table; holds only non-embeddable entities and is refilled from entities by
     * reload.
     */
    private BeanItemContainer<MappingEntity> tableContainer = new BeanItemContainer<>(MappingEntity.class);
    Button editButton;
    private Project mappingEntityConfig;
    private App app;
    /**
     * Created once from the provider's connection parameters and handed to every table or view
     * editor this panel opens.
     */
    private final DatabaseSession databaseSession;
    Button refreshButton;
    private final DbConnectionProvider mappingService;
    StudioButton removeButton;

    public MappingPanel(Messages messages, Project mappingEntityConfig, App app, DatabaseSessionFactory databaseSessionFactory, DbConnectionProvider mappingService) {
        this.messages = messages;
        this.mappingEntityConfig = mappingEntityConfig;
        this.app = app;
        this.mappingService = mappingService;
        this.databaseSession = databaseSessionFactory.createSession(mappingService.getConnectionParams());

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        table = createTableComponent();
        addComponent(table);
        setExpandRatio(table, 1);

        addComponent(createButtons());
    }

    /**
     * Linear scan of entities with a case-sensitive match on the table name; returns null when
     * none matches, and the argument must not be null.
     */
    @Nullable
    MappingEntity findByTable(String table) {
        for (MappingEntity e : entities) {
            if (table.equals(e.getTable())) {
                return e;
            }
        }
        return null;
    }

    private Table createTableComponent() {
        Table table = new Table();
        table.setSizeFull();
        table.setImmediate(true);
        table.setContainerDataSource(tableContainer);
        table.addGeneratedColumn("name", new LinkCellGenerator(this));
        table.addGeneratedColumn("status", new StatusCellGenerator(this));
        table.setCellStyleGenerator(new EntityStyleGenerator(this));
        // Shows only the table name and the two generated columns, in that order.
        table.setVisibleColumns("table", "name", "status");
        table.setColumnHeaders(messages.getMessage("SelectTablesForMappingPanel.table"),
                messages.getMessage("MappingPanel.entity"), messages.getMessage("MappingPanel.status"));
        table.addValueChangeListener(new MappingSelectionListener(this));
        // A double-click opens the editor only for a MappingEntity row that is neither excluded
        // nor marked NOT_MAPPABLE; other clicks do nothing here.
        table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (event.isDoubleClick() && (event.getItem() instanceof BeanItem)) {
                Object item = ((BeanItem) event.getItem()).getBean();
                if (!(item instanceof MappingEntity)) {
                    return;
                }

                MappingEntity entity = (MappingEntity) item;
                if (entity.isExcluded() || entity.getStatus().contains(EntityStatus.NOT_MAPPABLE)) {
                    return;
                }

                openEditor(entity);
            }
        });
        return table;
    }

    private Component createButtons() {
        HorizontalLayout actionsLayout = new HorizontalLayout();
        actionsLayout.setSpacing(true);

        // All three actions start disabled.
        refreshButton = new StudioButton(messages.getMessage("MappingPanel.refreshMapping"));
        refreshButton.addClickListener(new RefreshClickListener(this));
        refreshButton.setEnabled(false);
        actionsLayout.addComponent(refreshButton);

        editButton = new StudioButton(messages.getMessage("MappingPanel.editMapping"));
        editButton.setEnabled(false);
        editButton.addClickListener(new MappingActionListener(this));
        actionsLayout.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage("MappingPanel.removeMapping"));
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveClickListener(this));
        actionsLayout.addComponent(removeButton);
        return actionsLayout;
    }

    /**
     * The remapping runs in the close listener, and only when the dialog reports a committed
     * choice.
     */
    final void openChoosePkEditor(MappingEntity entity) {
        ChoosePkEditor choosePkEditor = new ChoosePkEditor(app, entity);
        choosePkEditor.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
            if (choosePkEditor.isCommitted()) {
                List<Attribute> pk = choosePkEditor.getSelectedAttributes();

                // Snapshot of every other entity, matched by table, taken before the old embedded
                // key is removed from entities.
                List<MappingEntity> alreadyMappedEntities = entities.stream()
                        .filter(e -> !Objects.equals(e.getTable(), entity.getTable()))
                        .collect(Collectors.toList());

                removeEmbeddedKey(entity);
                mappingService.resetMapping(entity);
                // The selected columns are added after resetMapping, so they are on the entity
                // when mapEntities runs.
                pk.forEach(attr -> entity.getPrimaryKeys().add(attr.getColumn()));
                try {
                    List<MappingEntity> newEntities = new ArrayList<>();
                    mappingService.mapEntities(Collections.singletonList(entity), alreadyMappedEntities, newEntities);
                    // Entities produced by the mapping are appended to entities, so reload and
                    // getEntities see them.
                    if (!newEntities.isEmpty()) {
                        entities.addAll(newEntities);
                    }
                    // reload clears the selection, so the entity is reselected afterwards.
                    reload();
                    table.setValue(entity);
                    app.showTrayNotification(messages.getMessage("MappingPanel.remappingSuc"));
                } catch (SQLException se) {
                    // By this point the reset and the key removal have already happened, and the
                    // rows are not reloaded.
                    app.showTrayNotificationWithDescription("SQLException", se.getMessage());
                }
            }
        });
        app.showWindow(choosePkEditor);
    }

    /**
     * Views get a ViewMappingEditor and other entities a TableMappingEditor; MappingCloseListener
     * is attached with the entity.
     */
    protected void openEditor(MappingEntity entity) {
        TableMappingEditor tableMappingEditor;
        if (entity.isViewType()) {
            tableMappingEditor = new ViewMappingEditor(entity, messages, mappingEntityConfig, app, databaseSession);
        } else {
            tableMappingEditor = new TableMappingEditor(entity, messages, mappingEntityConfig, app, databaseSession);
        }
        tableMappingEditor.addCloseListener(new MappingCloseListener(this, entity));
        app.showWindow(tableMappingEditor);
    }

    /**
     * Does nothing without a selection. Removal is refused while any table that depends on the
     * entity is still a row; the blocking names follow the caption in a dialog that has no
     * callback.
     */
    final void removeSelected() {
        MappingEntity entity = (MappingEntity) table.getValue();
        if (entity != null) {
            List<String> blockingTables = findBlockingTables(entity);
            if (!blockingTables.isEmpty()) {
                String caption = messages.getMessage("MappingPanel.cannotRemoveEntity");
                String message = caption + CaptionFormatter.join(blockingTables, (aClass) ->
                                ObjectUtils.toString((String) aClass, ""), false);
                app.showConfirmDialog(message, (DialogCallback) null);
                return;
            }

            // The entity leaves both the rows and the shared list, and then its embeddable key
            // type leaves the list as well.
            tableContainer.removeItem(entity);
            entities.remove(entity);
            removeEmbeddedKey(entity);
            table.setValue(null);
        }
    }

    /**
     * Removes the first embeddable in entities whose getFqn equals that of the entity's composite
     * key type. Nothing happens when there is no key type or no such embeddable.
     */
    private void removeEmbeddedKey(EntityModel entity) {
        EntityModel compKey = entity.getCompKeyType();
        if (compKey != null) {
            MappingEntity compKeyEntity = entities.stream()
                    .filter(e -> e.isEmbeddable() && Objects.equals(e.getFqn(), compKey.getFqn()))
                    .findFirst().orElse(null);
            if (compKeyEntity != null) {
                entities.remove(compKeyEntity);
            }
        }
    }

    /**
     * Returns the entity's dependent tables that are still rows, comparing names without regard to
     * case. Null dependents are skipped, and a row with no table compares as an empty string. For
     * example, dependent ORDERS blocks removal when a row has table orders.
     */
    private List<String> findBlockingTables(MappingEntity entity) {
        if (entity.getDependentTables().isEmpty()) {
            return Collections.emptyList();
        }

        List<String> blockingTables = new ArrayList<>();
        // Upper-cased table name of every row in the table.
        List<String> unselectedTables = tableContainer.getItemIds().stream()
                .map(e -> StringUtils.defaultString(e.getTable()).toUpperCase())
                .collect(Collectors.toList());
        for (String depTable : entity.getDependentTables()) {
            if (depTable == null) {
                continue;
            }

            if (unselectedTables.contains(depTable.toUpperCase())) {
                blockingTables.add(depTable);
            }
        }
        return blockingTables;
    }

    /**
     * Same sequence as the primary-key dialog's close listener, minus the key change: snapshot the
     * other entities, drop the old embedded key, reset, remap and reselect.
     */
    final void remapSelected() {
        MappingEntity entity = (MappingEntity) table.getValue();
        if (entity != null) {

            List<MappingEntity> alreadyMappedEntities = entities.stream()
                    .filter(e -> !Objects.equals(e.getTable(), entity.getTable()))
                    .collect(Collectors.toList());

            removeEmbeddedKey(entity);
            mappingService.resetMapping(entity);
            try {
                List<MappingEntity> newEntities = new ArrayList<>();
                mappingService.mapEntities(Collections.singletonList(entity), alreadyMappedEntities, newEntities);
                if (!newEntities.isEmpty()) {
                    entities.addAll(newEntities);
                }
                reload();
                table.setValue(entity);
                app.showTrayNotification(messages.getMessage("MappingPanel.remappingSuc"));
            } catch (SQLException se) {
                app.showTrayNotificationWithDescription("SQLException", se.getMessage());
            }
        }
    }

    /**
     * Always true; this page has no check of its own.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * reload clears the selection, so the given entity is selected only after the rows are
     * rebuilt.
     */
    public void selectTable(MappingEntity table) {
        reload();
        this.table.setValue(table);
    }

    /**
     * Refills the rows from entities, leaving out embeddables, and clears the selection.
     */
    @Override
    public void reload() {
        tableContainer.removeAllItems();
        entities.forEach(e -> {
            if (!e.isEmbeddable()) {
                tableContainer.addBean(e);
            }
        });

        table.setValue(null);
    }

    public void setEntities(List<MappingEntity> entities) {
        this.entities = entities;
    }

    /**
     * Collects the rows that are neither excluded nor NOT_MAPPABLE, then the embeddables from
     * entities that are not already among them.
     */
    public List<MappingEntity> getEntities() {
        List<MappingEntity> mappedEntities = new ArrayList<>();
        Collection<MappingEntity> itemIds = tableContainer.getItemIds();
        for (MappingEntity entity : itemIds) {
            if (!entity.isExcluded() && !entity.getStatus().contains(EntityStatus.NOT_MAPPABLE)) {
                mappedEntities.add(entity);
            }
        }

        List<MappingEntity> embeddedEntities = new ArrayList<>();
        for (MappingEntity entity : entities) {
            if (entity.isEmbeddable() && !mappedEntities.contains(entity)) {
                embeddedEntities.add(entity);
            }
        }

        // embeddable entities are placed in front of the mapped ones
        if (!embeddedEntities.isEmpty() && !mappedEntities.isEmpty()) {
            // Embeddables are added only when at least one entity is mapped. For rows A and
            // excluded B plus embeddable K, the result is [K, A]; with no mapped rows the list is
            // empty even if K exists.
            mappedEntities.addAll(0, embeddedEntities);
        }
        return mappedEntities;
    }
}
