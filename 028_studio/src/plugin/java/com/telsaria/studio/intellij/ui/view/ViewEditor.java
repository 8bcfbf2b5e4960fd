/*
 * Builds and drives a Swing editor for one view definition. The form covers its entity, name,
 * parent view and configuration file, a checkbox tree of the entity's properties, and a side panel
 * that edits the view and fetch type of the selected property. The constructor first creates and
 * lays out every component in setupUI. It then wraps the view in a ViewEditorModelBean inside a
 * ViewEditorPresentationModel, and init wires the two together. Property-change listeners on the
 * presentation model push model state into the tree, the combo boxes and the error panel. Tree
 * selection and checkbox events go back to the model through onPropertySelected. Changes to the
 * configuration file pass through a vetoable listener that can refuse the move.
 */
package com.telsaria.studio.intellij.ui.view;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.view.ViewController;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.telsaria.studio.common.model.View.FetchType;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckboxTreeAdapter;
import com.intellij.ui.CheckboxTreeBase;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.JBColor;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.fields.ExtendableTextComponent;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.speedSearch.SpeedSearchUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.tree.TreeUtil;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.binder.Binders;
import com.jgoodies.binding.binder.PresentationModelBinder;
import com.jgoodies.binding.binder.ValueModelBindingBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor panel whose root component comes from getPanel; dispose releases the presentation model,
 * so the owner must dispose it once the panel is no longer shown.
 */
public class ViewEditor implements Disposable {

    /**
     * This editor's placeholder model with a single empty root. It is shown whenever the
     * presentation model has no tree.
     */
    private final DefaultTreeModel emptyTreeModel = new DefaultTreeModel(new DefaultMutableTreeNode());

    /**
     * Left side of the splitter: a seven-row grid holding the entity, name, checkboxes, parent
     * view, configuration file, tree controls and the decorated tree.
     */
    private JPanel viewPropertiesPanel;
    private JPanel propertyPanel;
    private FormTypeComboBox<Entity> entitySelect;
    /**
     * Text field whose trailing button runs viewNameEditHandler; disableViewRenameButtonIfNeeded
     * removes or hides that button in most modes.
     */
    private TextFieldWithBrowseButton viewName;
    private JBCheckBox systemProperties;
    private JBCheckBox overwrite;
    private ComboBox<String> extendsSelect;
    private ComboBox<ViewConfig> viewConfigSelect;
    /**
     * Rebuilt by updatePropertyPanel each time a property is selected, bound to the "view" value
     * of that property's binding model.
     */
    private ComboBox<View> propertyViewSelect;
    /**
     * Rebuilt together with propertyViewSelect and bound to the "fetchType" value of the selected
     * property's binding model.
     */
    private ComboBox<FetchType> fetchTypeSelect;
    /**
     * Flow panel holding the "Sys" link label followed by the expand and collapse buttons that
     * init appends.
     */
    private JPanel treeExpandControls;
    /**
     * Link label that toggles system properties in the tree; its colours are read from the bean on
     * every paint, which is why init repaints it when showSystemProperties changes.
     */
    private LinkLabel<String> showSystemPropsBtn;
    /**
     * Second splitter component; it stacks propertyPanel over placeholderText, and
     * bindSelectedProperty keeps exactly one of the two visible.
     */
    private JPanel propertyPanelHolder;
    private JBLabel placeholderText;
    /**
     * Package-visible so other classes in this package can reach the properties tree; its model is
     * swapped between the presentation model's ViewTreeModel and emptyTreeModel.
     */
    CheckboxTree tree;
    /**
     * Panel produced by ToolbarDecorator around the tree; this, not the tree itself, is what the
     * layout places.
     */
    private JPanel decoratedTree;
    /**
     * Shown in place of the splitter by setError while the presentation model reports an error.
     */
    private JPanel errorPanel;
    private JLabel errorLabel;
    private JBLabel viewConfigLabel;

    private StudioProject studioProject;
    private ViewController viewController;

    /**
     * Holds all editable state; every component here is bound to it, and listeners registered on
     * it in init drive the UI.
     */
    ViewEditorPresentationModel presentationModel;
    /**
     * When true the entity cannot be chosen: the entity list holds only the bean's current entity
     * and the combo box is disabled.
     */
    private boolean overPageMode;
    /**
     * Chooses a vertical splitter with its own stored proportion, hides the configuration file
     * row, and is one of the conditions that keep the rename button.
     */
    private boolean masterDetailMode;

    private Project project;
    private JBSplitter splitter;
    /**
     * Root returned by getPanel; created in init, it always holds exactly one child, either the
     * splitter or errorPanel, chosen by setError.
     */
    private JPanel centerPanel;
    /**
     * May be null. It is run only from the viewName button, and disableViewRenameButtonIfNeeded
     * removes that button whenever the handler is null.
     */
    private final Runnable viewNameEditHandler;

