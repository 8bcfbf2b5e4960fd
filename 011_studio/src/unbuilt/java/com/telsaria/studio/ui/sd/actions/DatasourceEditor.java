/*
 * Edits a screen's datasources as a tree beside a details form, with buttons to add a top-level or
 * a nested datasource and to remove one. activate keeps a copy of each top-level datasource as it
 * was on opening, then rebuilds the tree. reloadTree syncs the screen's list, walks the hierarchy
 * into a fresh bean container wrapped for parent/child links, expands everything and can reselect
 * a given datasource. commit checks the details form and then every datasource, reports any
 * failure in a tray notification, and only then has the processor load, save against the copies,
 * and write the screen's XML. Each listener and visitor gets this editor, so they share its
 * fields.
 */
package com.telsaria.studio.ui.sd.actions;

import com.google.common.base.Joiner;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.backend.sd.DatasourceProcessor;
import com.telsaria.studio.backend.sd.DatasourceSync;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.screendesign.ScreenPart;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanContainer;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.ContainerHierarchicalWrapper;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

public class DatasourceEditor extends VerticalLayout implements ScreenPart {

    protected App app;
    /**
     * Does the loading, saving and XML output in commit.
     */
    private DatasourceProcessor processor;
    protected Project dataModel;
    private Messages messages;
    private DatasourceSync datasourceSync;
    /**
     * Right side of the split; it gets a NestedListener bound to this editor.
     */
    DatasourceDetails details;
    protected Tree tree;
    /**
     * Null until activate; refreshDatasources, reloadTree and visitDatasources all read it, so
     * none may run before the first activate.
     */
    Screen screen;
    protected Button removeButton;
    protected Button newButton;
    protected Button newNestedButton;
    /**
     * Maps each live top-level datasource to its copy taken in activate; commit passes it to the
     * processor's save. As a TreeMap with no comparator, its keys must be mutually comparable.
     */
    private Map<Datasource, Datasource> datasourceMap;
    /**
     * Shared by New and Remove; the nested button sizes to its caption instead.
     */
    private static final String buttonWidth = "90px";

    public DatasourceEditor(App app, DatasourceProcessor processor, Project dataModel,
                            Messages messages, DatasourceSync datasourceSync, DatasourceDetails details) {
        this.app = app;
        this.processor = processor;
        this.dataModel = dataModel;
        this.messages = messages;
        this.datasourceSync = datasourceSync;
        this.details = details;
        setSizeFull();
        // The whole UI is built here, before any screen exists, so the tree is empty until
        // activate.
        addComponent(createTreePanel());
    }

    private Component createButtonBar() {
        HorizontalLayout bar = new HorizontalLayout();
        bar.setSpacing(true);

        newButton = new StudioButton(messages.getMessage(MessageKeys.NEW));
        DebugIdHelper.setDebugId(newButton, "DS_PANEL_NEW_BTN");
        newButton.setWidth(buttonWidth);
        newButton.addClickListener(new AddClickListener(this, false));
        bar.addComponent(newButton);

        newNestedButton = new StudioButton(messages.getMessage(MessageKeys.NEW) + " nested");
        newNestedButton.setWidthUndefined();
        // Nested and Remove both start disabled; nothing in this class enables them.
        newNestedButton.setEnabled(false);
        newNestedButton.addClickListener(new AddClickListener(this, true));
        bar.addComponent(newNestedButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setWidth(buttonWidth);
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveClickListener(this));
        bar.addComponent(removeButton);

        return bar;
    }

    private Component createTreePanel() {
        HorizontalSplitPanel split = new HorizontalSplitPanel();
        split.setSizeFull();
        // Reversed means the position is measured from the right edge; at 50 percent both halves
        // are equal either way.
        split.setSplitPosition(50f, Sizeable.Unit.PERCENTAGE, true);

        tree = new Tree();
        DebugIdHelper.setDebugId(tree, "DS_PANEL_TREE");
        // Immediate mode sends each tree selection to the server at once, so SelectionListener
        // runs on every click.
        tree.setImmediate(true);
        tree.addValueChangeListener(new SelectionListener(this));
        // Captions come from each bean's "caption" property, not from the item id.
        tree.setItemCaptionPropertyId("caption");
        tree.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
        tree.setItemStyleGenerator(new ItemStyleGenerator(this));

        Panel treePanel = new Panel();
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setHeight("100%");
        verticalLayout.setMargin(true);
        verticalLayout.setSpacing(true);
        treePanel.setContent(verticalLayout);
        treePanel.setSizeFull();
        treePanel.setStyleName("light-bg");

        verticalLayout.addComponent(createButtonBar());

        verticalLayout.addComponent(tree);
        // Gives the tree all the height left below the button bar.
        verticalLayout.setExpandRatio(tree, 1.0f);
        split.setFirstComponent(treePanel);

        details.setListener(new NestedListener(this));
        split.setSecondComponent(details);

        return split;
    }

