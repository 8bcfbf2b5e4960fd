/*
 * Drives the view-designer editor for one View: a left-hand form (entity, name, system-property
 * and overwrite flags, parent view, view config) above a checkable tree of the view's properties,
 * and a right-hand ViewPropertyPanel for the selected class-typed property. activate or doActivate
 * builds a ViewBuilder and binds the form fields to its display view. They then fill the tree
 * through ViewPropertiesContainer, which wraps each property in a PropertyNode. Tree checks and
 * parent changes go through the ViewBuilder, and commit validates the form and copies the result
 * into the given View before writing XML. Panel fields such as showSystemProperties,
 * customIdAttributeNames and the activating flag are read directly by the inner container, nodes
 * and listeners.
 */
package com.telsaria.studio.ui.ed.view;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.view.ViewController;
import com.telsaria.studio.backend.ed.view.ViewXmlParser;
import com.telsaria.studio.common.CubaConstants;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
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
import com.telsaria.studio.ui.common.validator.ext.AbstractStringValidatorExt;
import com.telsaria.studio.ui.util.TreeHelper;
import com.telsaria.studio.ui.viewdesign.ViewConfigChangeListener;
import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Properties panel of the view designer. Contains {@link ViewPropertyPanel} and {@link CheckableTree}
 */
public class ViewPropertiesPanel extends VerticalLayout implements ViewDesignPanel {

    /**
     * Optional audit attributes: hiding system properties unchecks them, and clearing the
     * system-properties checkbox re-enables them.
     */
    static final List<String> OPTIONAL_SYSTEM_PROPERTIES = Arrays.asList("createTs", "createdBy", "updateTs", "updatedBy");
    public static final List<String> LOADED_SYSTEM_PROPERTIES = Arrays.asList("id", "uuid", "version", "deleteTs", "deletedBy");

    /**
     * Fixed width of the left-hand form grid.
     */
    protected static final String DEFAULT_WIDTH = "450px";

    /**
     * Style names toggled on the "Sys" button so its look shows whether system property nodes are
     * visible.
     */
    private static final String SYSTEM_PROPS_ON = "system-props-on";
    private static final String SYSTEM_PROPS_OFF = "system-props-off";

    public Project project;
    public Messages msg;
    private ViewController viewController;
    /**
     * Created anew on every doActivate. Holds the checked, disabled and parent state that the tree
     * and commit read.
     */
    public ViewBuilder viewBuilder;
    private ComboBox entitySelect;
    public CheckableTree tree;
    public TextField viewName;
    private CheckBox systemProperties;
    public CheckBox overwrite;
    private Button showSystemPropsBtn;

    public ComboBox extendsSelect;
    public ComboBox viewConfigSelect;
    private HorizontalSplitPanel split;
    public Entity entity;
    public View view;
    public App app;
    /**
     * True only while doActivate runs, so that value listeners ignore values set programmatically.
     */
    public boolean activating;
    /**
     * Config the view had when it was last activated.
     */
    public ViewConfig prevViewConfig;
    private ViewXmlParser viewXmlParser;
    /**
     * Shared with ViewPropertiesContainer: when false, system nodes are filtered out of roots,
     * children and item ids.
     */
    private boolean showSystemProperties;
    /**
     * Entries of the form "EntityName.attributeName" for id attributes not named "id". The same
     * list instance is passed to every PropertyNode to decide whether it is a system node.
     */
    private List<String> customIdAttributeNames = new ArrayList<>();
    /**
     * Hits of the last search in tree order. It is only read while searchActive is true.
     */
    private List<PropertyNode> searchNodes;
    boolean searchActive;

