/*
 * Lists table-to-entity mappings in a Vaadin table with refresh, edit and remove buttons, and
 * carries out those actions through the schema manager. The full list lives in the mappings field,
 * supplied by setMappings, while the table's bean container holds only the non-embeddable ones;
 * refreshItems rebuilds the container from that list and clears the selection. The listener and
 * generator classes of this package call back into package-private members here to render cells,
 * react to clicks and selection changes, and reopen editors. setMappings must be called before
 * refreshItems, findByTable or remap, since each reads the list directly.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.CollectionUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ColumnMapping;
import com.telsaria.studio.common.model.ConnectionContext;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.MappingStatus;
import com.telsaria.studio.backend.schema.SchemaManager;
import com.telsaria.studio.backend.mapping.core.EntityMapper;
import com.telsaria.studio.backend.mapping.core.MapperFactory;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.dbfirst.MappingTab;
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

public class MappingPanel extends VerticalLayout implements MappingTab {

    final Messages messages;
    /**
     * Package-private so the listeners can read the current selection from it.
     */
    final Table table;

    /**
     * Every mapping, including embeddable composite-key types that the table never shows; null
     * until setMappings is called.
     */
    private List<MappingEntity> mappings;

    /**
     * Backs the table and holds only the mappings that refreshItems adds; each bean is also its
     * own item id, which is why table.getValue() can be cast to MappingEntity.
     */
    private BeanItemContainer<MappingEntity> container
            = new BeanItemContainer<>(MappingEntity.class);

    /**
     * The three buttons are package-private so SelectionChangeListener can switch them; each
     * starts disabled until a row is selected.
     */
    Button editButton;
    private ConnectionContext mappingSession;
    private App app;
    private final EntityMapper mapper;

    Button refreshButton;
    private final SchemaManager schemaManager;
    StudioButton removeButton;


    public MappingPanel(Messages messages, ConnectionContext mappingSession,
                        App app, MapperFactory mapperFactory, SchemaManager schemaManager) {
        this.messages = messages;
        this.mappingSession = mappingSession;
        this.app = app;
        this.schemaManager = schemaManager;
        // Built once from the schema manager's data source and handed to every editor this panel
        // opens.
        this.mapper = mapperFactory.create(schemaManager.getDataSource());

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        this.table = createTableComponent();
        addComponent(table);
        // An expand ratio of 1 lets the table take all the height left over after the button row.
        setExpandRatio(table, 1.0F);

        addComponent(createButtons());
    }

    @Nullable
    MappingEntity findByTable(String tableName) {
        for (MappingEntity mapping : mappings) {
            if (tableName.equals(mapping.getTable())) {
                return mapping;
            }
        }
        return null;
    }

    private Table createTableComponent() {
        Table table = new Table();
        table.setSizeFull();
        table.setImmediate(true);
        table.setContainerDataSource(container);
        table.addGeneratedColumn("name", new NameColumnGenerator(this));
        table.addGeneratedColumn("status", new StatusColumnGenerator(this));
        table.setCellStyleGenerator(new StatusStyleGenerator(this));
        // 'table' is read from the bean property, while 'name' and 'status' are the generated
        // columns added above.
        table.setVisibleColumns(new Object[] { "table", "name", "status" });
        table.setColumnHeaders(new String[] {
                messages.getMessage("SelectTablesForMappingPanel.table"),
                messages.getMessage("MappingPanel.entity"),
                messages.getMessage("MappingPanel.status") });

        table.addValueChangeListener(new SelectionChangeListener(this));
        // The intersection cast makes the lambda Serializable, so it can be serialized with the
        // component. Single clicks and non-bean items are ignored, and rows with an error or a
        // LINK status never open an editor this way.
        table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (!event.isDoubleClick() || !(event.getItem() instanceof BeanItem))
                return;
            Object bean = ((BeanItem) event.getItem()).getBean();
            if (!(bean instanceof MappingEntity)) return;
            MappingEntity mapping = (MappingEntity) bean;
            if (mapping.hasError() || mapping.getStatus().contains(MappingStatus.LINK))
                return;
            openEditor(mapping);
        });

        return table;
    }

    private Component createButtons() {
        HorizontalLayout resultLayout = new HorizontalLayout();
        resultLayout.setSpacing(true);
        refreshButton = new StudioButton(messages.getMessage("MappingPanel.refreshMapping"));
        refreshButton.addClickListener(new RefreshClickListener(this));
        refreshButton.setEnabled(false);
        resultLayout.addComponent(refreshButton);

        editButton = new StudioButton(messages.getMessage("MappingPanel.editMapping"));
        editButton.setEnabled(false);
        editButton.addClickListener(new EditClickListener(this));
        resultLayout.addComponent(editButton);

        removeButton = new StudioButton(messages.getMessage("MappingPanel.removeMapping"));
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveClickListener(this));
        resultLayout.addComponent(removeButton);
        return resultLayout;
    }

    /**
     * Opens the primary-key chooser, and only a confirmed close rebuilds the mapping. It uses the
     * same drop-and-recreate steps as remap, except that the chosen key columns are added to the
     * mapping's primary keys after the old mapping is dropped.
     */
    final void openChoosePkEditor(MappingEntity mapping) {
        ChoosePkEditor pkSelector = new ChoosePkEditor(app, mapping);
        pkSelector.addCloseListener((Window.CloseListener & Serializable) event -> {
            if (!pkSelector.isConfirmed()) return;
            List<ColumnMapping> selectedPk = pkSelector.getSelectedKeys();
            // The other mappings are captured before anything is dropped and passed to
            // createMappings as context. They are matched by table name, so the edited mapping is
            // left out.
            List<MappingEntity> withoutCurrent = mappings.stream()
                    .filter(m -> !Objects.equals(m.getTable(), mapping.getTable()))
                    .collect(Collectors.toList());
            removeCompKeyMapping(mapping);
            schemaManager.dropMapping(mapping);
            selectedPk.forEach(m -> mapping.getPrimaryKeys().add(m.getColumn()));
            try {
                List<MappingEntity> entityMappings = new ArrayList<>();
                schemaManager.createMappings(Collections.singletonList(mapping), withoutCurrent, entityMappings);
                // New mappings are appended to the list. The rebuilt mapping itself was never
                // removed from the list, so refreshItems puts it back as a row and it can be
                // selected again.
                if (!entityMappings.isEmpty())
                    mappings.addAll(entityMappings);
                // refreshItems clears the selection, which is why the mapping is selected again
                // right after.
                refreshItems();
                table.setValue(mapping);
                app.showNotification(messages.getMessage("MappingPanel.remappingSuc"));
            } catch (SQLException ex) {
                app.showError("SQLException", ex.getMessage());
            }
        });
        app.openWindow(pkSelector);
    }

    /**
     * View mappings get the view editor and all others the entity editor; closing either one
     * reselects the mapping through ReloadOnCloseListener.
     */
    protected void openEditor(MappingEntity mapping) {
        EntityMappingEditor editor;
        if (mapping.isViewType())
            editor = new ViewMappingEditor(mapping, messages, mappingSession, app, mapper);
        else
            editor = new EntityMappingEditor(mapping, messages, mappingSession, app, mapper);

        editor.addCloseListener(new ReloadOnCloseListener(this, mapping));
        app.openWindow(editor);

    }

    /**
     * Removes the selected mapping from the container, from the list and from its composite-key
     * embeddable. If other listed tables depend on it, a warning names them and nothing changes.
     * Unlike remap, it does not call the schema manager.
     */
    final void removeMapping() {
        MappingEntity selectedMapping = (MappingEntity) table.getValue();
        if (selectedMapping != null) {
            List<String> dependentTables = findDependentTables(selectedMapping);
            if (!dependentTables.isEmpty()) {
                String message = messages.getMessage("MappingPanel.cannotRemoveEntity");
                message = message + CollectionUtils.join(dependentTables, s -> ObjectUtils.toString(s, ""), false);
                app.showWarning(message, null);
                return;
            }
            container.removeItem(selectedMapping);
            mappings.remove(selectedMapping);
            removeCompKeyMapping(selectedMapping);
            // Clearing the selection fires SelectionChangeListener, which disables refresh and
            // remove.
            table.setValue(null);
        }
    }

    /**
     * Finds the embeddable mapping whose fully qualified name matches the entity's composite-key
     * type and drops it from the list. Only the first match is removed, and nothing happens when
     * the entity has no composite key.
     */
    private void removeCompKeyMapping(Entity selectedMapping) {
        Entity compKeyType = selectedMapping.getCompKeyType();
        if (compKeyType == null) return;
        MappingEntity compKeyMapping = mappings.stream()
                .filter(m -> m.isEmbeddable() && Objects.equals(m.getFqn(), compKeyType.getFqn()))
                .findFirst().orElse(null);
        if (compKeyMapping != null)
            mappings.remove(compKeyMapping);
    }

    /**
     * Returns those dependent tables of the mapping that are also shown as rows, compared
     * case-insensitively but returned as written; for example, 'orders' counts when a row has
     * 'ORDERS'. Null names are skipped, and a row with a null table name compares as an empty
     * string.
     */
    private List<String> findDependentTables(MappingEntity mapping) {
        if (mapping.getDependentTables().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> dependentTables = new ArrayList<>();
        List<String> availableTables = container.getItemIds().stream()
                .map(i -> StringUtils.defaultString(i.getTable()).toUpperCase())
                .collect(Collectors.toList());

        for (String importedTableName : mapping.getDependentTables()) {
            if (importedTableName == null || !availableTables.contains(importedTableName.toUpperCase()))
                continue;
            dependentTables.add(importedTableName);
        }
        return dependentTables;
    }

    /**
     * Rebuilds the selected mapping: it drops the mapping from the schema manager, creates it
     * again with every other mapping as context, adds whatever new mappings come back and
     * reselects it. Without a selection it does nothing.
     */
    final void remap() {
        MappingEntity selectedMapping = (MappingEntity) table.getValue();
        if (selectedMapping != null) {
            List<MappingEntity> withoutSelected = mappings.stream()
                    .filter(m -> !Objects.equals(m.getTable(), selectedMapping.getTable()))
                    .collect(Collectors.toList());
            removeCompKeyMapping(selectedMapping);
            schemaManager.dropMapping(selectedMapping);
            try {
                List<MappingEntity> entityMappings = new ArrayList<>();
                schemaManager.createMappings(Collections.singletonList(selectedMapping), withoutSelected, entityMappings);
                if (!entityMappings.isEmpty())
                    mappings.addAll(entityMappings);
                refreshItems();
                table.setValue(selectedMapping);
                app.showNotification(messages.getMessage("MappingPanel.remappingSuc"));
            } catch (SQLException ex) {
                app.showError("SQLException", ex.getMessage());
            }
        }
    }


    @Override
    public boolean isValid() {
        // Always reports valid, whatever the mappings' statuses are.
        return true;
    }

    /**
     * Rebuilds the rows before selecting, so a mapping added to the list since the last refresh
     * can be selected.
     */
    public void selectMapping(MappingEntity mapping) {
        refreshItems();
        table.setValue(mapping);
    }

    @Override
    public void refreshItems() {
        container.removeAllItems();
        for (MappingEntity mapping : mappings) {
            // Embeddable mappings stay in the list but are never shown as rows.
            if (!mapping.isEmbeddable())
                container.addBean(mapping);
        }
        // Leaves no selection after the rebuild.
        table.setValue(null);
    }


    public void setMappings(List<MappingEntity> mappings) {
        this.mappings = mappings;
    }

    /**
     * Collects the shown rows that have no error and no LINK status, then puts the list's
     * embeddable mappings in front of them. When no row qualifies, the result is empty and has no
     * embeddables either. For example, rows A (ok) and B (error) with embeddable K give [K, A].
     */
    public List<MappingEntity> getAvailableMappings() {
        List<MappingEntity> resultList = new ArrayList<>();
        for (MappingEntity selectableMapping : container.getItemIds()) {
            if (!(selectableMapping.hasError())
                    && !(selectableMapping.getStatus().contains(MappingStatus.LINK))) {
                resultList.add(selectableMapping);
            }
        }
        List<MappingEntity> embeddableMappings = new ArrayList<>();
        for (MappingEntity mapping : mappings) {
            if (mapping.isEmbeddable() && !resultList.contains(mapping)) {
                embeddableMappings.add(mapping);
            }
        }
        if (!embeddableMappings.isEmpty() && !resultList.isEmpty()) {
            resultList.addAll(0, embeddableMappings);
        }
        return resultList;
    }
}