    final void refreshDatasources() {
        datasourceSync.sync(screen.getDatasources());
    }

    @Override
    public void activate(ScreenDesignPage controller, Screen screen) {
        this.screen = screen;
        // copies of the datasources as they were when the screen was opened
        datasourceMap = new TreeMap<>();
        for (Datasource datasource: screen.getDatasources()) {
            // The copy starts from the same tag name and takes the rest via copyFrom, so later
            // edits to the live object do not reach it.
            Datasource value = new Datasource(datasource.getTagName()).copyFrom(datasource);
            datasourceMap.put(datasource, value);
        }
        reloadTree(null, false);
    }

    /**
     * Pre-order walk: a parent reaches the visitor before its children; roots A and C, with B
     * under A, give A, B, C.
     */
    private void visitDatasources(@Nullable Datasource parent, DatasourceVisitor visitor) {
        List<Datasource> datasources = parent == null ? screen.getDatasources() : parent.getChildren();
        for (Datasource one: datasources) {
            visitor.visit(one);
            visitDatasources(one, visitor);
        }
    }

    /**
     * Rebuilds the tree from scratch; currentItem, when given, is the datasource to select
     * afterwards.
     */
    private void reloadTree(@Nullable Datasource currentItem, boolean focusTagName) {
        refreshDatasources();

        BeanContainer<String, Datasource> datasourceContainer = new BeanContainer<>(Datasource.class);
        // Item ids are each datasource's uniqueId, not the bean itself.
        datasourceContainer.setBeanIdProperty("uniqueId");
        // The flat bean container has no hierarchy; the wrapper keeps the parent/child links that
        // ContainerBinder sets.
        ContainerHierarchicalWrapper container = new ContainerHierarchicalWrapper(datasourceContainer);

        // ContainerBinder fills both containers during the walk, so a parent's item exists before
        // its child is reached.
        visitDatasources(null, new ContainerBinder(this, datasourceContainer, container));
        tree.setContainerDataSource(container);

        for (Object itemId: tree.rootItemIds()) {
            tree.expandItemsRecursively(itemId);
        }
        if (currentItem != null) {
            for (Object itemId: datasourceContainer.getItemIds()) {
                BeanItem<Datasource> entry = datasourceContainer.getItem(itemId);
                // Compares by reference, so only that exact instance is selected; if none matches,
                // nothing is selected.
                if (entry.getBean() == currentItem) {
                    tree.select(itemId);
                    // Focus moves to the tagName field only after the select, so the details form
                    // shows the new item first.
                    if (focusTagName){
                        details.focusField("tagName");
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean commit(Screen screen) {
        try {
            // The open form is checked first; if it fails, the tree is not checked at all.
            details.validate();
        } catch (Validator.InvalidValueException error) {
            app.showTrayNotificationWithDescription("Validation error", error.getMessage());
            return false;
        }
        // A LinkedHashSet keeps first-seen order and drops repeated messages; errors "a", "b" and
        // "a" show as "a<br/>b".
        Collection<String> errors = new LinkedHashSet<>();
        visitDatasources(null, new ValidationCollector(this, errors));
        if (!errors.isEmpty()) {
            String message = Joiner.on("<br/>").join(errors);
            app.showTrayNotificationWithDescription("Validation error", message);
            return false;
        }
        // The processor runs only after both checks pass: load, then save with the opening copies,
        // then XML output.
        processor.load(screen);
        processor.save(screen, datasourceMap);
        screen.setProcessedXml(processor.toXml(screen));
        return true;
    }

    @Override
    public void openingFocus() {
        if (tree != null ) {
            tree.focus();
            if (!tree.getItemIds().isEmpty()) {
                // Selects whichever id comes first in the tree's item order; with no datasources,
                // focus goes to the New button.
                tree.select(tree.getItemIds().iterator().next());
            }
            else {
                newButton.focus();
            }
        }
        else {
            super.focus();
        }
    }

    @Override
    public void deactivate() {}

}
