/*
 * Edits one view of an entity in a Vaadin panel: the entity, name, system-properties and overwrite
 * flags, parent view and view config on the left, and a checkable tree of the view's properties
 * below them. setView is the entry point, and when the view has an entity it calls doActivate.
 * doActivate builds a ViewPropertyManager, fills the combos, binds the fields to a BeanItem over
 * the manager's view and installs a ViewTreeContainer in the tree. save validates the entity, view
 * config and name, then copies the widget values and the manager's built property list into the
 * given view and passes it to the ViewPersister. A search box above the tree highlights items
 * whose view name contains the typed text, and the arrow buttons step through those matches.
 */
package com.telsaria.studio.ui.ed.view;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.exception.CyclicViewException;
import com.telsaria.studio.common.exception.DetailedException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.CommonDependencyGroup;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.EntityProperty;
import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.backend.ed.service.EditorBackend;
import com.telsaria.studio.backend.ed.service.ViewPersister;
import com.telsaria.studio.ui.CheckableTree;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.container2.TreeExpander;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ShortcutAction.KeyCode;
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
import com.vaadin.ui.themes.ValoTheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ViewPropertiesPanel extends VerticalLayout implements ViewEditor {

    /**
     * Both lists come from Arrays.asList, so they are fixed-size: set works, but add or remove
     * throws UnsupportedOperationException.
     */
    static final List<String> auditAttributes = Arrays.asList("createTs", "createdBy", "updateTs", "updatedBy");
    public static final List<String> baseAttributes = Arrays.asList("id", "uuid", "version", "deleteTs", "deletedBy");

    /**
     * Width of the left-hand grid that holds the fields and the tree.
     */
    protected static final String panelWidth = "450px";

    /**
     * updateSystemPropsButton swaps these two style names on the Sys button, so after the first
     * update exactly one of them is applied.
     */
    private static final String systemPropsOnStyle = "system-props-on";
    private static final String systemPropsOffStyle = "system-props-off";

    Project project;
    Messages messages;

    private EditorBackend backendContext;
    protected ViewPropertyManager viewModel;

    private ComboBox entityCombo;
    CheckableTree viewTree;
    TextField nameField;
    CheckBox systemPropsCheck;
    CheckBox overwriteCheck;
    private Button systemPropsButton;
    ComboBox parentCombo;

    ComboBox viewConfigCombo;
    HorizontalSplitPanel splitPanel;

    Entity entity;
    View view;
    App app;
    /**
     * Set true at the start of doActivate and false at its end, while fields are being bound and
     * filled.
     */
    boolean loading;
    ViewConfig viewConfig;

    private ViewPersister viewPersister;

    /**
     * Starts from viewModel.hasUnsatisfiedRequired() in doActivate and is flipped by
     * toggleSystemProps; it drives the Sys button's style and tooltip.
     */
    boolean systemPropsVisible;

    /**
     * Qualified "Entity.attribute" names of id attributes not called "id", filled by
     * collectIdAttributes and handed to ViewPropertyManager.
     */
    List<String> idAttributes = new ArrayList<>();

    /**
     * Matches from the last search, in tree item order; hasSearchResults is false when the list is
     * empty, and navigate returns early on that flag, so it never reads the list before a search.
     */
    private List<ViewTreeItem> searchResults;
    boolean hasSearchResults;

    /**
     * Builds a two-column, six-row grid: label/field pairs in rows 0 to 4 and the tree in row 5,
     * which spans both columns. The grid goes into the first pane of the split panel, and the
     * second pane starts empty until setDetailsPanel fills it.
     */
    public ViewPropertiesPanel(Project project, Messages messages, EditorBackend backendContext,
                               App app, ViewPersister viewPersister) {
        this.project = project;
        this.messages = messages;
        this.backendContext = backendContext;
        this.app = app;
        this.viewPersister = viewPersister;
        setMargin(new MarginInfo(false, true, false, true));
        setSpacing(true);

        splitPanel = new HorizontalSplitPanel();
        addComponent(splitPanel);
        setSizeFull();
        splitPanel.setSizeFull();
        // The reverse flag measures the 320 px from the far edge, so the second (details) pane
        // keeps the fixed width and the field grid gets the rest.
        splitPanel.setSplitPosition(320, Unit.PIXELS, true);

        GridLayout layout = new GridLayout(2, 6);
        layout.setMargin(new MarginInfo(true, false, true, false));
        layout.setSpacing(true);
        layout.setColumnExpandRatio(1, 1.0f);
        layout.setWidth(panelWidth);
        layout.setHeight(100.0f, Unit.PERCENTAGE);
        // Only row 5, the tree row, expands, so the tree takes the leftover height.
        layout.setRowExpandRatio(5, 1.0f);

        Label entityLabel = new Label(messages.getMessage("ViewPropertiesPanel.entity"));
        entityLabel.setWidthUndefined();
        layout.addComponent(entityLabel, 0, 0);
        layout.setComponentAlignment(entityLabel, Alignment.MIDDLE_LEFT);

        entityCombo = new ComboBox();
        entityCombo.setRequired(true);
        entityCombo.setRequiredError("Entity should be specified for the view");
        entityCombo.setWidth(100.0f, Unit.PERCENTAGE);
        entityCombo.setImmediate(true);
        entityCombo.setNullSelectionAllowed(false);
        entityCombo.addValueChangeListener(new EntityChangeListener(this));
        layout.addComponent(entityCombo, 1, 0);

        Label nameLabel = new Label(messages.getMessage("ViewPropertiesPanel.name"));
        nameLabel.setWidthUndefined();
        layout.addComponent(nameLabel, 0, 1);
        layout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);

        nameField = new TextField();
        nameField.setWidth(100.0f, Unit.PERCENTAGE);
        TestIds.setComponentId(nameField, "VIEW_PAGE_NAME_FIELD");
        nameField.setRequired(true);
        nameField.setRequiredError("View must have a name");
        // The three validators run on validate(). The regex accepts word characters, '$', '.' and
        // '-', so "order-edit.v2" passes and "my view" fails on the space; an empty value matches
        // the pattern but is caught by setRequired.
        nameField.addValidator(new NameUniqueValidator(this));
        nameField.addValidator(new RegexpValidator("[\\w\\d_$\\.-]*", "Not valid view name"));
        nameField.addValidator(new ViewNameValidator(this));
        nameField.setImmediate(true);
        layout.addComponent(nameField, 1, 1);

        HorizontalLayout checkboxHolder = new HorizontalLayout();
        checkboxHolder.setSpacing(true);
        systemPropsCheck = new CheckBox(messages.getMessage("ViewPropertiesPanel.systemProperties"));
        systemPropsCheck.setImmediate(true);
        checkboxHolder.addComponent(systemPropsCheck);

        overwriteCheck = new CheckBox(messages.getMessage("ViewPropertiesPanel.overwrite"));
        overwriteCheck.setImmediate(true);
        overwriteCheck.addValueChangeListener(new OverwriteChangeListener(this));
        checkboxHolder.addComponent(overwriteCheck);
        layout.addComponent(checkboxHolder, 1, 2);

        Label extendsLabel = new Label(messages.getMessage("ViewPropertiesPanel.extends"));
        extendsLabel.setWidthUndefined();
        layout.addComponent(extendsLabel, 0, 3);
        layout.setComponentAlignment(extendsLabel, Alignment.MIDDLE_LEFT);

        parentCombo = new ComboBox();
        parentCombo.setWidth(100.0f, Unit.PERCENTAGE);
        parentCombo.setImmediate(true);
        parentCombo.addValueChangeListener(new ParentChangeListener(this));
        // Registered after ParentChangeListener, so a parent change reaches both listeners.
        parentCombo.addValueChangeListener(new OverwriteChangeListener(this));
        layout.addComponent(parentCombo, 1, 3);

        Label viewConfigLabel = new Label(messages.getMessage("ViewPropertiesPanel.viewConfig"));
        viewConfigLabel.setWidthUndefined();
        layout.addComponent(viewConfigLabel, 0, 4);
        layout.setComponentAlignment(viewConfigLabel, Alignment.MIDDLE_LEFT);

        viewConfigCombo = new ComboBox();
        viewConfigCombo.setWidth(100.0f, Unit.PERCENTAGE);
        viewConfigCombo.setImmediate(true);
        viewConfigCombo.setNullSelectionAllowed(false);
        viewConfigCombo.addValueChangeListener(new ViewConfigChangeListener(this));
        layout.addComponent(viewConfigCombo, 1, 4);

        VerticalLayout treeHolder = new VerticalLayout();
        treeHolder.setSizeFull();
        treeHolder.setStyleName("dark");
        treeHolder.addComponent(createTreeCaptionLayout());

        viewTree = new CheckableTree();
        viewTree.setWidth(100.0f, Unit.PERCENTAGE);
        TestIds.setComponentId(viewTree, "VIEW_PAGE_TREE");
        viewTree.setImmediate(true);
        viewTree.setHtmlContentAllowed(true);

        StudioPanel panel = new StudioPanel();
        panel.addComponent(viewTree);
        panel.setSizeFull();
        panel.getComponentContainer().setStyleName("dark");
        treeHolder.addComponent(panel);
        treeHolder.setExpandRatio(panel, 1);

        // Spans from column 0 to column 1 in row 5.
        layout.addComponent(treeHolder, 0, 5, 1, 5);

        splitPanel.setFirstComponent(layout);
    }

    private HorizontalLayout createTreeCaptionLayout() {
        HorizontalLayout treeCaptionBlock = new HorizontalLayout();
        treeCaptionBlock.setMargin(new MarginInfo(false, false, false, true));
        treeCaptionBlock.addStyleName("tree-caption-layout");
        treeCaptionBlock.setWidth("100%");

        TextField searchField = createSearchField();

        treeCaptionBlock.addComponent(searchField);
        treeCaptionBlock.setComponentAlignment(searchField, Alignment.MIDDLE_RIGHT);

        Button searchUp = new StudioButton(FontAwesome.CHEVRON_UP);
        searchUp.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        searchUp.addStyleName("narrow-button");
        searchUp.setDescription(messages.getMessage("ViewPropertiesPanel.searchUp"));
        // The arrow buttons pass moveInView false, so navigate selects through
        // setValueWithoutRepaint.
        searchUp.addClickListener((Button.ClickListener) event -> navigate(Direction.UP, false));
        treeCaptionBlock.addComponent(searchUp);
        treeCaptionBlock.setComponentAlignment(searchUp, Alignment.MIDDLE_LEFT);

        Button searchDown = new StudioButton(FontAwesome.CHEVRON_DOWN);
        searchDown.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        searchDown.addStyleName("narrow-button");
        searchDown.setDescription(messages.getMessage("ViewPropertiesPanel.searchDown"));
        searchDown.addClickListener((Button.ClickListener) event -> navigate(Direction.DOWN, false));
        treeCaptionBlock.addComponent(searchDown);
        treeCaptionBlock.setComponentAlignment(searchDown, Alignment.MIDDLE_LEFT);

        Button searchClear = new StudioButton(FontAwesome.REMOVE);
        searchClear.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        searchClear.addStyleName("narrow-button");
        searchClear.setDescription(messages.getMessage("ViewPropertiesPanel.searchClear"));
        // search("") clears every highlight and empties the results, because the filter rejects
        // texts shorter than two characters. Focus returns to the tree even when the field was
        // already empty.
        searchClear.addClickListener((Button.ClickListener) event -> {
            if (!searchField.isEmpty()) {
                search("");
                searchField.setValue("");
            }
            viewTree.focus();
        });
        treeCaptionBlock.addComponent(searchClear);
        treeCaptionBlock.setComponentAlignment(searchClear, Alignment.MIDDLE_LEFT);

        HorizontalLayout alignmentSpacer = new HorizontalLayout();
        treeCaptionBlock.addComponent(alignmentSpacer);
        treeCaptionBlock.setExpandRatio(alignmentSpacer, 1.0f);

        Button expandAllButton = new StudioButton(FontAwesome.EXPAND);
        expandAllButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        expandAllButton.addStyleName("narrow-button");
        expandAllButton.setDescription(messages.getMessage("ViewPropertiesPanel.expandAll"));
        expandAllButton.addClickListener((Button.ClickListener)
                event -> viewTree.getItemIds().forEach(viewTree::expandItem));
        treeCaptionBlock.addComponent(expandAllButton);
        treeCaptionBlock.setComponentAlignment(expandAllButton, Alignment.MIDDLE_RIGHT);

        Button collapseAllButton = new StudioButton(FontAwesome.COMPRESS);
        collapseAllButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        collapseAllButton.addStyleName("narrow-button");
        collapseAllButton.setDescription(messages.getMessage("ViewPropertiesPanel.collapseAll"));
        collapseAllButton.addClickListener((Button.ClickListener)
                event -> viewTree.getItemIds().forEach(viewTree::collapseItem));
        treeCaptionBlock.addComponent(collapseAllButton);
        treeCaptionBlock.setComponentAlignment(collapseAllButton, Alignment.MIDDLE_RIGHT);

        systemPropsButton = new StudioButton();
        systemPropsButton.setCaption("Sys");
        systemPropsButton.addStyleName(ValoTheme.BUTTON_BORDERLESS);
        systemPropsButton.addStyleName("narrow-button");
        systemPropsButton.addStyleName(systemPropsOffStyle);
        systemPropsButton.addClickListener((Button.ClickListener) event -> toggleSystemProps());
        treeCaptionBlock.addComponent(systemPropsButton);
        treeCaptionBlock.setComponentAlignment(systemPropsButton, Alignment.MIDDLE_RIGHT);

        return treeCaptionBlock;
    }

    private TextField createSearchField() {
        TextField searchField = new TextField();
        searchField.setWidth(150, Unit.PIXELS);
        searchField.setHeight(26, Unit.PIXELS);
        searchField.setIcon(FontAwesome.SEARCH);
        searchField.addStyleName("inline-icon");
        // Re-runs the search on every text change event, not only on Enter.
        searchField.addTextChangeListener((FieldEvents.TextChangeListener) event -> search(event.getText()));
        // Enter with no modifier keys, scoped to the search field.
        searchField.addShortcutListener(new SearchShortcutListener(this, "Select", KeyCode.ENTER, new int[0], searchField));
        return searchField;
    }

    /**
     * Each item first has its highlight cleared in peek; collect drains the stream, so every item
     * passes through peek. The filter keeps items whose view name contains the text, ignoring
     * case, and only when the text has two or more characters. Example: "or" matches
     * "Order.browse" and "sales-order-edit", while "o" matches nothing. Matches are highlighted,
     * their paths are expanded, and they keep the tree's item order.
     */
    private void search(String text) {
        List<ViewTreeItem> results = viewTree.getItemIds().stream()
                .map(item -> (ViewTreeItem)item)
                .peek(item -> item.highlight(null))
                .filter(item ->
                        !Strings.isNullOrEmpty(text) && text.length() > 1 &&
                        StringUtils.containsIgnoreCase(item.getView().getName(), text)
                ).collect(Collectors.toList());

        results.forEach(item -> {
            item.highlight(text);
            TreeExpander.expandPath(viewTree, item);
        });
        // Repaints the tree so the changed highlights and expansions reach the client.
        viewTree.markAsDirty();

        searchResults = results;
        hasSearchResults = !results.isEmpty();
    }

    /**
     * Picks the next match to select. With no selection it takes the first match. When the
     * selection is a match, it steps through the result list, and UNDEFINED keeps it. When the
     * selection is not a match, it jumps by tree position to the nearest match in the requested
     * direction.
     */
    private void navigate(Direction direction, boolean moveInView) {
        if (!hasSearchResults) {
            return;
        }

        ViewTreeItem value = (ViewTreeItem) viewTree.getValue();

        ViewTreeItem newMatch;

        if (value == null) {
            newMatch = searchResults.get(0);
        } else if (searchResults.contains(value)) {
            if (direction == Direction.UNDEFINED) {
                newMatch = value;
            } else {
                // Steps from the selected item, which is one of the matches.
                // Hitting either end of the result list returns without wrapping or changing the
                // selection.
                int idx = searchResults.indexOf(value);
                if (direction == Direction.UP) {
                    // Stepping up from the first match gives -1, so the method returns and the
                    // selection stays on the first match.
                    if (--idx == -1) {
                        return;
                    }
                } else if (direction == Direction.DOWN) {
                    if (++idx == searchResults.size()) {
                        return;
                    }
                }
                newMatch = searchResults.get(idx);
            }
        } else {
            // selection is not a match: jump to the nearest match in the requested direction
            List<ViewTreeItem> allItems = (List<ViewTreeItem>) viewTree.getItemIds();
            int idx = allItems.indexOf(value);
            // Offsets from the selected item to each match, sorted by distance; the sort is
            // stable, so of two equal distances the earlier match comes first. Example: selected
            // index 4 and matches at 1, 6 and 9 give offsets 2, -3, 5. UP picks -3 (index 1), DOWN
            // picks 2 (index 6), and UNDEFINED picks 2.
            List<Integer> diffs = searchResults.stream()
                    .map(allItems::indexOf)
                    .collect(Collectors.toList())
                    .stream()
                    .map(i -> i - idx)
                    .sorted(Comparator.comparingInt(Math::abs))
                    .collect(Collectors.toList());

            int diff;

            if (direction == Direction.UP) {
                // With no match above the selection, UP falls back to the nearest match overall,
                // which lies below.
                diff = diffs.stream().filter(i -> i < 0).findFirst().orElse(diffs.get(0));
            } else if (direction == Direction.DOWN) {
                diff = diffs.stream().filter(i -> i > 0).findFirst().orElse(diffs.get(0));
            } else {
                diff = diffs.get(0);
            }

            newMatch = allItems.get(idx + diff);
        }

        if (moveInView) {
            viewTree.setValue(newMatch);
        } else {
            viewTree.setValueWithoutRepaint(newMatch);
        }
        viewTree.focus();
    }

    @Override
    public boolean setView(View selectedView, boolean createMode) {
        entity = selectedView.getEntity();
        view = selectedView;

        fillEntities(createMode);

        if (entity != null) {
            return doActivate();
        }

        nameField.setValue(selectedView.getName());
        setFieldsEnabled(false);
        entityCombo.focus();
        return true;
    }

    /**
     * Returns false when the view's entity is not among the combo's items or the view graph is
     * cyclic. The order of steps matters: view configs are filled before resolveViewConfig, which
     * checks containsId, and setupTree installs the ViewTreeContainer that refreshTree casts to.
     */
    final boolean doActivate() {
        loading = true;

        entityCombo.setValue(view.getEntity());
        // fillEntities keeps only non-mapped-superclass entities that are persistent or
        // embeddable, so another entity leaves the combo empty; the notice names it by getName, or
        // by class name when the name is empty.
        if (entityCombo.getValue() == null) {
            String entityName = Strings.isNullOrEmpty(entity.getName()) ? entity.getClassName() : entity.getName();
            app.showNotification(messages.getMessage("ViewPropertiesPanel.invalidEntity", entityName));
            return false;
        }

        viewConfig = view.getViewConfig();

        collectIdAttributes();

        try {
            viewModel = new ViewPropertyManager(view, backendContext, idAttributes);
        } catch (CyclicViewException e) {
            app.showNotification(messages.getMessage("CyclicViewReferenceExceptionHandler.caption"),
                    messages.getMessage("CyclicViewReferenceExceptionHandler.message"));
            return false;
        }

        // The tree starts with system properties shown when the manager reports unsatisfied
        // required properties.
        systemPropsVisible = viewModel.hasUnsatisfiedRequired();
        updateSystemPropsButton();

        // The fields bind to the manager's copy of the view through this BeanItem, so edits land
        // in that object, and save reads the widget values.
        BeanItem<View> viewBeanItem = new BeanItem<>(viewModel.getView());
        parentCombo.removeAllItems();

        // The current parent is always offered. The view itself and views that name it as their
        // direct parent are left out, which prevents a one-step cycle.
        for (View v : view.getEntity().getViews()) {
            if (v.getName().equals(view.getParentName())) {
                parentCombo.addItem(view.getParentName());
                continue;
            }

            if (v.equals(view) || view.getName().equals(v.getParentName())) {
                continue;
            }

            parentCombo.addItem(v.getName());
        }

        // An entity that replaces its parent also offers its parent entity's non-system views as
        // parents.
        if (entity.getParent() != null && entity.isReplaceParent()) {
            for (View group : entity.getParent().getViews()) {
                if (!group.isSystem()) {
                    parentCombo.addItem(group.getName());
                }
            }
        }

        nameField.setPropertyDataSource(viewBeanItem.getItemProperty("name"));
        systemPropsCheck.setPropertyDataSource(viewBeanItem.getItemProperty("systemProperties"));
        // Set after binding, so the value computed by isSystemPropertiesEx is written into the
        // bean; syncSystemProperties may then force it on.
        systemPropsCheck.setValue(view.isSystemPropertiesEx());
        syncSystemProperties(view.getParent());
        overwriteCheck.setPropertyDataSource(viewBeanItem.getItemProperty("overwrite"));

        fillViewConfigs();
        viewConfigCombo.setPropertyDataSource(viewBeanItem.getItemProperty("viewConfig"));
        // Passing null makes resolveViewConfig use the view's own parent.
        viewConfigCombo.setValue(resolveViewConfig(null));
        parentCombo.setPropertyDataSource(viewBeanItem.getItemProperty("parentName"));

        setupTree();
        focusNameField();

        // Added after the initial setValue calls, so binding does not trigger a refresh; the
        // explicit refreshTree below does the first one.
        systemPropsCheck.addValueChangeListener((Property.ValueChangeListener) event -> refreshTree());
        refreshTree();

        loading = false;

        return true;
    }

    private void setFieldsEnabled(boolean enabled) {
        systemPropsCheck.setEnabled(enabled);
        overwriteCheck.setEnabled(enabled);
        parentCombo.setEnabled(enabled);
        viewConfigCombo.setEnabled(enabled);
        viewTree.setEnabled(enabled);
        systemPropsButton.setEnabled(enabled);
    }

    /**
     * Scans every project entity and all of its attributes. For example, an entity "Order" with id
     * attribute "code" adds "Order.code", while attributes named "id" are skipped.
     */
    private void collectIdAttributes() {
        for (Entity e : project.getEntities()) {
            for (EntityAttribute ea : e.getAllAttributes()) {
                if (ea.isId() && !ea.getName().equals("id")) {
                    idAttributes.add(e.getName() + "." + ea.getName());
                }
            }
        }
    }

    private void focusNameField() {
        if (nameField != null && FormHelper.isEditable((Field) nameField)) {
            nameField.focus();
        }
    }

    /**
     * With no parent or a system parent, the combo becomes required and editable. If the view has
     * no config yet, the CommonDependencyGroup module's configs are used: a file named views.xml
     * wins, the last one in iteration order if there are several; otherwise the first config is
     * taken. The choice is stored on the view. With a non-system parent the combo is locked, and
     * the parent's config is returned if the combo holds it, otherwise the view's own config.
     */
    private ViewConfig resolveViewConfig(View parentView) {
        View p = (parentView == null) ? view.getParent() : parentView;

        if (p == null || p.isSystem()) {
            viewConfigCombo.setRequired(true);
            viewConfigCombo.setRequiredError("Field required");
            viewConfigCombo.setEnabled(true);

            if (view.getViewConfig() == null) {
                Module cdg = project.getModule(CommonDependencyGroup.class);
                Set<ViewConfig> dataProjectViewConfigs = cdg.getViewConfigForProjectModule();
                if (dataProjectViewConfigs.isEmpty()) {
                    // Thrown when the module has no configs at all, because the view would have no
                    // config to fall back on.
                    throw new DetailedException("Cannot find views.xml in '" + cdg.getName() + "' module");
                }

                ViewConfig viewConfig = null;
                for (ViewConfig vc : dataProjectViewConfigs) {
                    if (vc.getRealPath().getFileName().toString().equals("views.xml")) {
                        viewConfig = vc;
                    }
                }
                if (viewConfig == null) {
                    viewConfig = dataProjectViewConfigs.iterator().next();
                }

                view.setViewConfig(viewConfig);
                return viewConfig;
            }
        } else {
            viewConfigCombo.setRequired(false);
            viewConfigCombo.setEnabled(false);

            ViewConfig parentViewConfig = p.getViewConfig();
            if (parentViewConfig != null) {
                if (viewConfigCombo.containsId(parentViewConfig)) {
                    return parentViewConfig;
                } else {
                    return view.getViewConfig();
                }
            }
        }

        // Reached when the view already has a config, or when a non-system parent has none;
        // without either, the view cannot be resolved.
        if (view.getViewConfig() != null) {
            return view.getViewConfig();
        }

        throw new IllegalStateException("Can not find viewConfig for view.");
    }

    /**
     * Each module's configs are sorted by ViewConfigComparator and appended in module order, so
     * the combo lists them grouped by module; null modules are skipped.
     */
    private void fillViewConfigs() {
        for (Module module : project.getModules()) {
            if (module == null) {
                continue;
            }

            Set<ViewConfig> dependencyConfigs = module.getViewConfigForProjectModule();
            List<ViewConfig> configList = new ArrayList<>(dependencyConfigs);

            Collections.sort(configList, new ViewConfigComparator(this));

            viewConfigCombo.addItems(configList);
        }
    }


    /**
     * Collects entities from the project and then from each dependency, with the same filter: not
     * a mapped superclass, and either persistent or embeddable.
     */
    private void fillEntities(boolean editable) {
        entityCombo.setEnabled(editable);
        List<Entity> entities = new ArrayList<>();
        project.getEntities().stream()
                .filter(e -> !e.isMappedSuperclass() && (e.isPersistentEntity() || e.isEmbeddable()))
                .forEach(entities::add);

        project.getDependencies().forEach(dependency -> dependency.getEntities(project).stream()
                .filter(e -> !e.isMappedSuperclass() && (e.isPersistentEntity() || e.isEmbeddable()))
                .forEach(entities::add));

        entityCombo.addItems(entities);
    }

    /**
     * A parent with system properties forces the checkbox on and locks it; otherwise the checkbox
     * is unlocked and keeps its value.
     */
    final void syncSystemProperties(View parent) {
        if (parent != null && parent.isSystemPropertiesEx()) {
            systemPropsCheck.setValue(true);
            systemPropsCheck.setEnabled(false);
        } else {
            systemPropsCheck.setEnabled(true);
        }
    }

    @Override
    public boolean save(View view) {
        try {
            validateFields();
        } catch (Validator.InvalidValueException e) {
            app.showNotification("Validation error", e.getMessage());
            return false;
        }

        ViewConfig viewConfig = (ViewConfig) viewConfigCombo.getValue();

        List properties = viewModel.buildView();
        // Copied into a new list so the view does not hold the manager's list itself.
        view.setProperties(new ArrayList<>(properties));
        view.setEntity((Entity) entityCombo.getValue());
        view.setName(nameField.getValue());
        view.setSystemProperties(systemPropsCheck.isEnabled() && (boolean) systemPropsCheck.getValue());
        view.setOverwrite((boolean) overwriteCheck.getValue());
        view.setParentName((String) parentCombo.getValue());
        view.setViewConfig(viewConfig);

        viewPersister.persist(view, entity);
        return true;
    }

    private void validateFields() {
        entityCombo.validate();
        viewConfigCombo.validate();
        nameField.validate();
    }

    @Override
    public void close() {
    }

    /**
     * Delegates the change to the manager, then refreshes and expands only the selected tree item,
     * the one the details panel edits.
     */
    public void updateProperty(EntityProperty entityProperty, View parentView, View view) {
        viewModel.updateProperty(entityProperty, parentView, view);

        ViewTreeItem value = (ViewTreeItem) viewTree.getValue();
        if (value != null) {
            value.refresh();
            viewTree.expandItem(value);
            viewTree.markAsDirty();
        }
    }

    private void setupTree() {
        // Builds the tree over the manager's view. Everything is expanded when at most five root
        // items have children; for example, three such roots expand fully and six stay collapsed.
        ViewTreeContainer container = new ViewTreeContainer(this, viewModel.getView());
        viewTree.setContainerDataSource(container);
        // expand everything only while the tree is small
        if (viewTree.rootItemIds().stream().filter(item -> viewTree.hasChildren(item)).count() <= 5) {
            for (Object id : viewTree.getItemIds()) {
                viewTree.expandItem(id);
            }
        }

        viewTree.setImmediate(true);
        viewTree.addListener(new ViewTreeListener(this));
        viewTree.addValueChangeListener(new TreeSelectionListener(this));

        TreeItemStyleGenerator styleGenerator = new TreeItemStyleGenerator(this);
        viewTree.setItemStyleGenerator(styleGenerator);

        markAsDirty();
    }

    private void setDetailsPanel(EntityProperty entityProperty) {
        // Replaces the second split pane with a new details panel for the given property on each
        // call.
        ViewDetailsPanel viewDetailsPanel = new ViewDetailsPanel(project, messages, entityProperty, this,
                backendContext);
        splitPanel.setSecondComponent(viewDetailsPanel);
    }

    public App getApp() {
        return app;
    }

    /**
     * Switching off removes the system properties from the container before the flag flips;
     * switching on only flips the flag, and refreshTree rebuilds the container.
     */
    private void toggleSystemProps() {
        if (systemPropsVisible) {
            ViewTreeContainer container = (ViewTreeContainer) viewTree.getContainerDataSource();
            container.removeSystemProperties();
        }

        systemPropsVisible = !systemPropsVisible;

        refreshTree();

        viewTree.markAsDirty();
        updateSystemPropsButton();
    }

    private void updateSystemPropsButton() {
        // Removes the style of the old state and adds the style of the new one, so the button
        // carries exactly one of the two.
        systemPropsButton.removeStyleName(systemPropsVisible ? systemPropsOffStyle : systemPropsOnStyle);
        systemPropsButton.addStyleName(systemPropsVisible ? systemPropsOnStyle : systemPropsOffStyle);

        systemPropsButton.setDescription(systemPropsVisible ?
                messages.getMessage("ViewPropertiesPanel.hideSystemProps") :
                messages.getMessage("ViewPropertiesPanel.showSystemProps")
        );
    }

    private void refreshTree() {
        ViewTreeContainer container = (ViewTreeContainer) viewTree.getContainerDataSource();
        container.refresh();
    }

    /**
     * UNDEFINED makes navigate keep a selected match, or jump to the nearest match in either
     * direction.
     */
    enum Direction {
        UP,
        DOWN,
        UNDEFINED
    }
}