    /**
     * Builds the whole layout once. The form stays empty until activate fills it for a concrete
     * view.
     */
    public ViewPropertiesPanel(Project project, Messages msg, final ViewController viewController, App app,
                               ViewXmlParser viewXmlParser) {
        this.project = project;
        this.msg = msg;
        this.viewController = viewController;
        this.app = app;
        this.viewXmlParser = viewXmlParser;

        setMargin(new MarginInfo(false, true, false, true));
        setSpacing(true);

        split = new HorizontalSplitPanel();
        addComponent(split);
        setSizeFull();
        split.setSizeFull();
        // With the reverse flag the 320 px are measured from the right edge, so the property panel
        // on the right keeps a fixed width and the form side takes the rest.
        split.setSplitPosition(320, Unit.PIXELS, true);

        // Left box (view properties)
        GridLayout viewMainLayout = new GridLayout(2, 6);
        viewMainLayout.setMargin(new MarginInfo(true, false, true, false));
        viewMainLayout.setSpacing(true);
        viewMainLayout.setColumnExpandRatio(1, 1);
        viewMainLayout.setWidth(DEFAULT_WIDTH);
        viewMainLayout.setHeight(100, Unit.PERCENTAGE);
        // Row 5 holds the tree and takes all spare height.
        viewMainLayout.setRowExpandRatio(5, 1.0f);

        Label entitySelectLab = new Label(msg.get("ViewPropertiesPanel.entity"));
        entitySelectLab.setWidthUndefined();
        viewMainLayout.addComponent(entitySelectLab, 0, 0);
        viewMainLayout.setComponentAlignment(entitySelectLab, Alignment.MIDDLE_LEFT);

        entitySelect = new ComboBox();
        entitySelect.setRequired(true);
        entitySelect.setRequiredError("Entity should be specified for the view");
        entitySelect.setWidth(100, Unit.PERCENTAGE);
        entitySelect.setImmediate(true);
        entitySelect.setNullSelectionAllowed(false);
        entitySelect.addValueChangeListener(new EntitySelectChangeListener());
        viewMainLayout.addComponent(entitySelect, 1, 0);

        Label viewNameLab = new Label(msg.get("ViewPropertiesPanel.name"));
        viewNameLab.setWidthUndefined();
        viewMainLayout.addComponent(viewNameLab, 0, 1);
        viewMainLayout.setComponentAlignment(viewNameLab, Alignment.MIDDLE_LEFT);

        viewName = new TextField();
        viewName.setWidth(100, Unit.PERCENTAGE);
        DebugIdHelper.setDebugId(viewName, "VIEW_PAGE_NAME_FIELD");
        viewName.setRequired(true);
        viewName.setRequiredError("View must have a name");
        // All three validators run on every validate call. The regexp must match the whole name,
        // so only letters, digits, underscores, $, dots and hyphens pass.
        viewName.addValidator(new ViewExistValidator());
        viewName.addValidator(new RegexpValidator("[\\w\\d_$\\.-]*", "Not valid view name"));
        viewName.addValidator(new ReservedSystemViewNameValidator());
        viewName.setImmediate(true);
        viewMainLayout.addComponent(viewName, 1, 1);

        HorizontalLayout checkPropertiesLayout = new HorizontalLayout();
        checkPropertiesLayout.setSpacing(true);

        systemProperties = new CheckBox(msg.get("ViewPropertiesPanel.systemProperties"));
        systemProperties.setImmediate(true);
        checkPropertiesLayout.addComponent(systemProperties);

        overwrite = new CheckBox(msg.get("ViewPropertiesPanel.overwrite"));
        overwrite.setImmediate(true);
        // Changing overwrite changes what ViewExistValidator allows, so the name is re-validated.
        overwrite.addValueChangeListener(new ViewInheritanceChangeListener());
        checkPropertiesLayout.addComponent(overwrite);
        viewMainLayout.addComponent(checkPropertiesLayout, 1, 2);

        Label extendsSelectLab = new Label(msg.get("ViewPropertiesPanel.extends"));
        extendsSelectLab.setWidthUndefined();
        viewMainLayout.addComponent(extendsSelectLab, 0, 3);
        viewMainLayout.setComponentAlignment(extendsSelectLab, Alignment.MIDDLE_LEFT);
        extendsSelect = new ComboBox();
        extendsSelect.setWidth(100, Unit.PERCENTAGE);
        extendsSelect.setImmediate(true);
        // Two listeners: one rebuilds the tree for the new parent, the other re-validates the
        // name, whose uniqueness rule depends on the parent.
        extendsSelect.addValueChangeListener(new ExtendsValueChangeListener());
        extendsSelect.addValueChangeListener(new ViewInheritanceChangeListener());
        viewMainLayout.addComponent(extendsSelect, 1, 3);

        Label viewConfigSelectLab = new Label(msg.get("ViewPropertiesPanel.viewConfig"));
        viewConfigSelectLab.setWidthUndefined();
        viewMainLayout.addComponent(viewConfigSelectLab, 0, 4);
        viewMainLayout.setComponentAlignment(viewConfigSelectLab, Alignment.MIDDLE_LEFT);
        viewConfigSelect = new ComboBox();
        viewConfigSelect.setWidth(100, Unit.PERCENTAGE);
        viewConfigSelect.setImmediate(true);
        viewConfigSelect.setNullSelectionAllowed(false);
        viewConfigSelect.addValueChangeListener(new ViewConfigChangeListener(this));
        viewMainLayout.addComponent(viewConfigSelect, 1, 4);
        VerticalLayout treeContainer = new VerticalLayout();
        treeContainer.setSizeFull();
        treeContainer.setStyleName("dark");

        HorizontalLayout treeCaptionLayout = createTreeCaptionLayout();
        treeContainer.addComponent(treeCaptionLayout);

        tree = new CheckableTree();
        tree.setWidth(100, Unit.PERCENTAGE);
        DebugIdHelper.setDebugId(tree, "VIEW_PAGE_TREE");
        tree.setImmediate(true);
        tree.setHtmlContentAllowed(true);
        // Check clicks and selection changes are handled separately: a check changes the
        // ViewBuilder state, while a selection only decides what the right-hand panel shows.
        tree.addListener(new PropertiesTreeItemCheckListener());
        tree.addValueChangeListener(new TreeValueChangeListener());

        StudioPanel treePanel = new StudioPanel();
        treePanel.addComponent(tree);
        treePanel.setSizeFull();
        treePanel.getComponentContainer().setStyleName("dark");
        treeContainer.addComponent(treePanel);
        treeContainer.setExpandRatio(treePanel, 1.0f);

        // The tree container spans both grid columns of the last row.
        viewMainLayout.addComponent(treeContainer, 0, 5, 1, 5);
        split.setFirstComponent(viewMainLayout);
    }

