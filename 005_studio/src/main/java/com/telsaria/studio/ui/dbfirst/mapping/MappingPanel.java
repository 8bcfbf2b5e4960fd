/*
 * Lists DB-first mapping results in a table and lets the user edit, re-map or remove the mapping
 * of the selected database table. The full list, including embeddable composite-key entities,
 * lives in mappedEntities; activate copies only the non-embeddable ones into the table's
 * container. Selection drives button state, and each button or double-click acts on the current
 * table value. Refresh and primary-key choice clear the entity's mapping, call
 * DbMappingManager.remapping with the other entities as context, append any new embeddables and
 * rebuild the table. setMappedEntities has to run before activate, getEntityByTableName or any
 * action, since they all iterate mappedEntities.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.DbIdentifierHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.dbfirst.GenerateModelPanel;
import com.telsaria.studio.ui.mapping.column.NameColumnGenerator;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import static com.telsaria.studio.common.model.MappingEntity.Status.CHOOSE_PK;
import static com.telsaria.studio.common.model.MappingEntity.Status.JOIN_TABLE;

public class MappingPanel extends VerticalLayout implements GenerateModelPanel {

    /**
     * Resolves captions, column headers and status texts by key, and formats the choose-PK
     * message.
     */
    final Messages msg;

    public final Table table;

    /**
     * Full working list, including embeddables hidden from the table; it is the list passed to
     * setMappedEntities, so the adds and removes here change the caller's list as well.
     */
    private List<MappingEntity> mappedEntities;

    /**
     * Backing container of the table; holds only non-embeddable entities and is rebuilt by
     * activate.
     */
    private BeanItemContainer<MappingEntity> entityBeans = new BeanItemContainer<>(MappingEntity.class);

    Button editMappingBtn;

    private Project project;

    private App app;

    /**
     * Built once from the manager's DB properties and handed to every mapping editor this panel
     * opens.
     */
    private final DdlGenerator ddlGenerator;

    Button refreshMappingBtn;

    private final DbMappingManager dbMappingManager;

    StudioButton removeMappingBtn;

    public MappingPanel(Messages msg, Project project, App app, DdlGeneratorFactory ddlGeneratorFactory,
                        DbMappingManager dbMappingManager) {
        this.msg = msg;
        this.project = project;
        this.app = app;
        this.dbMappingManager = dbMappingManager;
        this.ddlGenerator = ddlGeneratorFactory.getDdlGenerator(dbMappingManager.getDbProperties());

        setSizeFull();
        setMargin(true);
        setSpacing(true);

        // The table's value-change listener uses buttons that createButtonsPanel creates
        // afterwards; this works because the listener only fires on selection changes after
        // construction.
        table = createTableComponent();
        addComponent(table);
        // Ratio 1 gives the table all spare height while the button row keeps its natural size.
        setExpandRatio(table, 1);

        addComponent(createButtonsPanel());
    }

    /**
     * Linear scan of mappedEntities, embeddables included, matching with
     * DbIdentifierHelper.compareIdentifier instead of equals; the first match wins and null means
     * no entity maps that table.
     */
    @Nullable
    public MappingEntity getEntityByTableName(String tableName) {
        for (MappingEntity entity : mappedEntities) {
            if (DbIdentifierHelper.compareIdentifier(tableName, entity.getTable())) {
                return entity;
            }
        }
        return null;
    }

    private Table createTableComponent() {

        Table table = new Table();
        table.setSizeFull();
        table.setImmediate(true);

        table.setContainerDataSource(entityBeans);

        // The intersection cast makes the lambda serializable, as Vaadin keeps components in the
        // serializable session; the cell shows getClearTable instead of the raw table value.
        table.addGeneratedColumn("table", (Table.ColumnGenerator & Serializable) (source, itemId, columnId) -> {
            MappingEntity mappingEntity = (MappingEntity) itemId;
            return mappingEntity.getClearTable();
        });

        table.addGeneratedColumn("name", new NameColumnGenerator(this));

        table.addGeneratedColumn("status", new Table.ColumnGenerator() {
            @Override
            public Object generateCell(Table source, Object itemId, Object columnId) {
                MappingEntity mappingEntity = (MappingEntity)itemId;

                // Empty status renders "?", a single OK renders "OK", and anything else becomes an
                // HTML label with one message per line.
                List<MappingEntity.Status> status = mappingEntity.getStatus();
                if(status.isEmpty()) {
                    return "?";
                } else if(status.size() == 1 && status.get(0).equals(MappingEntity.Status.OK)) {
                    return "OK";
                } else {
                    // A LinkedHashSet drops repeated message texts while keeping their first-seen
                    // order.
                    Set<String> msgStatus = new LinkedHashSet<>();
                    // Without errors the first status entry is skipped and the rest are localized,
                    // e.g. statuses [A, B, C] show the texts for B and C.
                    if (!mappingEntity.hasStatusError()) {
                        for (MappingEntity.Status s : status.subList(1, status.size())) {
                            msgStatus.add(msg.get("MappingPanel." + s.name()));
                        }
                    } else {
                        // With errors only ERROR-level statuses are listed, preferring the
                        // entity's own description; a blank description falls back to the message
                        // key, and CHOOSE_PK is formatted with "DB view" or "table".
                        for (MappingEntity.Status s : mappingEntity.getStatus()) {
                            if(s.getLevel() == MappingEntity.StatusLevel.ERROR) {
                                String errorMsg = mappingEntity.getStatusDescription(s);
                                if (StringUtils.isBlank(errorMsg)) {
                                    if (s == CHOOSE_PK) {
                                        errorMsg = msg.format("MappingPanel.CHOOSE_PK", mappingEntity.isDbView() ? "DB view" : "table");
                                    } else {
                                        errorMsg = msg.get("MappingPanel." + s.name());
                                    }
                                }
                                msgStatus.add(errorMsg);
                            }
                        }
                    }

                    Label content = new Label();
                    content.setContentMode(ContentMode.HTML);
                    content.setWidth(100, Unit.PERCENTAGE);
                    content.setHeightUndefined();
                    // Messages are joined with "</br>" and shown in HTML mode, so each one appears
                    // on its own line.
                    content.setValue(Joiner.on("</br>").join(msgStatus));

                    return content;
                }
            }
        });

        table.setCellStyleGenerator(new StatusStyleGenerator(this));

        // Restricts the table to the three generated columns; the headers below must stay in the
        // same order.
        table.setVisibleColumns("table", "name", "status");
        table.setColumnHeaders(new String[]{msg.get("SelectTablesForMappingPanel.table"), msg.get("MappingPanel.entity"),
                msg.get("MappingPanel.status")});

        // Button state per selection: none disables all three; an error or JOIN_TABLE disables
        // edit unless CHOOSE_PK is present, which keeps it enabled with the choose-PK caption;
        // otherwise edit is enabled with its normal caption.
        table.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                MappingEntity mappingEntity = (MappingEntity) event.getProperty().getValue();

                editMappingBtn.setEnabled(true);
                // The caption is reset first so a choose-PK caption from an earlier selection does
                // not linger.
                editMappingBtn.setCaption(msg.get("MappingPanel.editMapping"));

                if(mappingEntity == null
                        || mappingEntity.hasStatusError()
                        || mappingEntity.getStatus().contains(JOIN_TABLE)) {

                    if (mappingEntity != null
                            && mappingEntity.getStatus().contains(CHOOSE_PK)) {
                        editMappingBtn.setCaption(msg.get("MappingPanel.choosePk"));
                    } else {
                        editMappingBtn.setEnabled(false);
                    }
                }
                refreshMappingBtn.setEnabled(mappingEntity != null);
                removeMappingBtn.setEnabled(mappingEntity != null);
            }
        });

        // Double-click opens the editor only for entities without a status error or JOIN_TABLE;
        // the choose-PK editor is reached only through the edit button.
        table.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (!event.isDoubleClick()) {
                return;
            }
            // These guards ignore clicks on items that are not bean items wrapping a
            // MappingEntity.
            if (!(event.getItem() instanceof BeanItem)) {
                return;
            }
            Object bean = ((BeanItem) event.getItem()).getBean();
            if (!(bean instanceof MappingEntity)) {
                return;
            }

            MappingEntity selectedEntity = (MappingEntity) bean;
            if(selectedEntity.hasStatusError()
                    || selectedEntity.getStatus().contains(JOIN_TABLE)) {
                return;
            }

            openMappingEditor(selectedEntity);
        });

        return table;
    }

    private Component createButtonsPanel() {
        HorizontalLayout hbox = new HorizontalLayout();
        hbox.setSpacing(true);

        // All three buttons start disabled until the table has a selection.
        refreshMappingBtn = new StudioButton(msg.get("MappingPanel.refreshMapping"));
        refreshMappingBtn.addClickListener(new RefreshClickListener(this));
        refreshMappingBtn.setEnabled(false);
        hbox.addComponent(refreshMappingBtn);

        editMappingBtn = new StudioButton(msg.get("MappingPanel.editMapping"));
        editMappingBtn.setEnabled(false);
        editMappingBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Reads the current selection; entities with CHOOSE_PK go to the primary-key
                // editor, all others to the mapping editor.
                MappingEntity value = (MappingEntity) table.getValue();

                if(value == null) {
                    return;
                }

                if (value.getStatus().contains(CHOOSE_PK)) {
                    openChoosePkEditor(value);
                } else {
                    openMappingEditor(value);
                }
            }
        });
        hbox.addComponent(editMappingBtn);

        removeMappingBtn = new StudioButton(msg.get("MappingPanel.removeMapping"));
        removeMappingBtn.setEnabled(false);
        removeMappingBtn.addClickListener(new RemoveClickListener(this));
        hbox.addComponent(removeMappingBtn);

        return hbox;
    }

    /**
     * Opens the primary-key chooser and, only when it closes committed, rebuilds the entity's
     * mapping around the chosen key columns, following the same sequence as refreshMapping.
     */
    void openChoosePkEditor(MappingEntity selectedEntity) {
        ChoosePkEditor choosePkEditor = new ChoosePkEditor(app, selectedEntity);
        choosePkEditor.addCloseListener((Window.CloseListener & Serializable) event -> {
            if(choosePkEditor.isCommitted()) {
                List<EntityAttribute> pkAttrs = choosePkEditor.getValue();

                // The other entities are collected by identifier comparison before anything
                // changes and serve as context for remapping.
                List<MappingEntity> mappedEntitiesWithoutSelected = mappedEntities.stream()
                        .filter(mappingEntity -> !DbIdentifierHelper.compareIdentifier(mappingEntity.getTable(),
                                selectedEntity.getTable()))
                .collect(Collectors.toList());

                // Drops the entity's old composite-key embeddable so the one remapping may return
                // is not listed twice.
                removeDependsCompKeyEntity(selectedEntity);

                dbMappingManager.clearMappingProperties(selectedEntity);

                // A single NewIdEntityAttr means a new id instead of existing columns, so the
                // default base entity is applied; its column is still added to the key list below.
                if(pkAttrs.size() == 1 && pkAttrs.get(0) instanceof ChoosePkEditor.NewIdEntityAttr ) {
                    dbMappingManager.setDefaultBaseEntity(selectedEntity);
                }
                // Runs after clearMappingProperties, so the chosen columns are added to the
                // cleared entity.
                pkAttrs.forEach(attr -> {
                    selectedEntity.getPrimaryKeys().add(attr.getColumn());
                });

                try {
                    ArrayList<MappingEntity> embedCompKeyEntities = new ArrayList<>();
                    dbMappingManager.remapping(Collections.singletonList(selectedEntity),
                            mappedEntitiesWithoutSelected, embedCompKeyEntities);

                    // New composite-key embeddables go only into mappedEntities; activate keeps
                    // them out of the table, but getSuccessfulMappedEntities returns them.
                    if(!embedCompKeyEntities.isEmpty()) {
                        mappedEntities.addAll(embedCompKeyEntities);
                    }
                    // activate rebuilds the container and clears selection; reselecting the entity
                    // reruns the value-change listener so buttons match the new status.
                    activate();
                    table.setValue(selectedEntity);
                    app.showWrapNotification(msg.get("MappingPanel.remappingSuc"));
                } catch (SQLException e) {
                    app.showWrapNotification("SQLException", e.getMessage());
                }
            }
        });
        app.showWindow(choosePkEditor);
    }

    /**
     * Database views get a ViewMappingEditor, which is used through the TableMappingEditor type;
     * the close listener receives this panel and the edited entity.
     */
    public void openMappingEditor(MappingEntity value) {
        TableMappingEditor tableMappingEditor;
        if (value.isDbView()) {
            tableMappingEditor = new ViewMappingEditor(value, msg, project, app, ddlGenerator);
        } else {
            tableMappingEditor = new TableMappingEditor(value, msg, project, app, ddlGenerator);
        }

        tableMappingEditor.addCloseListener(new ReloadOnCloseListener(this, value));
        app.showWindow(tableMappingEditor);
    }

    /**
     * Removal is refused while tables that depend on the entity are still in the table: their
     * names are shown as an HTML list and nothing changes.
     */
    void removeSelectedMappingEntity() {
        MappingEntity selectedEntity = (MappingEntity) table.getValue();
        if(selectedEntity != null) {
            List<String> actualDependentTables = getActualDependentTables(selectedEntity);
            if(!actualDependentTables.isEmpty()) {
                String warningMsg = msg.get("MappingPanel.cannotRemoveEntity");
                warningMsg = warningMsg + StudioUtils.convertToHtmlList(actualDependentTables,
                        o -> ObjectUtils.toString(o, ""), false);
                app.showConfirmDialog(warningMsg, null);
                return;
            }

            // The entity leaves both the container and the full list, then its composite-key
            // embeddable is dropped; clearing the selection disables the buttons through the
            // listener.
            entityBeans.removeItem(selectedEntity);
            mappedEntities.remove(selectedEntity);

            removeDependsCompKeyEntity(selectedEntity);

            table.setValue(null);
        }
    }

    /**
     * Finds the first embeddable whose FQN equals the composite-key type's FQN and removes it from
     * mappedEntities only, since embeddables are never in the container; Objects.equals tolerates
     * null FQNs.
     */
    private void removeDependsCompKeyEntity(Entity removeEntity) {
        Entity compKeyType = removeEntity.getCompKeyType();
        if(compKeyType == null) {
            return;
        }
        MappingEntity compKeyEntity = mappedEntities.stream()
                .filter(e -> e.isEmbeddable() && Objects.equals(e.getFqn(), compKeyType.getFqn()))
                .findFirst().orElse(null);

        if(compKeyEntity != null) {
            mappedEntities.remove(compKeyEntity);
        }
    }

    /**
     * Keeps only dependent tables that still appear in the container, skipping null entries;
     * container table names are upper-cased, with null as "", before compareIdentifier.
     */
    private List<String> getActualDependentTables(MappingEntity selectedEntity) {
        if(selectedEntity.getDependentTables().isEmpty()) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>();

        List<String> allExistsTables = entityBeans.getItemIds().stream()
                .map(mappingEntity -> StringUtils.defaultString(mappingEntity.getTable()).toUpperCase())
                .collect(Collectors.toList());

        for (String dependentTable : selectedEntity.getDependentTables()) {
            if(dependentTable != null) {
                if(allExistsTables.stream().anyMatch(t -> DbIdentifierHelper.compareIdentifier(t, dependentTable))) {
                    result.add(dependentTable);
                }
            }
        }
        return result;
    }

    /**
     * Re-derives the selected entity's mapping from the database: clears it, drops its
     * composite-key embeddable and remaps against all other entities, with no primary-key change.
     */
    void refreshMapping() {
        MappingEntity selectedEntity = (MappingEntity) table.getValue();
        if(selectedEntity != null) {

            List<MappingEntity> mappedEntitiesWithoutSelected = mappedEntities.stream()
                    .filter(mappingEntity -> !DbIdentifierHelper.compareIdentifier(mappingEntity.getTable(),
                            selectedEntity.getTable()))
                    .collect(Collectors.toList());

            removeDependsCompKeyEntity(selectedEntity);

            dbMappingManager.clearMappingProperties(selectedEntity);

            try {
                ArrayList<MappingEntity> embedCompKeyEntities = new ArrayList<>();
                dbMappingManager.remapping(Collections.singletonList(selectedEntity),
                        mappedEntitiesWithoutSelected, embedCompKeyEntities);

                if(!embedCompKeyEntities.isEmpty()) {
                    mappedEntities.addAll(embedCompKeyEntities);
                }
                activate();
                table.setValue(selectedEntity);
                app.showWrapNotification(msg.get("MappingPanel.remappingSuc"));
            } catch (SQLException e) {
                app.showWrapNotification("SQLException", e.getMessage());
            }
        }
    }

    /**
     * Nothing needs validating on this step, so commit always reports success.
     */
    @Override
    public boolean commit() {
        return true;
    }

    /**
     * activate clears the selection, so the value is reselected afterwards; it should be a
     * non-embeddable entity, as only those are in the table.
     */
    public void activateAndSelectItem(MappingEntity value) {
        activate();
        table.setValue(value);
    }

    @Override
    public void activate() {
        // Rebuilds the container from mappedEntities, leaving out embeddables, then clears the
        // selection.
        entityBeans.removeAllItems();
        for (MappingEntity mappedEntity : mappedEntities) {
            if(!mappedEntity.isEmbeddable()) {
                entityBeans.addBean(mappedEntity);
            }
        }
        table.setValue(null);
    }

    /**
     * Stores the reference as given; later edits in this panel mutate this same list.
     */
    public void setMappedEntities(List<MappingEntity> entities) {
        this.mappedEntities = entities;
    }

    /**
     * Collects table entries without errors or JOIN_TABLE, then puts the embeddables from
     * mappedEntities in front, e.g. table [A ok, B error] plus embeddable E gives [E, A].
     */
    public List<MappingEntity> getSuccessfulMappedEntities() {
        List<MappingEntity> result = new ArrayList<>();
        for (MappingEntity mappingEntity : entityBeans.getItemIds()) {
            if(!mappingEntity.hasStatusError() && !mappingEntity.getStatus().contains(JOIN_TABLE)) {
                result.add(mappingEntity);
            }
        }

        List<MappingEntity> embeddedEntities = new ArrayList<>();
        for (MappingEntity mappedEntity : mappedEntities) {
            if(mappedEntity.isEmbeddable() && !result.contains(mappedEntity)) {
                embeddedEntities.add(mappedEntity);
            }
        }
        // Embeddables are added only when at least one regular entity succeeded; if all failed,
        // the result is empty.
        if(!embeddedEntities.isEmpty() && !result.isEmpty()) {
            // Index 0 places the embeddables before the entities that use them.
            result.addAll(0, embeddedEntities);
        }
        return result;
    }
}
