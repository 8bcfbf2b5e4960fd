/*
 * Screen-designer part that shows a screen's datasources as a tree beside an editor and lets the
 * user add, nest and delete them. On commit it validates them and writes them back to the screen's
 * XML. activate stores the screen, snapshots each top-level datasource in datasourceMap and builds
 * the tree. Each structural change calls refreshTree, which recomputes inheritance states and then
 * rebuilds the tree's container from the datasource hierarchy. The listener classes share the
 * panel's tree, buttons, screen and editor fields, so activate must run before any of them reacts.
 */
package com.telsaria.studio.ui.sd.binding;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.sd.InheritanceProcessor;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.screendesigner.ScreenPart;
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
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

public class DatasourcePanel extends VerticalLayout implements ScreenPart {

    protected App app;
    private ScreenXmlParser xmlProcessor;
    protected Project project;
    private Messages messages;
    private InheritanceProcessor datasourceRegistry;
    /**
     * Edits the item selected in the tree; it sits in the right half of the split panel and
     * reports back through EditorChangeListener.
     */
    DatasourceEditor editor;
    protected Tree tree;
    /**
     * Screen being designed; null until activate runs, and read directly by the add, delete and
     * tree-selection listeners.
     */
    Screen screen;
    protected Button removeButton;
    protected Button addButton;
    protected Button addNestedButton;
    /**
     * Maps each live top-level datasource to a copy taken at activation and is handed to the XML
     * processor on commit; as a TreeMap it relies on Datasource keys being comparable.
     */
    private Map<Datasource, Datasource> datasourceMap;

    private static final String BUTTON_WIDTH = "90px";

    public DatasourcePanel(App app, ScreenXmlParser xmlProcessor, Project project, Messages messages,
                           InheritanceProcessor datasourceRegistry, DatasourceEditor editor) {
        this.app = app;
        this.xmlProcessor = xmlProcessor;
        this.project = project;
        this.messages = messages;
        this.datasourceRegistry = datasourceRegistry;
        this.editor = editor;

        setSizeFull();
        addComponent(createTreePanel());
    }

    /**
     * The two add buttons share AddButtonListener and differ only in its parentOnly flag; New
     * nested and Delete start disabled until TreeValueChangeListener sees a selection.
     */
    private Component createButtons() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        addButton = new StudioButton(messages.get(Messages.Common.NEW));
        TestIds.setComponentId(addButton, "DS_PANEL_NEW_BTN");
        addButton.setWidth(BUTTON_WIDTH);
        addButton.addClickListener(new AddButtonListener(this, false));
        layout.addComponent(addButton);

        addNestedButton = new StudioButton(messages.get(Messages.Common.NEW) + " nested");
        addNestedButton.setWidthUndefined();
        addNestedButton.setEnabled(false);
        addNestedButton.addClickListener(new AddButtonListener(this, true));
        layout.addComponent(addNestedButton);

        removeButton = new StudioButton(messages.get(Messages.Common.DELETE));
        removeButton.setWidth(BUTTON_WIDTH);
        removeButton.setEnabled(false);
        removeButton.addClickListener(new DeleteButtonListener(this));
        layout.addComponent(removeButton);

