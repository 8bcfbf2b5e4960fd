/*
 * Shows a screen's datasources as a tree and edits the selected one in a side properties panel.
 * `activate` stores the screen, snapshots a copy of each top-level datasource and builds the tree.
 * The New, New nested and Delete buttons change the screen's datasource lists directly, then call
 * `refreshTree`. `refreshTree` re-runs inheritance processing and rebuilds the tree container from
 * scratch by a depth-first walk. `commit` validates the properties panel and the whole tree. It
 * then writes the datasources back to the screen XML, using the activation snapshot.
 */
package com.telsaria.studio.ui.sd.ds;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.sd.InheritanceProcessor;
import com.telsaria.studio.backend.sd.ScreenXmlParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.sd.ScreenDesignPanel;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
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

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

public class DatasourcesPanel extends VerticalLayout implements ScreenDesignPanel {

    protected App app;
    private ScreenXmlParser xmlParser;

    protected Project project;
    private Messages msg;
    private InheritanceProcessor inheritanceProcessor;
    private DatasourcePropertiesPanel propertiesPanel;

    protected Tree tree;
    private Screen screen;
    protected Button delBtn;
    protected Button newBtn;
    protected Button newNestedBtn;
    /**
     * Maps each top-level datasource, as it was at activation, to a copy made with `copyFrom`.
     * `commit` passes this map to `replaceAllDatasourceAttrs`.
     */
    private Map<Datasource, Datasource> changeDatasources;

    private static final String BUTTON_WIDTH = "90px";

    public DatasourcesPanel(App app, ScreenXmlParser xmlParser,
                            Project project, Messages msg,
                            InheritanceProcessor inheritanceProcessor,
                            DatasourcePropertiesPanel propertiesPanel) {
        this.app = app;
        this.xmlParser = xmlParser;
        this.project = project;
        this.msg = msg;
        this.inheritanceProcessor = inheritanceProcessor;
        this.propertiesPanel = propertiesPanel;

        setSizeFull();

        Component mainPanel = createMainPanel();
        addComponent(mainPanel);
    }

    private Component createButtonsPanel() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        newBtn = new StudioButton(msg.get(Messages.Common.NEW));
        DebugIdHelper.setDebugId(newBtn, "DS_PANEL_NEW_BTN");
        newBtn.setWidth(BUTTON_WIDTH);
        newBtn.addClickListener(new NewClickListener(false));
        layout.addComponent(newBtn);

        newNestedBtn = new StudioButton(msg.get(Messages.Common.NEW) + " nested");
        newNestedBtn.setWidthUndefined();
        newNestedBtn.setEnabled(false);
        newNestedBtn.addClickListener(new NewClickListener(true));
        layout.addComponent(newNestedBtn);

        delBtn = new StudioButton(msg.get(Messages.Common.DELETE));
        delBtn.setWidth(BUTTON_WIDTH);
        delBtn.setEnabled(false);
        delBtn.addClickListener(new DeleteClickListener());
        layout.addComponent(delBtn);

