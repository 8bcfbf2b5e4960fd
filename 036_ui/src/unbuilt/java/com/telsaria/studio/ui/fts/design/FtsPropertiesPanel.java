/*
 * Swing-free Vaadin panel that edits one FtsConfig: the left half of a split panel holds an
 * include-base-projects checkbox, a single-column table of FtsEntity beans and Add/Remove buttons,
 * and the right half holds whatever component has been placed there for the selected entity.
 * loadSettings fills the table and checkbox from a config, and applySettings writes them back into
 * a config and stores it through FtsService. The Add dialog offers the entities of the project and
 * its base projects that are not yet in the table and that EntityFilter allows.
 */
package com.telsaria.studio.ui.fts.design;

import com.telsaria.studio.backend.fts.EntityFilter;
import com.telsaria.studio.backend.fts.FtsService;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.FtsEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.EmbeddedEntity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.EntityPickerWindow;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.util.BeanItemContainer;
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

/**
 * Created by the UI container and injected into FtsDesignPage, which calls loadSettings with its
 * working copy and applySettings from canSave.
 */
public class FtsPropertiesPanel extends VerticalLayout {

    private final Project project;

    final Messages messages;

    private final App app;

    private final FtsService ftsService;

    private final EntityFilter entityFilter;

    protected HorizontalSplitPanel splitPanel;

    protected CheckBox includeBaseCheckBox;

    /**
     * The table's data source; each FtsEntity bean is its own item id, so getItemIds yields the
     * beans directly.
     */
    protected BeanItemContainer<FtsEntity> entityContainer;
    protected Table entityTable;

    protected Button removeButton;
    protected Button addButton;
    protected HorizontalLayout buttonRow;

    public FtsPropertiesPanel(Project project, Messages messages, App app, FtsService ftsService, EntityFilter entityFilter) {
        this.project = project;
        this.messages = messages;
        this.app = app;
        this.ftsService = ftsService;
        this.entityFilter = entityFilter;

        setSpacing(true);

        splitPanel = new HorizontalSplitPanel();
        addComponent(splitPanel);
        setSizeFull();
        splitPanel.setSizeFull();
        // With the reverse flag, the position is measured from the second component; at 50 percent
        // both halves are equal either way.
        splitPanel.setSplitPosition(50, Unit.PERCENTAGE, true);
        VerticalLayout leftVLayout = new VerticalLayout();
        leftVLayout.setSpacing(true);
        leftVLayout.setMargin(true);
        leftVLayout.setSizeFull();
        // Only the first component is set here; the second stays empty until an entity panel is
        // put there.
        buildContent(leftVLayout);
        splitPanel.setFirstComponent(leftVLayout);
    }

    private void buildContent(VerticalLayout contentLayout) {
        includeBaseCheckBox = new CheckBox(messages.getMessage("FtsPropertiesPanel.includeBasePrg"));
        includeBaseCheckBox.setImmediate(true);
        contentLayout.addComponent(includeBaseCheckBox);

        VerticalLayout entityForm = new VerticalLayout();
        entityForm.setSpacing(true);

        entityTable = new Table();
        entityTable.setSizeFull();
        entityTable.setCaption(messages.getMessage("FtsPropertiesPanel.entity"));
        entityTable.setSortEnabled(false);
        entityTable.setSelectable(true);
        entityTable.setMultiSelect(false);
        entityTable.setImmediate(true);
        // Headers are hidden and only the entity property is shown, so each row displays just the
        // entity.
        entityTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        entityContainer = new BeanItemContainer<FtsEntity>(FtsEntity.class);
        entityTable.setContainerDataSource(entityContainer);
        entityTable.setVisibleColumns("entity");
        // Selection changes, including the programmatic one in focusFirstEntity, go to
        // EntitySelectionListener.
        entityTable.addValueChangeListener(new EntitySelectionListener(this));
        contentLayout.addComponent(entityTable);
        contentLayout.setComponentAlignment(entityTable, Alignment.MIDDLE_LEFT);
        contentLayout.setExpandRatio(entityTable, 1f);

        buildButtons(contentLayout);
    }

