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
import com.telsaria.studio.backend.view.ViewHelper;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.telsaria.studio.intellij.ui.propertyform.FormTypeComboBox;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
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
import com.intellij.ui.JBSplitter;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.fields.ExtendableTextComponent;
import com.intellij.ui.components.labels.LinkLabel;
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
import com.jgoodies.binding.value.BindingConverter;
import com.jgoodies.binding.value.ConverterValueModel;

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

public class ViewEditor implements Disposable {
    private static final DefaultTreeModel EMPTY_TREE_MODEL = new DefaultTreeModel(new DefaultMutableTreeNode());

    private final Runnable viewNameEditHandler;

    public JPanel propertyPanel;
    public JBLabel placeholderText;
    private JPanel viewPropertiesPanel;
    private FormTypeComboBox<Entity> entitySelect;
    private TextFieldWithBrowseButton viewName;
    private JBCheckBox systemProperties;
    private JBCheckBox overwrite;
    private ComboBox<String> extendsSelect;
    private ComboBox<ViewConfig> viewConfigSelect;
    private ComboBox<View> propertyViewSelect;
    private ComboBox<View.FetchType> fetchTypeSelect;
    private JPanel treeExpandControls;
    private LinkLabel <String> showSystemPropsBtn;
    private JPanel propertyPanelHolder;
    CheckboxTree tree;
    private JPanel decoratedTree;
    private JPanel errorPanel;
    private JLabel errorLabel;
    private JBLabel viewConfigLabel;
    private JPanel entityPanel;
    private JBLabel viewNameLabel;
    private ComboBox<View> viewComboBox;
    private JPanel viewPanel;
    private StudioProject studioProject;
    private ViewController viewController;
    ViewEditorPresentationModel presentationModel;
    private boolean overPageMode;
    private boolean masterDetailMode;
    private Project project;
    private JBSplitter splitter;
    private JPanel centerPanel;

    public ViewEditor(@NotNull Project project, View view,
                      boolean newMode, boolean overPageMode, boolean masterDetailMode,
                      @Nullable Runnable viewNameEditHandler) {
        this.project = project;
        this.masterDetailMode = masterDetailMode;
        this.viewNameEditHandler = viewNameEditHandler;
        $$$setupUI$$$();
        assert (view instanceof ViewModel) : "Only ViewModel can be edited. Commit it yourself.";
        viewController = ViewController.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        this.overPageMode = overPageMode;
        presentationModel = new ViewEditorPresentationModel(new ViewEditorModelBean(view),
                ViewController.getInstance(project), studioProject, newMode);

        init();
    }

    public ViewEditor(@NotNull Project project, View view,
                      boolean newMode, boolean overPageMode, boolean masterDetailMode) {
        this(project, view, newMode, overPageMode, masterDetailMode, null);
    }

    public ViewEditor(@NotNull Project project, Entity entity, View view,
                      boolean newMode, boolean overPageMode, boolean masterDetailMode) {
        this.project = project;
        this.masterDetailMode = masterDetailMode;
        this.viewNameEditHandler = null;
        $$$setupUI$$$();
        assert (view instanceof ViewModel) : "Only ViewModel can be edited. Commit it yourself.";
        viewController = ViewController.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        this.overPageMode = overPageMode;
        presentationModel = new ViewEditorPresentationModel(new ViewEditorModelBean(view),
                ViewController.getInstance(project), studioProject, newMode);
        presentationModel.setValue("entity", entity);

        init();

        entityPanel.setVisible(false);
        viewPanel.setVisible(true);
    }

    public ComboBox<String> getExtendsSelect() {
        return extendsSelect;
    }

    public JBCheckBox getSystemProperties() {
        return systemProperties;
    }

    public JBLabel getPlaceholderText() {
        return placeholderText;
    }

    public JPanel getPropertyPanel() {
        return propertyPanel;
    }

    public ComboBox<View> getViewComboBox() {

        return viewComboBox;
    }

    public ViewEditorPresentationModel getPresentationModel() {
        return presentationModel;
    }

