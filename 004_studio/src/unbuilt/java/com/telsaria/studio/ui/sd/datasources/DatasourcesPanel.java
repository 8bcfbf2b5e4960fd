/*
 * A screen editor tab that shows a screen's datasources as a tree on the left and an editor for
 * the selection on the right, and writes them back into the screen XML on commit. The UI is built
 * in the constructor, but the tree stays empty until activate supplies the screen. activate also
 * saves a copy of each top-level datasource. refreshTree rebuilds the whole tree from the
 * datasource hierarchy each time it runs. commit checks the editor and then every datasource, and
 * only when both pass does it regenerate the XML. The listeners get this panel and share its
 * fields.
 */
package com.telsaria.studio.ui.sd.datasources;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.screen.DatasourceRegistry;
import com.telsaria.studio.backend.screen.ScreenXmlParser;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.screennavigator.ScreenDesignPage;
import com.telsaria.studio.ui.screennavigator.ScreenEditorTab;
import com.vaadin.data.Container;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanContainer;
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

public class DatasourcesPanel extends VerticalLayout implements ScreenEditorTab {
    protected App app;
    private ScreenXmlParser xmlWriter;
    protected Project module;
    private Messages messages;
    private DatasourceRegistry datasourceRegistry;

    /**
     * The editor for the selected datasource. buildContent places it in the right half of the
     * split and attaches its listener.
     */
    EditorContext propertiesPanel;

    protected Tree datasourceTree;

    Screen screen;

    protected Button removeButton;
    protected Button addButton;
    protected Button addNestedButton;

    /**
     * Each top-level datasource of the screen, as found at activation, mapped to a copy taken at
     * that moment. The map is passed to the XML writer in commit. Because it is a TreeMap with no
     * comparator, Datasource keys have to be Comparable.
     */
    private Map<Datasource, Datasource> datasourceMap;

    private static final String BUTTON_WIDTH = "90px";

    /**
     * Builds the whole component tree right away, so messages and propertiesPanel have to be set
     * before the constructor runs.
     */
    public DatasourcesPanel(App app, ScreenXmlParser xmlWriter, Project module, Messages messages,
                            DatasourceRegistry datasourceRegistry, EditorContext propertiesPanel) {
        this.app = app;
        this.xmlWriter = xmlWriter;
        this.module = module;
        this.messages = messages;
        this.datasourceRegistry = datasourceRegistry;
        this.propertiesPanel = propertiesPanel;

        setSizeFull();
        Component content = buildContent();
        addComponent(content);
    }

