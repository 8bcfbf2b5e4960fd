/*
 * Edits one entity view in a split pane: the left side holds a form (entity, name,
 * system-properties and overwrite checks, parent view, view config) above a checkable attribute
 * tree, and the right side shows an editor for the selected attribute. loadView runs doActivate,
 * which builds a ViewPropertyTracker and binds the form fields to a BeanItem over the tracker's
 * merged view. It then fills the combos and builds the tree. Listener classes in the same package
 * read and change the package-visible fields (entity, view, viewConfig, updating, treeModel)
 * directly. validateView checks the fields, copies the form values and the visible tree properties
 * into the target view and hands it to viewService.applyView.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.ui.ed.view.ViewPropertyPanel;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.designer.view.ViewFactory;
import com.telsaria.studio.backend.designer.view.ViewService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exception.ConfigurationException;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.CoreModuleDependencies;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.CheckableTree;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.DebugIdHelper;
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
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ViewPropertiesPanel extends VerticalLayout implements ViewDesignHandler {

    static final List<String> AUDIT_FIELDS = Arrays.asList("createTs", "createdBy", "updateTs", "updatedBy");
    public static final List<String> SYSTEM_FIELDS = Arrays.asList("id", "uuid", "version", "deleteTs", "deletedBy");

    protected static final String FORM_WIDTH = "450px";

    Project metadata;
    Messages messages;
    private ViewFactory backend;
    /**
     * Created in doActivate, so validateView, onTreeChanged and the tree style generator all need
     * a loaded view before they run.
     */
    protected ViewPropertyTracker treeModel;

    private ComboBox entityCombo;
    CheckableTree viewTree;
    TextField nameField;
    CheckBox systemPropertiesCheck;
    CheckBox overwriteCheck;
    private Button toggleSystemButton;
    ComboBox parentCombo;
    ComboBox viewConfigCombo;
    HorizontalSplitPanel splitPanel;

    /**
     * True while doActivate fills the form, so ViewConfigChangeListener does not ask for
     * confirmation on those combo changes; it is reset on both early exits so it does not stay
     * set.
     */
    boolean updating;
    private ViewService viewService;

    /**
     * Whether the tree currently shows system properties; it starts as
     * tracker.hasMissingRequired() and is flipped by the toggle button.
     */
    boolean showSystemProperties;

    /**
     * Holds "Entity.attribute" names of identifier attributes not named "id", such as
     * "Order.code", and is passed to the tracker.
     */
    List<String> idAttributeNames = new ArrayList<>();

    EntityModel entity;
    View view;
    App app;
    /**
     * The config the view had when loaded, read before resolveViewConfig may assign a default, so
     * it can be null; the module change dialog reverts to it or replaces it.
     */
    ViewConfig viewConfig;

    public ViewPropertiesPanel(Project metadata, Messages messages, ViewFactory backend, App app,
                               ViewService viewService) {
        this.metadata = metadata;
        this.messages = messages;
        this.backend = backend;
        this.app = app;
        this.viewService = viewService;

        // MarginInfo takes top, right, bottom, left, so only the left and right sides get a
        // margin.
        setMargin(new MarginInfo(false, true, false, true));
        setSpacing(true);

        splitPanel = new HorizontalSplitPanel();
        addComponent(splitPanel);

        setSizeFull();

        splitPanel.setSizeFull();
        // With reverse set to true the position is measured from the second region, so the
        // right-hand editor area is 320 pixels wide.
        splitPanel.setSplitPosition(320, Unit.PIXELS, true);

        // Two columns by six rows: rows 0 to 4 pair a label with its field, and row 5 holds the
        // tree panel spanning both columns; column 1 takes the extra width.
        GridLayout formLayout = new GridLayout(2, 6);
        formLayout.setMargin(new MarginInfo(true, false, true, false));
        formLayout.setSpacing(true);
        formLayout.setColumnExpandRatio(1, 1);
        formLayout.setWidth(FORM_WIDTH);

        Label label = new Label(messages.getMessage("ViewPropertiesPanel.entity"));
        label.setWidthUndefined();
        formLayout.addComponent(label, 0, 0);
        formLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        entityCombo = new ComboBox();
        entityCombo.setRequired(true);
        entityCombo.setRequiredError("Entity should be specified for the view");
        entityCombo.setWidth(100, Unit.PERCENTAGE);
        entityCombo.setImmediate(true);
        entityCombo.setNullSelectionAllowed(false);
        entityCombo.addValueChangeListener(new EntityChangeListener(this));
        formLayout.addComponent(entityCombo, 1, 0);

        Label nameLabel = new Label(messages.getMessage("ViewPropertiesPanel.name"));
        nameLabel.setWidthUndefined();
        formLayout.addComponent(nameLabel, 0, 1);
        formLayout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);

        nameField = new TextField();
        nameField.setWidth(100, Unit.PERCENTAGE);
        DebugIdHelper.setDebugId(nameField, "VIEW_PAGE_NAME_FIELD");
        nameField.setRequired(true);
        nameField.setRequiredError("View must have a name");
        nameField.addValidator(new ViewNameValidator(this));
        // The pattern allows word characters, dollar signs, dots and hyphens, so "order-view.v2"
        // passes and "my view" fails on the space; because it also matches an empty string, an
        // empty name is caught by setRequired instead.
        nameField.addValidator(new RegexpValidator("[\\w\\d_$\\.-]*", "Not valid view name"));
        nameField.setImmediate(true);
        formLayout.addComponent(nameField, 1, 1);

        HorizontalLayout systemProperties = new HorizontalLayout();
        systemProperties.setSpacing(true);

        systemPropertiesCheck = new CheckBox(messages.getMessage("ViewPropertiesPanel.systemProperties"));
        systemPropertiesCheck.setImmediate(true);
        systemProperties.addComponent(systemPropertiesCheck);

        overwriteCheck = new CheckBox(messages.getMessage("ViewPropertiesPanel.overwrite"));
        overwriteCheck.setImmediate(true);
        overwriteCheck.addValueChangeListener(new ViewInheritanceListener(this));
        systemProperties.addComponent(overwriteCheck);
        formLayout.addComponent(systemProperties, 1, 2);

        label = new Label(messages.getMessage("ViewPropertiesPanel.extends"));
        label.setWidthUndefined();
        formLayout.addComponent(label, 0, 3);
        formLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        parentCombo = new ComboBox();
        parentCombo.setWidth(100, Unit.PERCENTAGE);
        parentCombo.setImmediate(true);
        parentCombo.addValueChangeListener(new ParentNameChangeListener(this));
        parentCombo.addValueChangeListener(new ViewInheritanceListener(this));
        formLayout.addComponent(parentCombo, 1, 3);

        label = new Label(messages.getMessage("ViewPropertiesPanel.viewConfig"));
        label.setWidthUndefined();
        formLayout.addComponent(label, 0, 4);
        formLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        viewConfigCombo = new ComboBox();
        viewConfigCombo.setWidth(100, Unit.PERCENTAGE);
        viewConfigCombo.setImmediate(true);
        viewConfigCombo.setNullSelectionAllowed(false);
        viewConfigCombo.addValueChangeListener(new ViewConfigChangeListener(this));
        formLayout.addComponent(viewConfigCombo, 1, 4);

        // The tree panel holds the caption row with its buttons above the checkable attribute
        // tree.
        StudioPanel treePanel = new StudioPanel();
        treePanel.addStyleName("checkable-tree-panel");
        treePanel.setSizeFull();
        treePanel.getComponentContainer().setStyleName("dark");

        HorizontalLayout treeCaption = createTreeCaptionLayout();
        treePanel.addComponent(treeCaption);

        viewTree = new CheckableTree();
        viewTree.setSizeFull();
        DebugIdHelper.setDebugId(viewTree, "VIEW_PAGE_TREE");
        viewTree.setImmediate(true);
        treePanel.addComponent(viewTree);

        formLayout.addComponent(treePanel, 0, 5, 1, 5);

        splitPanel.setFirstComponent(formLayout);

    }

    /**
     * The caption label takes all spare width, which pushes the expand, collapse and toggle
     * buttons to the right. The intersection casts on the lambdas make the listeners serializable,
     * as Vaadin keeps components and their listeners in a serializable session. toggleSystemButton
     * is kept in a field because setFieldsEnabled and updateToggleButton change it later.
     */
    private HorizontalLayout createTreeCaptionLayout() {
        HorizontalLayout treeCaptionLayout = new HorizontalLayout();
        treeCaptionLayout.addStyleName("tree-caption-layout");
        treeCaptionLayout.setWidth("100%");

        Label treeCaption = new Label();
        treeCaption.setValue(messages.getMessage("ViewPropertiesPanel.attributes"));
        treeCaptionLayout.addComponent(treeCaption);
        treeCaptionLayout.setExpandRatio(treeCaption, 1f);
        treeCaptionLayout.setComponentAlignment(treeCaption, Alignment.MIDDLE_LEFT);

        Button expandButton = new StudioButton(FontAwesome.EXPAND);
        expandButton.addStyleName("borderless");
        expandButton.setDescription(messages.getMessage("ViewPropertiesPanel.expandAll"));
        // getItemIds covers every node, not only roots, so nested nodes expand too.
        expandButton.addClickListener((Button.ClickListener & Serializable) event ->
                viewTree.getItemIds().forEach(itemId -> viewTree.expandItem(itemId))
        );
        treeCaptionLayout.addComponent(expandButton);
        treeCaptionLayout.setComponentAlignment(expandButton, Alignment.MIDDLE_RIGHT);

        Button collapseButton = new StudioButton(FontAwesome.COMPRESS);
        collapseButton.addStyleName("borderless");
        collapseButton.setDescription(messages.getMessage("ViewPropertiesPanel.collapseAll"));
        collapseButton.addClickListener((Button.ClickListener & Serializable) event ->
                viewTree.getItemIds().forEach(itemId -> viewTree.collapseItem(itemId))
        );
        treeCaptionLayout.addComponent(collapseButton);
        treeCaptionLayout.setComponentAlignment(collapseButton, Alignment.MIDDLE_RIGHT);

        toggleSystemButton = new StudioButton();
        toggleSystemButton.setIcon(FontAwesome.TOGGLE_OFF);
        toggleSystemButton.addStyleName("borderless");
        toggleSystemButton.addClickListener((Button.ClickListener & Serializable) e -> toggleSystemProperties());
        treeCaptionLayout.addComponent(toggleSystemButton);
        treeCaptionLayout.setComponentAlignment(toggleSystemButton, Alignment.MIDDLE_RIGHT);

        return treeCaptionLayout;
    }

    /**
     * Returns the result of doActivate when the view has an entity. With no entity it shows only
     * the name, disables the other fields, focuses the entity combo and returns true. The entity
     * combo is editable only when allowEntitySelect is true.
     */
    @Override
    public boolean loadView(View view, boolean allowEntitySelect) {
        entity = view.getEntity();
        this.view = view;

        fillEntities(allowEntitySelect);

        if (entity != null) {
            return doActivate();
        } else {
            nameField.setValue(view.getName());
            setFieldsEnabled(false);
            entityCombo.focus();
            return true;
        }
    }

    /**
     * Fills every control for the current view and returns false when its entity cannot be
     * selected in the entity combo. Steps depend on each other: tracker before the BeanItem,
     * config items before resolving the config, the tree before anything calls refreshTree.
     */
    final boolean doActivate() {
        updating = true;

        entityCombo.setValue(view.getEntity());

        // A null combo value after selecting the view's entity means the panel cannot edit it. The
        // notification names the entity by its name, or by its class name when the name is empty.
        if (entityCombo.getValue() == null) {
            String name = Strings.isNullOrEmpty(entity.getName()) ? entity.getClassName() : entity.getName();
            app.showTrayNotification(messages.format("ViewPropertiesPanel.invalidEntity", new Object[]{name}));
            updating = false;
            return false;
        }

        this.viewConfig = view.getViewConfig();

        collectIdAttributes();

        // Needs idAttributeNames, so collectIdAttributes has to run first.
        this.treeModel = new ViewPropertyTracker(this.view, this.backend, idAttributeNames);

        // When required properties are missing, system properties are shown from the start so the
        // user can see them.
        this.showSystemProperties = this.treeModel.hasMissingRequired();
        updateToggleButton();

        // The form fields bound below read and write the merged view's name, systemProperties,
        // overwrite, viewConfig and parentName bean properties.
        BeanItem<View> viewItem = new BeanItem<>(this.treeModel.getMergedView());

        parentCombo.removeAllItems();
        // The loop variable hides the view field; this.view is the view being edited. The current
        // parent name is always offered. Any other view is offered unless it is the edited view
        // itself or one that already extends it. With this view A, view B extending A and view C,
        // the choices are C plus A's current parent.
        for (View view : this.view.getEntity().getViews()) {
            if (view.getName().equals(this.view.getParentName())) {
                parentCombo.addItem(this.view.getParentName());
            } else if (!view.equals(this.view) && !this.view.getName().equals(view.getParentName())) {
                parentCombo.addItem(view.getName());
            }
        }

        // When the entity replaces a parent entity, the parent's views are also offered, except
        // _minimal and _local.
        if (this.entity.getParent() != null && this.entity.isReplaceParent()) {
            for (View view : this.entity.getParent().getViews()) {
                if (!"_minimal".equals(view.getName()) && !"_local".equals(view.getName())) {
                    parentCombo.addItem(view.getName());
                }
            }
        }

        nameField.setPropertyDataSource(viewItem.getItemProperty("name"));
        systemPropertiesCheck.setPropertyDataSource(viewItem.getItemProperty("systemProperties"));
        // The value is set after binding, so it is written into the merged view. A parent that
        // includes system properties then locks the checkbox on.
        systemPropertiesCheck.setValue(view.isSystemPropertiesEx());
        updateSystemPropertiesState(view.getParent());

        overwriteCheck.setPropertyDataSource(viewItem.getItemProperty("overwrite"));

        // Config items must be in the combo before resolveViewConfig, which checks containsId for
        // an inherited config.
        fillViewConfigs();

        viewConfigCombo.setPropertyDataSource(viewItem.getItemProperty("viewConfig"));
        ViewConfig viewsXml;
        // On failure the flag is cleared before rethrowing, so later combo changes are not taken
        // for part of a load.
        try {
            viewsXml = resolveViewConfig(null);
        } catch (RuntimeException e) {
            updating = false;
            throw e;
        }
        viewConfigCombo.setValue(viewsXml);

        // updating is still true at this point, so the config change made just above prompted no
        // dialog.
        parentCombo.setPropertyDataSource(viewItem.getItemProperty("parentName"));

        setupTree();

        focusNameField();

        // The listener is added only after setupTree, because refreshTree casts the tree's data
        // source to PropertyTreeContainer. That container exists only once setupTree has run, so
        // the earlier setValue on this checkbox could not trigger a refresh.
        systemPropertiesCheck.addValueChangeListener(
                (Property.ValueChangeListener & Serializable)
                        valueChangeEvent -> refreshTree());

        refreshTree();

        updating = false;

        return true;
    }

    /**
     * The name field and entity combo are left out, so both stay usable while no entity is chosen.
     */
    void setFieldsEnabled(boolean enabled) {
        systemPropertiesCheck.setEnabled(enabled);
        overwriteCheck.setEnabled(enabled);
        parentCombo.setEnabled(enabled);
        viewConfigCombo.setEnabled(enabled);
        viewTree.setEnabled(enabled);
        toggleSystemButton.setEnabled(enabled);
    }

    /**
     * Scans every project entity and records its identifier attributes, skipping any attribute
     * named exactly "id"; entity "Order" with identifier "code" adds "Order.code". The loop
     * variable hides the entity field.
     */
    private void collectIdAttributes() {
        for (EntityModel entity : metadata.getEntities()) {
            for (Attribute attribute : entity.getAllAttributes()) {
                if (!attribute.isId() || attribute.getName().equals("id"))
                    continue;

                idAttributeNames.add(entity.getName() + "." + attribute.getName());
            }
        }
    }

    /**
     * Focuses the name field only when FormHelper reports it editable.
     */
    private void focusNameField() {
        if (nameField != null && FormHelper.isEditable(nameField)) {
            nameField.focus();
        }
    }

    /**
     * A view extending a non-built-in view takes its view config from the parent;
     * otherwise the config must be chosen, defaulting to views.xml of the core module.
     */
    ViewConfig resolveViewConfig(View parentView) {
        // A null argument means the edited view's own stored parent is used.
        View parent;
        if (parentView == null) {
            parent = view.getParent();
        } else {
            parent = parentView;
        }

        // With no parent, or a built-in one, the combo becomes required and editable. A view with
        // no config gets the core module config whose file is named views.xml. The loop does not
        // stop early, so the last match in iteration order wins. With no match it falls back to
        // the set's first config, which is also written into the view. With {screens.xml,
        // views.xml} the result is views.xml, with {screens.xml} it is screens.xml, and an empty
        // set throws ConfigurationException.
        if (parent == null || "_minimal".equals(parent.getName()) || "_local".equals(parent.getName())) {
            viewConfigCombo.setRequired(true);
            viewConfigCombo.setRequiredError("Field required");
            viewConfigCombo.setEnabled(true);

            if (view.getViewConfig() == null) {
                Module coreModule = metadata.getModule(CoreModuleDependencies.class);
                Set<ViewConfig> viewConfigForProjectModule = coreModule.getViewConfigForProjectModule();
                if (!viewConfigForProjectModule.isEmpty()) {
                    ViewConfig viewsXml = null;
                    for (ViewConfig viewConfig : viewConfigForProjectModule) {
                        if (viewConfig.getRealPath().getFileName().toString().equals("views.xml")) {
                            viewsXml = viewConfig;
                        }
                    }
                    if (viewsXml == null) {
                        viewsXml = viewConfigForProjectModule.iterator().next();
                    }
                    view.setViewConfig(viewsXml);
                    return viewsXml;
                } else {
                    throw new ConfigurationException("Cannot find views.xml in '" + coreModule.getName() + "' module");
                }
            }
        } else {
            // An inherited config locks the combo. The parent's config is used when the combo
            // offers it, otherwise the view's own config, which may be null. A parent with no
            // config falls through to the checks below.
            viewConfigCombo.setRequired(false);
            viewConfigCombo.setEnabled(false);
            ViewConfig viewConfig = parent.getViewConfig();
            if (viewConfig != null) {
                if (viewConfigCombo.containsId(viewConfig)) {
                    return viewConfig;
                } else {
                    return view.getViewConfig();
                }
            }
        }

        // This is reached for a required config the view already has, or for a parent without a
        // config; with no config at all it throws.
        if (view.getViewConfig() != null) {
            return view.getViewConfig();
        }

        throw new IllegalStateException("Can not find viewConfig for view.");
    }

    /**
     * Each module's configs are sorted by their string form separately and appended, so the combo
     * lists them grouped in module order; null modules are skipped.
     */
    private void fillViewConfigs() {
        for (Module module : metadata.getModules()) {
            if (module == null) {
                continue;
            }

            Set<ViewConfig> viewConfigForProjectModule = module.getViewConfigForProjectModule();
            ArrayList<ViewConfig> list =
                    new ArrayList<>(viewConfigForProjectModule);
            list.sort(new ViewConfigComparator(this));
            viewConfigCombo.addItems(list);
        }
    }

    /**
     * Takes project entities and each addon's entities, keeping only those that are not mapped
     * superclasses and are either persistent or embeddable.
     */
    private void fillEntities(boolean allowSelect) {
        entityCombo.setEnabled(allowSelect);
        List<EntityModel> entityList = new ArrayList<>();
        metadata.getEntities().stream()
                .filter(entity -> !entity.isMappedSuperclass() && (entity.isPersistentEntity() || entity.isEmbeddable()))
                .forEach(entityList::add);
        metadata.getAddons().forEach(addon ->
            addon.getEntities(metadata).stream()
                    .filter(entity -> !entity.isMappedSuperclass() && (entity.isPersistentEntity() || entity.isEmbeddable()))
                    .forEach(entityList::add)
        );
        entityCombo.addItems(entityList);
    }

    /**
     * A parent that includes system properties forces the checkbox on and locks it. Otherwise the
     * checkbox is unlocked but keeps its current value. A null parent counts as not including
     * them.
     */
    final void updateSystemPropertiesState(View parent) {
        if (parent != null && parent.isSystemPropertiesEx()) {
            systemPropertiesCheck.setValue(true);
            systemPropertiesCheck.setEnabled(false);
        } else {
            systemPropertiesCheck.setEnabled(true);
        }
    }

    /**
     * validateFields stops at the first invalid field, checking entity, then view config, then
     * name. The message is shown as a tray notification and the method returns false without
     * changing targetView. When the checks pass, form values and the tracker's visible properties
     * go into targetView before applyView.
     */
    @Override
    public boolean validateView(View targetView) {
        try {
            validateFields();
        } catch (Validator.InvalidValueException e) {
            app.showTrayNotificationWithDescription("Validation error", e.getMessage());
            return false;
        }

        ViewConfig viewConfig = (ViewConfig) viewConfigCombo.getValue();

        List<View.Property> visibleProperties = treeModel.getVisibleProperties();
        targetView.setProperties(new ArrayList<>(visibleProperties));
        targetView.setEntity((EntityModel) entityCombo.getValue());
        targetView.setName((String) nameField.getValue());
        // A disabled checkbox, whether locked by the parent or by setFieldsEnabled, stores false
        // whatever it shows.
        boolean isSystem = systemPropertiesCheck.isEnabled() ? (Boolean) systemPropertiesCheck.getValue() : false;
        targetView.setSystemProperties(isSystem);
        targetView.setOverwrite((Boolean) overwriteCheck.getValue());
        targetView.setParentName((String) parentCombo.getValue());
        targetView.setViewConfig(viewConfig);

        // applyView gets the entity field set by loadView, while targetView gets the entity picked
        // in the combo.
        viewService.applyView(targetView, entity);

        return true;
    }

    private void validateFields() {
        entityCombo.validate();
        viewConfigCombo.validate();
        nameField.validate();
    }

    @Override
    public void clearEditor() {
    }

    /**
     * The tracker is updated first; then, if a node is selected, its children are reloaded from
     * it, and the node is expanded and repainted. With no selection only the tracker changes.
     */
    public void onTreeChanged(View.Property property, View modelView, View refreshedView) {
        treeModel.updateView(property, modelView, refreshedView);
        PropertyNode selectedPropertyNode = (PropertyNode) viewTree.getValue();
        if (selectedPropertyNode != null) {
            selectedPropertyNode.reloadChildren();
            viewTree.expandItem(selectedPropertyNode);
            viewTree.markAsDirty();
        }
    }

    private void setupTree() {
        PropertyTreeContainer container = new PropertyTreeContainer(this, treeModel.getMergedView());
        viewTree.setContainerDataSource(container);

        // expand the whole tree only when few root nodes have children
        if (viewTree.rootItemIds().stream().filter(obj -> viewTree.hasChildren(obj)).count() <= 5) {
            for (Object item : viewTree.getItemIds()) {
                viewTree.expandItem(item);
            }
        }

        viewTree.setImmediate(true);
        // The toggle handler, selection listener and style generator all work through the same
        // panel and its tracker.
        viewTree.addToggleHandler(new PropertyToggleHandler(this));
        viewTree.addValueChangeListener(new PropertySelectionListener(this));

        ViewTreeStyleGenerator treeStyles = new ViewTreeStyleGenerator(this);
        viewTree.setItemStyleGenerator(treeStyles);

        markAsDirty();
    }

    /**
     * Each call builds a new ViewPropertyPanel for the property and replaces the right side of the
     * split pane.
     */
    void showAttributeEditor(View.Property viewProperty) {
        ViewPropertyPanel viewPropertyPanel = new ViewPropertyPanel(metadata, messages, viewProperty, this, backend);
        splitPanel.setSecondComponent(viewPropertyPanel);
    }

    public App getApp() {
        return app;
    }

    /**
     * Special properties are removed from the container only when switching from shown to hidden.
     * Switching to shown relies on refreshTree alone. The flag is flipped before refreshTree so
     * the refresh sees the new state.
     */
    private void toggleSystemProperties() {
        if (showSystemProperties) {
            PropertyTreeContainer currentContainer = (PropertyTreeContainer) viewTree.getContainerDataSource();
            currentContainer.removeSpecialProperties();
        }

        showSystemProperties = !showSystemProperties;
        refreshTree();
        viewTree.markAsDirty();
        updateToggleButton();
    }

    /**
     * The icon shows the current state, while the tooltip names the action a click will take.
     */
    private void updateToggleButton() {
        toggleSystemButton.setIcon(showSystemProperties ? FontAwesome.TOGGLE_ON : FontAwesome.TOGGLE_OFF);
        toggleSystemButton.setDescription(
                showSystemProperties ?
                messages.getMessage("ViewPropertiesPanel.hideSystemProps") :
                messages.getMessage("ViewPropertiesPanel.showSystemProps")
        );
    }

    /**
     * Reapplies the root selection on the tree's container; it casts the data source to
     * PropertyTreeContainer, so it must run after setupTree.
     */
    private void refreshTree() {
        ((PropertyTreeContainer)viewTree.getContainerDataSource()).applyRootSelection();
    }
}