    @SuppressWarnings("unchecked")
    protected void init() {

        presentationModel.bindComponentToPropertyValidationMessage("entity", entitySelect);
        presentationModel.bindComponentToPropertyValidationMessage("name", viewName);
        presentationModel.bindComponentToPropertyValidationMessage("viewConfig", viewConfigSelect);
        presentationModel.bindComponentToPropertyValidationMessage("parentName", extendsSelect);
        presentationModel.addBeanPropertyChangeListener("showSystemProperties",
                e -> showSystemPropsBtn.revalidate());

        viewPanel.setVisible(false);

        presentationModel.addBeanPropertyChangeListener("entity", e -> {
            Object newEntity = e.getNewValue();
            enableFields(newEntity != null);

            if (newEntity != null) {
                if (newEntity instanceof Entity) {
                    viewName.getTextField().setText(ViewHelper.generateNewViewName((Entity) newEntity, "view"));
                }
                setupParentView();
            }
        });

        presentationModel.addPropertyChangeListener("treeModel", (e) -> {
            ViewTreeModel viewTreeModel = (ViewTreeModel) e.getNewValue();
            if (viewTreeModel != null) {
                tree.setModel(viewTreeModel);
            } else {
                tree.setModel(EMPTY_TREE_MODEL);
            }
        });
        presentationModel.addPropertyChangeListener("error",
                (e) -> setError((String) e.getNewValue()));

        presentationModel.getModel("viewConfig")
                .addVetoableChangeListener(this::onViewConfigChanged);

        presentationModel.addPropertyChangeListener("bean", (e) ->
                ApplicationManager.getApplication().invokeLater(() -> {
                    centerPanel.revalidate();
                    centerPanel.repaint();
                }));

        presentationModel.addBeanPropertyChangeListener("showSystemProperties",
                e -> TreeUtil.expand(tree, 1));

        PresentationModelBinder binder = Binders.binderFor(presentationModel);
        binder.bindBeanProperty("systemProperties").to(systemProperties);
        binder.bindBeanProperty("overwrite").to(overwrite);

        centerPanel = new JPanel(new BorderLayout());

        if (splitter == null) {
            splitter = new JBSplitter(masterDetailMode, masterDetailMode ? "ViewEditor.propertyPanelSplitter.vertical" : "ViewEditor.propertyPanelSplitter", 0.75f);
            splitter.setFirstComponent(viewPropertiesPanel);
            splitter.setSecondComponent(propertyPanelHolder);
        }

        binder.bind(new ConverterValueModel(presentationModel.getModel("name"), new BindingConverter<Object, Object>() {
            @Override
            public Object targetValue(Object sourceValue) {
                return sourceValue;
            }

            @Override
            public Object sourceValue(Object targetValue) {
                return ViewHelper.formatName((String) targetValue);
            }
        }))
                .to(viewName.getTextField(), ValueModelBindingBuilder.Commit.ON_KEY_TYPED);

        centerPanel.add(splitter, BorderLayout.CENTER);
        viewName.setEditable(presentationModel.isNew());
        disableViewRenameButtonIfNeeded();

        initViewConfigSelect();
        initEntitySelect();

        presentationModel.addPropertyChangeListener("selectedProperty",
                (e) -> bindSelectedProperty(presentationModel.getSelectedProperty()));

        showSystemPropsBtn.setIcon(null);
        showSystemPropsBtn.setListener((aSource, aLinkData) ->
                presentationModel.handleShowSystemPropertiesLink(), null);

        treeExpandControls.add(createActionButton(AllIcons.Actions.Expandall,
                EntityResourceBundle.message("ViewPropertiesPanel.expandAll"), () -> TreeUtil.expandAll(tree)));
        treeExpandControls.add(createActionButton(AllIcons.Actions.Collapseall,
                EntityResourceBundle.message("ViewPropertiesPanel.collapseAll"), () -> TreeUtil.collapseAll(tree, -1)));

        tree.addTreeSelectionListener(e -> updatePropertiesPaneVisibilityState());
        tree.addCheckboxTreeListener(new CheckboxTreeAdapter() {
            @Override
            public void nodeStateChanged(@NotNull CheckedTreeNode node) {
                if (node instanceof ViewTreeModel.ViewTreeNode) {
                    presentationModel.handlePropertySelectionStateChange((ViewTreeModel.ViewTreeNode) node);
                    if (!((ViewTreeModel.ViewTreeNode) node).isChecked()) {
                        updatePropertiesPaneVisibilityState();
                    }
                }
            }
        });

        if (getBean().getEntity() != null) {
            setupParentView();
            ViewTreeModel treeModel = presentationModel.getTreeModel();
            tree.setModel((treeModel != null) ? treeModel : EMPTY_TREE_MODEL);
        } else {
            enableFields(false);
        }

        setError(presentationModel.getError());
        bindSelectedProperty(presentationModel.getSelectedProperty());
        TreeUtil.expand(tree, 2);
    }