    /**
     * Both add buttons use AddDatasourceClickListener, and the boolean tells the nested one from
     * the top-level one. Add nested and Remove start disabled.
     */
    private Component buildButtons() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);

        addButton = new StudioButton(messages.getMessage(MessageKeys.ADD));
        ComponentIds.assignId(addButton, "DS_PANEL_NEW_BTN");
        addButton.setWidth(BUTTON_WIDTH);
        addButton.addClickListener(new AddDatasourceClickListener(this, false));
        buttonsPanel.addComponent(addButton);

        addNestedButton = new StudioButton(messages.getMessage(MessageKeys.ADD) + " nested");
        addNestedButton.setWidthUndefined();
        addNestedButton.setEnabled(false);
        addNestedButton.addClickListener(new AddDatasourceClickListener(this, true));
        buttonsPanel.addComponent(addNestedButton);

        removeButton = new StudioButton(messages.getMessage(MessageKeys.REMOVE));
        removeButton.setWidth(BUTTON_WIDTH);
        removeButton.setEnabled(false);
        removeButton.addClickListener(new RemoveDatasourceClickListener(this));
        buttonsPanel.addComponent(removeButton);

        return buttonsPanel;
    }

    private Component buildContent() {
        HorizontalSplitPanel horizontalSplitPanel = new HorizontalSplitPanel();
        horizontalSplitPanel.setSizeFull();
        // With the reverse flag set to true, the 50% is measured from the right-hand side.
        horizontalSplitPanel.setSplitPosition(50, Sizeable.Unit.PERCENTAGE, true);

        datasourceTree = new Tree();
        ComponentIds.assignId(datasourceTree, "DS_PANEL_TREE");
        // Immediate mode sends each selection to the server at once, so TreeValueChangeListener
        // runs on every click.
        datasourceTree.setImmediate(true);

        datasourceTree.addValueChangeListener(new TreeValueChangeListener(this));
        // Item captions come from each bean's "caption" property and not from the item id.
        datasourceTree.setItemCaptionPropertyId("caption");
        datasourceTree.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
        datasourceTree.setItemStyleGenerator(new TreeStyleGenerator(this));

        Panel treePanel = new Panel();
        VerticalLayout treePanelLayout = new VerticalLayout();
        treePanelLayout.setHeight("100%");
        treePanelLayout.setMargin(true);
        treePanelLayout.setSpacing(true);
        treePanel.setContent(treePanelLayout);
        treePanel.setSizeFull();
        treePanel.setStyleName("light-bg");
        treePanelLayout.addComponent(buildButtons());
        treePanelLayout.addComponent(datasourceTree);
        // An expand ratio of 1 lets the tree take all the height left below the button row.
        treePanelLayout.setExpandRatio(datasourceTree, 1f);

        horizontalSplitPanel.setFirstComponent(treePanel);

        propertiesPanel.setListener(new PropertiesPanelListener(this));

        horizontalSplitPanel.setSecondComponent(propertiesPanel);

        return horizontalSplitPanel;
    }

    /**
     * Pushes the screen's current top-level datasource list into the registry. refreshTree calls
     * this first so the registry matches the tree it is about to build.
     */
    final void updateDatasources() {
        datasourceRegistry.update(screen.getDatasources());
    }

    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        this.screen = screen;
        // The saved copies come from the datasources as they were at activation. This is the map
        // that commit later passes to prepareDatasources.
        datasourceMap = new TreeMap<>();
        for (Datasource ds : screen.getDatasources()) {
            datasourceMap.put(ds, new Datasource(ds.getTagName()).copyFrom(ds));
        }
        refreshTree(null);
    }

    /**
     * Depth-first and pre-order: each datasource is visited before its children. A null parent
     * starts from the screen's roots. For example, roots A and B, where A has a child A1, are
     * visited as A, A1, B.
     */
    private void visitDatasources(@Nullable Datasource parent, DatasourceVisitor visitor) {
        for (Datasource datasource : parent == null ? screen.getDatasources() : parent.getChildren()) {
            visitor.visit(datasource);
            visitDatasources(datasource, visitor);
        }
    }

    /**
     * Throws away the old container and fills a new one on every call. The datasource to select is
     * matched by identity (==), so an equal copy will not be selected.
     */
    final void refreshTree(@Nullable Datasource selected) {
        updateDatasources();

        final BeanContainer<String, Datasource> container = new BeanContainer<>(Datasource.class);
        // Item ids are taken from each bean's uniqueId property.
        container.setBeanIdProperty("uniqueId");
        // The wrapper adds parent and child relations that BeanContainer lacks. ContainerFiller
        // gets both objects so it can add items and link them.
        final Container.Hierarchical hierarchical = new ContainerHierarchicalWrapper(container);

        visitDatasources(null, new ContainerFiller(this, container, hierarchical));

        datasourceTree.setContainerDataSource(hierarchical);
        // Expanding every root recursively shows the whole hierarchy after each rebuild.
        for (Object id : datasourceTree.rootItemIds()) {
            datasourceTree.expandItemsRecursively(id);
        }

        if (selected != null) {
            for (Object id : container.getItemIds()) {
                if (container.getItem(id).getBean() == selected) {
                    datasourceTree.select(id);
                    break;
                }
            }
        }
    }

    /**
     * Returns false and leaves the screen XML alone when either check fails. The properties panel
     * is committed before the datasources are validated.
     */
    @Override
    public boolean commit(Screen screen) {
        try {
            propertiesPanel.commit();
        } catch (Validator.InvalidValueException e) {
            app.showTrayMessageWithDescription("Validation error", e.getMessage());
            return false;
        }

        // A LinkedHashSet drops repeated messages and keeps them in the order they were found.
        // They are joined with <br/> so each message shows on its own line in the tray message.
        Collection<String> errors = new LinkedHashSet<>();
        visitDatasources(null, new DatasourceValidator(this, errors));
        if (!errors.isEmpty()) {
            String str = Joiner.on("<br/>").join(errors);
            app.showTrayMessageWithDescription("Validation error", str);
            return false;
        }

        // The screen and the datasource map are prepared before toXml serializes the screen into
        // its processed XML.
        xmlWriter.prepareScreen(screen);
        xmlWriter.prepareDatasources(screen, datasourceMap);

        screen.setProcessedXml(xmlWriter.toXml(screen));

        return true;
    }

    /**
     * Nothing is released. The screen and map stay until the next activate replaces them.
     */
    @Override
    public void deactivate() {
    }

    @Override
    public void openingFocus() {
        if (datasourceTree != null) {
            datasourceTree.focus();
            // Selects the first item in the container's order, which is the first datasource
            // ContainerFiller added.
            if (!datasourceTree.getItemIds().isEmpty()) {
                datasourceTree.select(datasourceTree.getItemIds().iterator().next());
            }
        } else {
            super.focus();
        }
    }
}
