/*
 * Dialog that edits a field group's fields value as a tree of columns and fields, with a property
 * form for the selected node. editProperty copies the incoming value, fills the tree from the copy
 * and shows the dialog. Selecting a node builds its form once, caches it per model and shows it on
 * the right. On OK, or when a navigation field commits, the tree is turned back into a fields
 * value whose children follow tree order, that value goes to the commit listener, and the dialog
 * closes. The package's form factories, actions and listeners reach back into the editor's entity,
 * datasources, tree and commit.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.propertyform.AbstractPropertyForm;
import com.telsaria.studio.intellij.ui.propertyform.SimplePropertyForm;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupColumnModel;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupFieldModel;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model.FieldGroupModel;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.tree.TreeUtil;
import com.vaadin.ui.Component;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.SdResourceBundle.message;

public class FieldGroupEditor extends CubaDialogWrapper implements ObjectPropertyHandler {

    public static final String DIMENSION_LEY = "#com.telsaria.studio.intellij.ui.sd.designer.prop.edit.fieldgroup.FieldGroupEditor";

    public static final String LINK = "link";

    public static final String LINK_SCREEN = "linkScreen";

    public static final String LINK_SCREEN_OPEN_TYPE = "linkScreenOpenType";

    public static final String LINK_INVOKE = "linkInvoke";

    protected Screen screen;
    protected Component component;
    @Nullable
    protected FieldsValue value;
    @Nullable
    private FieldsValue initValue;
    protected CodeNavigator codeNavigator;
    protected ValueModel ancestorValue;
    /**
     * Entity found for the component in setComponent; when it is null, type-based fields stay as
     * they are and option datasource creation stops.
     */
    protected Entity entity;
    protected DataAwarePropertyUtils dataAwarePropertyUtils;
    /**
     * Receives the built value in commit; CreateOptionDsAction also uses it to set properties on
     * new datasources.
     */
    CommitListener commitListener;

    /**
     * Properties bound on every field form; column forms use their own four instead.
     */
    private static final List<String> knownAttributes = Arrays.asList("id", "property", "caption", "description", "requiredMessage", "width", "validator",
            "custom", "visible", "editable", "enable", "optionsDatasource", "datasource", "required", "mask", "rows", "maxLength",
            "valueMode", "cols", "dateFormat", "resolution", "showSeconds", "generator", "contextHelpText", "contextHelpTextHtmlEnabled",
            LINK, LINK_SCREEN, LINK_INVOKE, LINK_SCREEN_OPEN_TYPE, "inputPrompt");
    protected FieldGroupTree tree;
    protected JBSplitter split;
    protected JPanel mainPanel;
    protected JPanel rightPanel;
    /**
     * Form cache keyed by model, filled on first selection and cleared by editProperty;
     * doValidateAll checks only the models in this cache.
     */
    protected Map<FieldGroupModel, AbstractPropertyForm<? extends FieldGroupModel>> properties = new HashMap<>();
    protected Project project;
    /**
     * Used to list the project's screens for linkScreen.
     */
    StudioProject studioProject;

    public FieldGroupEditor(Project project) {
        super(project);
        this.project = project;
        studioProject = StudioProject.getInstance(project);
        init();
    }

    @org.jetbrains.annotations.Nullable
    @Override
    protected JComponent createCenterPanel() {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setMinimumSize(new Dimension(600, 500));

        JPanel panel = createTree();
        // Horizontal split, with the tree taking a third of the width and the form area the rest.
        split = new JBSplitter(false, 0.33f);
        split.setFirstComponent(panel);

        rightPanel = new JPanel();
        // Mig layout with no insets that fills the panel, so one form can grow across it.
        rightPanel.setLayout(new StudioMigLayout(new LC().insets("0px").fill()));

        JBScrollPane pane = new JBScrollPane(rightPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setBorder(BorderFactory.createEmptyBorder());
        split.setSecondComponent(pane);
        mainPanel.add(split, BorderLayout.CENTER);
        return mainPanel;
    }

    protected JPanel createTree() {
        tree = new FieldGroupTree();
        tree.setAddNewNodeListener(newNode -> {
            // Focuses the id field of a new column or the property field of a new field, but only
            // when a form for its model is already cached.
            AbstractPropertyForm form = properties.get(newNode.getModel());
            if (form == null) return;
            JComponent component = newNode instanceof FieldGroupTree.ColumnTreeNode ? form.getField("id") : form.getField("property");
            if (component != null) component.requestFocus();
        });
        tree.addTreeSelectionListener(event -> {
            // Keeps only newly selected paths whose last component is a field group tree node.
            List<FieldGroupTree.FieldGroupTreeNode> nodes = StreamEx.of(event.getPaths())
                    .filter(event::isAddedPath)
                    .map(TreePath::getLastPathComponent)
                    .select(FieldGroupTree.FieldGroupTreeNode.class)
                    .toList();

            rightPanel.removeAll();
            // Exactly one selected node shows its form; no node or several nodes leave the panel
            // empty.
            if (nodes.size() == 1) {
                FieldGroupModel model = nodes.get(0).getModel();
                AbstractPropertyForm propertiesForm = properties.get(model);
                if (propertiesForm == null) {
                    // Forms are built lazily and kept, so edits survive switching between nodes.
                    propertiesForm = createPropertiesForm(model);
                    properties.put(model, propertiesForm);
                }
                rightPanel.add(propertiesForm, new CC().growX().alignY("top"));
            }
            // Swing needs revalidate and repaint after removeAll and add for the change to appear.
            rightPanel.revalidate();
            rightPanel.repaint();
        });
        return tree.createDecorator();
    }

    @NotNull
    protected AbstractPropertyForm<? extends FieldGroupModel> createPropertiesForm(FieldGroupModel model) {
        if (model instanceof FieldGroupColumnModel) {
            ColumnFormFieldFactory factory = new ColumnFormFieldFactory(this);
            SimplePropertyForm<FieldGroupColumnModel> form = new SimplePropertyForm<>(factory);
            form.setBeanDataSource(((FieldGroupColumnModel) model), Arrays.asList("id", "width", "flex", "fieldCaptionWidth"));
            return form;
        } else if (model instanceof FieldGroupFieldModel) {
            FieldFormFieldFactory factory = new FieldFormFieldFactory(this);
            SimplePropertyForm<FieldGroupFieldModel> form = new SimplePropertyForm<>(factory);
            // The factory copies its form into the actions it creates, so the form is set before
            // the bean is bound.
            factory.setForm(form);
            form.setBeanDataSource(((FieldGroupFieldModel) model), knownAttributes);
            return form;
        } else {
            // Only column and field models are accepted.
            throw new IllegalArgumentException("Incorrect field group model type: " + model.getClass());
        }
    }

    /**
     * Rebuilds the value from the tree: top-level nodes become children in tree order, and each
     * node's children are cleared and re-added from its child nodes. A column C holding fields A
     * and B plus a loose field D gives children [C, D], with C's children [A, B]. Property entries
     * come from initValue, not from the working copy.
     */
    protected ValueModel buildValue() {
        FieldsValue value = new FieldsValue();
        if (initValue != null) {
            value.getProperties().putAll(initValue.getProperties());
        }
        DefaultMutableTreeNode rootNode = tree.getRootNode();
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            TreeNode child = rootNode.getChildAt(i);
            if (!(child instanceof FieldGroupTree.FieldGroupTreeNode)) continue;

            ValueModel valueModel = ((FieldGroupTree.FieldGroupTreeNode) child).getValueModel();
            // The node's value model is reused, so clearing it first drops stale children and
            // children moved elsewhere in the tree.
            valueModel.getChildren().clear();
            value.getChildren().add(valueModel);

            for (int j = 0; j < child.getChildCount(); j++) {
                TreeNode childItem = child.getChildAt(j);
                if (childItem instanceof FieldGroupTree.FieldGroupTreeNode) {
                    valueModel.getChildren().add(((FieldGroupTree.FieldGroupTreeNode) childItem).getValueModel());
                }
            }
        }
        return value;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Starts from the base validation and adds one error, pointing at the id field, for each
        // cached field form whose id and property are both blank.
        List<ValidationInfo> result = new ArrayList<>(super.doValidateAll());

        for (Map.Entry<FieldGroupModel, AbstractPropertyForm<? extends FieldGroupModel>> entry : properties.entrySet()) {
            FieldGroupModel model = entry.getValue().getBean();
            // Columns need no id or property check here.
            if (!(model instanceof FieldGroupFieldModel)) continue;

            String id = model.getId();
            String property = ((FieldGroupFieldModel) model).getProperty();
            if (StringUtils.isBlank(id) && StringUtils.isBlank(property)) {
                JComponent jComponent = entry.getValue().getField("id");
                result.add(new ValidationInfo(message("FieldGroupFieldsEditor.chooseIdOrProperty"), jComponent));
            }
        }
        return result;
    }

    @Override
    protected void doOKAction() {
        commit();
    }

    final void commit() {
        // The navigation fields call this too, so the OK action's enabled state also gates their
        // commit.
        if (!getOKAction().isEnabled()) return;
        ValueModel value = buildValue();
        commitListener.commitValue(value);
        // Exit code 0 is DialogWrapper's OK code.
        close(0);
    }

    @Override
    public void editProperty(@Nullable Object value, CommitListener commitListener) {
        // value must be a FieldsValue or null, or the cast fails.
        this.initValue = ((FieldsValue) value);
        // The tree works on the copy, while initValue keeps the object that was passed in.
        this.value = value == null ? null : ((FieldsValue) ((FieldsValue) value).copy());
        this.ancestorValue = (value == null ? null : ((ValueModel) value).getAncestorModel());
        this.commitListener = commitListener;

        // Forms from a previous edit are dropped so they are rebuilt for the new models.
        properties.clear();
        initTree(this.value);

        DefaultMutableTreeNode rootNode = tree.getRootNode();
        if (rootNode != null) {
            DefaultMutableTreeNode mutableTreeNode = rootNode;
            // Selects the first top-level node, or the root if the tree is empty; the selection
            // listener then shows its form.
            if (rootNode.getChildCount() != 0) {
                mutableTreeNode = (DefaultMutableTreeNode) rootNode.getChildAt(0);
            }
            TreePath treePath = new TreePath(mutableTreeNode.getPath());
            tree.setSelectionPath(treePath);
        }
        // Expands two levels, so columns show their fields.
        TreeUtil.expand(tree, 2);
        // show() comes last, once the commit listener and the tree are ready.
        show();
    }

    /**
     * Fills the tree with columns first, each holding its fields, then the top-level fields;
     * children of any other type are skipped. Order is kept within each group, so [F1, C1, F2]
     * becomes C1, F1, F2.
     */
    public void initTree(@Nullable FieldsValue value) {
        DefaultMutableTreeNode rootNode = tree.getRootNode();
        rootNode.removeAllChildren();

        // A null value leaves the tree empty.
        if (value == null) return;

        List<FieldGroupColumn> columns = new ArrayList<>();
        List<FieldGroupField> fields = new ArrayList<>();

        for (ValueModel propertyValue : value.getChildren()) {
            if (propertyValue instanceof FieldGroupColumn) {
                columns.add(((FieldGroupColumn) propertyValue));
            } else if (propertyValue instanceof FieldGroupField) {
                fields.add((FieldGroupField) propertyValue);
            }
        }

        for (FieldGroupColumn column : columns) {
            FieldGroupTree.ColumnTreeNode columnNode = new FieldGroupTree.ColumnTreeNode(column);
            rootNode.add(columnNode);

            for (ValueModel propertyValue : column.getChildren()) {
                // Column children are taken to be fields; a child of any other type would fail
                // this cast.
                FieldGroupField field = (FieldGroupField) propertyValue;
                FieldGroupTree.FieldTreeNode fieldNode = new FieldGroupTree.FieldTreeNode(field);
                columnNode.add(fieldNode);
            }
        }

        for (FieldGroupField field : fields) {
            FieldGroupTree.FieldTreeNode fieldNode = new FieldGroupTree.FieldTreeNode(field);
            rootNode.add(fieldNode);
        }
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Component getComponent() {
        return component;
    }

    public void setComponent(Component component) {
        this.component = component;
        // Uses the screen field, so setScreen is called first for the entity lookup to see the
        // screen.
        dataAwarePropertyUtils = new DataAwarePropertyUtils(component, project);
        entity = ObjectPropertyHelper.findEntity(screen, dataAwarePropertyUtils, component);
    }

    public void setCodeNavigator(CodeNavigator codeNavigator) {
        this.codeNavigator = codeNavigator;
    }

    /**
     * Ids of the root window's data datasources; with onlyCollections true, only collection
     * datasources are kept.
     */
    public List<String> getAllDataDatasource(boolean onlyCollections) {
        return RootWindow.getInstance(component).getAllDataDatasources().stream()
                .filter(ds -> !onlyCollections || ds.isCollection())
                .map(AbstractDataDatasource::getComponentId)
                .collect(Collectors.toList());
    }

    // true if no datasource with the given id (case-insensitive) exists yet
    final boolean checkExistDs(String id) {
        return RootWindow.getInstance(component).getAllDataDatasources().stream()
                .noneMatch(ds -> id.equalsIgnoreCase(ds.getComponentId()));
    }

    /**
     * Shows the options that suit the attribute type and hides the rest of the eight type-specific
     * ones. String shows mask, valueMode, rows, cols and maxLength; Date, DateTime and Time show
     * dateFormat, resolution and showSeconds; other types show none. With no property, no entity
     * or no such attribute, visibility stays as it was.
     */
    final void updateDynamicProperties(SimplePropertyForm<FieldGroupFieldModel> form, @Nullable String property) {
        if (property == null || entity == null) return;

        EntityAttribute attribute = entity.getAttributeEx(property);
        if (attribute == null) return;

        List<String> props = new ArrayList<>(Arrays.asList("mask", "valueMode", "cols", "rows", "maxLength",
                "dateFormat", "resolution", "showSeconds"));
        List<String> visibleProps = new ArrayList<>();
        Datatype type = attribute.getType();
        if (type == BasicDatatype.String) {
            visibleProps.addAll(Arrays.asList("mask", "valueMode", "rows", "cols", "maxLength"));
        } else if (type == BasicDatatype.Date || type == BasicDatatype.DateTime ||
                type == BasicDatatype.Time) {
            visibleProps.addAll(Arrays.asList("dateFormat", "resolution", "showSeconds"));
        }
        for (String prop : props) {
            form.setVisibleField(prop, visibleProps.contains(prop));
        }
    }

    /**
     * Field action that opens a single-choice popup of the given datasource ids and puts the
     * chosen id into the field.
     */
    static class SelectDsAction extends SFieldWithActions.FieldAction {
        public static final String ID = "selectDs";
        private SFieldWithActions<JBTextField> dsField;
        List<String> items;
        final FieldGroupEditor fieldGroupEditor;

        public SelectDsAction(FieldGroupEditor fieldGroupEditor, SFieldWithActions<JBTextField> dsField, List<String> items) {
            super(ID, "Select datasource", AllIcons.General.ArrowDown);
            this.fieldGroupEditor = fieldGroupEditor;
            this.dsField = dsField;
            this.items = items;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            JBPopup popup = JBPopupFactory.getInstance()
                    .createPopupChooserBuilder(items)
                    .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
                    .setItemChosenCallback((item) -> {
                        dsField.getField().setText(item);
                    }).createPopup();
            // The popup is shown under the action's button when that button is found, and
            // otherwise where the event's data context places it.
            ActionButton actionButton = dsField.getActionButton(ID);
            if (actionButton != null) {
                popup.showUnderneathOf(actionButton);
            } else {
                popup.showInBestPositionFor(e.getDataContext());
            }
        }
    }
}
