/*
 * Builds a modal dialog that collects the settings for a new data container in the screen
 * designer: its id, entity class or nested property, view and loader id. A caller uses
 * activateAndShow, which runs activate and then shows the dialog. activate decides which rows are
 * visible from two things: the interfaces the container implements, and whether its parent is
 * itself a data container. It also fills the entity and property lists. While the user edits,
 * listeners on the entity combo and the property field rebuild the view list. On OK, doValidateAll
 * checks required fields, and ids against every container and loader in the root window, before
 * commit writes the values of the visible rows into the container.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.view.ViewEditorListener;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenViewEditor;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdAutoCompleteComboBoxWithActions;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceEntity;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceProperty;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceView;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasQuery;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.KeyValueDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderIdProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataNestedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.IdComponentProperty;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.externalSystem.util.PaintAwarePanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBTextField;
import com.vaadin.ui.Component;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataContainerInitEditor extends RequiredComponentPropertiesDialog {

    /**
     * Key of the edit button on the view field. MyEditViewAction registers under this same key, so
     * fillUi can find the button with it.
     */
    private static final String EDIT_ACTION_KEY = "editViewAction";

    protected JPanel contentPane;
    /**
     * Parent of the container being edited. When it is itself a data container, the dialog
     * switches to nested-property mode. It is also where the root window is looked up for the
     * uniqueness checks.
     */
    protected Component layout;

    /**
     * Set by activate and written by commit, so activate must run before the dialog is confirmed.
     */
    protected AbstractDataDatasource dataContainer;

    protected FormRowItem<SGroupEntityCombo<Entity>> classRow;
    protected FormRowItem<SdAutoCompleteComboBoxWithActions> propertyRow;
    protected FormRowItem<JBTextField> nestedClassRow;
    protected FormRowItem<JBTextField> idRow;
    protected FormRowItem<JBTextField> loaderIdRow;
    protected FormRowItem<SdAutoCompleteComboBoxWithActions> viewRow;

    protected Screen screen;
    /**
     * Compared by identity with the selected or current view. While it is null, getSelectedView
     * returns null for the inline label, and commit asks createInlineView for a fresh view
     * instead.
     */
    protected ViewPsi inlineView;


    public DataContainerInitEditor(Project project, @NotNull Screen screen) {

        super(project);

        this.screen = screen;

        isCtrlEnterCommitShortcut = true;

        setTitle(SdResourceBundle.message("DataContainerInitEditor.title"));
        // DialogWrapper.init() calls createCenterPanel, so all form rows exist once the
        // constructor returns; activate depends on them.
        init();
        setResizable(false);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // Built once; later calls return the same panel, so fillUi never adds a second set of
        // rows. A minimum height of 0 leaves the height to the layout while keeping the width at
        // least 400.
        if (contentPane == null) {
            contentPane = new PaintAwarePanel(new GridBagLayout());
            contentPane.setMinimumSize(new Dimension(400, 0));
            fillUi();
        }
        return contentPane;
    }

    public AbstractDataDatasource getDataContainer() {
        return dataContainer;
    }

    /**
     * Rows are attached in this order, so the nested entity row comes first and the view row last.
     * Only the view row's field gets a listener that refers to the others.
     */
    protected void fillUi() {
        nestedClassRow = new FormRowItem<>("Entity", contentPane) {
            @Override
            protected JBTextField createField() {
                return new JBTextField();
            }
        };
        // Read-only display of the master entity in nested-property mode; activate fills its text.
        nestedClassRow.field.setEnabled(false);
        nestedClassRow.attachToGridBagPanel();

        classRow = new FormRowItem<>("Entity", contentPane) {

            @Override
            protected SGroupEntityCombo<Entity> createField() {
                return new SGroupEntityCombo<>();
            }
        };
        // Adds type-to-search to the entity combo. ClassListener rebuilds the view list on every
        // selection event, including the programmatic selections made in activate.
        new ComboboxSpeedSearch(classRow.field);
        classRow.field.addActionListener(new ClassListener());
        classRow.attachToGridBagPanel();

        propertyRow = new FormRowItem<>("Property", contentPane) {
            @Override
            protected SdAutoCompleteComboBoxWithActions createField() {
                return new SdAutoCompleteComboBoxWithActions();
            }
        };
        // Typing a property path rebuilds the view list through PropertyListener.
        propertyRow.field.getField().addDocumentListener(new PropertyListener());
        propertyRow.attachToGridBagPanel();

        idRow = new FormRowItem<>(getCaptionForContainerId(), contentPane) {

            @Override
            protected JBTextField createField() {
                return new JBTextField();
            }
        };
        idRow.attachToGridBagPanel();

        loaderIdRow = new FormRowItem<>("Loader id", contentPane) {

            @Override
            protected JBTextField createField() {
                return new JBTextField();
            }
        };
        loaderIdRow.attachToGridBagPanel();

        viewRow = new FormRowItem<>("View", contentPane) {

            @Override
            protected SdAutoCompleteComboBoxWithActions createField() {
                return new SdAutoCompleteComboBoxWithActions();
            }
        };
        // May be null when no action with this key was added to the field, which is why the
        // listener checks it before use.
        ActionButton actionButton = viewRow.field.getActionButton(EDIT_ACTION_KEY);
        // After every text change, the edit button is enabled only when the view now named in the
        // field passes isViewEditable.
        viewRow.field.getField().getDocument().addDocumentListener(new DocumentAdapter() {

            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                View view = getSelectedView();
                if (actionButton != null) {
                    actionButton.setEnabled(isViewEditable(project, view));
                }
            }
        });
        viewRow.attachToGridBagPanel();
    }

    protected String getCaptionForContainerId() {
        return "Id";
    }

    /**
     * Resolves the view field's text against the selected entity. The inline label maps to
     * inlineView, and any other text is looked up by name on the entity. With no entity selected,
     * or no text, it returns null.
     */
    protected View getSelectedView() {
        Entity entity = classRow.field.getSelectedObject();
        if (entity == null) {
            return null;
        } else {
            String viewName = viewRow.field.getText();
            if ("Inline View (in descriptor)".equals(viewName)) {
                return inlineView;
            } else {
                return viewName == null ? null : entity.getView(viewName);
            }
        }
    }

    /**
     * Must run after construction and before showing. A top-level container can show the class,
     * view and loader-id rows. A container whose parent is another data container shows only the
     * property row and the nested entity row.
     */
    public void activate(@NotNull Component parentLayout, @NotNull AbstractDataDatasource dataComponent) {
        this.layout = parentLayout;
        this.dataContainer = dataComponent;

        boolean showClass = dataContainer instanceof HasDatasourceEntity && !(parentLayout instanceof AbstractDataDatasource);
        classRow.setVisible(showClass);
        if (showClass) {
            // Cleared first, so activating the dialog again does not duplicate entities.
            classRow.field.removeAllItems();
            Collection<?> allEntities = DatasourceEntityComponentProperty.getEntities(project);
            // select keeps only the elements that are Entity instances and drops anything else the
            // property helper returns.
            classRow.field.addElements(
                    StreamEx.of(allEntities)
                            .select(Entity.class)
                            .toList()
            );

            String entity = dataComponent.getEntity();
            // An existing entity is matched by its fully qualified name. With none, the item at
            // index 1 is selected. Either selection fires ClassListener, which fills the view
            // list.
            if (StringUtil.isNotEmpty(entity)) {
                selectEntity(entity);
            } else {
                classRow.field.setSelectedIndex(1);
            }
        }

        boolean showView = dataComponent instanceof HasDatasourceView && !(parentLayout instanceof AbstractDataDatasource);
        viewRow.setVisible(showView);

        boolean showProperty = dataComponent instanceof HasDatasourceProperty && (parentLayout instanceof AbstractDataDatasource);
        propertyRow.setVisible(showProperty);
        nestedClassRow.setVisible(showProperty);
        if (showProperty) {
            // The master entity is looked up from the parent container. Without one, autocomplete
            // gets an empty list and the nested entity field keeps its previous text.
            Entity masterEntity = getMasterEntity();
            Collection<String> nestedProperties = masterEntity == null ?
                    Collections.emptyList() :
                    DataNestedProperty.getProperties(dataComponent, masterEntity);
            propertyRow.field.setAutoCompletionItems(nestedProperties);
            if (masterEntity != null) {
                nestedClassRow.field.setText(masterEntity.toString());
            }
        }

        // Loader id is offered only for top-level containers that are AbstractData but not
        // key-value containers.
        boolean showLoaderId = dataComponent instanceof AbstractData &&
                !(dataContainer instanceof KeyValueDatasource) && !(parentLayout instanceof AbstractDataDatasource);
        loaderIdRow.setVisible(showLoaderId);
    }

    /**
     * Linear scan by fully qualified name that stops at the first match. If nothing matches, the
     * current selection is left unchanged.
     */
    public void selectEntity(String entityName) {
        for (int i = 0; i < classRow.field.getItemCount(); i++) {
            Entity entity = classRow.field.getItemAt(i).getValue();
            if (entity != null && Objects.equals(entity.getFqn(), entityName)) {
                classRow.field.setSelectedIndex(i);
                break;
            }
        }
    }

    @Override
    public boolean activateAndShow(@NotNull Component parentLayout, @NotNull Component dataComponent) {
        // The cast expects an AbstractDataDatasource; any other component throws
        // ClassCastException. showAndGet returns true only when the dialog closes with the OK exit
        // code.
        activate(parentLayout, (AbstractDataDatasource) dataComponent);
        return showAndGet();
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Copied into a mutable list before this dialog's own messages are added.
        List<ValidationInfo> infoList = new ArrayList<>(super.doValidateAll());

        String id = idRow.field.getText();
        if (StringUtil.isEmpty(id)) {
            infoList.add(new ValidationInfo(MainResourceBundle.message("fieldRequiredMsg", "id"), idRow.field));
        }
        // The typed id is compared with the id of every data container reachable from the parent
        // layout's root window.
        if (getExistDsIds().contains(id)) {
            infoList.add(new ValidationInfo(SdResourceBundle.message("datasourceIsNotUnique"), idRow.field));
        }
        // Loader id and property are checked only when their rows are visible, which matches what
        // commit writes. An empty loader id is reported only if it equals an existing loader id.
        if (loaderIdRow.isVisible()) {
            if (getExistLoaderIds().contains(loaderIdRow.field.getText())) {
                infoList.add(new ValidationInfo(SdResourceBundle.message("dataLoaderIsNotUnique"), loaderIdRow.field));
            }
        }
        if (propertyRow.isVisible()) {
            if (StringUtil.isEmpty(propertyRow.field.getText())) {
                infoList.add(new ValidationInfo(MainResourceBundle.message("fieldRequiredMsg", "property"), propertyRow.field));
            }
        }

        return infoList;
    }

    @Override
    protected void doOKAction() {
        // Returns without committing while OK is disabled, so commit runs only in a state the OK
        // button allows.
        if (!getOKAction().isEnabled())
            return;

        // commit runs before close, so the container is already filled when showAndGet returns
        // true.
        commit();

        close(DialogWrapper.OK_EXIT_CODE);
    }

    /**
     * Writes each visible row into the container and leaves hidden ones untouched. Each cast is
     * valid because activate shows a row only for containers that implement the matching
     * interface.
     */
    protected void commit() {

        String containerId = idRow.field.getText();
        dataContainer.setComponentId(containerId);

        if (classRow.isVisible()) {
            Entity entity = classRow.field.getSelectedObject();
            ((HasDatasourceEntity) dataContainer).setEntity(entity == null ? null : entity.getFqn());

            // Collection containers get a default query built from the entity name. If getName()
            // returns Order, the query becomes "select e from Order e".
            if (entity != null && dataContainer.isCollection()) {
                ((HasQuery) dataContainer).setQuery("select e from " + entity.getName() + " e");
            }
        }

        if (viewRow.isVisible()) {
            String viewName = viewRow.field.getText();
            if ("Inline View (in descriptor)".equals(viewName)) {
                // The inline label stores a view object rather than a name. When there is no
                // inlineView, one is created, and createInlineView may return null.
                ViewPsi viewToSave = inlineView == null ? createInlineView() : inlineView;
                ((HasDatasourceView) dataContainer).setViewObject(viewToSave);
            } else {
                ((HasDatasourceView) dataContainer).setViewObject(viewName);
            }
        }

        if (propertyRow.isVisible()) {
            ((HasDatasourceProperty) dataContainer).setProperty(propertyRow.field.getText());
        }

        if (loaderIdRow.isVisible()) {
            ((AbstractData) dataContainer).setLoaderId(loaderIdRow.field.getText());
        }
    }

    /**
     * Because && binds tighter than ||, the inline view counts as editable on its own. Any other
     * non-system view also needs a view config and must belong to the project.
     */
    final boolean isViewEditable(Project project, View view) {
        if (view == null || view.isSystem()) {
            return false;
        }
        return view == inlineView ||
                view.getViewConfig() != null && StudioProject.getInstance(project).viewFromProject(view);
    }

    final ViewPsi createInlineView() {
        // Builds a view only when the platform check passes, the screen type is new and an entity
        // is selected; in every other case it returns null.
        if (PlatformVersion.platform_7_2_plus(project) && screen.getType().isNew()) {
            Entity entity = classRow.field.getSelectedObject();
            if (entity == null) {
                return null;
            }

            return CubaViews.createView(project, entity.getFqn(), null);
        } else {
            return null;
        }
    }

    /**
     * Appends a growing counter until the id is free. For example, if the base is ordersDl and
     * both ordersDl and ordersDl1 exist, the loop returns ordersDl2. A free base is returned
     * unchanged.
     */
    final String generateUniqueDataLoaderId(Entity entity) {
        String dlIdBase = DataLoaderIdProperty.generateDlId(project, dataContainer, entity.getClassName());

        String dlId = dlIdBase;
        List<String> existIds = getExistLoaderIds();
        int i = 1;
        while (existIds.contains(dlId)) {
            dlId = dlIdBase + i++;
        }
        return dlId;
    }

    /**
     * Same suffix scheme as for loader ids, checked against the existing data container ids.
     */
    final String generateUniqueDataSourceId(Entity entity) {
        String dataSourceIdBase = IdComponentProperty.generateDsId(project, dataContainer, entity.getClassName());

        String dsId = dataSourceIdBase;
        List<String> existIds = getExistDsIds();
        int i = 1;
        while (existIds.contains(dsId)) {
            dsId = dataSourceIdBase + i++;
        }

        return dsId;
    }

    /**
     * Loader ids of every data set in the root window found from the parent layout. Both the
     * uniqueness check and the id generator use this list.
     */
    private List<String> getExistLoaderIds() {
        return StreamEx.of(RootWindow.getInstance(layout).getAllDataSet())
                .map(AbstractData::getLoaderId)
                .toList();
    }

    private List<String> getExistDsIds() {
        return StreamEx.of(RootWindow.getInstance(layout).getAllDataDatasources())
                .map(AbstractDataDatasource::getComponentId)
                .toList();
    }

    /**
     * Null unless the parent is a data container; otherwise the master entity is resolved through
     * DataNestedProperty.
     */
    @Nullable
    private Entity getMasterEntity() {
        if (!(layout instanceof AbstractDataDatasource)) {
            return null;
        }
        return DataNestedProperty.getMasterEntity(StudioProject.getInstance(project), (AbstractDataDatasource) layout);
    }

    /**
     * Toggles the top-level rows only; the property and nested entity rows keep their state.
     */
    protected void setEnableDcFields(boolean enable) {
        classRow.setEnabled(enable);
        idRow.setEnabled(enable);
        loaderIdRow.setEnabled(enable);
        viewRow.setEnabled(enable);
    }


    /**
     * Rebuilds the view list for the newly selected entity. The first entry is the inline label
     * when the container's current view is the same object as inlineView, which also holds when
     * both are null. Otherwise the first entry is an empty string, which sorting places first as a
     * blank choice. nonNull drops views without a name.
     */
    class ClassListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Entity entity = classRow.field.getSelectedObject();
            viewRow.field.removeAllItems();
            if (entity != null) {
                View view = null;
                if (dataContainer instanceof HasDatasourceView) {
                    String viewName = ((HasDatasourceView) dataContainer).getView();
                    view = viewName == null ? null : entity.getView(viewName);
                }
                viewRow.field.addElements(
                        StreamEx.of(entity.getViews())
                                .map(View::getName)
                                .prepend(view == inlineView ? "Inline View (in descriptor)" : "")
                                .nonNull()
                                .sorted()
                                .toList()
                );
            }
        }
    }

    /**
     * Resolves the typed property path on the selected entity to a nested view. The view list is
     * always cleared. When a view is found, the list is refilled with the entity's sorted view
     * names and that view is selected by name. An index of -1 clears the selection if the name is
     * absent.
     */
    class PropertyListener extends DocumentAdapter {

        @Override
        protected void textChanged(@NotNull DocumentEvent e) {
            if (classRow.isVisible()) {
                Entity entity = classRow.field.getSelectedObject();
                if (entity != null) {
                    String property = propertyRow.field.getText();
                    View view = DataNestedProperty.getNestedView(entity, property);
                    viewRow.field.removeAllItems();
                    if (view != null) {
                        List<String> viewNames = StreamEx.of(entity.getViews())
                                .map(View::getName)
                                .sorted()
                                .toList();
                        viewRow.field.addElements(viewNames);
                        viewRow.field.setSelectedIndex(viewNames.indexOf(view.getName()));
                    }
                }
            }
        }
    }

    /**
     * Edit button for the view field. Inline views open in a ScreenViewEditor. Other views go to
     * ViewEditorListener subscribers on the project message bus, with a callback that does
     * nothing.
     */
    class MyEditViewAction extends SFieldWithActions.FieldAction {

        public MyEditViewAction() {
            super(EDIT_ACTION_KEY,
                    SdResourceBundle.message("EditViewAction.description"),
                    AllIcons.General.Inline_edit_hovered);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            View view = getSelectedView();
            // Returns quietly when the selected view is missing, is a system view or is outside
            // the project.
            if (!isViewEditable(project, view)) {
                return;
            }

            if (view == inlineView) {
                ScreenViewEditor viewEditor = new ScreenViewEditor(project, inlineView, false, true);
                viewEditor.show();
            } else {
                ViewEditorListener publisher = project.getMessageBus().syncPublisher(ViewEditorListener.VIEW_EDITOR_LISTENER);
                publisher.editView(view, res -> {
                });
            }
        }
    }
}
