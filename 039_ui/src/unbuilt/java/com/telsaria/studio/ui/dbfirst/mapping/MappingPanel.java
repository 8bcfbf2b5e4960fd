/*
 * Shows table-to-entity mappings in a Vaadin table and lets the user edit, remap, choose primary
 * keys for or remove the selected mapping, then returns the final mapping list. The entity list
 * comes from setEntities and is held by reference and changed in place. The table's container
 * mirrors only its non-embeddable entries, so reloadItems must run after setEntities and after
 * each change. Editor windows are shown through App, and their close handlers rebuild the entity
 * through MappingBuilder and reload the table.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.mapping.MappingBuilder;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.TextUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TableNames;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.dbfirst.DbFirstPanel;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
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
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class MappingPanel extends VerticalLayout implements DbFirstPanel {

    final com.telsaria.studio.common.Messages messages;
    /**
     * Holds every entity, embeddables included; the constructor leaves it null, so setEntities
     * must run before reloadItems or any lookup.
     */
    private List<MappingEntity> entities;

    private Project project;
    private App app;

    /**
     * Its value is the selected MappingEntity, or null when nothing is selected.
     */
    final Table entityTable;
    /**
     * Holds only the non-embeddable entries of entities and is refilled from scratch by
     * reloadItems.
     */
    private BeanItemContainer<MappingEntity> entityContainer = new BeanItemContainer<>(MappingEntity.class);

    /**
     * Created once for the builder's database type and handed to every mapping editor this panel
     * opens.
     */
    private final DdlGenerator ddlGenerator;

    /**
     * These buttons are package-visible and start disabled; their click listeners are built with
     * this panel.
     */
    Button refreshButton;
    Button editButton;
    StudioButton removeButton;

    private final MappingBuilder mappingBuilder;

    public MappingPanel(com.telsaria.studio.common.Messages messages,
                        Project project, App app,
                        DdlGeneratorFactory dbFactory,
                        MappingBuilder mappingBuilder) {
        this.messages = messages;
        this.project = project;
        this.app = app;
        this.mappingBuilder = mappingBuilder;

        // Runs after mappingBuilder is assigned, since the database type comes from the builder.
        this.ddlGenerator = dbFactory.create(mappingBuilder.getDbType());

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        entityTable = createTableComponent();
        addComponent(entityTable);
        setExpandRatio(entityTable, 1);

        Component buttonsLayout = createButtonsLayout();
        addComponent(buttonsLayout);
    }

    /**
     * Linear scan that uses TableNames.equal and returns the first entity with a matching table,
     * or null.
     */
    @Nullable
    private MappingEntity findEntityByTable(String table) {
        for (MappingEntity e : entities) {
            if (TableNames.equal(table, e.getTable())) {
                return e;
            }
        }
        return null;
    }

    private Table createTableComponent() {
        Table table = new Table();
        table.setSizeFull();
        table.setImmediate(true);
        table.setContainerDataSource(entityContainer);
        // The intersection cast makes the lambda serializable, as Vaadin stores components in the
        // serializable session; the cell shows getClearTable, not the raw table name.
        table.addGeneratedColumn("table", (Table.ColumnGenerator & Serializable)
                (source, entity, columnId) ->
                ((MappingEntity) entity).getClearTable());
        table.addGeneratedColumn("name", new NameColumnGenerator(this));
        table.addGeneratedColumn("status", new StatusColumnGenerator(this));
        table.setCellStyleGenerator(new EntityCellStyleGenerator(this));
        // Only generated columns are visible, and their order here sets the header order given
        // next.
        table.setVisibleColumns("table", "name", "status");
        table.setColumnHeaders(messages.getMessage("SelectTablesForMappingPanel.table"),
                messages.getMessage("MappingPanel.entity"), messages.getMessage("MappingPanel.status"));
        table.addValueChangeListener(new EntitySelectionListener(this));
        table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            // The BeanItem and MappingEntity checks skip items that do not wrap a mapping entity.
            if (event.isDoubleClick() && event.getItem() instanceof BeanItem) {
                Object itemBean = ((BeanItem) event.getItem()).getBean();
                if (!(itemBean instanceof MappingEntity)) {
                    return;
                }

                MappingEntity mappingEntity = (MappingEntity) itemBean;

                // Skipped entities and join tables cannot be edited; this is the same filter
                // getMappedEntities applies.
                if (!mappingEntity.isSkipped()
                        && !mappingEntity.getStatus().contains(MappingEntity.Status.JOIN_TABLE)) {
                    openMappingEditor(mappingEntity);
                }
            }
        });
        return table;
    }

    private Component createButtonsLayout() {
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);

        refreshButton = new StudioButton(messages.getMessage("MappingPanel.refreshMapping"));
        refreshButton.addClickListener(new RefreshClickListener(this));
        refreshButton.setEnabled(false);

        horizontalLayout.addComponent(refreshButton);

        editButton = new StudioButton(messages.getMessage("MappingPanel.editMapping"));
        editButton.setEnabled(false);
        editButton.addClickListener(new EditClickListener(this));
        horizontalLayout.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage("MappingPanel.removeMapping"));
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveClickListener(this));
        horizontalLayout.addComponent(removeButton);

        return horizontalLayout;
    }

    /**
     * Opens the key chooser; only a confirmed close rebuilds the mapping, while a cancelled close
     * changes nothing.
     */
    final void openChoosePkEditor(MappingEntity entity) {
        ChoosePkEditor editor = new ChoosePkEditor(app, entity);
        editor.addCloseListener((Window.CloseListener & Serializable) e -> {
            if (editor.isConfirmed()) {
                List<EntityAttribute> selected = editor.getSelectedAttributes();
                // The entities on other tables are passed to the builder as context, so the
                // rebuilt entity is not compared with itself.
                List<MappingEntity> otherEntities = entities.stream()
                        .filter(a -> !TableNames.equal(a.getTable(), entity.getTable()))
                        .collect(Collectors.toList());

                // Remove dependent embeddable entities
                removeEmbeddableEntity(entity);

                // Reset comes first so the chosen columns replace the old keys instead of adding
                // to them.
                mappingBuilder.resetMapping(entity);

                // Example: choosing one PrimaryKeyAttribute applies the single-key setup and adds
                // its column, while choosing two columns skips that step and adds both columns.
                if (selected.size() == 1 && selected.get(0) instanceof PrimaryKeyAttribute) {
                    mappingBuilder.applySinglePrimaryKey(entity);
                }

                selected.forEach(att -> entity.getPrimaryKeys().add(att.getColumn()));
                try {
                    ArrayList<MappingEntity> newEmbeddables = new ArrayList<>();
                    // The builder fills newEmbeddables; they join the shared list so
                    // getMappedEntities returns them, but reloadItems keeps them out of the table.
                    mappingBuilder.buildMappings(Collections.singletonList(entity), otherEntities, newEmbeddables);
                    if (!newEmbeddables.isEmpty()) {
                        entities.addAll(newEmbeddables);
                    }
                    reloadItems();
                    // reloadItems clears the selection, so the entity is selected again here.
                    entityTable.setValue(entity);

                    app.showNotification(messages.getMessage("MappingPanel.remappingSuc"));
                } catch (SQLException ex) {
                    // On failure the entity keeps its reset state and new keys, and the table is
                    // not reloaded.
                    app.showError("SQLException", ex.getMessage());
                }
            }
        });
        app.showWindow(editor);
    }

    protected void openMappingEditor(MappingEntity entity) {
        TableMappingEditor tableMappingEditor;
        // Database views get their own editor subclass; both kinds receive the same collaborators.
        if (entity.isDbView()) {
            tableMappingEditor = new DbViewMappingEditor(entity, messages,
                    project, app, ddlGenerator);
        } else {
            tableMappingEditor = new TableMappingEditor(entity, messages,
                    project, app, ddlGenerator);
        }

        tableMappingEditor.addCloseListener(new MappingEditorCloseListener(this, entity));

        app.showWindow(tableMappingEditor);
    }

    /**
     * Does nothing when no row is selected, and refuses while other listed entities depend on the
     * selected one.
     */
    final void removeEntity() {
        MappingEntity selectedEntity = (MappingEntity) entityTable.getValue();
        if (selectedEntity == null) {
            return;
        }
        List<String> dependentTables = getDependentTablesInUse(selectedEntity);
        if (!dependentTables.isEmpty()) {
            String message = messages.getMessage("MappingPanel.cannotRemoveEntity");
            // The names of the blocking tables are joined and appended to the localized message,
            // with null names shown as empty text.
            message += TextUtils.join(dependentTables, s -> ObjectUtils.toString(s, ""), false);
            app.showMessage(message, (com.telsaria.studio.ui.common.MessageCallback) null);
            return;
        }

        // The entity is dropped from both the container and the shared list, then its embeddable
        // key type is dropped, and the selection is cleared last.
        entityContainer.removeItem(selectedEntity);
        entities.remove(selectedEntity);
        removeEmbeddableEntity(selectedEntity);

        entityTable.setValue(null);
    }

    /**
     * No-op when the entity has no composite key type; otherwise removes the first embeddable with
     * the same FQN from entities only, because the container never holds embeddables.
     */
    private void removeEmbeddableEntity(Entity selectedEntity) {
        Entity embeddableType = selectedEntity.getCompKeyType();
        if (embeddableType == null) return;

        MappingEntity mappingEntity = entities.stream()
                .filter(e -> e.isEmbeddable()
                        && Objects.equals(e.getFqn(), embeddableType.getFqn()))
                .findFirst().orElse(null);
        if (mappingEntity != null) {
            entities.remove(mappingEntity);
        }
    }

    /**
     * Returns the entity's dependent tables that still appear in the table, in their original
     * order.
     */
    private List<String> getDependentTablesInUse(MappingEntity selectedEntity) {
        if (selectedEntity.getDependentTables().isEmpty()) {
            return Collections.emptyList();
        }

        List<String> existingDependentTables = new ArrayList<>();
        // Container table names are upper-cased, and null names become empty strings before
        // TableNames.equal compares them.
        List<String> tables = entityContainer.getItemIds().stream()
                .map(e -> StringUtils.defaultString(e.getTable()).toUpperCase())
                .collect(Collectors.toList());
        for (String dependentTable : selectedEntity.getDependentTables()) {
            // Null dependent names are skipped; a name listed twice that still matches is reported
            // twice.
            if (dependentTable != null
                    && tables.stream().anyMatch(t -> TableNames.equal(t, dependentTable))) {
                existingDependentTables.add(dependentTable);
            }
        }
        return existingDependentTables;
    }

    /**
     * The same rebuild as the key chooser, but it keeps whatever keys the reset leaves and needs
     * no dialog.
     */
    final void remapEntity() {
        MappingEntity selectedEntity = (MappingEntity) entityTable.getValue();
        if (selectedEntity != null) {
            List<MappingEntity> otherEntities = entities.stream()
                    .filter(a -> !TableNames.equal(a.getTable(), selectedEntity.getTable()))
                    .collect(Collectors.toList());

            removeEmbeddableEntity(selectedEntity);
            mappingBuilder.resetMapping(selectedEntity);

            try {
                ArrayList<MappingEntity> newEmbeddables = new ArrayList<>();
                mappingBuilder.buildMappings(Collections.singletonList(selectedEntity), otherEntities, newEmbeddables);
                if (!newEmbeddables.isEmpty()) {
                    entities.addAll(newEmbeddables);
                }
                reloadItems();
                entityTable.setValue(selectedEntity);
                app.showNotification(messages.getMessage("MappingPanel.remappingSuc"));
            } catch (SQLException e) {
                app.showError("SQLException", e.getMessage());
            }
        }
    }

    @Override
    public boolean isReady() {
        // This panel never blocks the next step.
        return true;
    }

    public void selectEntity(MappingEntity mappingEntity) {
        // The reload comes first because reloadItems clears the selection that is set next.
        reloadItems();
        entityTable.setValue(mappingEntity);
    }

    @Override
    public void reloadItems() {
        // Rebuilt from scratch each time, so entries added to or removed from entities show up
        // here.
        entityContainer.removeAllItems();
        for (MappingEntity entity : entities) {
            if (!entity.isEmbeddable()) { // Add only regular entities
                entityContainer.addBean(entity);
            }
        }
        // The selection is cleared because the previously selected item may no longer be in the
        // container.
        entityTable.setValue(null);
    }

    public void setEntities(List<MappingEntity> entities) {
        // The list itself is stored, not copied, so remove and remap change the caller's list.
        this.entities = entities;
    }

    /**
     * Example: with table rows A (skipped), B and C (join table) and an embeddable E in entities,
     * the result is [E, B].
     */
    public List<MappingEntity> getMappedEntities() {
        List<MappingEntity> mappings = new ArrayList<>();
        for (MappingEntity e : entityContainer.getItemIds()) {
            // Entities come from the container, so embeddables are never added in this loop.
            if (!e.isSkipped() && !e.getStatus().contains(MappingEntity.Status.JOIN_TABLE)) {
                mappings.add(e);
            }
        }

        List<MappingEntity> embeddables = new ArrayList<>();
        for (MappingEntity e : entities) {
            if (e.isEmbeddable() && !mappings.contains(e)) {
                embeddables.add(e);
            }
        }

        // When no regular mapping remains, the embeddables are dropped too and an empty list is
        // returned.
        if (!embeddables.isEmpty() && !mappings.isEmpty()) {
            // If there is at least one non-embeddable entity, embeddables are put at the beginning of the list
            mappings.addAll(0, embeddables);
        }
        return mappings;
    }
}