        return layout;
    }

    private Component createTreePanel() {
        HorizontalSplitPanel splitPanel = new HorizontalSplitPanel();
        splitPanel.setSizeFull();
        // With reverse set to true the 50% position is measured from the editor's side.
        splitPanel.setSplitPosition(50, Sizeable.Unit.PERCENTAGE, true);

        tree = new Tree();
        TestIds.setComponentId(tree, "DS_PANEL_TREE");
        // Immediate mode sends each selection change to the server at once, so the editor follows
        // the tree without a separate submit.
        tree.setImmediate(true);
        tree.addValueChangeListener(new TreeValueChangeListener(this));
        // Captions come from each bean's caption property.
        tree.setItemCaptionPropertyId("caption");
        tree.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
        tree.setItemStyleGenerator(new TreeItemStyleGenerator(this));

        com.vaadin.ui.Panel treePanel = new Panel();
        VerticalLayout panelLayout = new VerticalLayout();
        panelLayout.setHeight("100%");
        panelLayout.setMargin(true);
        panelLayout.setSpacing(true);
        treePanel.setContent(panelLayout);
        treePanel.setSizeFull();
        treePanel.setStyleName("light-bg");

        panelLayout.addComponent(createButtons());
        panelLayout.addComponent(tree);
        // The tree takes all the height left below the button row.
        panelLayout.setExpandRatio(tree, 1.0f);

        splitPanel.setFirstComponent(treePanel);

        // Editor callbacks reach the panel through EditorChangeListener, which refreshes
        // inheritance styling and toggles New nested.
        editor.setCallback(new EditorChangeListener(this));
        splitPanel.setSecondComponent(editor);

        return splitPanel;
    }

    /**
     * Called before every tree rebuild, so the inheritance states match the screen's current
     * datasource list.
     */
    final void reloadDatasources() {
        datasourceRegistry.processDsInheritance(screen.getDatasources());
    }

    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        this.screen = screen;

        // Map each datasource to a copy of its original state
        datasourceMap = new TreeMap<>();
        // Only the top-level list is iterated here; each copy starts from a fresh Datasource with
        // the same tag name.
        for (Datasource datasource : screen.getDatasources()) {
            datasourceMap.put(datasource, new Datasource(datasource.getTagName()).copyFrom(datasource));
        }

        // With a null selection the tree is rebuilt with nothing selected.
        refreshTree(null, false);
    }

    /**
     * Pre-order walk starting from the screen's top-level list when parent is null, visiting each
     * datasource before its children. TreeItemAdder depends on this order, because a child's
     * parent must already be in the container.
     */
    private void forEachDatasource(@Nullable Datasource parent, DatasourceVisitor visitor) {
        Collection<Datasource> items = parent == null ? screen.getDatasources() : parent.getChildren();
        for (Datasource datasource : items) {
            visitor.accept(datasource);
            forEachDatasource(datasource, visitor);
        }
    }

    /**
     * Rebuilds the tree from scratch rather than patching it. It creates a fresh container keyed
     * by uniqueId, adds the hierarchy through TreeItemAdder, expands every root, then reselects
     * the given datasource. Swapping the container drops the old selection, so callers pass the
     * entry they want selected.
     */
    void refreshTree(@Nullable Datasource selectedDatasource, boolean focusTagName) {
        reloadDatasources();

        BeanContainer<Object, Datasource> container = new BeanContainer<>(Datasource.class);
        // Item ids are the beans' uniqueId values, which is why TreeItemAdder passes getUniqueId
        // to setParent and setChildrenAllowed.
        container.setBeanIdProperty("uniqueId");

        ContainerHierarchicalWrapper wrapper = new ContainerHierarchicalWrapper(container);
        forEachDatasource(null, new TreeItemAdder(this, container, wrapper));

        tree.setContainerDataSource(wrapper);

        for (Object id : tree.rootItemIds()) {
            tree.expandItemsRecursively(id);
        }

        if (selectedDatasource != null) {
            for (Object id : container.getItemIds()) {
                BeanItem<Datasource> bi = container.getItem(id);
                // Matching is by identity, so the caller must pass the instance that sits in the
                // screen's hierarchy, not a copy.
                if (bi.getBean() == selectedDatasource) {
                    tree.select(id);
                    if (focusTagName) {
                        // Only the add listener asks for this; the delete listener and activate
                        // pass false.
                        editor.focusField("tagName");
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean commit(Screen screen) {
        try {
            editor.validate();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }

        // The LinkedHashSet drops repeated messages while keeping the order in which they were
        // found.
        Collection<String> errors = new LinkedHashSet<>();
        forEachDatasource(null, new ValidationCollector(this, errors));

        if (!errors.isEmpty()) {
            // Messages are joined with <br/> so each one shows on its own line in the
            // notification.
            String joined = Joiner.on("<br/>").join(errors);
            app.showWrapNotification("Validation error", joined);
            return false;
        }

        // Plain attributes are written to XML first, then datasource attributes are replaced using
        // the activation snapshots, and only then is the processed XML derived.
        xmlProcessor.attributesToXml(screen);
        xmlProcessor.replaceAllDatasourceAttrs(screen, datasourceMap);

        screen.setProcessedXml(xmlProcessor.processXmlInheritance(screen));

        return true;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void openingFocus() {
        // Selects the first item so the editor opens on it; with an empty tree, focus goes to the
        // New button instead.
        if (tree != null) {
            tree.focus();
            if (!tree.getItemIds().isEmpty()) {
                tree.select(tree.getItemIds().iterator().next());
            } else {
                addButton.focus();
            }
        } else {
            super.focus();
        }
    }

}
