/*
 * A modal dialog that collects the settings for a new data container in a screen layout: id,
 * entity, view, nested property and loader id. activate() decides which rows are shown from the
 * interfaces the container implements and from whether the layout it sits in is itself a data
 * container (the nested-property case), then showAndGet() blocks until the dialog closes.
 * Listeners chain the rows: choosing an entity fills the id, loader id, view suggestions and a
 * fresh inline view, while typing a property fills the id with a "Dc" suffix. On OK, validation
 * checks ids against every container of the root window, and commit() writes the visible rows back
 * into the container.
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
import com.telsaria.studio.intellij.ui.entity.SGroupCombo;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.NewViewAction;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor.SdAutoCompleteComboBoxWithActions;
import com.telsaria.studio.intellij.ui.view.ViewEditorDialog;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderIdProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataNestedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceViewComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.IdComponentProperty;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.externalSystem.util.PaintAwarePanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.messages.MessageBus;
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

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataContainerInitEditor extends RequiredComponentPropertiesDialog {
  private static final String EDIT_ACTION_KEY = "editViewAction";

  protected JPanel contentPane;
  /**
   * Component the container is placed in; when it is itself an AbstractDataDatasource the dialog
   * works in nested-property mode. Set only by activate(), so the id lookups need activate() to
   * have run first.
   */
  protected Component layout;
  protected AbstractDataDatasource dataContainer;
  protected FormRowItem<SGroupEntityCombo<Entity>> classRow;
  protected FormRowItem<SdAutoCompleteComboBoxWithActions> propertyRow;
  protected FormRowItem<JBTextField> nestedClassRow;
  protected FormRowItem<JBTextField> idRow;
  protected FormRowItem<JBTextField> loaderIdRow;
  protected FormRowItem<SdAutoCompleteComboBoxWithActions> viewRow;

  protected Screen screen;
  /**
   * View built by createInlineView() each time an entity is chosen and cleared when the selection
   * becomes empty; used whenever the view field reads "Inline View (in descriptor)".
   */
  protected ViewPsi inlineView;


  public DataContainerInitEditor(Project project, @NotNull Screen screen) {
    super(project);
    this.screen = screen;

    isCtrlEnterCommitShortcut = true;

    setTitle(SdResourceBundle.message("DataContainerInitEditor.title"));
    // init() makes the base dialog call createCenterPanel(), so all rows exist before activate()
    // is called.
    init();
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    // Built only once, so repeated calls return the same panel and rows.
    if (contentPane == null) {
      contentPane = new PaintAwarePanel(new GridBagLayout());
      // Width is held at 400 or more; a height of 0 leaves the height to the layout.
      contentPane.setMinimumSize(new Dimension(400, 0));
      fillUi();
    }

    return contentPane;
  }

  public AbstractDataDatasource getDataContainer() {
    return dataContainer;
  }

  @Nullable
  @Override
  protected String getDimensionServiceKey() {
    return null; // Do not store dialog size
  }

  protected void fillUi() {
    // Rows are attached in creation order, which sets their order in the grid; this read-only row
    // shows the master entity in nested mode.
    nestedClassRow = new FormRowItem<JBTextField>("Entity", contentPane) {
      @Override
      public JBTextField createField() {
        return new JBTextField();
      }
    };
    nestedClassRow.field.setEnabled(false);
    nestedClassRow.attachToGridBagPanel();

    classRow = new FormRowItem<SGroupEntityCombo<Entity>>("Entity", contentPane) {
      @Override
      public SGroupEntityCombo<Entity> createField() {
        return new SGroupEntityCombo<>();
      }
    };
    // Adds type-to-search to the entity combo.
    new ComboboxSpeedSearch(classRow.field);
    classRow.field.addActionListener(new ClassListener());
    classRow.attachToGridBagPanel();

    propertyRow = new FormRowItem<SdAutoCompleteComboBoxWithActions>("Property", contentPane) {
      @Override
      public SdAutoCompleteComboBoxWithActions createField() {
        return new SdAutoCompleteComboBoxWithActions(project, "Select item") {
          @Override
          protected void popupItemChosenCallback(String s) {
            // Writing the text into the field's document fires PropertyListener, which derives the
            // id.
            propertyRow.field.setText(s);
          }
        };
      }
    };
    propertyRow.field.getField().addDocumentListener(new PropertyListener());
    propertyRow.attachToGridBagPanel();

    idRow = new FormRowItem<JBTextField>(getCaptionForContainerId(), contentPane) {
      @Override
      public JBTextField createField() {
        return new JBTextField();
      }
    };
    idRow.attachToGridBagPanel();

    loaderIdRow = new FormRowItem<JBTextField>("Loader id", contentPane) {
      @Override
      public JBTextField createField() {
        return new JBTextField();
      }
    };
    loaderIdRow.attachToGridBagPanel();

    viewRow = new FormRowItem<SdAutoCompleteComboBoxWithActions>("View", contentPane) {
      @Override
      public SdAutoCompleteComboBoxWithActions createField() {
        return new SdAutoCompleteComboBoxWithActions(project,
            SdResourceBundle.message("ComboAction.view.description"),
            new MyEditViewAction(),
            new MyNewViewAction()
        ) {
          @Override
          protected void popupItemChosenCallback(String s) {
            viewRow.field.setText(s);
          }
        };
      }
    };
    // Looked up once; it can be null if no action is registered under that key, so the listener
    // checks it.
    ActionButton actionButton = viewRow.field.getActionButton(EDIT_ACTION_KEY);
    viewRow.field.getField().getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent e) {
        if (actionButton != null) {
          // The edit button is enabled for the inline-view entry or when the named view passes
          // isViewEditable().
          actionButton.setEnabled("Inline View (in descriptor)".equals(e.getDocument().getText())
              || isViewEditable(project, getSelectedView())
          );
        }
      }
    });
    viewRow.attachToGridBagPanel();
  }

  protected String getCaptionForContainerId() {
    return "Id";
  }

  /**
   * Returns null when no entity is selected, inlineView (possibly null) for the inline entry,
   * otherwise the entity's view with the typed name.
   */
  @Nullable
  final View getSelectedView() {
    Entity entity = classRow.field.getSelectedObject();
    if (entity == null)
      return null;

    String viewValue = viewRow.field.getText();

    if ("Inline View (in descriptor)".equals(viewValue))
      return inlineView;

    return viewValue == null ? null : entity.getView(viewValue);
  }

  public void activate(@NotNull Component layout, @NotNull AbstractDataDatasource datasource) {
    this.layout = layout;
    this.dataContainer = datasource;

    // Entity selection is offered only for containers with an entity that are not nested in
    // another container.
    boolean isClassRowVisible = datasource instanceof NoGuiComponent.HasDatasourceEntity && !(layout instanceof AbstractDataDatasource);
    classRow.setVisible(isClassRowVisible);
    if (isClassRowVisible) {
      classRow.field.removeAllItems();
      Collection abstractEntities = DatasourceEntityComponentProperty.getEntities(project);
      classRow.field.addElements(StreamEx.of(abstractEntities).select(Entity.class).toList());

      String entityFqn = datasource.getEntity();
      if (StringUtil.isNotEmpty(entityFqn))
        selectEntity(entityFqn);
      else
        classRow.field.setSelectedIndex(1);
    }

    boolean isViewRowVisible = datasource instanceof NoGuiComponent.HasDatasourceView && !(layout instanceof AbstractDataDatasource);
    viewRow.setVisible(isViewRowVisible);

    // Nested mode is the reverse case: the property row and the read-only master entity row
    // replace the entity choice.
    boolean isPropertyRowVisible = datasource instanceof NoGuiComponent.HasDatasourceProperty && layout instanceof AbstractDataDatasource;
    propertyRow.setVisible(isPropertyRowVisible);
    nestedClassRow.setVisible(isPropertyRowVisible);
    if (isPropertyRowVisible) {
      Entity masterEntity = getMasterEntity();
      // With no master entity the suggestion list is empty, so any typed property is accepted only
      // by the non-empty check.
      Collection collection = masterEntity == null ? Collections.emptyList()
          : DataNestedProperty.getProperties(datasource, masterEntity);
      propertyRow.field.setAutoCompletionItems(collection);

      if (masterEntity != null) {
        nestedClassRow.field.setText(masterEntity.toString());
      }
    }

    // The loader row applies only to non-nested containers of the Collection type.
    boolean isLoaderRowVisible = datasource instanceof com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Collection
        && !(layout instanceof AbstractDataDatasource);

    loaderIdRow.setVisible(isLoaderRowVisible);
  }

  /**
   * Linear scan for the first item whose entity has this fqn; items with no entity are skipped,
   * and no match leaves the current selection as it was.
   */
  public void selectEntity(String entityFqn) {
    for (int i = 0; i < classRow.field.getItemCount(); i++) {
      SGroupCombo.ListItem<Entity> item = classRow.field.getItemAt(i);
      Entity entity = item.getValue();
      if (entity != null && Objects.equals(entity.getFqn(), entityFqn)) {
        classRow.field.setSelectedIndex(i);
        break;
      }
    }
  }

  @Override
  public boolean activateAndShow(@NotNull Component component, @NotNull Component datasource) {
    // showAndGet() returns true only when the dialog closed through OK.
    activate(component, (AbstractDataDatasource) datasource);
    return showAndGet();
  }

  @NotNull
  @Override
  protected List<ValidationInfo> doValidateAll() {
    // Adds this dialog's checks to the base class's results.
    List<ValidationInfo> validationInfos = new ArrayList<>(super.doValidateAll());

    String id = idRow.field.getText();
    if (StringUtil.isEmpty(id))
      validationInfos.add(new ValidationInfo(
          MainResourceBundle.message("fieldRequiredMsg", "id"),
          idRow.field)
      );

    // Uniqueness is tested even when the id is empty, against the ids of every data container in
    // the root window.
    if (getExistDsIds().contains(id)) {
      validationInfos.add(new ValidationInfo(
          SdResourceBundle.message("datasourceIsNotUnique"),
          idRow.field
      ));
    }

    // Loader ids are checked only when the row is shown, since commit() ignores the field
    // otherwise.
    if (loaderIdRow.isVisible() && getExistLoaderIds().contains(loaderIdRow.field.getText())) {
      validationInfos.add(new ValidationInfo(
          SdResourceBundle.message("dataLoaderIsNotUnique"),
          loaderIdRow.field
      ));
    }

    if (propertyRow.isVisible() && StringUtil.isEmpty(propertyRow.field.getText())) {
      validationInfos.add(new ValidationInfo(
          MainResourceBundle.message("fieldRequiredMsg", "property"),
          propertyRow.field
      ));
    }
    return validationInfos;
  }

  @Override
  protected void doOKAction() {
    // Stops the Ctrl+Enter shortcut from committing while validation keeps OK disabled.
    if (!getOKAction().isEnabled())
      return;

    commit();

    close(DialogWrapper.OK_EXIT_CODE);
  }

  /**
   * Each visible row is written back; the casts rely on the same instanceof tests that made the
   * row visible in activate().
   */
  protected void commit() {
    String id = idRow.field.getText();
    dataContainer.setComponentId(id);

    if (classRow.isVisible()) {
      Entity selectedObject = classRow.field.getSelectedObject();
      ((NoGuiComponent.HasDatasourceEntity) dataContainer).setEntity(selectedObject == null ? null : selectedObject.getFqn());

      if (selectedObject != null && dataContainer instanceof NoGuiComponent.HasQuery) {
        ((NoGuiComponent.HasQuery) dataContainer).setQuery("select e from " + selectedObject.getName() + " e");
      }
    }
    if (viewRow.isVisible()) {
      String selectedView = viewRow.field.getText();

      if ("Inline View (in descriptor)".equals(selectedView)) {
        // If no inline view was prepared, one more attempt is made; it can still be null on older
        // platforms or old-style screens.
        ViewPsi inlineViewLocal = inlineView == null ? createInlineView() : inlineView;
        ((NoGuiComponent.HasDatasourceView) dataContainer).setViewObject(inlineViewLocal);
      } else {
        ((NoGuiComponent.HasDatasourceView) dataContainer).setViewObject(selectedView);
      }
    }
    if (propertyRow.isVisible()) {
      ((NoGuiComponent.HasDatasourceProperty) dataContainer).setProperty(propertyRow.field.getText());
    }
    if (loaderIdRow.isVisible()) {
      ((AbstractData) dataContainer).setLoaderId(loaderIdRow.field.getText());
    }
  }

  /**
   * Null and system views are never editable; the prepared inline view always is; any other view
   * needs a view config and must belong to the project.
   */
  final boolean isViewEditable(Project project, @Nullable View view) {
    if (view == null || view.isSystem()) {
      return false;
    }
    return inlineView == view
        || view.getViewConfig() != null
        && StudioProject.getInstance(project).viewFromProject(view);
  }

  /**
   * Only for platform 7.2 and later on a new-type screen with an entity selected; every other case
   * gives null.
   */
  final ViewPsi createInlineView() {
    if (PlatformVersion.platform_7_2_plus(project)
        && screen.getType().isNew()) {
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
   * Appends an increasing counter to the generated base until it is free, for example "ordersDl"
   * and "ordersDl1" taken gives "ordersDl2".
   */
  final String generateUniqueDataLoaderId(Entity entity) {
    String dlId = DataLoaderIdProperty.generateDlId(project, dataContainer, entity.getClassName());

    List<String> existingDataLoaderIds = getExistLoaderIds();
    String resultDlId = dlId;
    int i = 1;
    while (existingDataLoaderIds.contains(resultDlId)) {
      resultDlId = dlId + i++;
    }

    return resultDlId;
  }

  /**
   * Same counter scheme as for loader ids, checked against the container ids of the root window.
   */
  final String generateUniqueDataSourceId(Entity entity) {
    String dsId = IdComponentProperty.generateDsId(project, dataContainer, entity.getClassName());

    List<String> existingDataSourceIds = getExistDsIds();
    String resultDsId = dsId;
    int i = 1;
    while (existingDataSourceIds.contains(resultDsId)) {
      resultDsId = dsId + i++;
    }

    return resultDsId;
  }

  /**
   * Reads the loader ids of all data sets in the root window of the current layout.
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
   * Null unless the layout is itself a data container, which is the only case with a master
   * entity.
   */
  @Nullable
  private Entity getMasterEntity() {
    if (!(layout instanceof AbstractDataDatasource))
      return null;

    return DataNestedProperty.getMasterEntity(StudioProject.getInstance(project), (AbstractDataDatasource) layout);
  }

  /**
   * Derives the container id from the property, for example "lines" gives "linesDc"; an empty
   * property clears the id.
   */
  private class PropertyListener implements DocumentListener {
    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
      String val = propertyRow.field.getText();
      idRow.field.setText(StringUtil.isEmpty(val) ? null : val + "Dc");
    }
  }

  /**
   * Resets or fills the dependent rows whenever the entity selection changes.
   */
  private class ClassListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent event) {
      Entity selectedObject = classRow.field.getSelectedObject();
      if (selectedObject == null) {
        // With no entity, the ids, view suggestions, view text and inline view are all cleared so
        // nothing stale is committed.
        idRow.field.setText(null);
        loaderIdRow.field.setText(null);

        viewRow.field.setAutoCompletionItems(Collections.emptyList());
        viewRow.field.setText(null);

        inlineView = null;
      } else {
        idRow.field.setText(generateUniqueDataSourceId(selectedObject));

        if (viewRow.isVisible()) {
          Collection<?> views = DatasourceViewComponentProperty.getViews(selectedObject, project, screen);
          // Only String entries become suggestions, while the preference below tests the full
          // list.
          viewRow.field.setAutoCompletionItems(StreamEx.of(views).select(String.class).toList());

          String viewToSet = null;
          // The inline view is preferred, then "_local"; if neither is offered the field is left
          // empty.
          if (views.contains("Inline View (in descriptor)")) {
            viewToSet = "Inline View (in descriptor)";
          } else if (views.contains("_local")) {
            viewToSet = "_local";
          }
          viewRow.field.setText(viewToSet);
        }

        if (loaderIdRow.isVisible()) {
          loaderIdRow.field.setText(generateUniqueDataLoaderId(selectedObject));
        }

        // A new inline view replaces the previous one on every selection, so edits made to the
        // earlier one are dropped.
        inlineView = createInlineView();
      }
    }
  }

  /**
   * Opens the selected view for editing; the button state is kept in step by the view field's
   * document listener.
   */
  private class MyEditViewAction extends SFieldWithActions.FieldAction {
    public MyEditViewAction() {
      super(EDIT_ACTION_KEY, SdResourceBundle.message("EditViewAction.description"), AllIcons.General.Inline_edit_hovered);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      View selectedView = getSelectedView();
      // Checked again here since the button state may lag behind the current field text.
      if (!isViewEditable(project, selectedView)) {
        return;
      }
      // The inline view is edited in a local dialog; any other view is handed to
      // ViewEditorListener subscribers through the project message bus, with an empty callback.
      if (selectedView == inlineView) {
        new ViewEditorDialog(project, inlineView, false, true).show();
      } else {
        MessageBus messageBus = project.getMessageBus();
        ViewEditorListener viewEditorListener = messageBus.syncPublisher(ViewEditorListener.VIEW_EDITOR_LISTENER);

        viewEditorListener.editView(selectedView, (updatedView, loadedViewItem) -> {
        });
      }
    }
  }

  private class MyNewViewAction extends NewViewAction {
    public MyNewViewAction() {
      super(DataContainerInitEditor.this.project);
    }

    @Override
    protected boolean isInvokeLater() {
      return false;
    }

    @Override
    protected Entity getOwnerEntity() {
      return classRow.field.getSelectedObject();
    }

    /**
     * Adds the new view's name to the suggestions without a duplicate check and selects it in the
     * view field.
     */
    @Override
    protected void afterEditingView(View view) {
      List items = new ArrayList<>(viewRow.field.getVariants());
      String name = view.getName();
      items.add(name);

      viewRow.field.setAutoCompletionItems(items);
      viewRow.field.setText(name);
    }
  }
}