    public JBLabel getViewNameLabel() {
        return viewNameLabel;
    }

    public TextFieldWithBrowseButton getViewNameField() {
        return viewName;
    }

    public JBCheckBox getOverwriteField() {
        return overwrite;
    }

    public ComboBox<ViewConfig> getViewConfigSelect() {
        return viewConfigSelect;
    }

    public JBLabel getViewConfigLabel() {
        return viewConfigLabel;
    }

    private void disableViewRenameButtonIfNeeded() {
        if (presentationModel.isNew()
                || !masterDetailMode
                || viewNameEditHandler == null) {
            JTextField textField = viewName.getTextField();
            if (textField instanceof ExtendableTextComponent) {
                ExtendableTextComponent component = (ExtendableTextComponent) textField;
                component.getExtensions()
                        .forEach(component::removeExtension);
            } else {
                viewName.getButton().setVisible(false);
            }
        }
    }

    private void bindSelectedProperty(PresentationModel<ViewPropertyBindingModel> selectedProperty) {
        propertyPanel.setVisible(selectedProperty != null);
        placeholderText.setVisible(selectedProperty == null);
        if (selectedProperty != null) {
            updatePropertyPanel(selectedProperty);
        }
    }

    final ViewEditorModelBean getBean() {
        return (ViewEditorModelBean) presentationModel.getBean();
    }

