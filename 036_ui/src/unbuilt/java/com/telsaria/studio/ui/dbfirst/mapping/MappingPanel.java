/*
 * Shows the non-embeddable entities from the list passed to setEntities in a Vaadin table, with
 * generated name and status columns and refresh, edit and remove buttons whose listeners call back
 * into this panel. setEntities must run before reloadEntities, removeEntity, remap or
 * getMappingEntities, since they all walk that list. The table's container is a filtered copy of
 * the list and is rebuilt by reloadEntities. Removing or remapping the selected row updates the
 * container, the list or the mapping service. getMappingEntities hands back the rows still waiting
 * to be mapped, with embeddables first.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StringHelper;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.EntityStatus;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.backend.mapping.MappingService;
import com.telsaria.studio.backend.schema.mapper.MapperFactory;
import com.telsaria.studio.backend.schema.mapper.SchemaMapper;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.dbfirst.EntityPanel;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class MappingPanel extends VerticalLayout implements EntityPanel {

    final Table table;
    /**
     * Null until setEntities is called, and the caller's list is stored as is, so removeEntity
     * also removes from the list the caller holds.
     */
    private List<EntityDescriptor> entities;
    /**
     * Holds only the rows shown in the table, which are the non-embeddable entries of entities;
     * reloadEntities clears and refills it.
     */
    private BeanItemContainer<EntityDescriptor> entityContainer = new BeanItemContainer<>(EntityDescriptor.class);
    final Messages messages;
    Button refreshButton;
    Button editButton;
    StudioButton removeButton;
    private Project project;
    private App app;
    private final SchemaMapper mapper;
    private final MappingService mappingService;

    public MappingPanel(Messages messages, Project project, App app, MapperFactory mapperFactory, MappingService mappingService) {
        this.messages = messages;
        this.project = project;
        this.app = app;
        this.mappingService = mappingService;

        // The mapper is created once, from the schema the service returns at construction time,
        // and every editor opened from this panel gets this same instance.
        mapper = mapperFactory.createMapper(mappingService.getSchema());

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        table = createTable();
        addComponent(table);
        setExpandRatio(table, 1);

        addComponent(createButtonsLayout());
    }

    @Nullable
    private EntityDescriptor findEntityByTable(String tableName) {
        // Linear search with a case-sensitive match that returns the first entity found; a null
        // tableName throws here rather than returning null.
        for (EntityDescriptor entity : entities) {
            if (tableName.equals(entity.getTable())) {
                return entity;
            }
        }
        return null;
    }

    private Table createTable() {
        Table t = new Table();
        t.setSizeFull();

        t.setImmediate(true);
        t.setContainerDataSource(entityContainer);
        t.addGeneratedColumn("name", new NameColumnGenerator(this));
        t.addGeneratedColumn("status", new StatusColumnGenerator(this));
        t.setCellStyleGenerator(new CellStyleGenerator(this));
        // "table" is a bean property of the container, while "name" and "status" are the generated
        // columns added above.
        t.setVisibleColumns("table", "name", "status");
        t.setColumnHeaders(messages.get("SelectTablesForMappingPanel.table"), messages.get("MappingPanel.entity"), messages.get("MappingPanel.status"));
        t.addValueChangeListener(new SelectionListener(this));
        // The intersection cast makes the method reference Serializable, so the listener can be
        // serialized along with the table.
        t.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) this::onItemClick);
        return t;
    }

    private Component createButtonsLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        refreshButton = new StudioButton(messages.get("MappingPanel.refreshMapping"));
        refreshButton.addClickListener(new RefreshClickListener(this));
        // All three buttons are disabled when created.
        refreshButton.setEnabled(false);
        layout.addComponent(refreshButton);

        editButton = new StudioButton(messages.get("MappingPanel.editMapping"));
        editButton.setEnabled(false);
        editButton.addClickListener(new EditClickListener(this));
        layout.addComponent(editButton);

        removeButton = new StudioButton(messages.get("MappingPanel.removeMapping"));
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveClickListener(this));
        layout.addComponent(removeButton);

        return layout;
    }

    protected void openEditor(EntityDescriptor entity) {
        TableMappingEditor editor = new TableMappingEditor(entity, messages, project, app, mapper);
        editor.addCloseListener(new MappingWindowCloseListener(this, entity));
        app.openWindow(editor);
    }

    final void removeEntity() {
        // The container uses the beans themselves as item ids, so the selected value is the
        // EntityDescriptor.
        EntityDescriptor value = (EntityDescriptor) table.getValue();
        if (value != null) {
            // Removal is refused while any of the entity's dependent tables still appears among
            // the rows shown, and a warning lists those tables.
            List<String> dependentTables = findDependentTables(value);
            if (!dependentTables.isEmpty()) {
                String str = messages.get("MappingPanel.cannotRemoveEntity");
                String tables = StringHelper.join(dependentTables, item -> ObjectUtils.toString(item, ""), false);
                str += tables;

                app.showWarning(str, (ConfirmListener) null);
                return;
            }

            // The entity is dropped from both the container and the backing list, so a later
            // reloadEntities does not bring it back.
            entityContainer.removeItem(value);
            entities.remove(value);
            table.setValue(null);
        }
    }

    private List<String> findDependentTables(EntityDescriptor entity) {
        // An empty set skips the container scan; a null set would throw here.
        Set<String> dependentTables = entity.getDependentTables();
        if (dependentTables.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> retList = new ArrayList<>();
        // Table names are compared after upper-casing, and null tables become "". For example, a
        // dependent "orders" matches a row whose table is "ORDERS" and is reported as "orders".
        List<String> tables = entityContainer.getItemIds().stream().map(e -> StringUtils.defaultString(e.getTable()).toUpperCase()).collect(Collectors.toList());

        for (String dependentTable : dependentTables) {
            if (dependentTable != null && tables.contains(dependentTable.toUpperCase())) {
                retList.add(dependentTable);
            }
        }

        return retList;
    }

    final void remap() {
        EntityDescriptor value = (EntityDescriptor) table.getValue();
        if (value != null) {
            // Every other entity, embeddables included, is passed as context for the remap;
            // Objects.equals lets two null table names count as the same table.
            List<EntityDescriptor> emptyEntities = new ArrayList<>();
            for (EntityDescriptor entity : entities) {
                if (!Objects.equals(entity.getTable(), value.getTable())) {
                    emptyEntities.add(entity);
                }
            }
            // The old mapping is removed before the try block, so an exception thrown by this call
            // is not caught below.
            mappingService.removeMapping(value);
            try {
                mappingService.remap(Collections.singletonList(value), emptyEntities, new ArrayList<>());
                reloadEntities();
                // reloadEntities clears the selection, so the remapped entity is selected again
                // afterwards.
                table.setValue(value);
                app.showNotification(messages.get("MappingPanel.remappingSuc"));
            } catch (SQLException e) {
                // Only SQLException is caught, and its message is shown to the user.
                app.showNotification("SQLException", e.getMessage());
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public void showEntity(EntityDescriptor entity) {
        // Reloading clears the selection, so the entity is selected only after the reload.
        reloadEntities();
        table.setValue(entity);
    }

    @Override
    public void reloadEntities() {
        entityContainer.removeAllItems();
        for (EntityDescriptor entity : entities) {
            if (!entity.isEmbeddable()) {
                entityContainer.addBean(entity);
            }
        }
        table.setValue(null);
    }

    public void setEntities(List<EntityDescriptor> entities) {
        this.entities = entities;
    }

    public List<EntityDescriptor> getMappingEntities() {
        List<EntityDescriptor> nonEmbeddables = new ArrayList<>();
        for (EntityDescriptor entity : entityContainer.getItemIds()) {
            // This loop reads the container, so embeddables never appear in it; it keeps only
            // entities that are not deleted and not yet MAPPED.
            if (!entity.isDeleted() && !entity.getStatus().contains(EntityStatus.MAPPED)) {
                nonEmbeddables.add(entity);
            }
        }

        List<EntityDescriptor> embeddables = new ArrayList<>();
        for (EntityDescriptor entity : entities) {
            // Embeddables come from the full list, whatever their status or deleted flag.
            if (entity.isEmbeddable() && !nonEmbeddables.contains(entity)) {
                embeddables.add(entity);
            }
        }

        // embeddables are put in front of the other entities
        if (!embeddables.isEmpty() && !nonEmbeddables.isEmpty()) {
            // When no unmapped entity remains, the embeddables are not added either. For example,
            // two embeddables and zero unmapped entities give an empty result.
            nonEmbeddables.addAll(0, embeddables);
        }

        return nonEmbeddables;
    }

    private void onItemClick(ItemClickEvent event) {
        // Only a double-click opens the editor, and only for an entity that passes the same
        // not-deleted, not-MAPPED test used by getMappingEntities.
        if (event.isDoubleClick() && event.getItem() instanceof BeanItem) {
            Object bean = ((BeanItem) event.getItem()).getBean();
            if (bean instanceof EntityDescriptor) {
                EntityDescriptor entity = (EntityDescriptor) bean;

                if (!entity.isDeleted() && !entity.getStatus().contains(EntityStatus.MAPPED)) {
                    openEditor(entity);
                }
            }
        }
    }
}
