/*
 * Shows the mappings of a database-first import in a table, with refresh, edit and remove buttons,
 * and lets the user repair them. The panel keeps two collections: the full mapping list given to
 * setMappings, which includes embeddable key mappings, and a bean container that holds only the
 * non-embeddable ones shown as rows. Generators and listeners in the same package read and change
 * the panel's table, buttons and messages. Selection decides which buttons are enabled. Edits,
 * remaps and removals change the list and then rebuild or trim the container. Remapping clears one
 * mapping, drops its embeddable key and asks the mapping service to rebuild it against all the
 * other mappings.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.ListFormatter;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MappingStatus;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.TableColumn;
import com.telsaria.studio.backend.dbfirst.MappingService;
import com.telsaria.studio.backend.ed.ddl.SchemaMapper;
import com.telsaria.studio.backend.ed.ddl.SchemaMapperFactory;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.dbfirst.MappingView;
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

public class MappingPanel extends VerticalLayout implements MappingView {
    private final MappingService mappingService;
    /**
     * Built once from the mapping service's database type and passed to every editor opened from
     * this panel.
     */
    private final SchemaMapper dbMapper;
    final Messages messages;
    private Project settings;
    private App app;
    /**
     * Full list, including embeddable key mappings. It is stored as given to setMappings, so
     * additions and removals here also change the caller's list. It must be set before
     * refreshTable or any lookup runs.
     */
    private List<MappingEntity> mappings;
    /**
     * Rows of the table. refreshTable refills it from mappings and leaves out the embeddables.
     */
    private BeanItemContainer<MappingEntity> container = new BeanItemContainer<>(MappingEntity.class);

    /**
     * Package-visible, like the buttons and messages, because the listener and generator classes
     * read and update them directly.
     */
    final Table table;
    Button editButton;
    StudioButton removeButton;
    Button refreshButton;

    public MappingPanel(Messages messages, Project settings, App app,
                        SchemaMapperFactory schemaMapperFactory, MappingService mappingService) {
        this.messages = messages;
        this.settings = settings;
        this.app = app;
        this.mappingService = mappingService;
        this.dbMapper = schemaMapperFactory.create(mappingService.getDbType());

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        table = createTable();
        addComponent(table);
        // Expand ratio 1 lets the table take all the height that the button row below it leaves
        // free.
        setExpandRatio(table, 1);

        addComponent(createButtons());
    }

    /**
     * Linear search by exact, case-sensitive table name; returns null when no mapping matches.
     * Needs mappings to be set first.
     */
    @Nullable
    MappingEntity findByTable(String table) {
        for (MappingEntity mapping : mappings) {
            if (table.equals(mapping.getTable()))
                return mapping;
        }
        return null;
    }

    private Table createTable() {
        final Table table = new Table();
        table.setSizeFull();
        // Immediate mode sends each selection change to the server at once, so
        // TableSelectionListener updates the buttons as soon as a row is picked.
        table.setImmediate(true);
        table.setContainerDataSource(container);
        // The name and status columns are generated per row instead of read from bean properties.
        // The table column comes from the bean's own table property.
        table.addGeneratedColumn("name", new NameColumnGenerator(this));
        table.addGeneratedColumn("status", new StatusColumnGenerator(this));
        table.setCellStyleGenerator(new RowStyleGenerator(this));
        table.setVisibleColumns(new Object[]{"table", "name", "status"});
        table.setColumnHeaders(
                messages.getMessage("SelectTablesForMappingPanel.table"),
                messages.getMessage("MappingPanel.entity"),
                messages.getMessage("MappingPanel.status")
        );
        table.addValueChangeListener(new TableSelectionListener(this));
        // A double click opens the editor directly. It uses the same gate that
        // TableSelectionListener applies to the edit button, minus the choose-PK case. Single
        // clicks are ignored, as are items that are not bean items holding a MappingEntity,
        // mappings with errors and mappings with status b. The intersection cast with Serializable
        // lets the lambda be serialized along with the component.
        table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (!event.isDoubleClick()) {
                return;
            }

            if (!(event.getItem() instanceof BeanItem)) {
                return;
            }

            Object bean = ((BeanItem) event.getItem()).getBean();
            if (!(bean instanceof MappingEntity))
                return;

            MappingEntity mapping = (MappingEntity) bean;

            //доступно открыть редактор для смаппленного нормально mapping, или любого lookup
            if (mapping.hasErrors() || mapping.getStatus().contains(MappingStatus.b))
                return;

            openEditor(mapping);
        });
        return table;
    }

    private Component createButtons() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        refreshButton = new StudioButton(messages.getMessage("MappingPanel.refreshMapping"));
        refreshButton.addClickListener(new RefreshButtonListener(this));
        // All three buttons start disabled; TableSelectionListener turns them on once a row is
        // selected.
        refreshButton.setEnabled(false);
        layout.addComponent(refreshButton);

        editButton = new StudioButton(messages.getMessage("MappingPanel.editMapping"));
        editButton.setEnabled(false);
        editButton.addClickListener(new EditButtonListener(this));
        layout.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage("MappingPanel.removeMapping"));
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveButtonListener(this));
        layout.addComponent(removeButton);

        return layout;
    }

    /**
     * Opens the primary key chooser for the mapping. Only when the chooser is committed is the
     * mapping rebuilt, with the chosen columns as its primary keys; closing without a commit
     * changes nothing. The steps follow remapTable, except that the chosen columns are added after
     * the mapping is cleared.
     */
    final void openChoosePkEditor(MappingEntity mapping) {
        ChoosePkEditor choosePkEditor = new ChoosePkEditor(app, mapping);
        choosePkEditor.addCloseListener((Window.CloseListener & Serializable) e -> {
            if (choosePkEditor.isCommitted()) {
                List<TableColumn> columnsPk = choosePkEditor.getSelectedColumns();
                // Taken before anything is cleared. It holds every other mapping, compared by
                // table name with nulls allowed, and is passed to the service as the existing
                // context.
                List<MappingEntity> old = mappings.stream().filter(m -> !Objects.equals(m.getTable(), mapping.getTable())).collect(Collectors.toList());

                //удаляем embeddable ключ
                removeCompositeKey(mapping);

                //очищаем mapping и пытаемся пересоздать
                mappingService.clearMapping(mapping);

                //пытаемся замапить на колонки с первичным ключем
                columnsPk.forEach(r -> mapping.getPrimaryKeys().add(r.getColumn()));
                try {
                    ArrayList<MappingEntity> entities = new ArrayList<>();
                    // createMappings fills entities with any extra mappings it creates. These join
                    // the full list, while the remapped mapping itself keeps its place in it.
                    mappingService.createMappings(Collections.singletonList(mapping), old, entities);
                    if (!entities.isEmpty()) {
                        mappings.addAll(entities);
                    }
                    // refreshTable clears the selection, so the mapping is selected again
                    // afterwards, which runs TableSelectionListener once more.
                    refreshTable();
                    table.setValue(mapping);
                    app.showInfo(messages.getMessage("MappingPanel.remappingSuc"));
                } catch (SQLException ex) {
                    // An SQLException from the rebuild is only reported. The mapping stays cleared
                    // and the table is not refreshed.
                    app.showError("SQLException", ex.getMessage());
                }
            }
        });
        app.openWindow(choosePkEditor);
    }

    /**
     * View-type mappings get ViewMappingEditor and all others get EntityMappingEditor. Both take
     * the same arguments and the same close listener, which hands the mapping back to the panel.
     */
    protected void openEditor(MappingEntity mapping) {
        EntityMappingEditor editor;
        if (mapping.isViewType()) {
            editor = new ViewMappingEditor(mapping, messages, settings, app, dbMapper);
        } else {
            editor = new EntityMappingEditor(mapping, messages, settings, app, dbMapper);
        }
        editor.addCloseListener(new MappingCloseListener(this, mapping));
        app.openWindow(editor);
    }

    /**
     * Removes the selected mapping unless another visible table still depends on it. In that case
     * a dialog shows the cannot-remove message followed by those tables, and nothing changes. With
     * no selection it does nothing.
     */
    final void removeMapping() {
        MappingEntity mapping = (MappingEntity) table.getValue();
        if (mapping == null)
            return;

        List<String> tables = findBlockingDependencies(mapping);
        if (!tables.isEmpty()) {
            String message = messages.getMessage("MappingPanel.cannotRemoveEntity");
            String deps = ListFormatter.join(tables, item -> ObjectUtils.toString(item, ""), false);
            String referencedTablesLabel = message + deps;
            app.showMessageDialog(referencedTablesLabel, null);
        } else {
            // The row is removed from the container directly instead of through refreshTable.
            // mappings loses the entity and its embeddable key. Clearing the selection then turns
            // the buttons off through TableSelectionListener.
            container.removeItem(mapping);
            mappings.remove(mapping);
            removeCompositeKey(mapping);
            table.setValue(null);
        }
    }

    /**
     * Drops from mappings the first embeddable mapping whose fully qualified name equals the
     * mapping's composite key type. A mapping without a composite key type, or with no matching
     * embeddable, leaves the list as it is. The container is untouched, because embeddables are
     * never rows.
     */
    private void removeCompositeKey(MappingEntity mapping) {
        Entity compKeyType = mapping.getCompKeyType();
        if (compKeyType == null) {
            return;
        }
        MappingEntity compositekeyMapping = mappings.stream()
                .filter(m ->
                        m.isEmbeddable()
                                &&
                                Objects.equals(m.getFqn(), compKeyType.getFqn())).findFirst().orElse(null);
        if (compositekeyMapping != null) {
            mappings.remove(compositekeyMapping);
        }
    }

    /**
     * Возвращаем список таблиц, на которые есть ссылки (по иностранным ключам)
     */
    private List<String> findBlockingDependencies(MappingEntity entity) {
        // Returns the dependent tables that still have a visible row. Names are compared
        // case-insensitively, nulls are skipped, and a row with no table name counts as an empty
        // string. Example: dependents [orders, null, gone] with rows ORDERS and CUSTOMERS give
        // [orders], keeping the dependent's own spelling.
        if (entity.getDependentTables().isEmpty())
            return Collections.emptyList();
        List<String> tables = new ArrayList<>();
        List<String> visibleTables = container.getItemIds().stream().map(m -> StringUtils.defaultString(m.getTable()).toUpperCase())
                .collect(Collectors.toList());
        for (String dependentTable : entity.getDependentTables()) {
            //проверяем, что таблица еще доступна для выборки (то есть не была удалена ранее)
            if (dependentTable == null || !visibleTables.contains(dependentTable.toUpperCase())) {
                continue;
            }
            tables.add(dependentTable);
        }
        return tables;
    }

    /**
     * Rebuilds the selected mapping from scratch; with no selection nothing happens. The list of
     * other mappings is taken first. Then the embeddable key is dropped and the mapping is cleared
     * before createMappings rebuilds it against that list.
     */
    final void remapTable() {
        MappingEntity mapping = (MappingEntity) table.getValue();
        if (mapping == null)
            return;

        List<MappingEntity> old = mappings.stream().filter(m -> !Objects.equals(m.getTable(), mapping.getTable())).collect(Collectors.toList());

        //удаляем embeddable ключ
        removeCompositeKey(mapping);
        //очищаем mapping и пытаемся пересоздать
        mappingService.clearMapping(mapping);

        try {
            ArrayList<MappingEntity> entities = new ArrayList<>();
            mappingService.createMappings(Collections.singletonList(mapping), old, entities);
            if (!entities.isEmpty()) {
                mappings.addAll(entities);
            }
            refreshTable();
            table.setValue(mapping);
            app.showInfo(messages.getMessage("MappingPanel.remappingSuc"));
        } catch (SQLException ex) {
            app.showError("SQLException", ex.getMessage());
        }
    }

    /**
     * Always reports valid; no checks are made here.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Rebuilds the rows and then selects the given mapping, because refreshTable leaves nothing
     * selected.
     */
    public void showMapping(MappingEntity mappingEntity) {
        refreshTable();
        table.setValue(mappingEntity);
    }

    /**
     * Embeddable mappings are skipped, so the container is a filtered view of mappings in the same
     * order.
     */
    @Override
    public void refreshTable() {
        container.removeAllItems();
        for (MappingEntity mapping : mappings) {
            //обычно embeddable не показываем
            //TODO сделать корректное отображение для embeddable ключей в таблице (с возможностью отображения для просмотра свойств)
            //сейчас просто не показываем вообще их, но это не очень информативно
            if (mapping.isEmbeddable())
                continue;

            container.addBean(mapping);
        }
        // Clearing the selection fires TableSelectionListener, which turns the edit, refresh and
        // remove buttons off.
        table.setValue(null);
    }

    /**
     * Stores the list itself; call refreshTable afterwards to show it.
     */
    public void setMappings(List<MappingEntity> mappings) {
        this.mappings = mappings;
    }

    /**
     * Returns the visible rows that have no errors and no status b. Every embeddable mapping from
     * the full list is placed in front, in list order. When no visible row qualifies, the result
     * is empty and no embeddables are added. Example: rows A (fine) and B (errors) with full list
     * [A, B, K], where K is embeddable, give [K, A].
     */
    public List<MappingEntity> collectMappings() {
        List<MappingEntity> res = new ArrayList<>();
        for (MappingEntity mapping : container.getItemIds()) {
            if (!mapping.hasErrors() && !mapping.getStatus().contains(MappingStatus.b)) {
                res.add(mapping);
            }
        }
        //embeddable не отображаются в таблице, поэтому их необходимо добавить отдельно
        final List<MappingEntity> embeddableMappings = new ArrayList<>();
        for (MappingEntity mapping : mappings) {
            if (mapping.isEmbeddable() && !res.contains(mapping)) {
                embeddableMappings.add(mapping);
            }
        }

        //добавляем в начало списка
        if (!embeddableMappings.isEmpty() && !res.isEmpty()) {
            res.addAll(0, embeddableMappings);
        }

        return res;
    }
}