    private void initViewConfigSelect() {
        if (masterDetailMode) {
            viewConfigSelect.setVisible(false);
            viewConfigLabel.setVisible(false);
        } else {
            Set<ViewConfig> configList = ViewSearch.getInstance(project).getProjectViewConfigs();
            List<ViewConfig> list = new ArrayList<>(configList);
            list.sort(
                    (o1, o2) -> ObjectUtils.compare(o1.toString(), o2.toString())
            );

            ComboBoxAdapter viewConfigSelectModel = new ComboBoxAdapter(list,
                    presentationModel.getModel("viewConfig"));
            if (getBean().getViewConfig() == null && !list.isEmpty()) {
                getBean().setViewConfig(list.get(0));
            }
            viewConfigSelect.setModel(viewConfigSelectModel);
        }
    }

    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return presentationModel.isNew() ? this.viewName : null;
    }


    private void enableFields(boolean enabled) {
        systemProperties.setEnabled(enabled);
        overwrite.setEnabled(enabled);
        extendsSelect.setEnabled(enabled);
        viewConfigSelect.setEnabled(enabled);
        tree.setEnabled(enabled);
        showSystemPropsBtn.setEnabled(enabled);
    }

    private void setupParentView() {
        List<String> items = new ArrayList<>();
        items.add(null);
        Entity entity = getBean().getEntity();
        for (View view : entity.getViews()) {
            if ((view.getName().equals(getBean().getParentName()))) {
                items.add(getBean().getParentName());
                continue;
            }
            if ((view.getName().equals(getBean().getView().getName()))
                    || getBean().getName().equals((view.getParentName())))
                continue;
            items.add(view.getName());
        }

        if (entity.isReplaceParent() && entity.getParent() != null) {
            for (View view : entity.getParent().getViews()) {
                if (!items.contains(view.getName())) {
                    items.add(view.getName());
                }
            }
        }
        ComboBoxAdapter extendsSelectModel = new ComboBoxAdapter(items,
                presentationModel.getModel("parentName"));
        extendsSelect.setModel(extendsSelectModel);
    }

    private void initEntitySelect() {
        List<Entity> items = new ArrayList<>();

        if (presentationModel.isNew() && !overPageMode) {
            StreamEx.of(studioProject.getProjectEntities())
                    .filter(entity ->
                            !entity.isMappedSuperclass()
                                    && (entity.isPersistentEntity() || entity.isEmbeddable())
                    )
                    .sortedBy(Datatype::getClassName)
                    .forEach(items::add);

            StreamEx.of(studioProject.allBaseProjects())
                    .flatCollection(baseProject -> baseProject.getSuitableEntities(studioProject))
                    .filter(entity ->
                            !entity.isMappedSuperclass()
                                    && (entity.isPersistentEntity() || entity.isEmbeddable())
                    )
                    .sortedBy(Datatype::getClassName)
                    .forEach(items::add);
        } else {
            items.add(getBean().getEntity());
        }

        entitySelect.setModel(items, presentationModel.getModel("entity"));
        entitySelect.setEnabled(presentationModel.isNew() && !overPageMode);
    }

    @SuppressWarnings("ConstantConditions")
    private ActionButton createActionButton(@NotNull Icon icon,
                                            @Nullable String description,
                                            Runnable action) {
        Presentation presentation = new Presentation();
        presentation.setIcon(icon);
        presentation.setDescription(description);
        presentation.setText(description);

        ActionButton actionButton = new ActionButton(new AnAction() {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                action.run();
                updatePropertiesPaneVisibilityState();
            }
        }, presentation, "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);

        return actionButton;
    }

    @Nullable
    private View.Property getSelectedProperty() {
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath == null) {
            return null;
        }
        ViewTreeModel.ViewTreeNode lastPathComponent = (ViewTreeModel.ViewTreeNode) selectionPath.getLastPathComponent();
        return lastPathComponent.getProperty();
    }

    final void updatePropertiesPaneVisibilityState() {
        presentationModel.onPropertySelected(getSelectedProperty());
    }

    private void updatePropertyPanel(PresentationModel<ViewPropertyBindingModel> propertyBinding) {
        View.Property property = propertyBinding.getBean().getProperty();
        Entity propertiesEntity = property.getEntity();

        if (property.getView() == null) {
            property.setView(viewController.getMinimal(propertiesEntity));
        }

        propertyViewSelect.setModel(
                new ComboBoxAdapter(
                        propertiesEntity.getViews(),
                        propertyBinding.getModel("view")
                )
        );

        List<View.FetchType> list = new ArrayList<>();
        list.add(null);
        Collections.addAll(list, View.FetchType.values());

        fetchTypeSelect.setModel(new ComboBoxAdapter(
                list,
                propertyBinding.getModel("fetchType")
        ));
    }

    public JComponent getPanel() {
        return centerPanel;
    }

    @SuppressWarnings("WeakerAccess")
    protected List<ValidationInfo> doValidateAll() {
        return presentationModel.collectValidationInfo();
    }

    private void createUIComponents() {
        viewName = new TextFieldWithBrowseButton(e -> viewNameEditHandler.run(), project) {
        };
        CheckboxTree.CheckboxTreeCellRenderer renderer = new CheckboxTree.CheckboxTreeCellRenderer(false, false) {
            @Override
            public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded,
                                          boolean leaf, int row, boolean hasFocus) {
                // each node is shown by its string form
                getTextRenderer().append(String.valueOf(value));
            }
        };
        CheckboxTreeBase.CheckPolicy policy = new CheckboxTreeBase.CheckPolicy(false, true, true, false);
        tree = new CheckboxTree(renderer, null, policy) {
        };
        tree.setRootVisible(false);
        decoratedTree = ToolbarDecorator.createDecorator(tree)
                .createPanel();

        showSystemPropsBtn = new LinkLabel<String>() {
            @Override
            public boolean isHovering() {
                return true;
            }
        };
        entitySelect = new FormTypeComboBox<>();
    }

    private void setError(String error) {
        if (error != null) {
            centerPanel.removeAll();
            centerPanel.add(errorPanel, BorderLayout.CENTER);
            errorLabel.setText(String.format("<html><body style='text-align: center'>%s</body></html>", error));
            errorLabel.setBorder(JBUI.Borders.empty(15));
        } else {
            centerPanel.removeAll();
            centerPanel.add(splitter, BorderLayout.CENTER);
        }
        centerPanel.revalidate();
        centerPanel.repaint();
    }

    private void onViewConfigChanged(PropertyChangeEvent evt) throws PropertyVetoException {
        ViewEditorModelBean bean = getBean();
        ViewConfig newValue = (ViewConfig) evt.getNewValue();
        ViewConfig oldValue = (ViewConfig) evt.getOldValue();

        Module globalModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL);
        boolean isGlobalConfig = ViewSearch.getInstance(project).getViewConfigs(globalModule).contains(newValue);

        if (newValue != null
                && !newValue.equals(oldValue)
                && !presentationModel.isNew()
                && StreamEx.of(newValue.getViews())
                .filter(view -> view.getName().equals(bean.getName())
                        && view.getEntity().equals(bean.getEntity()))
                .findFirst()
                .isPresent()
                ) {
            Messages.showInfoMessage("Selected view config already has view with same name",
                    "Cannot Move View");
            throw new PropertyVetoException("Selected view config already has view with same name",
                    evt);
        }

        if (oldValue != null
                && !isGlobalConfig
                && !oldValue.equals(newValue)
                && Messages.showYesNoDialog(EntityResourceBundle.message("ViewPropertiesPanel.changeModule"), "Confirm",
                Messages.getQuestionIcon()) != Messages.YES) {
            throw new PropertyVetoException("User rejected", evt);
        }

    }

    @Override
    public void dispose() {
        presentationModel.release();
    }


    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        viewPropertiesPanel = new JPanel();
        viewPropertiesPanel.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(viewPropertiesPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(386, -1), null, null));
        final JBLabel jBLabel1 = new JBLabel();
        jBLabel1.setText("Extends:");
        viewPropertiesPanel.add(jBLabel1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        viewConfigLabel = new JBLabel();
        viewConfigLabel.setText("Configuration file:");
        viewPropertiesPanel.add(viewConfigLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        extendsSelect = new ComboBox();
        viewPropertiesPanel.add(extendsSelect, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(94, -1), new Dimension(94, 24), null));
        viewConfigSelect = new ComboBox();
        viewPropertiesPanel.add(viewConfigSelect, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(94, -1), new Dimension(94, 24), null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        viewPropertiesPanel.add(panel2, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        systemProperties = new JBCheckBox();
        systemProperties.setText("System properties");
        panel2.add(systemProperties, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        overwrite = new JBCheckBox();
        overwrite.setText("Overwrite");
        panel2.add(overwrite, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        treeExpandControls = new JPanel();
        treeExpandControls.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
        viewPropertiesPanel.add(treeExpandControls, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        showSystemPropsBtn.setHorizontalAlignment(4);
        showSystemPropsBtn.setText("Sys");
        showSystemPropsBtn.setToolTipText("Show/Hide System Properties In Tree");
        treeExpandControls.add(showSystemPropsBtn);
        viewPropertiesPanel.add(decoratedTree, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        entityPanel = new JPanel();
        entityPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        viewPropertiesPanel.add(entityPanel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel jLabel1 = new JBLabel();
        jLabel1.setText("Entity:");
        entityPanel.add(jLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        entityPanel.add(entitySelect, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(94, -1), new Dimension(94, 24), null));
        viewPanel = new JPanel();
        viewPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        viewPropertiesPanel.add(viewPanel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel jLabel2 = new JBLabel();
        jLabel2.setText("View:");
        viewPanel.add(jLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        viewComboBox = new ComboBox();
        viewPanel.add(viewComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        viewNameLabel = new JBLabel();
        viewNameLabel.setText("Name:");
        viewPropertiesPanel.add(viewNameLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        viewPropertiesPanel.add(viewName, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(94, -1), new Dimension(94, 24), null));
        propertyPanelHolder = new JPanel();
        propertyPanelHolder.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(propertyPanelHolder, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        placeholderText = new JBLabel();
        placeholderText.setForeground(new Color(-8355712));
        placeholderText.setHorizontalAlignment(0);
        placeholderText.setText("<html><body style='text-align: center'>No property options to edit. Choose and check association or composition one in properties tree to edit its options.</body></html>");
        propertyPanelHolder.add(placeholderText, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        propertyPanel = new JPanel();
        propertyPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        propertyPanelHolder.add(propertyPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        fetchTypeSelect = new ComboBox();
        propertyPanel.add(fetchTypeSelect, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel jLabel3 = new JBLabel();
        jLabel3.setText("Fetch:");
        propertyPanel.add(jLabel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer2 = new Spacer();
        propertyPanel.add(spacer2, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        propertyViewSelect = new ComboBox();
        propertyPanel.add(propertyViewSelect, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel jLabel4 = new JBLabel();
        jLabel4.setText("View:");
        propertyPanel.add(jLabel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        errorPanel = new JPanel();
        errorPanel.setLayout(new BorderLayout(0, 0));
        panel1.add(errorPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        errorLabel = new JLabel();
        errorLabel.setHorizontalAlignment(0);
        errorLabel.setIcon(new ImageIcon(getClass().getResource("/general/warning.png")));
        errorLabel.setText("Error text");
        errorPanel.add(errorLabel, BorderLayout.CENTER);
        jBLabel1.setLabelFor(extendsSelect);
        viewConfigLabel.setLabelFor(viewConfigSelect);
        jLabel1.setLabelFor(entitySelect);
        jLabel2.setLabelFor(viewComboBox);
        viewNameLabel.setLabelFor(viewName);
        jLabel3.setLabelFor(fetchTypeSelect);
        jLabel4.setLabelFor(propertyViewSelect);
    }

}