    /**
     * Convenience constructor with no rename handler, so the rename button on the name field is
     * always removed.
     */
    public ViewEditor(@NotNull Project project,
                      View view,
                      boolean newView,
                      boolean overPageMode,
                      boolean masterDetailMode) {
        this(project, view, newView, overPageMode, masterDetailMode, null);
    }

    /**
     * Builds the editor; view must be a ViewModel, newView marks creation instead of editing, and
     * the two mode flags shape which fields are offered.
     */
    public ViewEditor(@NotNull Project project,
                      View view,
                      boolean newView,
                      boolean overPageMode,
                      boolean masterDetailMode,
                      @Nullable Runnable viewNameEditHandler) {
        this.project = project;
        this.masterDetailMode = masterDetailMode;
        this.viewNameEditHandler = viewNameEditHandler;

        // Components must exist before init runs, since init binds and configures them; setupUI
        // also calls createUIComponents for the custom ones.
        setupUI();

        // The assertion only runs when assertions are enabled; otherwise a non-ViewModel view
        // passes through unchecked.
        assert view instanceof ViewModel : "Only ViewModel can be edited. Commit it yourself.";

        viewController = ViewController.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        this.overPageMode = overPageMode;

        // The presentation model wraps a fresh bean around the view; its isNew flag decides
        // editability of the name and entity and whether a configuration move is checked for
        // duplicates.
        presentationModel = new ViewEditorPresentationModel(new ViewEditorModelBean(view),
                                                            ViewController.getInstance(project),
                                                            studioProject,
                                                            newView);

        // init needs both the components and the presentation model, so it must come last.
        init();
    }

    public ViewEditorPresentationModel getPresentationModel() {
        return presentationModel;
    }

    /**
     * Wires everything in a fixed order: listeners first, then bindings, then centerPanel and the
     * splitter, then the combo models, and finally the initial state that no listener has
     * delivered yet.
     */
    protected void init() {
        // Each of these four model properties shows its validation message on the given component.
        presentationModel.bindComponentToPropertyValidationMessage("entity", entitySelect);
        presentationModel.bindComponentToPropertyValidationMessage("name", viewName);
        presentationModel.bindComponentToPropertyValidationMessage("viewConfig", viewConfigSelect);
        presentationModel.bindComponentToPropertyValidationMessage("parentName", extendsSelect);

        presentationModel.addBeanPropertyChangeListener("showSystemProperties",
                                                        event -> {
                                                            showSystemPropsBtn.revalidate();
                                                            showSystemPropsBtn.repaint();
                                                        });
        // A new entity changes which parent views are possible, so the extends list is rebuilt;
        // clearing the entity disables the dependent fields instead.
        presentationModel.addBeanPropertyChangeListener("entity", event -> {
            enableFields(event.getNewValue() != null);
            if (event.getNewValue() != null) {
                setupParentView();
            }
        });
        // The tree always receives a non-null model: a null tree model from the presentation model
        // is replaced by the empty placeholder.
        presentationModel.addPropertyChangeListener("treeModel",
                                                    event -> {
                                                        ViewTreeModel viewTreeModel =
                                                                (ViewTreeModel) event.getNewValue();
                                                        if (viewTreeModel != null) {
                                                            tree.setModel(viewTreeModel);
                                                        } else {
                                                            tree.setModel(emptyTreeModel);
                                                        }
                                                    });
        presentationModel.addPropertyChangeListener("error",
                                                    event -> setError((String) event.getNewValue()));
        //noinspection ConstantConditions
        presentationModel.getModel("viewConfig")
                .addVetoableChangeListener(this::onViewConfigChanged);
        // Relayout is deferred with invokeLater so it runs after the bean change has finished
        // updating all bound components.
        presentationModel.addPropertyChangeListener("bean",
                event -> {
                    ApplicationManager.getApplication().invokeLater(() -> {
                        centerPanel.revalidate();
                        centerPanel.repaint();
                    });
                });
        // After the system-property filter changes, the first tree level is expanded again so the
        // refreshed items are visible.
        presentationModel.addBeanPropertyChangeListener("showSystemProperties", event -> {
            // show or hide system items
            TreeUtil.expand(tree, 1);
        });

        // Two-way bindings: toggling either checkbox writes the bean property, and bean changes
        // update the checkbox.
        PresentationModelBinder binder = Binders.binderFor(presentationModel);
        binder.bindBeanProperty("systemProperties").to(systemProperties);
        binder.bindBeanProperty("overwrite").to(overwrite);

        // centerPanel is created here, after the listeners above, so none of them may need it
        // before this line runs during construction.
        centerPanel = new JPanel(new BorderLayout());
        // The splitter is only created once; if init runs again, the existing splitter and its
        // stored proportion are reused.
        if (splitter == null) {
            // The key under which the splitter proportion is remembered differs by orientation, so
            // horizontal and vertical layouts keep separate ratios; 0.75f is the default when
            // nothing is stored.
            splitter = new JBSplitter(masterDetailMode,
                                      masterDetailMode ?
                                              "ViewEditor.propertyPanelSplitter.vertical" :
                                              "ViewEditor.propertyPanelSplitter",
                                      0.75f);
            // Adding these panels to the splitter takes them out of panel1, which setupUI built
            // only to hold them.
            splitter.setFirstComponent(viewPropertiesPanel);
            splitter.setSecondComponent(propertyPanelHolder);
        }
        centerPanel.add(splitter, BorderLayout.CENTER);

        // Committing on every key stroke lets name validation and the dependent parent-view
        // filtering react while the user types.
        binder.bindBeanProperty("name").to(viewName.getTextField(), ValueModelBindingBuilder.Commit.ON_KEY_TYPED);
        // A view's name can only be typed into when it is being created; existing views are
        // renamed through the button handler, if that button is kept.
        viewName.setEditable(presentationModel.isNew());
        disableViewRenameButtonIfNeeded();


        // The configuration select runs before the entity select, and may store the first
        // configuration in the bean as a default.
        initViewConfigSelect();
        initEntitySelect();

        // Each newly selected property gets its own binding model; null clears the side panel and
        // shows the placeholder.
        presentationModel.addPropertyChangeListener("selectedProperty", event -> {
            PresentationModel<ViewPropertyBindingModel> model = presentationModel.getSelectedProperty();
            bindSelectedProperty(model);
        });
        // Removes the link label's default icon so only the "Sys" text remains.
        showSystemPropsBtn.setIcon(null);
        showSystemPropsBtn.setListener((linkLabel, data) -> presentationModel.handleShowSystemPropertiesLink(), null);
        // Expand and collapse buttons are appended after the "Sys" label already placed in
        // setupUI, so they appear to its right.
        treeExpandControls.add(createActionButton(AllIcons.Actions.Expandall,
                                                  "Expand Properties Tree",
                                                  () -> TreeUtil.expandAll(tree)));
        treeExpandControls.add(createActionButton(AllIcons.Actions.Collapseall,
                                                  "Collapse Properties Tree",
                                                  () -> TreeUtil.collapseAll(tree, -1)));
        // Both selection changes and checkbox toggles re-send the selected property, since
        // checking a node can change whether its options are editable.
        tree.addTreeSelectionListener(e -> updatePropertiesPaneVisibilityState());
        tree.addCheckboxTreeListener(new CheckboxTreeAdapter() {
            @Override
            public void nodeStateChanged(@NotNull CheckedTreeNode node) {
                updatePropertiesPaneVisibilityState();
            }
        });
        // Listeners only fire on later changes, so an existing entity needs its parent list and
        // tree model applied here; without an entity the dependent fields start disabled.
        if (getBean().getEntity() != null) {
            setupParentView();
            tree.setModel(presentationModel.getTreeModel());
        } else {
            enableFields(false);
        }

        // Applies the current error and property selection, which may already be set when the
        // editor opens.
        setError(presentationModel.getError());
        bindSelectedProperty(presentationModel.getSelectedProperty());
    }