    private void buildButtons(VerticalLayout form) {
        buttonRow = new HorizontalLayout();
        buttonRow.setWidth(150, Unit.PIXELS);
        buttonRow.setSpacing(true);

        addButton = new StudioButton(messages.getMessage(MessageKeys.ADD));
        addButton.setWidth(65, Unit.PIXELS);
        addButton.setDescription("Ctrl+\\");
        addButton.addShortcutListener(new AddEntityShortcut( this, "Add entity", addButton, 220, 17));
        addButton.addClickListener(new AddClickListener(this));
        buttonRow.addComponent(addButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setWidth(65, Unit.PIXELS);
        // Starts disabled because no row is selected yet; removeSelectedEntity disables it again
        // after each removal.
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveClickListener(this));
        buttonRow.addComponent(removeButton);

        form.addComponent(buttonRow);
        form.setComponentAlignment(buttonRow, Alignment.MIDDLE_LEFT);
    }

    /**
     * Does nothing without a selection; otherwise it drops the row and clears the right-hand side,
     * which showed the removed entity.
     */
    final void removeSelectedEntity() {
        FtsEntity selected = (FtsEntity) entityTable.getValue();
        if (selected != null) {
            entityContainer.removeItem(selected);
            if (splitPanel.getSecondComponent() != null)
                splitPanel.removeComponent(splitPanel.getSecondComponent());
            removeButton.setEnabled(false);
        }
    }

    /**
     * Offers only entities that can still be added. Example: project entities A and B,
     * base-project entity C, table already holding B, filter allowing all: the picker lists A and
     * C.
     */
    final void showAddEntityDialog() {
        List<Entity> entities = new ArrayList<>(project.getEntities());
        // Base-project entities are fetched per project, because getEntities takes the current
        // project.
        for (BaseProject baseProject : project.getBaseProjects()) {
            for (EmbeddedEntity entity : baseProject.getEntities(project)) {
                entities.add(entity);
            }
        }
        List<Entity> freeEntities = new ArrayList<>();
        for (Entity entity : entities) {
            boolean free = true;
            // Entities are matched by FQN, so an entity is treated as already present even when
            // the table holds a different object with the same FQN.
            for (FtsEntity fts : entityContainer.getItemIds()) {
                if (Objects.equals(entity.getFqn(), fts.getFqn())) {
                    free = false;
                    break;
                }
            }
            if (free && entityFilter.isAllowed(entity)) {
                freeEntities.add(entity);
            }
        }

        // With nothing left to add, an info message is shown instead of an empty picker.
        if (!freeEntities.isEmpty()) {
            EntityPickerWindow pickerDialog = new EntityPickerWindow(freeEntities);
            pickerDialog.addCloseListener(new PickerCloseListener(this));
            pickerDialog.setModal(true);
            app.addWindow(pickerDialog);
        } else {
            app.showInfo(messages.getMessage("FtsPropertiesPanel.noEntity"));
        }
    }

    /**
     * Replaces the table contents rather than appending, so loading twice does not duplicate rows.
     */
    public void loadSettings(FtsConfig ftsConfig) {
        entityContainer.removeAllItems();
        for (FtsEntity ftsEntity : ftsConfig.getItems()) {
            entityContainer.addBean(ftsEntity);
        }

        includeBaseCheckBox.setValue(ftsConfig.isIncludeBaseProjects());

        // Runs after the checkbox is set, so the first entity is selected on a fully loaded panel.
        focusFirstEntity();
    }

    /**
     * Selecting the first row fires the selection listener the way a click would; with an empty
     * table, focus goes to the panel itself.
     */
    private void focusFirstEntity() {
        if (entityTable != null && !entityTable.getItemIds().isEmpty()) {
            entityTable.focus();
            entityTable.select(entityTable.getItemIds().iterator().next());
        } else {
            focus();
        }
    }

    public boolean applySettings(FtsConfig ftsConfig) {
        // The right-hand component, if present, is cast to FtsEntityPanel and cleared before the
        // table contents are read.
        FtsEntityPanel ftsEntityPanel = (FtsEntityPanel) splitPanel.getSecondComponent();
        if (ftsEntityPanel != null) {
            ftsEntityPanel.clear();
        }

        ftsConfig.setIncludeBaseProjects(includeBaseCheckBox.booleanValue());

        // The list is cleared and refilled from the table, which keeps its own references, so the
        // config ends up holding exactly the table's rows in table order.
        ftsConfig.getItems().clear();
        for (FtsEntity ftsEntity : entityContainer.getItemIds()) {
            ftsConfig.getItems().add(ftsEntity);
        }
        // Stores the config as a side effect of applying, so canSave on the page persists it
        // through FtsService.
        ftsService.storeConfig(ftsConfig);
        // Always reports success; validation problems can surface only as an exception thrown
        // before this point.
        return true;
    }
}
