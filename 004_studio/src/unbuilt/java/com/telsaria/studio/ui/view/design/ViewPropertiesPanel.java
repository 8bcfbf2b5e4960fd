/*
 * Builds the view designer's properties pane. A form for name, system properties, overwrite,
 * parent and view config sits above a checkable tree of properties, and a details panel goes on
 * the right side of a split panel. setEditedView must run before isValid or onPropertyChanged,
 * because it creates the property state they use and binds the form to that state's merged view.
 * The listener classes get this panel and read or change its package-level fields directly, so
 * those fields are their shared state. isValid copies the edited values onto a target descriptor
 * and saves it.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.backend.model.view.MetaDataProvider;
import com.telsaria.studio.backend.model.view.ViewSaver;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exception.PropertyValueException;
import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.common.model.CoreDependencies;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.ui.CheckableTree;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ComponentIds;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Validator.InvalidValueException;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ViewPropertiesPanel extends VerticalLayout implements ViewDesignListener {

    protected static final String PANEL_WIDTH = "450px";

    Project project;
    Messages messages;
    private MetaDataProvider dataStore;
    private ViewSaver viewSaver;

    /**
     * Replaced on each setEditedView; the listeners read it to decide tree styles, toggles and
     * which details to show.
     */
    ViewPropertyTree propertyState;
    CheckableTree propertyTree;

    /* Attributes */
    TextField nameField;
    private CheckBox systemPropertiesCheckBox;
    private CheckBox overwriteCheckBox;
    private ComboBox parentCombo;
    ComboBox viewConfigCombo;

    /**
     * The left side holds the form and tree; showPropertyDetails fills the right side, and the
     * tree listeners clear it.
     */
    HorizontalSplitPanel splitPanel;

    /* Context */
    Entity entity;
    ViewDescriptor view;

    App app;

    /* State */
    boolean updating;

    /**
     * The config the user last confirmed. ViewConfigChangeListener compares new choices against
     * it, and ModuleChangeCallback either updates it or restores the combo to it.
     */
    ViewConfig viewConfig;

    public ViewPropertiesPanel(Project project, Messages messages, MetaDataProvider dataStore, App app,
                               ViewSaver viewSaver) {
        this.project = project;
        this.messages = messages;
        this.dataStore = dataStore;
        this.app = app;
        this.viewSaver = viewSaver;
        setMargin(new MarginInfo(false, true, false, true));
        setSpacing(true);

        splitPanel = new HorizontalSplitPanel();
        addComponent(splitPanel);

        setSizeFull();
        splitPanel.setSizeFull();
        // With reverse set to true, the 320 pixels are measured from the right edge, so the
        // details side keeps a fixed width while the form side takes the rest.
        splitPanel.setSplitPosition(320, Unit.PIXELS, true);

        // Two columns by five rows: name, checkboxes, parent and view config, then the tree
        // spanning both columns in the last row.
        GridLayout propertiesLayout = new GridLayout(2, 5);
        propertiesLayout.setMargin(new MarginInfo(true, false, true, false));
        propertiesLayout.setSpacing(true);
        propertiesLayout.setColumnExpandRatio(1, 1);
        propertiesLayout.setWidth(PANEL_WIDTH);

        Label nameLabel = new Label(messages.getMessage("ViewPropertiesPanel.name"));
        nameLabel.setWidthUndefined();
        propertiesLayout.addComponent(nameLabel, 0, 0);
        propertiesLayout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);

        nameField = new TextField();
        nameField.setWidth(100, Unit.PERCENTAGE);
        ComponentIds.setComponentId(nameField, "VIEW_PAGE_NAME_FIELD");
        nameField.setRequired(true);
        nameField.setRequiredError("View must have a name");
        nameField.addValidator(new ViewNameValidator(this));
        // The pattern has to match the whole value and allows letters, digits, underscore, dollar,
        // dot and hyphen. For example, "order.edit-v2" passes and "order edit" fails on the space.
        // An empty value matches, but setRequired already rejects it.
        nameField.addValidator(new RegexpValidator("[\\w\\d_$\\.-]*", "Not valid view name"));
        nameField.setImmediate(true);
        propertiesLayout.addComponent(nameField, 1, 0);

        HorizontalLayout propertiesCheckBoxLayout = new HorizontalLayout();
        propertiesCheckBoxLayout.setSpacing(true);
        propertiesLayout.addComponent(propertiesCheckBoxLayout, 1, 1);

        systemPropertiesCheckBox = new CheckBox(messages.getMessage("ViewPropertiesPanel.systemProperties"));
        systemPropertiesCheckBox.setImmediate(true);
        propertiesCheckBoxLayout.addComponent(systemPropertiesCheckBox);

        overwriteCheckBox = new CheckBox(messages.getMessage("ViewPropertiesPanel.overwrite"));
        overwriteCheckBox.setImmediate(true);
        propertiesCheckBoxLayout.addComponent(overwriteCheckBox);


        Label parentLabel = new Label(messages.getMessage("ViewPropertiesPanel.extends"));
        parentLabel.setWidthUndefined();
        propertiesLayout.addComponent(parentLabel, 0, 2);
        propertiesLayout.setComponentAlignment(parentLabel, Alignment.MIDDLE_LEFT);

        parentCombo = new ComboBox();
        parentCombo.setWidth(100, Unit.PERCENTAGE);
        parentCombo.setImmediate(true);
        // A parent change rebuilds the tree and resolves the view config again through
        // ParentNameChangeListener.
        parentCombo.addValueChangeListener(new ParentNameChangeListener(this));
        propertiesLayout.addComponent(parentCombo, 1, 2);

        Label viewConfigLabel = new Label(messages.getMessage("ViewPropertiesPanel.viewConfig"));
        viewConfigLabel.setWidthUndefined();
        propertiesLayout.addComponent(viewConfigLabel, 0, 3);
        propertiesLayout.setComponentAlignment(viewConfigLabel, Alignment.MIDDLE_LEFT);

        viewConfigCombo = new ComboBox();
        viewConfigCombo.setWidth(100, Unit.PERCENTAGE);
        viewConfigCombo.setImmediate(true);
        // With null selection off, the user cannot clear the chosen config.
        viewConfigCombo.setNullSelectionAllowed(false);
        viewConfigCombo.addValueChangeListener(new ViewConfigChangeListener(this));
        propertiesLayout.addComponent(viewConfigCombo, 1, 3);

        StudioPanel treePanel = new StudioPanel();
        treePanel.addStyleName("checkable-tree-panel");
        treePanel.setSizeFull();
        treePanel.getComponentContainer().setStyleName("dark");
        treePanel.addComponent(createTreeCaptionLayout());

        propertyTree = new CheckableTree();
        propertyTree.setSizeFull();
        ComponentIds.setComponentId(propertyTree, "VIEW_PAGE_TREE");
        propertyTree.setImmediate(true);
        treePanel.addComponent(propertyTree);
        propertiesLayout.addComponent(treePanel, 0, 4, 1, 4);
        splitPanel.setFirstComponent(propertiesLayout);
    }

    private HorizontalLayout createTreeCaptionLayout() {
        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.addStyleName("tree-caption-layout");
        captionLayout.setWidth("100%");

        Label label = new Label();
        label.setValue(messages.getMessage("ViewPropertiesPanel.attributes"));
        captionLayout.addComponent(label);
        captionLayout.setExpandRatio(label, 1);
        captionLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        Button expandAllButton = new StudioButton(FontAwesome.EXPAND);
        expandAllButton.addStyleName("borderless");
        expandAllButton.setDescription(messages.getMessage("ViewPropertiesPanel.expandAll"));
        // The lambda is made Serializable so it can be stored with the serializable Vaadin
        // component. It expands each id the container reports, which covers every node reachable
        // from the roots.
        expandAllButton.addClickListener((Button.ClickListener & Serializable) event ->
                propertyTree.getItemIds().forEach(propertyTree::expandItem));
        captionLayout.addComponent(expandAllButton);
        captionLayout.setComponentAlignment(expandAllButton, Alignment.MIDDLE_RIGHT);

        Button collapseAllButton = new StudioButton(FontAwesome.COMPRESS);
        collapseAllButton.addStyleName("borderless");
        collapseAllButton.setDescription(messages.getMessage("ViewPropertiesPanel.collapseAll"));
        collapseAllButton.addClickListener((Button.ClickListener & Serializable) event ->
                propertyTree.getItemIds().forEach(propertyTree::collapseItem)
        );
        captionLayout.addComponent(collapseAllButton);
        captionLayout.setComponentAlignment(collapseAllButton, Alignment.MIDDLE_RIGHT);

        return captionLayout;
    }

    @Override
    public void setEditedView(ViewDescriptor view) {
        // The updating flag stays true until the end, so programmatic value changes below, above
        // all on the view config combo, do not open the module-change dialog.
        updating = true;
        entity = view.getEntity();
        this.view = view;
        viewConfig = view.getViewConfig();

        // A new property state for each edited view; the form fields below are bound to properties
        // of its merged view, so field edits land in that object.
        propertyState = new ViewPropertyTree(view, dataStore);

        BeanItem<ViewDescriptor> bvi = new BeanItem<>(propertyState.getMergedView());

        // Offers the current parent and every other view of the entity, except the edited view and
        // any view whose parent name is the edited view's name. This keeps a view from picking a
        // view that extends it.
        for (ViewDescriptor item : view.getEntity().getViews()) {
            if (item.getName().equals(view.getParentName())) {
                parentCombo.addItem(view.getParentName());
            } else if (!item.equals(view) && !view.getName().equals(item.getParentName())) {
                parentCombo.addItem(item.getName());
            }
        }

        // Views of the parent entity are offered only when this entity replaces its parent, and
        // _minimal and _local are left out of that list.
        if (entity.getParent() != null && entity.isReplaceParent()) {
            for (ViewDescriptor item : entity.getParent().getViews()) {
                if (!"_minimal".equals(item.getName()) && !"_local".equals(item.getName())) {
                    parentCombo.addItem(item.getName());
                }
            }
        }

        nameField.setPropertyDataSource(bvi.getItemProperty("name"));
        systemPropertiesCheckBox.setPropertyDataSource(bvi.getItemProperty("systemProperties"));
        // Set after binding, so the bound property receives the view's effective flag.
        // updateSystemPropertiesState then forces the box on and disables it when the parent has
        // the flag.
        systemPropertiesCheckBox.setValue(view.isSystemPropertiesEx());
        updateSystemPropertiesState(view.getParent());
        overwriteCheckBox.setPropertyDataSource(bvi.getItemProperty("overwrite"));
        // The combo must hold its items before its value is set, and resolveViewConfig checks
        // containsId against those items.
        fillViewConfigs();
        viewConfigCombo.setPropertyDataSource(bvi.getItemProperty("viewConfig"));
        // Passing null makes resolveViewConfig use the view's own parent.
        viewConfigCombo.setValue(resolveViewConfig(null));
        parentCombo.setPropertyDataSource(bvi.getItemProperty("parentName"));

        fillTree();

        focusNameField();
        updating = false;
    }

    private void focusNameField() {
        if (nameField != null && FormHelper.isEditable((Field) nameField)) {
            nameField.focus();
        }
    }

    /**
     * Picks the view config for the view, using the given parent or, when that is null, the view's
     * own parent, and sets whether the combo is required and enabled. Without a real parent (none,
     * _minimal or _local), the combo is enabled and required, and a view with no config gets one
     * from the module's configs; that choice is stored on the view. With a real parent, the combo
     * is disabled and the parent's config is preferred. It throws when no config can be found.
     */
    final ViewConfig resolveViewConfig(ViewDescriptor parentView) {
        ViewDescriptor parent = (parentView == null ? view.getParent() : parentView);
        if (parent == null || "_minimal".equals(parent.getName()) || "_local".equals(parent.getName())) {
            viewConfigCombo.setRequired(true);
            viewConfigCombo.setRequiredError("Field required");
            viewConfigCombo.setEnabled(true);

            if (view.getViewConfig() == null) {
                Module source;
                // Projects in the base group take their configs from CoreDependencies, and others
                // take them from BeanSource.
                if (ProjectGroups.isBaseProjectsGroup(project.getBaseProjectsGroup())) {
                    source = project.getBean(CoreDependencies.class);
                } else {
                    source = project.getBean(BeanSource.class);
                }

                Set<ViewConfig> configs = source.getViewConfigForProjectModule();
                if (configs.isEmpty()) {
                    throw new PropertyValueException("Cannot find views.xml in '" + source.getName() + "' module");
                }
                ViewConfig viewConfig = null;
                // The loop does not stop at a match, so with several files named views.xml the
                // last one in the set's iteration order wins; with none, the first config in that
                // order is used.
                for (ViewConfig vc : configs) {
                    if (vc.getRealPath().getFileName().toString().equals("views.xml")) {
                        viewConfig = vc;
                    }
                }
                if (viewConfig == null) {
                    viewConfig = configs.iterator().next();
                }
                // Stored on the view, so a later call finds view.getViewConfig() set and returns
                // it at the end instead of picking again.
                view.setViewConfig(viewConfig);
                return viewConfig;
            }
        } else {
            viewConfigCombo.setRequired(false);
            viewConfigCombo.setEnabled(false);
            ViewConfig parentViewConfig = parent.getViewConfig();
            if (parentViewConfig != null) {
                // Example: if the parent's config A is listed in the combo, A is returned. If A is
                // not listed, the view's own config is returned when it is set; otherwise control
                // falls through to the end and throws.
                if (viewConfigCombo.containsId(parentViewConfig)) {
                    return parentViewConfig;
                }
                if (view.getViewConfig() != null) {
                    return view.getViewConfig();
                }
            }
        }
        if (view.getViewConfig() != null) {
            return view.getViewConfig();
        } else {
            throw new IllegalStateException("Can not find viewConfig for view.");
        }
    }

    private void fillViewConfigs() {
        // Each non-null module adds its configs sorted by toString, and modules keep project
        // order, so the combo lists configs module by module.
        for (Module module : project.getModules()) {
            if (module != null) {
                Set<ViewConfig> viewConfigs = module.getViewConfigForProjectModule();
                List<ViewConfig> viewConfigList = new ArrayList<>(viewConfigs);
                Collections.sort(viewConfigList, new ViewConfigComparator(this));
                viewConfigCombo.addItems(viewConfigList);
            }
        }
    }

    final void updateSystemPropertiesState(ViewDescriptor parent) {
        // When the parent lacks the flag, the box is enabled again but keeps its current value.
        if (parent != null && parent.isSystemPropertiesEx()) {
            systemPropertiesCheckBox.setValue(true);
            systemPropertiesCheckBox.setEnabled(false);
        } else {
            systemPropertiesCheckBox.setEnabled(true);
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isValid(ViewDescriptor target) {
        // Validation runs before any write, so a failure leaves the target untouched.
        // viewConfigCombo is checked before nameField, so only the first failure is reported.
        try {
            validateFields();
        } catch (InvalidValueException e) {
            app.showTrayMessageWithDescription("Validation error", e.getMessage());
            return false;
        }
        ViewConfig vc = (ViewConfig) viewConfigCombo.getValue();
        List<ViewProperty> properties = propertyState.getVisibleProperties();
        // Copied into a new list, so the target does not hold the property state's own list.
        target.setProperties(new ArrayList<>(properties));
        target.setName(nameField.getValue());
        // A disabled box means the parent supplies system properties, so in that case the target
        // gets false even though the box shows checked.
        target.setSystemProperties(systemPropertiesCheckBox.isEnabled() && systemPropertiesCheckBox.getValue());
        target.setOverwrite(overwriteCheckBox.getValue());
        target.setParentName((String) parentCombo.getValue());
        target.setViewConfig(vc);
        // A true result means the target was both filled and handed to the saver.
        viewSaver.save(target, entity);
        return true;
    }

    private void validateFields() {
        viewConfigCombo.validate();
        nameField.validate();
    }

    public void onPropertyChanged(ViewProperty property, ViewDescriptor oldView, ViewDescriptor newView) {
        propertyState.updateView(property, oldView, newView);

        // Only the currently selected node is rebuilt from the updated property; it is expanded
        // and repainted so its new children show.
        PropertyTreeItem item = (PropertyTreeItem) propertyTree.getValue();
        if (item != null) {
            item.reloadChildren();
            propertyTree.expandItem(item);
            propertyTree.markAsDirty();
        }
    }

    private void fillTree() {
        PropertyTreeContainer container = new PropertyTreeContainer(this, propertyState.getMergedView());
        propertyTree.setContainerDataSource(container);

        // Every node starts expanded.
        for (Object obj : propertyTree.getItemIds()) {
            propertyTree.expandItem(obj);
        }

        propertyTree.setImmediate(true);
        // Checkbox clicks go to PropertyTreeClickListener and selection changes to
        // PropertyTreeSelectionListener; both act on this panel's propertyState and splitPanel.
        propertyTree.addCheckListener(new PropertyTreeClickListener(this));
        propertyTree.addValueChangeListener(new PropertyTreeSelectionListener(this));

        PropertyStyleGenerator styleGenerator = new PropertyStyleGenerator(this);
        propertyTree.setItemStyleGenerator(styleGenerator);

        markAsDirty();
    }

    void showPropertyDetails(ViewProperty property) {
        PropertyDetailPanel details = new PropertyDetailPanel(project, messages, property, this, dataStore);
        // Replaces whatever occupies the right side of the split panel.
        splitPanel.setSecondComponent(details);
    }


}