    /**
     * Keeps the rename button only for an existing view in master-detail mode with a handler. For
     * example, a new view, a non-master-detail editor, or a null handler each remove it.
     */
    private void disableViewRenameButtonIfNeeded() {
        if (presentationModel.isNew() ||
                !masterDetailMode
                || viewNameEditHandler == null) {

            JTextField textField = viewName.getTextField();
            // If the text field uses extensions, every extension, including the edit button, is
            // removed; otherwise the separate browse button is hidden.
            if (textField instanceof ExtendableTextComponent) {
                ExtendableTextComponent extendableTextComponent =
                        (ExtendableTextComponent) textField;
                extendableTextComponent.getExtensions()
                        .forEach(extendableTextComponent::removeExtension);
            } else {
                viewName.getButton().setVisible(false);
            }
        }
    }

    /**
     * Toggles between the property options panel and the placeholder, and rebuilds the combo boxes
     * only when a property is present.
     */
    private void bindSelectedProperty(PresentationModel<ViewPropertyBindingModel> model) {
        propertyPanel.setVisible(model != null);
        placeholderText.setVisible(model == null);
        if (model == null) {
            return;
        }
        updatePropertyPanel(model);
    }

    /**
     * Shortcut to the bean that the presentation model currently holds.
     */
    final ViewEditorModelBean getBean() {
        return presentationModel.getBean();
    }

    /**
     * In master-detail mode the configuration row is hidden and no combo model is installed.
     * Otherwise the project's configurations are listed sorted by their text.
     */
    private void initViewConfigSelect() {
        if (masterDetailMode) {
            viewConfigSelect.setVisible(false);
            viewConfigLabel.setVisible(false);
            return;
        }

        //noinspection ConstantConditions
        Set<ViewConfig> projectViewStreamEx = ViewSearch.getInstance(project)
                .getProjectViewConfigs();
        List<ViewConfig> projectViewsList = new ArrayList<>(projectViewStreamEx);
        // ObjectUtils.compare treats null as less than any value, so a null toString would sort
        // first instead of throwing. For example, "b.xml" and "a.xml" sort to a.xml, b.xml.
        projectViewsList.sort((vc1, vc2) -> ObjectUtils.compare(vc1.toString(), vc2.toString()));

        // The adapter ties the combo selection to the viewConfig value model, so user choices go
        // through the vetoable listener registered in init.
        ComboBoxAdapter<ViewConfig> comboModel =
                new ComboBoxAdapter<>(projectViewsList,
                                      presentationModel.getModel("viewConfig"));
        // Without a stored configuration the first sorted entry becomes the default; with an empty
        // project list the value stays null.
        if (getBean().getViewConfig() == null && !projectViewsList.isEmpty()) {
            ViewConfig selectedView = projectViewsList.get(0);
            getBean().setViewConfig(selectedView);
        }
        viewConfigSelect.setModel(comboModel);
    }

