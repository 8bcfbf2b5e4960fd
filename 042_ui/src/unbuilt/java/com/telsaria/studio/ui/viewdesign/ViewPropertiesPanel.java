/*
 * Edits one View: a grid of name, flag, parent and config fields sits above a checkable property
 * tree, and the right side of a split panel holds an attribute editor for a clicked class
 * property. setEditedView builds a ViewPropertySelector from the view, binds the fields to a
 * BeanItem over its merged view, fills the parent and config choices and builds the tree. Package
 * helpers such as the click handler and style generator read and change the package-private
 * fields. validateView checks the fields, copies their values and the visible properties onto the
 * given view, and saves it. viewModel stays null until setEditedView runs.
 */
package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.backend.entity.metadata.ColumnMapper;
import com.telsaria.studio.backend.entity.metadata.ConstraintManager;
import com.telsaria.studio.backend.project.ProjectFeatures;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exception.ConfigNotFoundException;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.BaseProjectModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PackageDescriptor;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfigFile;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.ui.CheckableTree;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.server.FontAwesome;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ViewPropertiesPanel extends VerticalLayout implements ViewEditCallback {

    /**
     * Arrays.asList gives fixed-size lists, so adding or removing names throws
     * UnsupportedOperationException.
     */
    static final List<String> auditFieldNames = Arrays.asList("createTs", "createdBy", "updateTs", "updatedBy");
    static final List<String> identityFieldNames = Arrays.asList("id", "uuid", "version", "deleteTs", "deletedBy");

    /**
     * Width of the form grid; its second column takes all the space left after the labels.
     */
    protected static final String PANEL_WIDTH = "450px";

    CheckBox systemPropertiesCheckBox;

    Project project;
    Messages messages;

    /**
     * Handed to the ViewPropertySelector and to each AttributeEditor.
     */
    private ColumnMapper metadataSession;
    /**
     * Tracks which properties are visible or excluded; it is replaced on each setEditedView call
     * and read by the tree helpers.
     */
    ViewPropertySelector viewModel;

    TextField viewNameField;
    private CheckBox overwriteCheckBox;

    private Button toggleButton;
    private ComboBox parentComboBox;
    ComboBox viewConfigComboBox;

    HorizontalSplitPanel splitPanel;
    CheckableTree tree;

    Entity entity;
    View view;
    App app;
    /**
     * Set at the start of setEditedView and cleared at its end.
     */
    boolean initializing;
    /**
     * Config file the view had when setEditedView loaded it.
     */
    ViewConfigFile viewConfig;

    private ConstraintManager viewStorage;

    /**
     * Whether system properties show in the tree; it starts true only when the selector reports a
     * missing system property, and the toggle button flips it.
     */
    boolean showSystemProperties;
    /**
     * "Entity.attribute" paths of id attributes not named "id", shared with the selector.
     */
    List<String> idAttributePaths = new ArrayList<>();

    public ViewPropertiesPanel(Project project, Messages messages, ColumnMapper metadataSession, App app,
                               ConstraintManager viewStorage) {
        this.project = project;
        this.messages = messages;
        this.metadataSession = metadataSession;
        this.app = app;
        this.viewStorage = viewStorage;

        // MarginInfo runs top, right, bottom, left, so only the left and right edges get margins.
        setMargin(new MarginInfo(false, true, false, true));
        setSpacing(true);

        splitPanel = new HorizontalSplitPanel();
        addComponent(splitPanel);
        setSizeFull();

        splitPanel.setSizeFull();
        // With reverse set, the 320 pixels are measured from the right edge, which fixes the width
        // of the attribute editor pane.
        splitPanel.setSplitPosition(320, Unit.PIXELS, true);

        // Two columns and five rows: name, checkboxes, parent, config, and then the tree panel
        // spanning both columns in row 4.
        GridLayout layout = new GridLayout(2, 5);
        layout.setMargin(new MarginInfo(true, false, true, false));
        layout.setSpacing(true);
        layout.setColumnExpandRatio(1, 1);
        layout.setWidth(PANEL_WIDTH);
        Label viewNameLabel = new Label(messages.getMessage("ViewPropertiesPanel.name"));
        viewNameLabel.setWidthUndefined();
        layout.addComponent(viewNameLabel, 0, 0);
        layout.setComponentAlignment(viewNameLabel, Alignment.MIDDLE_LEFT);
        viewNameField = new TextField();
        viewNameField.setWidth(100, Unit.PERCENTAGE);
        ComponentHelper.assignId(viewNameField, "VIEW_PAGE_NAME_FIELD");
        viewNameField.setRequired(true);
        viewNameField.setRequiredError("View must have a name");
        viewNameField.addValidator(new ViewNameValidator(this));
        // The pattern allows letters, digits, underscore, $, dot and hyphen. It also matches an
        // empty value, which the required check rejects. For example, "order-view.v2" passes and
        // "order view" fails on the space.
        viewNameField.addValidator(new RegexpValidator("[\\w\\d_$\\.-]*", "Not valid view name"));
        viewNameField.setImmediate(true);
        layout.addComponent(this.viewNameField, 1, 0);

        HorizontalLayout checkboxesLay = new HorizontalLayout();
        checkboxesLay.setSpacing(true);
        systemPropertiesCheckBox = new CheckBox(messages.getMessage("ViewPropertiesPanel.systemProperties"));
        systemPropertiesCheckBox.setImmediate(true);
        checkboxesLay.addComponent(systemPropertiesCheckBox);
        overwriteCheckBox = new CheckBox(messages.getMessage("ViewPropertiesPanel.overwrite"));
        overwriteCheckBox.setImmediate(true);
        checkboxesLay.addComponent(overwriteCheckBox);
        layout.addComponent(checkboxesLay, 1, 1);

        Label extendsLabel = new Label(messages.getMessage("ViewPropertiesPanel.extends"));
        extendsLabel.setWidthUndefined();
        layout.addComponent(extendsLabel, 0, 2);
        layout.setComponentAlignment(extendsLabel, Alignment.MIDDLE_LEFT);
        this.parentComboBox = new ComboBox();
        this.parentComboBox.setWidth(100, Unit.PERCENTAGE);
        parentComboBox.setImmediate(true);
        // Choosing another parent goes through ParentNameChangeListener, which rebuilds the tree
        // and resets the config choice.
        parentComboBox.addValueChangeListener(new ParentNameChangeListener(this));
        layout.addComponent(this.parentComboBox, 1, 2);

        Label viewConfigLabel = new Label(messages.getMessage("ViewPropertiesPanel.viewConfig"));
        viewConfigLabel.setWidthUndefined();
        layout.addComponent(viewConfigLabel, 0, 3);
        layout.setComponentAlignment(viewConfigLabel, Alignment.MIDDLE_LEFT);
        this.viewConfigComboBox = new ComboBox();
        this.viewConfigComboBox.setWidth(100, Unit.PERCENTAGE);
        viewConfigComboBox.setImmediate(true);
        // Null selection is off, so a chosen config cannot be cleared; each change is checked by
        // ViewConfigChangeListener.
        viewConfigComboBox.setNullSelectionAllowed(false);
        viewConfigComboBox.addValueChangeListener(new ViewConfigChangeListener(this));
        layout.addComponent(viewConfigComboBox, 1, 3);

        StudioPanel treePanel = new StudioPanel();
        treePanel.addStyleName("checkable-tree-panel");
        treePanel.setSizeFull();
        treePanel.getComponentContainer().setStyleName("dark");

        HorizontalLayout btnsLay = createTreeCaptionLayout();
        treePanel.addComponent(btnsLay);

        tree = new CheckableTree();
        tree.setSizeFull();
        ComponentHelper.assignId(tree, "VIEW_PAGE_TREE");
        tree.setImmediate(true);
        treePanel.addComponent(tree);

        layout.addComponent(treePanel, 0, 4, 1, 4);

        // The right pane stays empty until showAttributeEditor fills it.
        splitPanel.setFirstComponent(layout);
    }

    private HorizontalLayout createTreeCaptionLayout() {
        HorizontalLayout btnsLay = new HorizontalLayout();
        btnsLay.addStyleName("tree-caption-layout");
        btnsLay.setWidth("100%");

        Label attributesLbl = new Label();
        attributesLbl.setValue(messages.getMessage("ViewPropertiesPanel.attributes"));
        btnsLay.addComponent(attributesLbl);
        btnsLay.setExpandRatio(attributesLbl, 1);
        btnsLay.setComponentAlignment(attributesLbl, Alignment.MIDDLE_LEFT);

        Button expandBtn = new StudioButton(FontAwesome.EXPAND);
        expandBtn.addStyleName("borderless");
        expandBtn.setDescription(messages.getMessage("ViewPropertiesPanel.expandAll"));
        // The intersection cast makes the lambda Serializable, since Vaadin components are
        // serialized with the session.
        expandBtn.addClickListener((Button.ClickListener & Serializable) event -> tree.getItemIds().forEach(tree::expandItem));
        btnsLay.addComponent(expandBtn);
        btnsLay.setComponentAlignment(expandBtn, Alignment.MIDDLE_RIGHT);

        Button collapseBtn = new StudioButton(FontAwesome.COMPRESS);
        collapseBtn.addStyleName("borderless");
        collapseBtn.setDescription(messages.getMessage("ViewPropertiesPanel.collapseAll"));
        collapseBtn.addClickListener((Button.ClickListener & Serializable) event -> tree.getItemIds().forEach(tree::collapseItem));
        btnsLay.addComponent(collapseBtn);
        btnsLay.setComponentAlignment(collapseBtn, Alignment.MIDDLE_RIGHT);

        toggleButton = new StudioButton();
        toggleButton.addStyleName("borderless");
        // Flips showSystemProperties and refreshes the tree.
        toggleButton.addClickListener((Button.ClickListener & Serializable) event -> toggleSystemProperties());
        btnsLay.addComponent(toggleButton);
        btnsLay.setComponentAlignment(toggleButton, Alignment.MIDDLE_RIGHT);
        return btnsLay;
    }

    /**
     * Loads a view into the panel, and the order matters. The id paths must exist before the
     * selector is built, the config combo must be filled before resolveViewConfig checks it, and
     * refreshTree needs the container that initTree installs.
     */
    @Override
    public void setEditedView(View view) {
        initializing = true;

        this.entity = view.getEntity();
        this.view = view;
        viewConfig = view.getViewConfig();

        collectIdAttributes();

        viewModel = new ViewPropertySelector(view, metadataSession, idAttributePaths);

        showSystemProperties = viewModel.hasMissingSystemProperty();
        updateToggleIcon();

        BeanItem<View> item = new BeanItem<>(viewModel.getMergedView());

        // The current parent is offered when it is a view of this entity. Other views are offered
        // unless they are the edited view or name it as their parent. For example, when editing
        // "a", a view "b" with parent "a" is left out, while "c" with parent "b" stays.
        for (View v : view.getEntity().getViews()) {
            if (v.getName().equals(view.getParentName())) {
                parentComboBox.addItem(view.getParentName());
            } else {
                if (!v.equals(view) && !view.getName().equals(v.getParentName())) {
                    parentComboBox.addItem(v.getName());
                }
            }
        }

        // When the entity replaces its parent entity, that entity's views are offered too, except
        // "_minimal" and "_local".
        if (entity.getParent() != null && entity.isReplaceParent()) {
            for (View v : entity.getParent().getViews()) {
                if (!"_minimal".equals(v.getName()) && !"_local".equals(v.getName())) {
                    parentComboBox.addItem(v.getName());
                }
            }
        }

        // Fields bind to the merged view, not to the edited view; validateView later copies the
        // field values onto the view it is given.
        viewNameField.setPropertyDataSource(item.getItemProperty("name"));

        systemPropertiesCheckBox.setPropertyDataSource(item.getItemProperty("systemProperties"));
        // Set after binding, so the bound property receives the value too;
        // updateSystemPropertiesState may then force it on and lock it.
        systemPropertiesCheckBox.setValue(view.isSystemPropertiesEx());
        updateSystemPropertiesState(view.getParent());

        overwriteCheckBox.setPropertyDataSource(item.getItemProperty("overwrite"));

        fillViewConfigs();

        viewConfigComboBox.setPropertyDataSource(item.getItemProperty("viewConfig"));
        // A null argument makes resolveViewConfig use the view's own parent.
        viewConfigComboBox.setValue(resolveViewConfig(null));

        parentComboBox.setPropertyDataSource(item.getItemProperty("parentName"));

        initTree();
        focusNameField();

        // Added only now, so the setValue above cannot fire it, and because refreshTree casts to
        // the ViewTreeContainer that initTree installed.
        systemPropertiesCheckBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
                refreshTree());
        refreshTree();

        initializing = false;
    }

    /**
     * Collects id attributes across all project entities. For example, entity "Order" with id
     * attribute "code" adds "Order.code", while attributes named "id" are skipped.
     */
    private void collectIdAttributes() {
        for (Entity e : project.getEntities()) {
            //noinspection ConstantConditions
            for (Attribute attribute : e.getAllAttributes()) {
                if (attribute.isId() && !attribute.getName().equals("id")) {
                    idAttributePaths.add(e.getName() + "." + attribute.getName());
                }
            }
        }
    }

    private void focusNameField() {
        // Focuses only when FormHelper reports the field as editable.
        if (viewNameField != null && FormHelper.isEditable((Field) viewNameField)) {
            viewNameField.focus();
        }
    }

    /**
     * Picks the config to show and sets whether the combo is required and enabled. With no parent,
     * or a "_minimal" or "_local" parent, the combo is required and editable. In that case a view
     * without a config is given one from the base-project module if the project has base projects,
     * else from the package descriptor module. With a real parent, the combo is locked and shows
     * the parent's config if the combo holds it, otherwise the view's own. Any case left over
     * falls back to the view's config or throws IllegalStateException.
     */
    final ViewConfigFile resolveViewConfig(View parent) {
        if (parent == null) {
            parent = this.view.getParent();
        }
        if (parent == null || "_minimal".equals(parent.getName()) || "_local".equals(parent.getName())) {
            viewConfigComboBox.setRequired(true);
            viewConfigComboBox.setRequiredError("Field required");
            viewConfigComboBox.setEnabled(true);
            if (this.view.getViewConfig() == null) {
                Module module;
                if (ProjectFeatures.hasBaseProjects(this.project.getBaseProjectsGroup())) {
                    module = this.project.getModule(BaseProjectModule.class);
                } else {
                    module = this.project.getModule(PackageDescriptor.class);
                }
                Set<ViewConfigFile> viewConfigs = module.getViewConfigForProjectModule();
                // An empty set throws before any choice is made, so the iterator below has at
                // least one entry.
                if (viewConfigs.isEmpty()) {
                    throw new ConfigNotFoundException("Cannot find views.xml in '" +
                            module.getName() + "' module");
                }
                // prefer a file named views.xml, otherwise take any config of the module
                ViewConfigFile viewConfig = null;
                // If several files are named views.xml, the one visited last wins.
                for (ViewConfigFile viewConfigFile : viewConfigs) {
                    if (viewConfigFile.getRealPath().getFileName().toString().equals("views.xml")) {
                        viewConfig = viewConfigFile;
                    }
                }
                if (viewConfig == null) {
                    // With no views.xml, the first config the set's iterator returns is used.
                    viewConfig = viewConfigs.iterator().next();
                }
                // The chosen config is stored on the edited view as well as returned.
                this.view.setViewConfig(viewConfig);
                return viewConfig;
            }
        } else {
            viewConfigComboBox.setRequired(false);
            viewConfigComboBox.setEnabled(false);
            if (parent.getViewConfig() != null) {
                // A parent config that the combo does not hold is not shown; the view's own config
                // is returned instead.
                if (viewConfigComboBox.containsId(parent.getViewConfig())) {
                    return parent.getViewConfig();
                } else {
                    return this.view.getViewConfig();
                }
            }
        }

        // Reached when the parent has no config, or when a missing, "_minimal" or "_local" parent
        // meets a view that already has one.
        if (this.view.getViewConfig() != null) {
            return this.view.getViewConfig();
        }
        throw new IllegalStateException("Can not find viewConfig for view.");
    }

    /**
     * Adds configs module by module with each module's files sorted by name, so the list is
     * grouped in module order; null modules are skipped.
     */
    private void fillViewConfigs() {
        for (Module module : project.getModules()) {
            if (module == null) {
                continue;
            }
            Set<ViewConfigFile> viewConfigFiles = module.getViewConfigForProjectModule();
            List<ViewConfigFile> viewConfigFileList = new ArrayList<>(viewConfigFiles);
            Collections.sort(viewConfigFileList, new ViewConfigComparator(this));
            viewConfigComboBox.addItems(viewConfigFileList);
        }
    }

    /**
     * A parent with system properties forces the box checked and locks it; otherwise the box is
     * only unlocked and keeps its current value.
     */
    final void updateSystemPropertiesState(View parent) {
        if (parent != null && parent.isSystemPropertiesEx()) {
            systemPropertiesCheckBox.setValue(true);
            systemPropertiesCheckBox.setEnabled(false);
        } else {
            systemPropertiesCheckBox.setEnabled(true);
        }
    }

    /**
     * Validates the config and name fields; on failure it shows the message and returns false
     * without touching the view. Otherwise it writes the visible properties as a new list, the
     * name, flags, parent name and config onto the given view, saves it with the entity, and
     * returns true.
     */
    @Override
    public boolean validateView(View view) {
        try {
            validateFields();
        } catch (Validator.InvalidValueException e) {
            app.showNotification("Validation error", e.getMessage());
            return false;
        }
        ViewConfigFile viewConfigFile = (ViewConfigFile) viewConfigComboBox.getValue();
        List<ViewProperty> properties = viewModel.getVisibleProperties();
        view.setProperties(new ArrayList<>(properties));

        view.setName((String) viewNameField.getValue());
        // A box locked by a parent with system properties stores false, whatever it shows.
        view.setSystemProperties(systemPropertiesCheckBox.isEnabled() && (Boolean) systemPropertiesCheckBox.getValue());
        view.setOverwrite((Boolean) overwriteCheckBox.getValue());
        view.setParentName((String) parentComboBox.getValue());
        view.setViewConfig(viewConfigFile);
        viewStorage.saveView(view, entity);

        return true;
    }

    private void validateFields() {
        // The config is checked first, so its error is the one shown when both fields fail.
        viewConfigComboBox.validate();
        viewNameField.validate();
    }

    /**
     * Does nothing.
     */
    @Override
    public void reset() {
    }

    /**
     * Updates the selector, then reloads and expands the node currently selected in the tree, not
     * a node looked up from the property; with no selection, only the selector changes.
     */
    public void refreshItem(ViewProperty property, View entView, View parentEntView) {
        viewModel.updateView(property, entView, parentEntView);
        ViewTreeNode node = (ViewTreeNode) tree.getValue();
        if (node != null) {
            node.reloadChildren();
            tree.expandItem(node);
            tree.markAsDirty();
        }
    }

    /**
     * Installs a ViewTreeContainer over the merged view and attaches the click, selection and
     * style handlers. With 3 root nodes that have children the whole tree expands; with 6 it stays
     * collapsed.
     */
    private void initTree() {
        ViewTreeContainer viewTreeContainer = new ViewTreeContainer(this, viewModel.getMergedView());
        tree.setContainerDataSource(viewTreeContainer);
        // expand everything only when few root nodes have children
        if (tree.rootItemIds().stream().filter(tree::hasChildren).count() <= 5) {
            for (Object id : tree.getItemIds()) {
                tree.expandItem(id);
            }
        }
        tree.setImmediate(true);

        // Clicks toggle visibility through TreeItemClickHandler.
        tree.setClickAction(new TreeItemClickHandler(this));

        tree.addValueChangeListener(new TreeValueChangeListener(this));

        TreeItemStyles styles = new TreeItemStyles(this);
        tree.setItemStyleGenerator(styles);

        markAsDirty();
    }

    /**
     * Replaces whatever is in the right pane; TreeItemClickHandler removes it when the property is
     * hidden.
     */
    void showAttributeEditor(ViewProperty viewProperty) {
        AttributeEditor attributeEditor = new AttributeEditor(project, messages, viewProperty, this, metadataSession);
        splitPanel.setSecondComponent(attributeEditor);
    }

    public App getApp() {
        return app;
    }

    /**
     * When system properties are being switched off, the container is reset before the refresh;
     * then the flag flips, the tree refreshes and the icon follows.
     */
    private void toggleSystemProperties() {
        if (showSystemProperties) {
            ((ViewTreeContainer) tree.getContainerDataSource()).reset();
        }
        showSystemProperties = !showSystemProperties;
        refreshTree();
        tree.markAsDirty();
        updateToggleIcon();
    }

    /**
     * The icon shows the current state, and the tooltip names what the next click will do.
     */
    private void updateToggleIcon() {
        toggleButton.setIcon(showSystemProperties ? FontAwesome.TOGGLE_ON : FontAwesome.TOGGLE_OFF);
        toggleButton.setDescription(showSystemProperties ? messages.getMessage("ViewPropertiesPanel.hideSystemProps") :
                messages.getMessage("ViewPropertiesPanel.showSystemProps"));
    }

    private void refreshTree() {
        ((ViewTreeContainer) tree.getContainerDataSource()).refresh();
    }
}
