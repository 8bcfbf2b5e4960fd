/*
 * Lists the full-text-search items of a project in a single-select table, alongside a flag for
 * including base projects. The left half of a split panel holds the flag, the table and the add
 * and delete buttons. The right half holds either nothing or an FtsItemPropertiesPanel, as commit
 * and deleteItem assume. activate loads a config into the table, addItem offers entities not yet
 * listed, and commit flushes the open item panel before writing items and the flag back into the
 * config and passing it to the XML parser.
 */
package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.backend.fts.FtsConfigLoader;
import com.telsaria.studio.backend.fts.FtsXmlParser;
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
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class FtsPropertiesPanel extends VerticalLayout {
    private final Project project;
    /**
     * Package-private, so same-package classes such as the listeners can read it.
     */
    final Messages msg;
    private final App app;
    private final FtsXmlParser xmlParser;
    private final FtsConfigLoader ftsLoader;

    protected HorizontalSplitPanel split;

    protected CheckBox includeBasePrg;

    /**
     * The table's container. FtsItem beans serve as item ids, and this is the only source of items
     * that commit writes back.
     */
    protected BeanItemContainer<FtsItem> ftsBeans;
    protected Table entityTable;
    protected Button deleteButton;
    protected Button addButton;
    protected HorizontalLayout buttonsLayout;

    public FtsPropertiesPanel(Project project, Messages msg, App app, FtsXmlParser xmlParser, FtsConfigLoader ftsLoader) {
        this.project = project;
        this.msg = msg;
        this.app = app;
        this.xmlParser = xmlParser;
        this.ftsLoader = ftsLoader;

        setSpacing(true);

        split = new HorizontalSplitPanel();
        addComponent(split);

        setSizeFull();
        split.setSizeFull();
        // The reverse flag measures the position from the second component's side; at 50% the
        // halves are equal either way.
        split.setSplitPosition(50, Sizeable.Unit.PERCENTAGE, true);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setSpacing(true);
        mainLayout.setMargin(true);
        mainLayout.setSizeFull();

        // Only the left side is filled here; the right side starts empty.
        createLeftPanel(mainLayout);
        split.setFirstComponent(mainLayout);
    }

    private void createLeftPanel(VerticalLayout mainLayout) {
        includeBasePrg = new CheckBox(msg.get("FtsPropertiesPanel.includeBasePrg"));
        includeBasePrg.setImmediate(true);
        mainLayout.addComponent(includeBasePrg);

        VerticalLayout tableLayout = new VerticalLayout();
        tableLayout.setSpacing(true);

        entityTable = new Table();
        entityTable.setSizeFull();
        entityTable.setCaption(msg.get("FtsPropertiesPanel.entity"));
        entityTable.setSortEnabled(false);
        entityTable.setSelectable(true);
        entityTable.setMultiSelect(false);
        entityTable.setImmediate(true);
        // Headers are hidden and only the bean's "entity" property is shown, so each row displays
        // one entity.
        entityTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        ftsBeans = new BeanItemContainer<>(FtsItem.class);
        entityTable.setContainerDataSource(ftsBeans);
        entityTable.setVisibleColumns(new Object[]{"entity"});
        entityTable.addValueChangeListener(new FtsTableSelectionListener(this));

        mainLayout.addComponent(entityTable);
        mainLayout.setComponentAlignment(entityTable, Alignment.MIDDLE_LEFT);
        mainLayout.setExpandRatio(entityTable, 1);

        createButtonsPanel(mainLayout);
    }

    private void createButtonsPanel(VerticalLayout mainLayout) {
        buttonsLayout = new HorizontalLayout();
        buttonsLayout.setWidth(150, Sizeable.Unit.PIXELS);
        buttonsLayout.setSpacing(true);

        addButton = new StudioButton(msg.get(Messages.Common.ADD));
        addButton.setWidth(65, Sizeable.Unit.PIXELS);
        // setDescription sets only the tooltip text.
        addButton.setDescription("Ctrl+\\");
        addButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                addItem();
            }
        });
        buttonsLayout.addComponent(addButton);

        deleteButton = new StudioButton(msg.get(Messages.Common.DELETE));
        deleteButton.setWidth(65, Sizeable.Unit.PIXELS);
        // Starts disabled because nothing is selected yet; deleteItem disables it again after a
        // removal.
        deleteButton.setEnabled(false);
        deleteButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                deleteItem();
            }
        });
        buttonsLayout.addComponent(deleteButton);

        mainLayout.addComponent(buttonsLayout);
        mainLayout.setComponentAlignment(buttonsLayout, Alignment.MIDDLE_LEFT);
    }

    /**
     * Does nothing when there is no selection. Otherwise it removes the bean and drops the
     * right-hand editor without committing it, so unsaved edits there are discarded.
     */
    private void deleteItem() {
        FtsItem item = (FtsItem) entityTable.getValue();
        if (item != null) {
            ftsBeans.removeItem(item);

            if (split.getSecondComponent() != null) {
                split.removeComponent(split.getSecondComponent());
            }

            deleteButton.setEnabled(false);
        }
    }


    /**
     * Candidates are the project's entities plus each base project's suitable entities. Those
     * whose FQN already appears in the table, and those ftsLoader rejects, are filtered out. For
     * example, if the project has A and B, a base project adds C, the table holds B and the loader
     * rejects C, the options are [A]. With no options, only a notification is shown.
     */
    public void addItem() {
        List<Entity> allEntities = new ArrayList<>(project.getEntities());
        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseEntity baseEntity : baseProject.getSuitableEntities(project)) {
                allEntities.add(baseEntity);
            }
        }

        List<Entity> options = new ArrayList<>();
        for (Entity entity : allEntities) {
            boolean existing = false;
            for (FtsItem ftsItem : ftsBeans.getItemIds()) {
                if (Objects.equals(entity.getFqn(), ftsItem.getFqn())) {
                    existing = true;
                    break;
                }
            }

            if (!existing && ftsLoader.isSuitable(entity)) {
                options.add(entity);
            }
        }

        if (!options.isEmpty()) {
            EntitySelectWindow selectWindow = new EntitySelectWindow(options);
            // The window's outcome is handled by FtsPickerCloseListener, which is given this
            // panel.
            selectWindow.addCloseListener(new FtsPickerCloseListener(this));
            selectWindow.setModal(true);
            app.addWindow(selectWindow);
        } else {
            app.showWrapNotification(msg.get("FtsPropertiesPanel.noEntity"));
        }
    }

    /**
     * The config's own FtsItem objects become the table's beans, so item panels edit them in
     * place. Any previous contents are discarded first.
     */
    public void activate(FtsConfig ftsConfig) {
        ftsBeans.removeAllItems();

        for (FtsItem ftsItem : ftsConfig.getItems()) {
            ftsBeans.addBean(ftsItem);
        }

        includeBasePrg.setValue(ftsConfig.isIncludeBaseProjects());

        openingFocus();
    }

    private void openingFocus() {
        // Selecting the first row fires the table's value-change listener. With an empty table,
        // focus goes to the layout instead.
        if (entityTable != null && !entityTable.getItemIds().isEmpty()) {
            entityTable.focus();
            entityTable.select(entityTable.getItemIds().iterator().next());
        } else {
            focus();
        }
    }

    public boolean commit(FtsConfig ftsConfig) {

        // Flushed first so the selected item holds its latest edits before the items are copied
        // into the config.
        FtsItemPropertiesPanel currFtsItemPanel = (FtsItemPropertiesPanel) split.getSecondComponent();
        if (currFtsItemPanel != null) {
            currFtsItemPanel.commit();
        }

        ftsConfig.setIncludeBaseProjects(includeBasePrg.booleanValue());

        // ftsBeans keeps its own references, so clearing the config's list first loses nothing.
        // The list is then refilled in table order.
        ftsConfig.getItems().clear();
        for (FtsItem ftsItem : ftsBeans.getItemIds()) {
            ftsConfig.getItems().add(ftsItem);
        }

        xmlParser.modelToXml(ftsConfig);

        return true;
    }

    /**
     * Public entry point with the same effect as the delete button.
     */
    public void removeSelectedItem() {
        deleteItem();
    }
}