    /**
     * Only new views focus the name field first; for existing views the caller's default focus
     * applies.
     */
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return presentationModel.isNew() ? viewName : null;
    }

    /**
     * Turns the fields that depend on a chosen entity on or off; entitySelect and viewName are not
     * touched, since their state is set separately.
     */
    private void enableFields(boolean b) {
        systemProperties.setEnabled(b);
        overwrite.setEnabled(b);
        extendsSelect.setEnabled(b);
        viewConfigSelect.setEnabled(b);
        tree.setEnabled(b);
        showSystemPropsBtn.setEnabled(b);
    }

    /**
     * Builds the "extends" choices. The list starts with a null entry for no parent and keeps the
     * current parent. It leaves out the original view itself and any view whose parent is the
     * edited name. For example, editing "a" with parent "c" among views a, b (parent "a") and c
     * yields [null, "c"].
     */
    private void setupParentView() {
        List<String> parentViews = new ArrayList<>();
        parentViews.add(null);
        for (View view : getBean().getEntity().getViews()) {
            // The current parent is kept even if it would otherwise be filtered out, so the
            // existing selection stays valid in the combo box.
            if (view.getName().equals(getBean().getParentName())) {
                parentViews.add(getBean().getParentName());
            } else if (!view.getName().equals(getBean().getView().getName())
                    && !getBean().getName().equals(view.getParentName())) {
                parentViews.add(view.getName());
            }
        }
        // Binding to the parentName value model means picking an entry updates the bean directly.
        ComboBoxAdapter<String> comboModel =
                new ComboBoxAdapter<>(parentViews,
                                      presentationModel.getModel("parentName"));
        //noinspection unchecked
        extendsSelect.setModel(comboModel);
    }

    /**
     * For a new view outside over-page mode, the list holds the project's non-mapped-superclass
     * entities that are persistent or embeddable, sorted by class name. These are followed by
     * suitable entities from base projects, sorted as a separate group. Otherwise it holds only
     * the bean's entity.
     */
    private void initEntitySelect() {
        List<Entity> datatypes;
        datatypes = new ArrayList<>();
        if (presentationModel.isNew() && !overPageMode) {
            StreamEx.of(studioProject.getEntities())
                    .filter(e -> !e.isMappedSuperclass() && (e.isPersistentEntity() || e.isEmbeddable()))
                    .sortedBy(Datatype::getClassName)
                    .forEach(datatypes::add);
            StreamEx.of(studioProject.allBaseProjects())
                    .map(bp -> bp.getSuitableEntities(studioProject))
                    .flatCollection(entities -> entities)
                    .filter(e -> !e.isMappedSuperclass() && (e.isPersistentEntity() || e.isEmbeddable()))
                    .sortedBy(Datatype::getClassName)
                    .forEach(datatypes::add);
        } else {
            // The single-entry list shows the fixed entity in the disabled combo box.
            datatypes.add(getBean().getEntity());
        }

        entitySelect.setModel(datatypes,
                              presentationModel.getModel("entity"));
        // The entity can only be changed under the same condition that produced the full list.
        entitySelect.setEnabled(presentationModel.isNew() && !overPageMode);
    }

    /**
     * Wraps a runnable in a one-off action and shows it as an icon button; the title serves as the
     * tooltip description.
     */
    private ActionButton createActionButton(@NotNull Icon icon, @Nullable String title, Runnable runnable) {
        Presentation presentation = new Presentation();
        presentation.setIcon(icon);
        presentation.setDescription(title);
        return new ActionButton(new AnAction() {

            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                runnable.run();
            }
        },
                                presentation,
                                ActionPlaces.UNKNOWN,
                                ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
    }

    /**
     * Returns the property of the selected tree node, or null when nothing is selected; the last
     * path element is cast to a ViewTreeNode.
     */
    @Nullable
    private View.Property getSelectedProperty() {
        TreePath selectedPath = tree.getSelectionPath();

        if (selectedPath == null) {
            return null;
        }
        ViewTreeModel.ViewTreeNode selectedNode =
                (ViewTreeModel.ViewTreeNode) selectedPath.getLastPathComponent();
        return selectedNode.getProperty();
    }

    /**
     * Forwards the current tree selection, possibly null, to the model, which then publishes
     * selectedProperty and so drives bindSelectedProperty.
     */
    final void updatePropertiesPaneVisibilityState() {
        View.Property selectedProperty = getSelectedProperty();
        presentationModel.onPropertySelected(selectedProperty);
    }

    /**
     * Fills the side panel for one property. A property without a view first gets its entity's
     * minimal view assigned, so the view combo opens on a real choice.
     */
    private void updatePropertyPanel(PresentationModel<ViewPropertyBindingModel> model) {
        ViewPropertyBindingModel viewPropertyBindingModel = model.getBean();
        View.Property property = viewPropertyBindingModel.getProperty();

        Entity propertyEntity = property.getEntity();
        if (property.getView() == null) {
            // Fall back to the entity's minimal view
            View minimalView = viewController.getMinimal(propertyEntity);
            // This writes the minimal view into the property itself, not just into the combo box.
            property.setView(minimalView);
        }
        // The combo box offers every view of the property's entity and writes the choice to the
        // binding model's "view" value.
        propertyViewSelect.setModel(new ComboBoxAdapter<>(propertyEntity.getViews(),
                                                          model.getModel("view")));

        // A leading null entry lets the fetch type be cleared as well as set to any of the enum's
        // values.
        List<FetchType> fetchTypes = new ArrayList<>();
        fetchTypes.add(null);
        Collections.addAll(fetchTypes, FetchType.values());

        fetchTypeSelect.setModel(new ComboBoxAdapter<>(fetchTypes,
                                                       model.getModel("fetchType")));
    }

    /**
     * Root component to embed; it exists only after the constructor has finished.
     */
    public JComponent getPanel() {
        return centerPanel;
    }

    /**
     * Validation is delegated wholly to the presentation model, which collects one entry per
     * problem.
     */
    protected List<ValidationInfo> doValidateAll() {
        return presentationModel.collectValidationInfo();
    }

    /**
     * Creates the components that need custom subclasses; setupUI calls it first, since its layout
     * code places these instances.
     */
    private void createUIComponents() {
        // The button reaches viewNameEditHandler only when disableViewRenameButtonIfNeeded left it
        // in place, which requires a non-null handler.
        viewName = new TextFieldWithBrowseButton(e -> viewNameEditHandler.run()) {
            @Override
            protected @NotNull
            Icon getDefaultIcon() {
                return AllIcons.General.Inline_edit;
            }

            @Override
            protected @NotNull
            Icon getHoveredIcon() {
                return AllIcons.General.Inline_edit_hovered;
            }
        };

        // Renders each property node by name, highlighting speed-search matches, and greys out the
        // checkbox for properties the model marks as disabled.
        CheckboxTree.CheckboxTreeCellRenderer renderer = new CheckboxTree.CheckboxTreeCellRenderer(false, false) {
            @Override
            public void customizeRenderer(JTree tree,
                                          Object value,
                                          boolean selected,
                                          boolean expanded,
                                          boolean leaf,
                                          int row,
                                          boolean hasFocus) {
                // Nodes that are not ViewTreeNodes, such as the empty placeholder root, are
                // rendered without text.
                if (value instanceof ViewTreeModel.ViewTreeNode) {
                    View.Property property =
                            ((ViewTreeModel.ViewTreeNode) value).getProperty();

                    SpeedSearchUtil.appendFragmentsForSpeedSearch(ViewEditor.this.tree,
                                                                  property.getName(),
                                                                  SimpleTextAttributes.REGULAR_ATTRIBUTES,
                                                                  selected,
                                                                  getTextRenderer());

                    boolean propertyEnabled = ViewEditor.this.presentationModel.isPropertyEnabled(property);
                    getCheckbox().setEnabled(propertyEnabled);
                }
            }
        };
        // Checking a node also checks its parents, and unchecking a parent unchecks its children.
        // Checking a parent does not check the children, and unchecking the last child leaves the
        // parent checked.
        CheckboxTreeBase.CheckPolicy policy = new CheckboxTreeBase.CheckPolicy(false, true, true, false);

        // Speed search is installed with expansion enabled, so typing can open collapsed branches
        // to reach matching properties.
        tree = new CheckboxTree(renderer, null, policy) {
            @Override
            protected void installSpeedSearch() {
                new TreeSpeedSearch(this) {
                    {
                        myCanExpand = true;
                    }
                };
            }
        };
        // The root is hidden, so the entity's properties appear as the top-level rows.
        tree.setRootVisible(false);
        decoratedTree = ToolbarDecorator.createDecorator(tree).createPanel();

        // While system properties are hidden, the label uses plain dark colours instead of link
        // colours; this shows the toggle state without a separate control.
        showSystemPropsBtn = new LinkLabel<String>() {
            @Override
            protected Color getHover() {
                return getBean().isShowSystemProperties() ?
                        super.getHover() :
                        JBColor.darkGray;
            }

            @Override
            protected Color getNormal() {
                return getBean().isShowSystemProperties() ?
                        super.getNormal() :
                        JBColor.black;
            }

            // Visited state reuses the normal colour, so clicking the label does not leave it
            // stuck in the visited colour.
            @Override
            protected Color getVisited() {
                return getNormal();
            }
        };

        entitySelect = new FormTypeComboBox<>();
    }

    /**
     * Swaps the centre content: a null error restores the splitter; otherwise the error panel is
     * shown with the message centred as HTML, so long text wraps.
     */
    private void setError(String error) {
        if (error == null) {
            centerPanel.removeAll();
            centerPanel.add(splitter, BorderLayout.CENTER);
        } else {
            centerPanel.removeAll();
            centerPanel.add(errorPanel, BorderLayout.CENTER);
            errorLabel.setText(String.format("<html><body style='text-align: center'>%s</body></html>", error));
            // JBUI scales the 15-pixel empty border for the current screen density.
            errorLabel.setBorder(JBUI.Borders.empty(15));
        }
        centerPanel.revalidate();
        centerPanel.repaint();
    }

    /**
     * Vetoes a configuration change in two cases. For an existing view, the target configuration
     * may already contain a view with the same name and entity. A move between configurations
     * outside the global module may also be refused by the user in a confirmation dialog.
     */
    private void onViewConfigChanged(PropertyChangeEvent event) throws PropertyVetoException {
        ViewEditorModelBean modelBean = getBean();
        ViewConfig newViewConfig = (ViewConfig) event.getNewValue();
        ViewConfig oldViewConfig = (ViewConfig) event.getOldValue();
        Module globalModule =
                CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL);
        // The global module's configurations are exempt from the move confirmation below; for
        // example, moving into a global configuration asks nothing.
        boolean isGlobalModuleViewConfigSelected =
                ViewSearch.getInstance(project).getViewConfigs(globalModule)
                        .contains(newViewConfig);

        // Reselecting the same configuration, clearing it, or working on a new view skips the
        // duplicate check.
        if (newViewConfig != null
                && !newViewConfig.equals(oldViewConfig)
                && !presentationModel.isNew()) {

            Optional<View> viewOther =
                    StreamEx.of(newViewConfig.getViews())
                            .filter(
                                    v -> v.getName().equals(modelBean.getName())
                                            && v.getEntity().equals(modelBean.getEntity())
                            ).findFirst();

            // The duplicate check runs before the confirmation, so the user is never asked to
            // confirm a move that will be refused anyway.
            if (viewOther.isPresent()) {
                Messages.showInfoMessage("Selected view config already has view with same name",
                                         "Cannot Move View");
                // The veto leaves the viewConfig value model at its previous value.
                throw new PropertyVetoException("Selected view config already has view with same name", event);
            }
        }

        // Needs a previous configuration, so the first default choice never triggers the dialog;
        // any answer but Yes vetoes the change.
        if (oldViewConfig != null
                && !isGlobalModuleViewConfigSelected
                && !oldViewConfig.equals(newViewConfig)) {
            boolean moveConfirmed = Messages.YES ==
                    Messages.showYesNoDialog(
                            EntityResourceBundle.message("ViewPropertiesPanel.changeModule"),
                            "Confirm",
                            Messages.getQuestionIcon());
            if (!moveConfirmed) {
                throw new PropertyVetoException("User rejected", event);
            }
        }
    }

    /**
     * Releases the presentation model's bindings and listeners.
     */
    @Override
    public void dispose() {
        presentationModel.release();
    }

    // Builds the form components and their layout
    private void setupUI() {
        // createUIComponents must come first, since the layout below adds the instances it
        // creates.
        createUIComponents();
        final JPanel panel1 = new JPanel();
        // Temporary 2x2 grid: the properties panel and the property panel holder fill row 0 and
        // the error panel fills row 1. init later moves the first two into the splitter, and
        // setError moves the error panel into centerPanel.
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        viewPropertiesPanel = new JPanel();
        // Seven rows: entity, name, checkboxes, extends, configuration file, tree controls and
        // tree, each with a label column where needed.
        viewPropertiesPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // GridConstraints take row, column, row span, column span, anchor, fill, horizontal and
        // vertical size policy, then minimum, preferred and maximum size; -1 leaves a dimension
        // unset.
        panel1.add(viewPropertiesPanel,
                   new GridConstraints(0,
                                       0,
                                       1,
                                       1,
                                       GridConstraints.ANCHOR_CENTER,
                                       GridConstraints.FILL_BOTH,
                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                       new Dimension(386, -1),
                                       null,
                                       null));
        final JLabel label1 = new JBLabel();
        label1.setText("Entity:");
        viewPropertiesPanel.add(label1,
                                new GridConstraints(0,
                                                    0,
                                                    1,
                                                    1,
                                                    GridConstraints.ANCHOR_WEST,
                                                    GridConstraints.FILL_NONE,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    null,
                                                    null,
                                                    null));
        final JLabel label2 = new JBLabel();
        label2.setText("Name:");
        viewPropertiesPanel.add(label2,
                                new GridConstraints(1,
                                                    0,
                                                    1,
                                                    1,
                                                    GridConstraints.ANCHOR_WEST,
                                                    GridConstraints.FILL_NONE,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    null,
                                                    null,
                                                    null));
        final JLabel label3 = new JBLabel();
        label3.setText("Extends:");
        viewPropertiesPanel.add(label3,
                                new GridConstraints(3,
                                                    0,
                                                    1,
                                                    1,
                                                    GridConstraints.ANCHOR_WEST,
                                                    GridConstraints.FILL_NONE,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    null,
                                                    null,
                                                    null));
        viewConfigLabel = new JBLabel();
        viewConfigLabel.setText("Configuration file:");
        viewPropertiesPanel.add(viewConfigLabel,
                                new GridConstraints(4,
                                                    0,
                                                    1,
                                                    1,
                                                    GridConstraints.ANCHOR_WEST,
                                                    GridConstraints.FILL_NONE,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    null,
                                                    null,
                                                    null));
        // Input fields share a minimum width of 94 and a preferred size of 94 by 24, and grow
        // horizontally with the panel.
        viewPropertiesPanel.add(viewName,
                                new GridConstraints(1,
                                                    1,
                                                    1,
                                                    1,
                                                    GridConstraints.ANCHOR_CENTER,
                                                    GridConstraints.FILL_HORIZONTAL,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    new Dimension(94, -1),
                                                    new Dimension(94, 24),
                                                    null));
        viewPropertiesPanel.add(entitySelect,
                                new GridConstraints(0,
                                                    1,
                                                    1,
                                                    1,
                                                    GridConstraints.ANCHOR_CENTER,
                                                    GridConstraints.FILL_HORIZONTAL,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    new Dimension(94, -1),
                                                    new Dimension(94, 24),
                                                    null));
        extendsSelect = new ComboBox();
        viewPropertiesPanel.add(extendsSelect,
                                new GridConstraints(3,
                                                    1,
                                                    1,
                                                    1,
                                                    GridConstraints.ANCHOR_CENTER,
                                                    GridConstraints.FILL_HORIZONTAL,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    new Dimension(94, -1),
                                                    new Dimension(94, 24),
                                                    null));
        viewConfigSelect = new ComboBox();
        viewPropertiesPanel.add(viewConfigSelect,
                                new GridConstraints(4,
                                                    1,
                                                    1,
                                                    1,
                                                    GridConstraints.ANCHOR_CENTER,
                                                    GridConstraints.FILL_HORIZONTAL,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    new Dimension(94, -1),
                                                    new Dimension(94, 24),
                                                    null));
        // Row 2 holds the two checkboxes, followed by a spacer that takes all extra width so they
        // stay left-aligned.
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        viewPropertiesPanel.add(panel2,
                                new GridConstraints(2,
                                                    1,
                                                    1,
                                                    1,
                                                    GridConstraints.ANCHOR_CENTER,
                                                    GridConstraints.FILL_BOTH,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    null,
                                                    null,
                                                    null));
        systemProperties = new JBCheckBox();
        systemProperties.setText("System properties");
        panel2.add(systemProperties,
                   new GridConstraints(0,
                                       0,
                                       1,
                                       1,
                                       GridConstraints.ANCHOR_WEST,
                                       GridConstraints.FILL_NONE,
                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                       GridConstraints.SIZEPOLICY_FIXED,
                                       null,
                                       null,
                                       null));
        overwrite = new JBCheckBox();
        overwrite.setText("Overwrite");
        panel2.add(overwrite,
                   new GridConstraints(0,
                                       1,
                                       1,
                                       1,
                                       GridConstraints.ANCHOR_WEST,
                                       GridConstraints.FILL_NONE,
                                       GridConstraints.SIZEPOLICY_FIXED,
                                       GridConstraints.SIZEPOLICY_FIXED,
                                       null,
                                       null,
                                       null));
        final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
        panel2.add(spacer1,
                   new GridConstraints(0,
                                       2,
                                       1,
                                       1,
                                       GridConstraints.ANCHOR_CENTER,
                                       GridConstraints.FILL_HORIZONTAL,
                                       GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                       GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                       null,
                                       null,
                                       null));
        // Spans both columns of row 5; the expand and collapse buttons join this panel in init.
        treeExpandControls = new JPanel();
        treeExpandControls.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
        viewPropertiesPanel.add(treeExpandControls,
                                new GridConstraints(5,
                                                    0,
                                                    1,
                                                    2,
                                                    GridConstraints.ANCHOR_WEST,
                                                    GridConstraints.FILL_VERTICAL,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    null,
                                                    null,
                                                    null));
        showSystemPropsBtn.setHorizontalAlignment(4);
        showSystemPropsBtn.setText("Sys");
        showSystemPropsBtn.setToolTipText("Show/hide system properties in tree");
        treeExpandControls.add(showSystemPropsBtn);
        // The tree spans both columns and is the only row that wants extra height, so it absorbs
        // vertical resizing.
        viewPropertiesPanel.add(decoratedTree,
                                new GridConstraints(6,
                                                    0,
                                                    1,
                                                    2,
                                                    GridConstraints.ANCHOR_CENTER,
                                                    GridConstraints.FILL_BOTH,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                    null,
                                                    null,
                                                    null));
        // Row 0 holds the property options panel and row 1 the placeholder; only one is visible at
        // a time.
        propertyPanelHolder = new JPanel();
        propertyPanelHolder.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(propertyPanelHolder,
                   new GridConstraints(0,
                                       1,
                                       1,
                                       1,
                                       GridConstraints.ANCHOR_CENTER,
                                       GridConstraints.FILL_BOTH,
                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                       null,
                                       null,
                                       null));
        placeholderText = new JBLabel();
        placeholderText.setForeground(new Color(-8355712));
        placeholderText.setHorizontalAlignment(0);
        placeholderText.setText(
                "<html><body style='text-align: center'>No property options to edit. Choose and check association or composition one in properties tree to edit its options.</body></html>");
        propertyPanelHolder.add(placeholderText,
                                new GridConstraints(1,
                                                    0,
                                                    1,
                                                    1,
                                                    GridConstraints.ANCHOR_CENTER,
                                                    GridConstraints.FILL_BOTH,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                    null,
                                                    null,
                                                    null));
        // View selector in row 0, fetch selector in row 1, and a spacer in row 2 that pushes both
        // to the top.
        propertyPanel = new JPanel();
        propertyPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        propertyPanelHolder.add(propertyPanel,
                                new GridConstraints(0,
                                                    0,
                                                    1,
                                                    1,
                                                    GridConstraints.ANCHOR_CENTER,
                                                    GridConstraints.FILL_BOTH,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                    null,
                                                    null,
                                                    null));
        fetchTypeSelect = new ComboBox();
        propertyPanel.add(fetchTypeSelect,
                          new GridConstraints(1,
                                              1,
                                              1,
                                              1,
                                              GridConstraints.ANCHOR_CENTER,
                                              GridConstraints.FILL_HORIZONTAL,
                                              GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                              GridConstraints.SIZEPOLICY_FIXED,
                                              null,
                                              null,
                                              null));
        propertyViewSelect = new ComboBox();
        propertyPanel.add(propertyViewSelect,
                          new GridConstraints(0,
                                              1,
                                              1,
                                              1,
                                              GridConstraints.ANCHOR_CENTER,
                                              GridConstraints.FILL_HORIZONTAL,
                                              GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                              GridConstraints.SIZEPOLICY_FIXED,
                                              null,
                                              null,
                                              null));
        final JLabel label4 = new JBLabel();
        label4.setText("Fetch:");
        propertyPanel.add(label4,
                          new GridConstraints(1,
                                              0,
                                              1,
                                              1,
                                              GridConstraints.ANCHOR_CENTER,
                                              GridConstraints.FILL_NONE,
                                              GridConstraints.SIZEPOLICY_FIXED,
                                              GridConstraints.SIZEPOLICY_FIXED,
                                              null,
                                              null,
                                              null));
        final JLabel label5 = new JBLabel();
        label5.setText("View:");
        propertyPanel.add(label5,
                          new GridConstraints(0,
                                              0,
                                              1,
                                              1,
                                              GridConstraints.ANCHOR_CENTER,
                                              GridConstraints.FILL_NONE,
                                              GridConstraints.SIZEPOLICY_FIXED,
                                              GridConstraints.SIZEPOLICY_FIXED,
                                              null,
                                              null,
                                              null));
        final com.intellij.uiDesigner.core.Spacer spacer2 = new com.intellij.uiDesigner.core.Spacer();
        propertyPanel.add(spacer2,
                          new GridConstraints(2,
                                              0,
                                              1,
                                              2,
                                              GridConstraints.ANCHOR_CENTER,
                                              GridConstraints.FILL_VERTICAL,
                                              GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                              GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                              null,
                                              null,
                                              null));
        // Border-layout panel with one centred label; setError replaces the label text before it
        // is shown.
        errorPanel = new JPanel();
        errorPanel.setLayout(new BorderLayout(0, 0));
        panel1.add(errorPanel,
                   new GridConstraints(1,
                                       0,
                                       1,
                                       1,
                                       GridConstraints.ANCHOR_CENTER,
                                       GridConstraints.FILL_BOTH,
                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                       null,
                                       null,
                                       null));
        errorLabel = new JLabel();
        errorLabel.setHorizontalAlignment(0);
        // Loads the warning icon from the classpath; "Error text" is overwritten by setError with
        // the real message.
        errorLabel.setIcon(new ImageIcon(getClass().getResource("/general/warning.png")));
        errorLabel.setText("Error text");
        errorPanel.add(errorLabel, BorderLayout.CENTER);
        // Links each label to its field, so assistive tools and label focus reach the right
        // component.
        label1.setLabelFor(entitySelect);
        label2.setLabelFor(viewName);
        label3.setLabelFor(extendsSelect);
        viewConfigLabel.setLabelFor(viewConfigSelect);
        label4.setLabelFor(fetchTypeSelect);
        label5.setLabelFor(propertyViewSelect);
    }
}