        return layout;
    }

    private Component createMainPanel() {
        HorizontalSplitPanel split = new HorizontalSplitPanel();
        split.setSizeFull();
        // With `reverse` set to true, the 50% position is measured from the right edge.
        split.setSplitPosition(50, Sizeable.Unit.PERCENTAGE, true);

        tree = new Tree();
        DebugIdHelper.setDebugId(tree, "DS_PANEL_TREE");
        tree.setImmediate(true);
        tree.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                Object id = tree.getValue();
                Item item = tree.getItem(id);
                // The properties panel always gets the current selection and is hidden when
                // nothing is selected.
                propertiesPanel.setItem(item, tree, screen.getModule());
                if (id != null) {
                    propertiesPanel.setVisible(true);
                } else {
                    propertiesPanel.setVisible(false);
                }

                newNestedBtn.setEnabled(id != null);
                delBtn.setEnabled(id != null);

                // A `runtimePropsDatasource` or key-value datasource cannot take nested children.
                // So the nested button is switched off even though an item is selected.
                if (item != null) {
                    Datasource ds = (Datasource) ((BeanItem) item).getBean();
                    if (ds.getTagName().equals("runtimePropsDatasource") || ds.isKeyValueDs()) {
                        newNestedBtn.setEnabled(false);
                    }
                }
            }
        });
        tree.setItemCaptionPropertyId("caption");
        tree.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
        tree.setItemStyleGenerator(new StyleGenerator());

        Panel treePanel = new Panel();

        VerticalLayout treeLayout = new VerticalLayout();

        treeLayout.setHeight("100%");
        treeLayout.setMargin(true);
        treeLayout.setSpacing(true);
        treePanel.setContent(treeLayout);
        treePanel.setSizeFull();
        treePanel.setStyleName("light-bg");

        treeLayout.addComponent(createButtonsPanel());
        treeLayout.addComponent(tree);
        treeLayout.setExpandRatio(tree, 1f);
        split.setFirstComponent(treePanel);


        propertiesPanel.setValueChangeListener(new DatasourcePropertiesPanel.PropertiesChangeListener() {
            @Override
            public void propertiesChanged() {
                // Editing properties re-runs inheritance processing, so the inherited and modified
                // styles stay current. `markAsDirty` repaints the tree with them.
                processInheritance();
                tree.markAsDirty();
            }

            @Override
            public void changeTagName(String tagName) {
                // When the tag name changes in the panel, the nested button follows the new tag.
                // It is disabled for the runtime-properties tag and the three value datasource
                // tags.
                boolean nestedEnabled = !Arrays.asList("runtimePropsDatasource",
                        "valueCollectionDatasource", "valueGroupDatasource",
                        "valueHierarchicalDatasource").contains(tagName);
                newNestedBtn.setEnabled(nestedEnabled);
            }
        });
        split.setSecondComponent(propertiesPanel);

        return split;
    }

    private void processInheritance() {
        inheritanceProcessor.processDsInheritance(screen.getDatasources());
    }

    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        this.screen = screen;
        // A fresh snapshot is taken on each activation, so edits made before an earlier commit are
        // not compared against.
        changeDatasources = new TreeMap<Datasource, Datasource>();
        for (Datasource datasource : screen.getDatasources()) {
            changeDatasources.put(datasource, new Datasource(datasource.getTagName()).copyFrom(datasource));
        }

        refreshTree(null, false);
    }

    /**
     * Pre-order depth-first walk: each datasource is visited before its children. For top-level A
     * with child B, followed by C, the order is A, B, C. `refreshTree` relies on this, because a
     * parent must already be in the container before a child can be attached to it.
     */
    private void walkDatasources(@Nullable Datasource parentDs,
                                 DatasourceVisitor visitor) {
        List<Datasource> list = (parentDs == null ? screen.getDatasources() : parentDs.getChildren());
        for (Datasource ds : list) {
            visitor.visit(ds);
            walkDatasources(ds, visitor);
        }
    }

    private void refreshTree(@Nullable Datasource toSelect, boolean isNew) {
        // Inheritance states are recomputed before the container is built, so `StyleGenerator`
        // reads current states.
        processInheritance();

        final BeanContainer<Integer, Datasource> beanContainer
                = new BeanContainer<Integer, Datasource>(Datasource.class);
        // Items are keyed by `uniqueId`, not by the user-editable id. Two datasources that share
        // an id still get separate tree items.
        beanContainer.setBeanIdProperty("uniqueId");
        final ContainerHierarchicalWrapper container
                = new ContainerHierarchicalWrapper(beanContainer);

        walkDatasources(null, new DatasourceVisitor() {
            @Override
            public void visit(Datasource datasource) {
                beanContainer.addBean(datasource);
                // The wrapper is refreshed after each bean is added so that the new item id is
                // known before `setParent` is called.
                container.updateHierarchicalWrapper();
                if (datasource.getParent() != null) {
                    container.setParent(datasource.getUniqueId(), datasource.getParent().getUniqueId());
                }
                // Only datasources that currently have children are allowed children in the tree,
                // so leaves show no expand handle.
                container.setChildrenAllowed(datasource.getUniqueId(), !datasource.getChildren().isEmpty());
            }
        });
        tree.setContainerDataSource(container);
        for (Object id : tree.rootItemIds()) {
            tree.expandItemsRecursively(id);
        }

        if (toSelect != null) {
            BeanItem<Datasource> item;
            for (Object id : beanContainer.getItemIds()) {
                item = beanContainer.getItem(id);
                // Selection matches by object identity. The bean for a given datasource is the
                // same instance that was passed to `addBean`.
                if (item.getBean() == toSelect) {
                    tree.select(id);
                    // A newly created datasource gets focus on its tag name field, the first thing
                    // usually changed.
                    if (isNew) {
                        propertiesPanel.focusField("tagName");
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean commit(Screen screen) {
        try {
            // Field-level validation in the properties panel runs first. An invalid value stops
            // the commit before the tree checks run.
            propertiesPanel.commit();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }

        // A `LinkedHashSet` keeps errors in discovery order and drops repeats. Three datasources
        // with id "x" produce "Several datasources with id x" only once.
        final Collection<String> errors = new LinkedHashSet<String>();

        walkDatasources(null, new DatasourceVisitor() {
            Set<String> ids = new HashSet<String>();

            @Override
            public void visit(Datasource datasource) {
                // Datasources in the PARENT inheritance state are skipped by both the duplicate-id
                // check and the field checks.
                if (datasource.getInheritanceState() == InheritanceState.PARENT) {
                    return;
                }
                String id = datasource.getId();
                if (ids.contains(id)) {
                    errors.add("Several datasources with id " + id);
                } else {
                    ids.add(id);
                }

                // Nested datasources need a non-empty property, and key-value datasources need
                // nothing here. All others need an entity or an entity class name, unless they are
                // `runtimePropsDatasource`.
                if (datasource.isNested() || datasource.isKeyValueDs()) {
                    if (datasource.isNested() && Strings.isNullOrEmpty(datasource.getProperty())) {
                        errors.add("Datasource " + datasource.getId() + ": Property field is empty");
                    }
                } else {
                    if (datasource.getEntity() == null && Strings.isNullOrEmpty(datasource.getEntityClassName())
                            && !"runtimePropsDatasource".equals(datasource.getTagName())) {
                        errors.add("Datasource " + datasource.getId() + ": Entity field is empty");
                    }
                }
            }
        });

        if (!errors.isEmpty()) {
            String message = Joiner.on("<br/>").join(errors);
            app.showWrapNotification("Validation error", message);
            return false;
        }

        // The XML is written in three steps: attributes first, then replacement of attributes
        // using the activation snapshot, then storage of the inheritance-processed XML on the
        // screen.
        xmlParser.attributesToXml(screen);

        xmlParser.replaceAllDatasourceAttrs(screen, changeDatasources);

        screen.setProcessedXml(xmlParser.processXmlInheritance(screen));

        return true;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public void openingFocus() {
        if (tree != null) {
            tree.focus();
            if (!tree.getItemIds().isEmpty()) {
                // The first tree item is selected when any exist; otherwise focus goes to the New
                // button.
                tree.select(tree.getItemIds().iterator().next());
            } else {
                newBtn.focus();
            }
        } else {
            super.focus();
        }
    }

    private class NewClickListener implements Button.ClickListener {
        private boolean nested;

        public NewClickListener(boolean nested) {
            this.nested = nested;
        }

        @Override
        public void buttonClick(Button.ClickEvent event) {
            Object id = tree.getValue();
            BeanItem item = (BeanItem) tree.getItem(id);
            final Datasource selectedDs = (item == null ? null : (Datasource) item.getBean());

            // A new nested datasource cannot be placed under a nested datasource whose property is
            // null.
            if (nested && selectedDs != null && selectedDs.isNested() && selectedDs.getProperty() == null) {
                app.showWrapNotification("A property is required for the selected nested datasource");
                return;
            }

            Datasource datasource = Datasource.create("datasource");
            // The generated id is unique across the whole datasource tree, not just the top-level
            // list.
            datasource.setId(generateDatasourceId(screen.getDatasources()));
            if (nested && selectedDs != null) {
                // Here the nested datasource is linked in both directions: it is added to the
                // selected datasource's children and given that datasource as its parent.
                selectedDs.getChildren().add(datasource);
                datasource.setParent(selectedDs);
            } else {
                // Only top-level datasources get the "_local" view and an empty query. Nested ones
                // are created without them.
                datasource.setViewName("_local");
                datasource.setQuery("");
                screen.getDatasources().add(datasource);
            }
            refreshTree(datasource, true);
        }

        /**
         * Tries "newDs", then "newDs1", "newDs2" and so on. If "newDs" and "newDs1" exist, the
         * loop finds both and returns "newDs2". An empty or null list returns "newDs" directly.
         */
        private String generateDatasourceId(List<Datasource> datasources) {
            String base = "newDs";
            if (datasources == null || datasources.isEmpty())
                return base;
            int suffix = 0;
            String id = base;
            while (getDatasource(datasources, id) != null) {
                suffix++;
                id = base + suffix;
            }
            return id;
        }

        /**
         * Depth-first search through each datasource's children. It returns the first datasource
         * whose id equals the given id, or null.
         */
        private Datasource getDatasource(List<Datasource> datasources, String id) {
            if (datasources == null || datasources.isEmpty())
                return null;
            for (Datasource d : datasources) {
                if (d.getId().equals(id))
                    return d;
                Datasource found = getDatasource(d.getChildren(), id);
                if (found != null)
                    return found;
            }
            return null;
        }
    }

    private class DeleteClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            Object id = tree.getValue();
            if (id == null) {
                return;
            }
            Datasource toSelect = null;

            BeanItem item = (BeanItem) tree.getItem(id);
            Datasource selectedDs = (Datasource) item.getBean();
            Datasource parentDs = selectedDs.getParent();
            // Removing a datasource also removes its whole subtree from the model. For a child,
            // selection moves to its parent. For a top-level one, selection moves to the first
            // remaining top-level datasource, or focus moves to New when none are left.
            if (parentDs != null) {
                parentDs.getChildren().remove(selectedDs);
                toSelect = parentDs;
            } else {
                List<Datasource> datasources = screen.getDatasources();
                datasources.remove(selectedDs);
                if (!datasources.isEmpty()) {
                    toSelect = datasources.get(0);
                } else {
                    newBtn.focus();
                }
            }

            refreshTree(toSelect, false);
        }
    }

    private class StyleGenerator implements Tree.ItemStyleGenerator {
        @Override
        public String getStyle(Tree source, Object itemId) {
            // `PARENT` maps to the "inherited" style and `MODIFIED` to "modified". Any other state
            // returns null, which gives no extra style.
            ContainerHierarchicalWrapper container = (ContainerHierarchicalWrapper) tree.getContainerDataSource();
            BeanItem<Datasource> dsItem = (BeanItem<Datasource>) container.getItem(itemId);
            Datasource ds = dsItem.getBean();
            switch (ds.getInheritanceState()) {
                case PARENT:
                    return "inherited";
                case MODIFIED:
                    return "modified";
            }
            return null;
        }
    }

    /**
     * Callback run by `walkDatasources` on each datasource in pre-order.
     */
    private static interface DatasourceVisitor {
        void visit(Datasource datasource);
    }
}
