/*
 * Lists the entities of a mapping, one row per non-embeddable entity, with generated name and
 * status columns, row colouring and Refresh, Edit and Remove buttons. setEntities supplies the
 * backing list and reload() copies it into the container, so removal keeps both in step. Selection
 * drives which buttons are enabled, a double-click opens TableMappingEditor, and an
 * EditorCloseListener observes its closing. getMappableEntities hands the usable entities to the
 * caller.
 */
package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.backend.db.ddl.DdlGenerator;
import com.telsaria.studio.backend.db.ddl.DdlGeneratorSource;
import com.telsaria.studio.backend.mapping.MappingService;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MappingStatus;
import com.telsaria.studio.common.model.ProjectModel;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.BooleanCloseListener;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.generatemodel.MappingTab;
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
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class MappingPanel extends VerticalLayout implements MappingTab {

    final Messages messages;
    final Table table;
    /**
     * The full list, embeddables included; the container holds only the non-embeddable entities
     * reload() copies in.
     */
    private List<Entity> entities;
    private BeanItemContainer<Entity> container = new BeanItemContainer(Entity.class);
    Button editButton;
    private ProjectModel project;
    private App app;
    /**
     * Created once for the service's database type and passed to every editor opened.
     */
    private final DdlGenerator mapper;
    Button refreshButton;

    private final MappingService dbService;
    StudioButton removeButton;

    /**
     * Linear search by exact, case-sensitive table name that returns null when nothing matches.
     * The argument must not be null, while entities without a table are skipped.
     */
    @Nullable
    Entity findByTable(String table) {
        for (Entity e : entities) {
            if (table.equals(e.getTable()))
                return e;
        }
        return null;
    }

    public MappingPanel(Messages messages, ProjectModel project,
            App app, DdlGeneratorSource ddlGeneratorSource, MappingService dbService) {
        this.messages = messages;
        this.project = project;
        this.app = app;
        this.dbService = dbService;
        this.mapper = ddlGeneratorSource.createFor(dbService.getDbType());

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        table = createTable();
        addComponent(table);
        setExpandRatio(table, 1f);
        addComponent(createButtons());
    }

    private Table createTable() {
        final Table result = new Table();
        result.setSizeFull();
        result.setImmediate(true);
        result.setContainerDataSource(container);
        result.addGeneratedColumn("name", new NameColumnGenerator(this));
        result.addGeneratedColumn("status", new StatusColumnGenerator(this));
        result.setCellStyleGenerator(new RowStyleGenerator(this));

        result.setVisibleColumns("table", "name", "status");
        result.setColumnHeaders(
                messages.getMessage("SelectTablesForMappingPanel.table"),
                messages.getMessage("MappingPanel.entity"),
                messages.getMessage("MappingPanel.status"));

        result.addValueChangeListener(new TableSelectionListener(this));
        // A double-click opens the editor only for a bean-backed Entity with no errors and no LINK
        // status, the same rule that enables Edit in TableSelectionListener. The intersection cast
        // makes the lambda Serializable along with the component.
        result.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (!event.isDoubleClick() || !(event.getItem() instanceof BeanItem)) {
                return;
            }
            Object bean = ((BeanItem) event.getItem()).getBean();
            if (!(bean instanceof Entity)) {
                return;
            }
            Entity entity = (Entity) bean;
            if (entity.hasErrors() || entity.getStatus().contains(MappingStatus.LINK))
                return;
            openEditor(entity);
        });
        return result;
    }

    private Component createButtons() {
        HorizontalLayout result = new HorizontalLayout();
        result.setSpacing(true);

        refreshButton = new StudioButton(messages.getMessage("MappingPanel.refreshMapping"));
        refreshButton.addClickListener(new RefreshButtonListener(this));
        // All three buttons start disabled; TableSelectionListener enables them once a row is
        // selected.
        refreshButton.setEnabled(false);
        result.addComponent(refreshButton);

        editButton = new StudioButton(messages.getMessage("MappingPanel.editMapping"));
        editButton.setEnabled(false);
        editButton.addClickListener(new EditButtonListener(this));
        result.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage("MappingPanel.removeMapping"));
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveButtonListener(this));
        result.addComponent(removeButton);

        return result;
    }

    protected void openEditor(Entity entity) {
        TableMappingEditor editor = new TableMappingEditor(entity, messages, project, app, mapper);
        // The listener keeps the entity so the panel can return to it when the window closes.
        editor.addCloseListener(new EditorCloseListener(this, entity));
        app.openWindow(editor);
    }

    /**
     * Refuses removal while any table listed as dependent on the selected entity still has a row,
     * naming those tables in a dialog. Otherwise it drops the entity from both the container and
     * the list and clears the selection, which disables the buttons again.
     */
    final void removeSelected() {
        Entity entity = (Entity) table.getValue();
        if (entity != null) {
            List<String> tables = findDependentTables(entity);
            if (!tables.isEmpty()) {
                String message = messages.getMessage("MappingPanel.cannotRemoveEntity") + ExceptionFormatter.join(tables,
                        obj -> ObjectUtils.toString(obj, ""), false);
                app.showDialog(message, (BooleanCloseListener) null);
                return;
            }
            container.removeItem(entity);
            entities.remove(entity);
            table.setValue(null);
        }
    }

    /**
     * Returns the dependent tables that still have a row, matched case-insensitively but reported
     * as the entity lists them. Example: dependents ["orders", null] with a row for table "ORDERS"
     * give ["orders"].
     */
    private List<String> findDependentTables(Entity entity) {
        if (entity.getDependentTables().isEmpty())
            return Collections.emptyList();
        List<String> list = new ArrayList<>();
        List<String> tables = container.getItemIds().stream()
                .map(e -> StringUtils.defaultString(((Entity) e).getTable()).toUpperCase())
                .collect(Collectors.toList());
        for (String table : entity.getDependentTables()) {
            if (table == null || !tables.contains(table.toUpperCase())) {
                continue;
            }
            list.add(table);
        }
        return list;
    }

    /**
     * Rebuilds the mapping of the selected entity after first unmapping it, passing every other
     * listed entity as context. Entities with the same table name are left out (Objects.equals, so
     * two null tables also match).
     */
    final void remap() {
        Entity entity = (Entity) table.getValue();
        if (entity != null) {
            List<Entity> remaining = new ArrayList<>();
            for (Entity e : entities) {
                if (Objects.equals(e.getTable(), entity.getTable()))
                    continue;
                remaining.add(e);
            }
            dbService.unmap(entity);
            try {
                dbService.remap(Collections.singletonList(entity), remaining, new ArrayList<>());
                // reload() clears the selection, so the entity is selected again afterwards.
                reload();
                table.setValue(entity);
                app.showMessage(messages.getMessage("MappingPanel.remappingSuc"));
            } catch (SQLException e) {
                app.showError("SQLException", e.getMessage());
            }
        }
    }

    /**
     * Reports the tab valid without looking at any entity.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Reloads first so the entity exists as a row; an embeddable entity has none, since reload
     * skips it.
     */
    public void selectEntity(Entity entity) {
        reload();
        table.setValue(entity);
    }

    /**
     * setEntities must have been called first, as the list is iterated directly. The final
     * setValue(null) clears the selection, which the selection listener turns into disabled
     * buttons.
     */
    @Override
    public void reload() {
        container.removeAllItems();
        for (Entity entity : entities) {
            if (entity.isEmbeddable())
                continue;
            container.addBean(entity);
        }
        table.setValue(null);
    }

    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }

    /**
     * Collects rows without errors or LINK status in table order, then puts the list's embeddable
     * entities in front. When no row qualifies, the result is empty and no embeddables are added
     * either; e.g. rows [A, B with LINK] plus embeddable E give [E, A].
     */
    public List<Entity> getMappableEntities() {
        List<Entity> mappable = new ArrayList<>();
        for (Object id : container.getItemIds()) {
            Entity entity = (Entity) id;
            if (entity.hasErrors() || entity.getStatus().contains(MappingStatus.LINK))
                continue;
            mappable.add(entity);
        }
        List<Entity> embeddable = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.isEmbeddable() && !mappable.contains(entity)) {
                embeddable.add(entity);
            }
        }
        // embeddable entities go before the ones that use them
        if (!embeddable.isEmpty() && !mappable.isEmpty()) {
            mappable.addAll(0, embeddable);
        }
        return mappable;
    }
}