    /**
     * Caption row above the tree: search field and search navigation on the left, then a spacer,
     * then expand, collapse and system-property toggle on the right.
     */
    private HorizontalLayout createTreeCaptionLayout() {
        HorizontalLayout treeCaptionLayout = new HorizontalLayout();
        treeCaptionLayout.setMargin(new MarginInfo(false, false, false, true));
        treeCaptionLayout.addStyleName("tree-caption-layout");
        treeCaptionLayout.setWidth("100%");

        TextField searchField = createSearchField();
        treeCaptionLayout.addComponent(searchField);
        treeCaptionLayout.setComponentAlignment(searchField, Alignment.MIDDLE_RIGHT);

        Button searchUpBtn = new StudioButton(FontAwesome.CHEVRON_UP);
        searchUpBtn.addStyleName("borderless");
        searchUpBtn.addStyleName("narrow-button");
        searchUpBtn.setDescription(msg.get("ViewPropertiesPanel.searchUp"));
        // Search navigation steps through the hits from performSearch. It does nothing while no
        // search is active.
        searchUpBtn.addClickListener((Button.ClickListener & Serializable) event -> selectClosestFound(Direction.UP, false));
        treeCaptionLayout.addComponent(searchUpBtn);
        treeCaptionLayout.setComponentAlignment(searchUpBtn, Alignment.MIDDLE_LEFT);

        Button searchDownBtn = new StudioButton(FontAwesome.CHEVRON_DOWN);
        searchDownBtn.addStyleName("borderless");
        searchDownBtn.addStyleName("narrow-button");
        searchDownBtn.setDescription(msg.get("ViewPropertiesPanel.searchDown"));
        searchDownBtn.addClickListener((Button.ClickListener & Serializable) event -> selectClosestFound(Direction.DOWN, false));
        treeCaptionLayout.addComponent(searchDownBtn);
        treeCaptionLayout.setComponentAlignment(searchDownBtn, Alignment.MIDDLE_LEFT);

        Button searchClearBtn = new StudioButton(FontAwesome.REMOVE);
        searchClearBtn.addStyleName("borderless");
        searchClearBtn.addStyleName("narrow-button");
        searchClearBtn.setDescription(msg.get("ViewPropertiesPanel.searchClear"));
        // performSearch("") clears all highlights and deactivates navigation. The field is then
        // cleared too, because setting its value does not raise a text change event.
        searchClearBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            if (!searchField.isEmpty()) {
                performSearch("");
                searchField.setValue("");
            }
            tree.focus();
        });
        treeCaptionLayout.addComponent(searchClearBtn);
        treeCaptionLayout.setComponentAlignment(searchClearBtn, Alignment.MIDDLE_LEFT);

        // The spacer takes the free width, pushing the remaining buttons to the right edge.
        HorizontalLayout spacer = new HorizontalLayout();
        treeCaptionLayout.addComponent(spacer);
        treeCaptionLayout.setExpandRatio(spacer, 1.0f);

        Button expandAllBtn = new StudioButton(FontAwesome.EXPAND);
        expandAllBtn.addStyleName("borderless");
        expandAllBtn.addStyleName("narrow-button");
        expandAllBtn.setDescription(msg.get("ViewPropertiesPanel.expandAll"));
        // Expands or collapses only the ids the container currently reports, so hidden system
        // nodes are skipped.
        expandAllBtn.addClickListener((Button.ClickListener & Serializable)
                event -> tree.getItemIds().forEach(tree::expandItem));
        treeCaptionLayout.addComponent(expandAllBtn);
        treeCaptionLayout.setComponentAlignment(expandAllBtn, Alignment.MIDDLE_RIGHT);

        Button collapseAllBtn = new StudioButton(FontAwesome.COMPRESS);
        collapseAllBtn.addStyleName("borderless");
        collapseAllBtn.addStyleName("narrow-button");
        collapseAllBtn.setDescription(msg.get("ViewPropertiesPanel.collapseAll"));
        collapseAllBtn.addClickListener((Button.ClickListener & Serializable)
                event -> tree.getItemIds().forEach(tree::collapseItem));
        treeCaptionLayout.addComponent(collapseAllBtn);
        treeCaptionLayout.setComponentAlignment(collapseAllBtn, Alignment.MIDDLE_RIGHT);

        showSystemPropsBtn = new StudioButton();
        showSystemPropsBtn.setCaption("Sys");
        showSystemPropsBtn.addStyleName("borderless");
        showSystemPropsBtn.addStyleName("narrow-button");
        // Starts in the "off" style. doActivate switches it to match the view's checked system
        // properties.
        showSystemPropsBtn.addStyleName(SYSTEM_PROPS_OFF);

        showSystemPropsBtn.addClickListener((Button.ClickListener & Serializable) event -> changeSystemPropertiesVisibility());
        treeCaptionLayout.addComponent(showSystemPropsBtn);
        treeCaptionLayout.setComponentAlignment(showSystemPropsBtn, Alignment.MIDDLE_RIGHT);
        return treeCaptionLayout;
    }

    /**
     * Searches on every text change, so hits update while typing. Enter is bound to
     * SearchShortcutListener for this panel and field.
     */
    private TextField createSearchField() {
        TextField searchField = new TextField();
        searchField.setWidth(150, Unit.PIXELS);
        searchField.setHeight(26, Unit.PIXELS);
        searchField.setIcon(FontAwesome.SEARCH);
        searchField.addStyleName("inline-icon");
        searchField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable)
                event -> performSearch(event.getText()));
        searchField.addShortcutListener(
                new SearchShortcutListener(this, "Select", ShortcutAction.KeyCode.ENTER, new int[]{}, searchField)
        );
        return searchField;
    }

    /**
     * Highlights every visible node whose name contains the input, ignoring case, and expands
     * their ancestors. Input of one character or less matches nothing, so it only clears the old
     * highlights. For example "ed" highlights createdBy and updatedBy, while "e" highlights
     * nothing.
     */
    void performSearch(String input) {
        // peek runs for every node before the filter, so each node loses its old highlight even
        // when it no longer matches. The list keeps the pre-order of getItemIds.
        List<PropertyNode> nodes = tree.getItemIds().stream()
                .map(o -> (PropertyNode) o)
                .peek(node -> node.setHighlightedSubstring(null))
                .filter(node -> !Strings.isNullOrEmpty(input)
                        && input.length() > 1
                        && StringUtils.containsIgnoreCase(node.getProperty().getName(), input))
                .collect(Collectors.toList());
        nodes.forEach(propertyNode -> {
            propertyNode.setHighlightedSubstring(input);
            TreeHelper.expandItemsRecursivelyUp(tree, propertyNode);
        });
        // Node captions come from toString, so a repaint is needed to show the new highlight
        // markup.
        tree.markAsDirty();
        this.searchNodes = nodes;
        // An empty result switches navigation off, so selectClosestFound never indexes an empty
        // list.
        this.searchActive = !nodes.isEmpty();
    }

    /**
     * Moves the selection to a search hit. With no selection it goes to the first hit. On a hit it
     * steps to the previous or next one, or stays for UNDEFINED. Elsewhere it goes to the hit
     * nearest in tree order in the requested direction.
     */
    @SuppressWarnings("unchecked")
    void selectClosestFound(Direction direction, boolean repaintNeeded) {
        if (!searchActive) return;

        PropertyNode targetNode;
        PropertyNode selectedNode = (PropertyNode) tree.getValue();
        // An unselected tree starts at the first hit whatever the direction.
        if (selectedNode == null) {
            targetNode = searchNodes.get(0);
        } else if (searchNodes.contains(selectedNode)) {
            if (direction == Direction.UNDEFINED) {
                targetNode = selectedNode;
            } else {
                // Steps from the selected hit, whether navigation or a click selected it.
                int currSearchIdx = searchNodes.indexOf(selectedNode);
                if (direction == Direction.UP) {
                    // Stepping up from the first hit or down from the last leaves the selection
                    // unchanged. There is no wrap-around.
                    if (--currSearchIdx == -1) {
                        return;
                    }
                } else if (direction == Direction.DOWN) {
                    currSearchIdx++;
                    if (currSearchIdx == searchNodes.size()) {
                        return;
                    }
                }
                targetNode = searchNodes.get(currSearchIdx);
            }
        } else {
            // The container returns a list, so positions in it give the visual order used to
            // measure distance.
            List<PropertyNode> allNodes = (List<PropertyNode>) tree.getItemIds();

            int selectionIdx = allNodes.indexOf(selectedNode);
            List<Integer> searchNodesIndexes = searchNodes.stream().map(allNodes::indexOf).collect(Collectors.toList());
            // Offsets to every hit, ordered by absolute distance. Example: selection at 5 and hits
            // at 2, 7 and 9 give offsets 2, -3 and 4 in that order.
            List<Integer> sortedDeltas = searchNodesIndexes.stream()
                    .map(searchIdx -> searchIdx - selectionIdx)
                    .sorted(Comparator.comparingInt(Math::abs))
                    .collect(Collectors.toList());
            int delta;
            if (direction == Direction.UP) {
                // UP takes the nearest negative offset (-3 gives index 2) and DOWN the nearest
                // positive one (2 gives index 7). When no hit lies that way, the nearest hit in
                // either direction is used: hits only at 7 and 9 send UP to 7.
                delta = sortedDeltas.stream().filter(d -> d < 0).findFirst().orElse(sortedDeltas.get(0));
            } else if (direction == Direction.DOWN) {
                delta = sortedDeltas.stream().filter(d -> d > 0).findFirst().orElse(sortedDeltas.get(0));
            } else {
                delta = sortedDeltas.get(0);
            }
            int targetIdx = selectionIdx + delta;
            targetNode = allNodes.get(targetIdx);
        }

        // The repaint flag picks between the CheckableTree setter that repaints and the one that
        // does not.
        if (repaintNeeded) {
            tree.setValue(targetNode);
        } else {
            tree.setValueDoNotRepaint(targetNode);
        }
        tree.focus();
    }

    /**
     * Sets the edited view and fills the entity list. Without an entity, only the name is shown
     * and the other fields stay disabled until an entity is picked, which runs doActivate through
     * EntitySelectChangeListener.
     */
    @Override
    public boolean activate(View view, boolean entitySelectEnabled) {
        entity = view.getEntity();
        this.view = view;

        initEntitySelect(entitySelectEnabled);

        if (entity != null) {
            return doActivate();
        } else {
            viewName.setValue(view.getName());
            enableFields(false);
            entitySelect.focus();
            return true;
        }
    }

    /**
     * The activating flag keeps EntitySelectChangeListener and ViewConfigChangeListener from
     * reacting to the values set here.
     */
    boolean doActivate() {
        // Every return path and the rethrow below reset the flag, so a failed activation does not
        // leave the listeners muted.
        activating = true;

        entitySelect.setValue(view.getEntity());
        // An empty selection after setting the value means the view's entity is not among the
        // combo box items. The user sees its name, or its class name when the name is empty, and
        // activation stops.
        if (entitySelect.getValue() == null) {
            String entityName = Strings.isNullOrEmpty(entity.getName()) ? entity.getClassName() : entity.getName();
            app.showWrapNotification(msg.format("ViewPropertiesPanel.invalidEntity", entityName));
            activating = false;
            return false;
        }
        // Records the config from before editing.
        prevViewConfig = view.getViewConfig();

        // Must run before ViewBuilder is built, because the builder gets the same list.
        addCustomIdAttributeNames();

        try {
            // Building resolves the view's inheritance chain. A cycle aborts activation with a
            // notification instead of an error.
            viewBuilder = new ViewBuilder(view, viewController, customIdAttributeNames);
        } catch (CyclicViewReferenceException e) {
            app.showWrapNotification(
                    msg.get("CyclicViewReferenceExceptionHandler.caption"),
                    msg.get("CyclicViewReferenceExceptionHandler.message")
            );
            activating = false;
            return false;
        }

        // System nodes start visible only when the view already has checked system properties.
        showSystemProperties = viewBuilder.hasCheckedSystemProperties();
        switchSystemPropertiesButton();

        // Fields are bound to the builder's display view rather than to the edited view. The edits
        // only reach the view in commit.
        BeanItem<View> item = new BeanItem<>(viewBuilder.displayView());
        extendsSelect.removeAllItems();
        // Candidate parents: the current parent name, plus every other view of the entity that is
        // not this view and does not name this view as its own parent.
        for (View v : view.getEntity().getViews()) {
            if (v.getName().equals(view.getParentName())) {
                extendsSelect.addItem(view.getParentName());
            } else if (!v.equals(view) && !view.getName().equals(v.getParentName())) {
                extendsSelect.addItem(v.getName());
            }
        }

        // For an entity that replaces its parent, non-system views of all ancestors up the
        // replacing chain are offered as well. The LinkedHashSet drops names repeated across
        // ancestors and keeps their order.
        if (entity.getParent() != null && entity.isReplaceParent()) {
            Set<String> parentEntityViews = new LinkedHashSet<>();
            collectParentEntityViews(entity.getParent(), parentEntityViews);
            extendsSelect.addItems(parentEntityViews);
        }

        viewName.setPropertyDataSource(item.getItemProperty("name"));
        systemProperties.setPropertyDataSource(item.getItemProperty("systemProperties"));
        // Written after binding so that the display view takes the view's effective flag.
        // initSystemProperties may then force it on and lock it.
        systemProperties.setValue(view.isSystemPropertiesEx());
        initSystemProperties(view.getParent());
        overwrite.setPropertyDataSource(item.getItemProperty("overwrite"));

        // Items must exist before the value is set, because getViewConfigAndToggleEnabled checks
        // membership with containsId.
        initViewConfigSelect();
        viewConfigSelect.setPropertyDataSource(item.getItemProperty("viewConfig"));
        // Config lookup can throw when no config is found. The flag is reset and the exception
        // passed on.
        try {
            viewConfigSelect.setValue(getViewConfigAndToggleEnabled(null));
        } catch (RuntimeException e) {
            activating = false;
            throw e;
        }
        extendsSelect.setPropertyDataSource(item.getItemProperty("parentName"));

        // The tree is built only once the builder and parent state are final.
        initTree();

        openingFocus();

        // Applies the checkbox state to the system root nodes once now, and again on each later
        // change.
        systemProperties.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> handleSystemPropertiesCheckBoxEvent());
        handleSystemPropertiesCheckBoxEvent();

        activating = false;

        return true;
    }

    /**
     * Recursively adds non-system view names of the given entity and of each ancestor it replaces.
     * Recursion stops at the first entity without a parent or not replacing it.
     */
    private void collectParentEntityViews(Entity entity, Set<String> views) {
        for (View v : entity.getViews()) {
            if (!v.isSystem()) {
                views.add(v.getName());
            }
        }
        if (entity.getParent() != null && entity.isReplaceParent()) {
            collectParentEntityViews(entity.getParent(), views);
        }
    }

    /**
     * Entity select and name are not touched, so the user can still choose an entity and type a
     * name while the rest is disabled.
     */
    void enableFields(boolean enable) {
        systemProperties.setEnabled(enable);
        overwrite.setEnabled(enable);
        extendsSelect.setEnabled(enable);
        viewConfigSelect.setEnabled(enable);
        tree.setEnabled(enable);
        showSystemPropsBtn.setEnabled(enable);
    }

    /**
     * Scans all project entities and records each id attribute with a custom name as
     * "Entity.attribute", e.g. an id attribute "code" on entity "Order" gives "Order.code".
     */
    private void addCustomIdAttributeNames() {
        for (Entity anEntity : project.getEntities()) {
            for (EntityAttribute attribute : anEntity.getAllAttributes()) {
                if (attribute.isId() && !attribute.getName().equals("id")) {
                    customIdAttributeNames.add(anEntity.getName() + "." + attribute.getName());
                }
            }
        }
    }

    /**
     * Focus goes to the name only when that field can be edited.
     */
    private void openingFocus() {
        if (viewName != null && FormHelper.isEditable(viewName)) {
            viewName.focus();
        }
    }

    /**
     * Chooses the view config and sets whether the user may change it. A null argument means the
     * view's current parent. A non-system parent locks the select and inherits the parent's config
     * when the select offers it. Otherwise the select becomes required and, if the view has no
     * config, a default from the Global module is assigned to the view.
     */
    public ViewConfig getViewConfigAndToggleEnabled(View newParent) {
        View parent;
        if (newParent == null) {
            parent = view.getParent();
        } else {
            parent = newParent;
        }

        // Inherited views take their config from the parent, so the select is neither required nor
        // editable.
        if (parent != null && !parent.isSystem()) {
            viewConfigSelect.setRequired(false);
            viewConfigSelect.setEnabled(false);

            ViewConfig parentViewConfig = parent.getViewConfig();
            if (parentViewConfig != null) {
                if (viewConfigSelect.containsId(parentViewConfig)) {
                    return parentViewConfig;
                }
                // The parent's config is not an item of the select, so the view keeps its own.
                return view.getViewConfig();
            }
        } else {
            // With no parent, or only a system parent, the user must choose a config.
            viewConfigSelect.setRequired(true);
            viewConfigSelect.setRequiredError("Field required");
            viewConfigSelect.setEnabled(true);
            if (view.getViewConfig() == null) {
                Module defaultModule = project.getModule(Module.Global.class);
                Set<ViewConfig> viewConfigs = defaultModule.getViewConfigForProjectModule();

                if (viewConfigs.isEmpty()) {
                    // Without any config in the Global module there is no default to assign.
                    throw new SilentException("Cannot find views.xml in '" + defaultModule.getName() + "' module");
                }

                ViewConfig defaultViewConfig = null;
                // Prefers a file named exactly views.xml. If several match, the last one iterated
                // wins.
                for (ViewConfig viewConfig : viewConfigs) {
                    String fileName = viewConfig.getRealPath().getFileName().toString();
                    if (fileName.equals("views.xml")) {
                        defaultViewConfig = viewConfig;
                    }
                }

                // Otherwise falls back to whichever config the set iterates first.
                if (defaultViewConfig == null) {
                    defaultViewConfig = viewConfigs.iterator().next();
                }

                view.setViewConfig(defaultViewConfig);

                return defaultViewConfig;
            }
        }
        // Also reached when a non-system parent has no config. Then the view's own config is
        // required.
        if (view.getViewConfig() != null) {
            return view.getViewConfig();
        } else {
            throw new IllegalStateException("Can not find viewConfig for view.");
        }
    }


    /**
     * Adds the configs of every non-null module. Each module's configs are sorted by their string
     * form, so items are grouped by module in project module order.
     */
    private void initViewConfigSelect() {
        for (Module m : project.getModules()) {
            if (m != null) {
                Set<ViewConfig> viewConfigs = m.getViewConfigForProjectModule();
                List<ViewConfig> viewConfigList = new ArrayList<>(viewConfigs);
                Collections.sort(viewConfigList, new Comparator<ViewConfig>() {
                    @Override
                    public int compare(ViewConfig o1, ViewConfig o2) {
                        return ObjectUtils.compare(o1.toString(), o2.toString());
                    }
                });
                viewConfigSelect.addItems(viewConfigList);
            }
        }
    }

    /**
     * Offers every persistent or embeddable entity that is not a mapped superclass, from the
     * project first and then the suitable entities of each base project.
     */
    private void initEntitySelect(boolean entitySelectEnabled) {
        entitySelect.setEnabled(entitySelectEnabled);
        List<Entity> entities = new ArrayList<>();
        project.getEntities().stream()
                .filter(e -> !e.isMappedSuperclass() && (e.isPersistentEntity() || e.isEmbeddable()))
                .forEach(entities::add);
        project.allBaseProjects().forEach(bp ->
                bp.getSuitableEntities(project).stream()
                        .filter(be -> !be.isMappedSuperclass() && (be.isPersistentEntity() || be.isEmbeddable()))
                        .forEach(entities::add)
        );
        entitySelect.addItems(entities);
    }

    /**
     * A parent that includes system properties forces the checkbox on and locks it. Otherwise the
     * user may change it, and its value is left as it is.
     */
    public void initSystemProperties(View parent) {
        if (parent != null && parent.isSystemPropertiesEx()) {
            systemProperties.setValue(true);
            systemProperties.setEnabled(false);
        } else {
            systemProperties.setEnabled(true);
        }
    }

    /**
     * Returns false and shows the first validation message when a field is invalid. Otherwise it
     * overwrites the given view with the builder's properties and the form values, then writes its
     * XML attributes.
     */
    @Override
    public boolean commit(View view) {
        try {
            validate();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification("Validation error", e.getMessage());
            return false;
        }
        ViewConfig selectedViewConfig = (ViewConfig) viewConfigSelect.getValue();

        // Taken from the builder, not from the tree, so it contains every checked property,
        // including hidden system ones.
        List<View.Property> props = viewBuilder.resultViewProperties();

        view.setProperties(new ArrayList<>(props));
        view.setEntity((Entity) entitySelect.getValue());
        view.setName(viewName.getValue());
        // A locked checkbox means the parent already supplies system properties, so the view
        // itself stores false.
        view.setSystemProperties(systemProperties.isEnabled() && systemProperties.getValue());
        view.setOverwrite(overwrite.getValue());
        view.setParentName((String) extendsSelect.getValue());
        view.setViewConfig(selectedViewConfig);

        // Uses the entity field of this panel, which EntitySelectChangeListener keeps in step with
        // the selection.
        viewXmlParser.attributesToXml(view, entity);
        return true;
    }

    /**
     * Order matters: the first failing field stops validation, and its message is the one shown.
     */
    private void validate() {
        entitySelect.validate();
        viewConfigSelect.validate();
        viewName.validate();
    }

    @Override
    public void deactivate() {
    }

    /**
     * Called when the view of one of the properties was changed in {@link ViewPropertyPanel}
     */
    public void propertyViewChanged(View.Property property, View oldView, View newView) {
        // Updates the builder first, then rebuilds the selected node's children from its property,
        // whose sub-properties now come from the new view.
        viewBuilder.changeView(property, oldView, newView);
        PropertyNode selected = (PropertyNode) tree.getValue();
        if (selected != null) {
            selected.recreateSubPropertiesNodes();
            tree.expandItem(selected);
            tree.markAsDirty();
        }

    }

    /**
     * Creates a fresh container over the display view. When at most five visible roots have
     * children, every item is expanded. With more, for example eight, the tree starts collapsed.
     */
    private void initTree() {
        ViewPropertiesContainer propertiesContainer = new ViewPropertiesContainer(viewBuilder.displayView());
        tree.setContainerDataSource(propertiesContainer);

        long rootsWithChildren = tree.rootItemIds().stream().filter(o -> tree.hasChildren(o)).count();
        if (rootsWithChildren <= 5) {
            for (Object id : tree.getItemIds()) {
                tree.expandItem(id);
            }
        }

        tree.setImmediate(true);

        // Item styles are generated from this panel's state.
        Tree.ItemStyleGenerator itemStyleGenerator = new TreeItemStyleGenerator(this);
        tree.setItemStyleGenerator(itemStyleGenerator);
        markAsDirty();
    }

    private void createViewPropertyPanel(View.Property selectedProperty) {
        ViewPropertyPanel viewPropertyPanel = new ViewPropertyPanel(project, msg, selectedProperty, this, viewController);
        split.setSecondComponent(viewPropertyPanel);
    }

    public App getApp() {
        return app;
    }

    /**
     * Flips system-node visibility. Before hiding, the optional audit properties are unchecked, so
     * no hidden property stays selected. The checkbox rule is reapplied, which only acts while
     * nodes are visible.
     */
    private void changeSystemPropertiesVisibility() {
        if (showSystemProperties) {
            ((ViewPropertiesContainer) tree.getContainerDataSource()).uncheckOptionalSystemProperties();
        }
        showSystemProperties = !showSystemProperties;
        handleSystemPropertiesCheckBoxEvent();
        tree.markAsDirty();
        switchSystemPropertiesButton();
    }

    /**
     * Removes the style of the old state and adds that of the new one, so exactly one of the two
     * style names stays on the button.
     */
    private void switchSystemPropertiesButton() {
        showSystemPropsBtn.removeStyleName(showSystemProperties ? SYSTEM_PROPS_OFF : SYSTEM_PROPS_ON);
        showSystemPropsBtn.addStyleName(showSystemProperties ? SYSTEM_PROPS_ON : SYSTEM_PROPS_OFF);
        showSystemPropsBtn.setDescription(showSystemProperties ? msg.get("ViewPropertiesPanel.hideSystemProps")
                : msg.get("ViewPropertiesPanel.showSystemProps"));
    }

    /**
     * The tree's data source is always a ViewPropertiesContainer once initTree has run.
     */
    private void handleSystemPropertiesCheckBoxEvent() {
        ((ViewPropertiesContainer) tree.getContainerDataSource()).handleSystemPropertiesCheckBoxEvent();
    }

    /**
     * Class for wrapping elements of tree in {@link ViewPropertiesContainer}
     */
    public static class PropertyNode implements Comparable<View.Property> {

        /**
         * The wrapped property. Its sub-properties are the source for subPropertiesNodes.
         */
        private View.Property property;
        private List<PropertyNode> subPropertiesNodes;
        /**
         * Null for root nodes. isRoot and getParent rely on that.
         */
        private PropertyNode parentNode;
        private List<String> customIdAttributeNames;
        /**
         * Computed once in the constructor. A node counts as system if its name is a platform
         * system attribute, or if its owning entity lists it as a custom id attribute.
         */
        private boolean isSystem;
        /**
         * Search text to mark in the caption. Null means a plain caption.
         */
        private String highlightedSubstring;

        /**
         * Builds the whole subtree eagerly. Children get the owning entity from this node's
         * property, and roots from the view's entity.
         */
        private PropertyNode(View.Property property, PropertyNode parentNode, List<String> customIdAttributeNames,
                             @Nullable Entity owningEntity) {
            this.property = property;
            this.parentNode = parentNode;
            this.subPropertiesNodes = new ArrayList<>(property.getSubProperties().size());
            this.customIdAttributeNames = customIdAttributeNames;
            recreateSubPropertiesNodes();
            this.isSystem = CubaConstants.SYSTEM_ATTR_NAMES.contains(property.getName()) ||
                    owningEntity != null && customIdAttributeNames.contains(owningEntity.getName() + "." + property.getName());
        }

        public View.Property getProperty() {
            return property;
        }

        public void setProperty(View.Property property) {
            this.property = property;
        }

        /**
         * When the view associated to the property was changed, tree items should be renewed.
         * In order to do this, this method should be called.
         */
        public void recreateSubPropertiesNodes() {
            // Reuses the list object, so anything that looked it up earlier sees the new children.
            // Every level below is rebuilt from the property's current sub-properties.
            subPropertiesNodes.clear();
            for (View.Property p : property.getSubProperties()) {
                subPropertiesNodes.add(new PropertyNode(p, this, customIdAttributeNames, property.getEntity()));
            }
        }

        public List<PropertyNode> getSubPropertiesNodes() {
            return subPropertiesNodes;
        }

        public PropertyNode getParentNode() {
            return parentNode;
        }

        public void setParentNode(PropertyNode parentNode) {
            this.parentNode = parentNode;
        }

        /**
         * Compares by property name. A node whose property has no name always sorts first.
         */
        @Override
        public int compareTo(View.Property o) {
            return property.getName() != null ? property.getName().compareTo(o.getName()) : -1;
        }

        /**
         * The tree allows HTML captions, so a highlighted caption is span markup rather than plain
         * text.
         */
        @Override
        public String toString() {
            String name = property.getName();
            if (highlightedSubstring == null) {
                return name;
            }
            return getHighlightedName(name);
        }

        /**
         * Splits the name at each case-insensitive match, then wraps plain and matched pieces in
         * spans. For "createdBy" with "ed" the bounds are 0, 5, 7, 9, giving "creat", "ed"
         * highlighted, then "By".
         */
        private String getHighlightedName(String name) {
            // Parse string
            List<Integer> indexes = new ArrayList<>();
            indexes.add(0);
            int idx1, idx2;
            int startPos = 0;
            // The search resumes after each match, so matches never overlap.
            while ((idx1 = StringUtils.indexOfIgnoreCase(name, highlightedSubstring, startPos)) != -1) {
                idx2 = idx1 + highlightedSubstring.length();
                startPos = idx2;
                indexes.add(idx1);
                indexes.add(idx2);
            }
            // The closing bound means an odd count of bounds always yields pieces alternating
            // plain and highlighted, starting with plain. It may be empty when the name starts
            // with a match.
            indexes.add(name.length());
            // Fill markup
            StringBuilder result = new StringBuilder();
            for (int i = 1; i < indexes.size(); i++) {
                idx1 = indexes.get(i - 1);
                idx2 = indexes.get(i);
                // Odd steps go from the end of a match to the next match start (plain text). Even
                // steps cover a match itself.
                if (i % 2 != 0)
                    result.append("<span>").append(name.substring(idx1, idx2)).append("</span>");
                else
                    result.append("<span class=\"highlighted\">").append(name.substring(idx1, idx2)).append("</span>");
            }

            return result.toString();
        }

        public boolean isSystem() {
            return isSystem;
        }

        public boolean isNotSystem() {
            return !isSystem;
        }

        public void setHighlightedSubstring(String highlightedSubstring) {
            this.highlightedSubstring = highlightedSubstring;
        }
    }

    /**
     * Reacts to a new parent name. It resolves the parent view, rebuilds the tree over the
     * builder's new display view, and re-derives the system-property lock and the view config from
     * it.
     */
    private class ExtendsValueChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            String parentViewName = (String) event.getProperty().getValue();
            // A parent named like this view cannot be the entity's view of that name. The entity
            // is asked for an inherited view with the same name instead.
            View value = !Objects.equals(viewName.getValue(), parentViewName)
                    ? entity.getView(parentViewName)
                    : entity.getParentViewWithSameName(parentViewName, view);

            // Falls back to the parent entity's view of that name. If that is missing too, the
            // builder gets a null parent.
            if (value == null && entity.getParent() != null) {
                value = entity.getParent().getView(parentViewName);
            }

            viewBuilder.updateParent(value);
            ViewPropertiesContainer propertiesContainer = new ViewPropertiesContainer(viewBuilder.displayView());
            tree.setContainerDataSource(propertiesContainer);
            tree.markAsDirty();
            // A null parent simply unlocks the checkbox.
            initSystemProperties(value);
            viewConfigSelect.setValue(getViewConfigAndToggleEnabled(value));
        }
    }

    /**
     * Ignored during doActivate and for non-entity values. A user choice moves the view to the new
     * entity, enables the form and runs a full activation.
     */
    private class EntitySelectChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            Object value = event.getProperty().getValue();
            if (value instanceof Entity && !activating) {
                entity = (Entity) value;
                view.setEntity(entity);
                enableFields(true);
                doActivate();
            }
        }
    }

    /**
     * Attached to both overwrite and the parent select. A now-invalid name is reported and
     * focused, but the change itself stands.
     */
    private class ViewInheritanceChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            try {
                viewName.validate();
            } catch (Validator.InvalidValueException e) {
                app.showWrapNotification(e.getMessage());
                viewName.focus();
            }

            viewName.markAsDirtyRecursive();
        }
    }

    /**
     * A name is taken when another view of the same entity with that name has a config. It
     * conflicts when that config is the one selected. In a different config it is allowed only
     * when this view extends that view or overwrite is checked. Example: "browse" in config A
     * blocks "browse" in A always, but in B only without a parent "browse" or overwrite.
     */
    class ViewExistValidator extends AbstractStringValidatorExt {
        public ViewExistValidator() {
            super(msg.get("ViewPropertiesPanel.viewNameExist"));
        }

        @Override
        protected boolean isValidNotEmptyValue(String value) {
            // Without an entity there is nothing to clash with, so every name passes.
            if (view.getEntity() != null) {
                value = Strings.nullToEmpty(value);
                for (View v : view.getEntity().getViews()) {
                    if (v.getViewConfig() != null) {
                        // Compared by identity, so the edited view is skipped.
                        if (v != view && value.equals(v.getName())) {
                            if (v.getViewConfig().equals(viewConfigSelect.getValue())) {
                                return false;
                            } else if (v.getName().equals(extendsSelect.getValue()) || Boolean.TRUE.equals(overwrite.getValue())) {
                                continue;
                            } else {
                                return false;
                            }
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Read-only hierarchical container over PropertyNode trees built from one View. Item ids are
     * the nodes themselves. Visibility of system nodes follows the panel's showSystemProperties
     * flag, read on every call, so toggling it needs only a repaint.
     */
    public class ViewPropertiesContainer implements Container.Hierarchical {

        /**
         * One node per top-level property of the view, in property order.
         */
        private List<PropertyNode> roots;

        public ViewPropertiesContainer(View view) {
            this.roots = new ArrayList<>(view.getProperties().size());
            for (View.Property property : view.getProperties()) {
                roots.add(new PropertyNode(property, null, customIdAttributeNames, view.getEntity()));
            }
        }

        /**
         * Returns the live child list while system nodes are shown, otherwise a filtered copy.
         */
        @Override
        public Collection<?> getChildren(Object itemId) {
            if (itemId == null) {
                return Collections.emptyList();
            }
            if (showSystemProperties) {
                return ((PropertyNode) itemId).getSubPropertiesNodes();
            }
            return ((PropertyNode) itemId).getSubPropertiesNodes().stream()
                    .filter(PropertyNode::isNotSystem)
                    .collect(Collectors.toList());
        }

        @Override
        public Object getParent(Object itemId) {
            return itemId != null ? ((PropertyNode) itemId).getParentNode() : null;
        }

        @Override
        public Collection<?> rootItemIds() {
            if (showSystemProperties) {
                return roots;
            } else {
                return roots.stream().filter(PropertyNode::isNotSystem).collect(Collectors.toList());
            }
        }

        /**
         * The structure comes only from the view, so reparenting is rejected.
         */
        @Override
        public boolean setParent(Object itemId, Object newParentId) throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        /**
         * Only checked properties with sub-properties can expand. An unchecked node shows no
         * children even when it has some.
         */
        @Override
        public boolean areChildrenAllowed(Object itemId) {
            return hasChildren(itemId) && viewBuilder.isChecked(((PropertyNode) itemId).getProperty());
        }

        @Override
        public boolean setChildrenAllowed(Object itemId, boolean areChildrenAllowed) throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isRoot(Object itemId) {
            return ((PropertyNode) itemId).getParentNode() == null;
        }

        /**
         * Counts all children, including hidden system ones.
         */
        @Override
        public boolean hasChildren(Object itemId) {
            return !((PropertyNode) itemId).getSubPropertiesNodes().isEmpty();
        }

        @Override
        public Item getItem(Object itemId) {
            return new BeanItem<>(((PropertyNode) itemId).getProperty());
        }

        @Override
        public Collection<?> getContainerPropertyIds() {
            return null;
        }

        /**
         * Pre-order walk: each node comes before its visible descendants. That order is the one
         * search and navigation use.
         */
        private void walkTree(Object itemId, List<Object> list) {
            list.add(itemId);
            if (hasChildren(itemId)) {
                for (Object child : getChildren(itemId)) {
                    walkTree(child, list);
                }
            }
        }

        @Override
        public Collection<?> getItemIds() {
            List<Object> list = new LinkedList<>();
            for (Object itemId : rootItemIds()) {
                walkTree(itemId, list);
            }
            if (showSystemProperties) {
                return list;
            }
            return list.stream().filter(o -> ((PropertyNode) o).isNotSystem()).collect(Collectors.toList());
        }

        @Override
        public Property getContainerProperty(Object itemId, Object propertyId) {
            return null;
        }

        @Override
        public Class<?> getType(Object propertyId) {
            return null;
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean containsId(Object itemId) {
            return true;
        }

        @Override
        public Item addItem(Object itemId) throws UnsupportedOperationException {
            return null;
        }

        @Override
        public Object addItem() throws UnsupportedOperationException {
            return null;
        }

        @Override
        public boolean removeItem(Object itemId) throws UnsupportedOperationException {
            return false;
        }

        @Override
        public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue) throws UnsupportedOperationException {
            return false;
        }

        @Override
        public boolean removeContainerProperty(Object propertyId) throws UnsupportedOperationException {
            return false;
        }

        @Override
        public boolean removeAllItems() throws UnsupportedOperationException {
            return false;
        }

        /**
         * Works only on currently visible ids. The panel calls it before hiding, while system
         * nodes are still listed.
         */
        public void uncheckOptionalSystemProperties() {
            getItemIds().stream().map(o -> (PropertyNode) o)
                    .filter(propertyNode -> propertyNode.isSystem()
                            && OPTIONAL_SYSTEM_PROPERTIES.contains(propertyNode.getProperty().getName()))
                    .forEach(propertyNode -> viewBuilder.uncheck(propertyNode.getProperty()));
        }

        /**
         * Applies the system-properties checkbox to top-level system nodes, and only while they
         * are visible. Nested system nodes are left alone.
         */
        public void handleSystemPropertiesCheckBoxEvent() {
            if (!showSystemProperties) return;

            // Checked means every system root is checked and locked. Unchecked only unlocks the
            // optional audit ones. Other system roots keep their state.
            if (Boolean.TRUE.equals(systemProperties.getValue())) {
                rootItemIds().stream().map(o -> (PropertyNode) o)
                        .filter(PropertyNode::isSystem)
                        .forEach(propertyNode -> {
                            viewBuilder.check(propertyNode.getProperty());
                            viewBuilder.disable(propertyNode.getProperty());
                        });
            } else {
                rootItemIds().stream().map(o -> (PropertyNode) o)
                        .filter(propertyNode -> propertyNode.isSystem()
                                && OPTIONAL_SYSTEM_PROPERTIES.contains(propertyNode.getProperty().getName()))
                        .forEach(propertyNode -> viewBuilder.enable(propertyNode.getProperty()));
            }
            tree.markAsDirty();
        }
    }

    /**
     * Opens a ViewPropertyPanel on the right for a selected property that is checked and
     * class-typed. Any other selection clears the right side. A null selection changes nothing.
     */
    private class TreeValueChangeListener implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            PropertyNode selected = (PropertyNode) event.getProperty().getValue();

            if (selected == null)
                return;

            View.Property selectedProperty = selected.getProperty();
            if (viewBuilder.isChecked(selectedProperty) && selectedProperty.isClass()) {
                createViewPropertyPanel(selectedProperty);
            } else {
                // Remove the property panel when the selected property is unchecked or not a class
                Component second = split.getSecondComponent();
                if (second != null) {
                    split.removeComponent(split.getSecondComponent());
                }
            }
        }
    }

    /**
     * Toggles a node's check through the builder. Disabled properties ignore clicks.
     */
    private class PropertiesTreeItemCheckListener implements CheckableTree.ItemCheckListener {
        @Override
        public void itemCheck(Object id) {
            PropertyNode selected = (PropertyNode) id;
            View.Property property = selected.getProperty();

            boolean checked = viewBuilder.isChecked(property);
            boolean disabled = viewBuilder.isDisabled(property);

            if (!disabled) {
                // Unchecking drops the node's children and its view reference, so the next check
                // builds them afresh from the builder.
                if (checked) {
                    viewBuilder.uncheck(property);
                    selected.getSubPropertiesNodes().clear();
                    selected.getProperty().setView(null);
                    selected.getProperty().setViewName(null);

                    // Only the direct parent is looked at. Higher ancestors stay checked even if
                    // they end up with no checked children.
                    uncheckParent(selected.getParentNode());

                    Component second = split.getSecondComponent();
                    if (second != null) {
                        split.removeComponent(split.getSecondComponent());
                    }
                } else {
                    // A fresh set is passed on each check.
                    viewBuilder.onCheck(property, new HashSet<>());

                    selected.recreateSubPropertiesNodes();
                    tree.expandItem(selected);

                    if (property.isClass()) {
                        createViewPropertyPanel(property);
                    }
                }
                tree.markAsDirty();
            }
        }

        /**
         * Unchecks the parent and drops its children once the builder reports all its children
         * unchecked. A null parent (a root node) is ignored.
         */
        private void uncheckParent(PropertyNode parentNode) {
            if (parentNode != null && viewBuilder.uncheckedAll(parentNode.getSubPropertiesNodes())) {
                viewBuilder.uncheck(parentNode.getProperty());
                parentNode.getSubPropertiesNodes().clear();
            }
        }
    }

    /**
     * Direction for selectClosestFound. UNDEFINED keeps a selected hit and otherwise jumps to the
     * nearest hit either way.
     */
    enum Direction {
        UP,
        DOWN,
        UNDEFINED
    }

    /**
     * Validator which prohibit selection of reserved system views as a value for view name
     */
    private class ReservedSystemViewNameValidator extends AbstractStringValidatorExt {
        public ReservedSystemViewNameValidator() {
            super(msg.get("ViewPropertiesPanel.reservedSystemViewName"));
        }

        /**
         * Exact, case-sensitive match against three names, so "_Local" passes.
         */
        @Override
        protected boolean isValidNotEmptyValue(String value) {
            return !Arrays.asList("_local", "_minimal", "_base").contains(value);
        }
    }
}
