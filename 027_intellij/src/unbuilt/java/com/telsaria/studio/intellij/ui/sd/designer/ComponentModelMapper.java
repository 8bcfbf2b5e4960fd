/*
 * Converts between live designer components, component model trees and screen XML tags, in both
 * directions. The constructor loads a fixed list of model classes and reads their ForComponent
 * annotations into two lookup maps: one from component class to model class and one from tag name
 * to model class. Reading a component tree runs through createModel(container) and the recursive
 * getComponentModel, which has special paths for panels, grids and forms. Building components runs
 * through createEditableComponent and updateComponentFromModel, which recurse through
 * updateNestedModel and apply properties in two passes: REQUIRES_CHILDREN properties only after
 * the children exist. setScreen must be called before any component is created, because creation
 * reads the current screen's module. Static helpers copy models through Java serialization.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.ActionModel;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.ComponentModelMapperUi;
import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.Container.ExpandingHorizontally;
import com.telsaria.studio.ui.sd.layout.gui.Container.ExpandingVertically;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.Modeled;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.DataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentRoot;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownNoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.DataGridModel;
import com.telsaria.studio.ui.sd.layout.model.FieldGroupModel;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;
import com.telsaria.studio.ui.sd.layout.model.FormColumnModel;
import com.telsaria.studio.ui.sd.layout.model.FormModel;
import com.telsaria.studio.ui.sd.layout.model.FragmentModel;
import com.telsaria.studio.ui.sd.layout.model.FragmentRootModel;
import com.telsaria.studio.ui.sd.layout.model.GridLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.GridRowModel;
import com.telsaria.studio.ui.sd.layout.model.IFrameModel;
import com.telsaria.studio.ui.sd.layout.model.RootWindowModel;
import com.telsaria.studio.ui.sd.layout.model.TableColumnModel;
import com.telsaria.studio.ui.sd.layout.model.TableModel;
import com.telsaria.studio.ui.sd.layout.model.UnknownComponentModel;
import com.telsaria.studio.ui.sd.layout.model.UnknownNoGuiComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.nogui.ComponentValueChangedLoadTriggerModel;
import com.telsaria.studio.ui.sd.layout.model.nogui.ContainerItemChangedLoadTriggerModel;
import com.telsaria.studio.ui.sd.layout.model.nogui.FragmentEventLoadTriggerModel;
import com.telsaria.studio.ui.sd.layout.model.nogui.ScreenEventLoadTriggerModel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.util.UiHelper;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Panel;

import groovy.lang.GroovyClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.SdResourceBundle.message;
import static com.telsaria.studio.ui.common.vaadin.ComponentHelper.replaceStyleName;
import static com.telsaria.studio.ui.sd.layout.ModelHelper.findParentComponent;
import static com.telsaria.studio.ui.sd.layout.ModelHelper.findRootWindow;
import static com.telsaria.studio.ui.sd.layout.model.ComponentProperties.ID;
import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.ALIGNMENT;
import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.EXPAND;
import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.GRID_COLSPAN;
import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.GRID_COLUMN;
import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.GRID_ROW;
import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.GRID_ROWSPAN;
import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.HEIGHT;
import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.WIDTH;
import static com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties.XML_TAG_COMPONENT_PROPERTY;

/**
 * Holds per-instance lookup maps built once in the constructor, plus the current Screen, which is
 * replaced through setScreen.
 */
public class ComponentModelMapper implements ComponentModelFactory {

  private static Logger log = Logger.getInstance(ComponentModelMapper.class);

  /**
   * Each name is loaded with Class.forName in the constructor and must carry ForComponent, or
   * construction fails. A model missing from this list has no tag-name entry and no
   * component-class entry, so getComponentModel throws for its components. When two entries claim
   * the same component class or tag name, the later entry wins.
   */
  private static List<String> modelClassNames = Arrays.asList(
      "com.telsaria.studio.ui.sd.layout.model.AccordionModel",
      "com.telsaria.studio.ui.sd.layout.model.ButtonModel",
      "com.telsaria.studio.ui.sd.layout.model.ButtonsPanelModel",
      "com.telsaria.studio.ui.sd.layout.model.CalendarModel",
      "com.telsaria.studio.ui.sd.layout.model.CheckBoxModel",
      "com.telsaria.studio.ui.sd.layout.model.DateFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.DatePickerModel",
      "com.telsaria.studio.ui.sd.layout.model.TimeFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.FieldGroupModel",
      "com.telsaria.studio.ui.sd.layout.model.FormModel",
      "com.telsaria.studio.ui.sd.layout.model.FormColumnModel",
      "com.telsaria.studio.ui.sd.layout.model.EmbeddedModel",
      "com.telsaria.studio.ui.sd.layout.model.FileMultiUploadFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.FileUploadFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.FilterModel",
      "com.telsaria.studio.ui.sd.layout.model.FlowBoxModel",
      "com.telsaria.studio.ui.sd.layout.model.GridLayoutModel",
      "com.telsaria.studio.ui.sd.layout.model.GridRowModel",
      "com.telsaria.studio.ui.sd.layout.model.GroupBoxModel",
      "com.telsaria.studio.ui.sd.layout.model.GroupTableModel",
      "com.telsaria.studio.ui.sd.layout.model.HBoxModel",
      "com.telsaria.studio.ui.sd.layout.model.IFrameModel",
      "com.telsaria.studio.ui.sd.layout.model.FragmentModel",
      "com.telsaria.studio.ui.sd.layout.model.LabelModel",
      "com.telsaria.studio.ui.sd.layout.model.PopupViewModel",
      "com.telsaria.studio.ui.sd.layout.model.ColorPickerModel",
      "com.telsaria.studio.ui.sd.layout.model.LinkButtonModel",
      "com.telsaria.studio.ui.sd.layout.model.LookupFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.OptionsListModel",
      "com.telsaria.studio.ui.sd.layout.model.LookupPickerFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.MaskedFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.OptionsGroupModel",
      "com.telsaria.studio.ui.sd.layout.model.RadioButtonGroupModel",
      "com.telsaria.studio.ui.sd.layout.model.CheckBoxGroupModel",
      "com.telsaria.studio.ui.sd.layout.model.PasswordFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.PickerFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.SuggestionFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.SuggestionPickerFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.PopupButtonModel",
      "com.telsaria.studio.ui.sd.layout.model.PopupContentModel",
      "com.telsaria.studio.ui.sd.layout.model.ProgressBarModel",
      "com.telsaria.studio.ui.sd.layout.model.RichTextAreaModel",
      "com.telsaria.studio.ui.sd.layout.model.RuntimePropertiesFrameModel",
      "com.telsaria.studio.ui.sd.layout.model.RootLayoutModel",
      "com.telsaria.studio.ui.sd.layout.model.ScrollBoxLayoutModel",
      "com.telsaria.studio.ui.sd.layout.model.SourceCodeEditorModel",
      "com.telsaria.studio.ui.sd.layout.model.SplitPanelModel",
      "com.telsaria.studio.ui.sd.layout.model.SearchPickerFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.TabModel",
      "com.telsaria.studio.ui.sd.layout.model.TableModel",
      "com.telsaria.studio.ui.sd.layout.model.TabSheetModel",
      "com.telsaria.studio.ui.sd.layout.model.TextAreaModel",
      "com.telsaria.studio.ui.sd.layout.model.TextFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.TokenListModel",
      "com.telsaria.studio.ui.sd.layout.model.TreeModel",
      "com.telsaria.studio.ui.sd.layout.model.TreeTableModel",
      "com.telsaria.studio.ui.sd.layout.model.TwinColumnModel",
      "com.telsaria.studio.ui.sd.layout.model.VBoxModel",
      "com.telsaria.studio.ui.sd.layout.model.HtmlBoxModel",
      "com.telsaria.studio.ui.sd.layout.model.FormFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.CssLayoutModel",
      "com.telsaria.studio.ui.sd.layout.model.LinkModel",
      "com.telsaria.studio.ui.sd.layout.model.BulkEditorModel",
      "com.telsaria.studio.ui.sd.layout.model.RelatedEntitiesModel",
      "com.telsaria.studio.ui.sd.layout.model.DataGridModel",
      "com.telsaria.studio.ui.sd.layout.model.TreeDataGridModel",
      "com.telsaria.studio.ui.sd.layout.model.ImageModel",
      "com.telsaria.studio.ui.sd.layout.model.BrowserFrameModel",
      "com.telsaria.studio.ui.sd.layout.model.CurrencyFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.mw.FtsFieldModel",
      "com.telsaria.studio.ui.sd.layout.model.mw.MenuModel",
      "com.telsaria.studio.ui.sd.layout.model.mw.SideMenuModel",
      "com.telsaria.studio.ui.sd.layout.model.mw.UserIndicatorModel",
      "com.telsaria.studio.ui.sd.layout.model.mw.TimeZoneIndicatorModel",
      "com.telsaria.studio.ui.sd.layout.model.mw.LogoutButtonModel",
      "com.telsaria.studio.ui.sd.layout.model.mw.NewWindowButtonModel",
      "com.telsaria.studio.ui.sd.layout.model.mw.FoldersPaneModel",
      "com.telsaria.studio.ui.sd.layout.model.mw.InitialLayoutModel",
      "com.telsaria.studio.ui.sd.layout.model.mw.WorkAreaModel",
      "com.telsaria.studio.ui.sd.layout.model.charts.MapViewerModel",
      "com.telsaria.studio.ui.sd.layout.model.charts.FunnelChartModel",
      "com.telsaria.studio.ui.sd.layout.model.charts.GaugeChartModel",
      "com.telsaria.studio.ui.sd.layout.model.charts.PieChartModel",
      "com.telsaria.studio.ui.sd.layout.model.charts.StockChartModel",
      "com.telsaria.studio.ui.sd.layout.model.charts.RadarChartModel",
      "com.telsaria.studio.ui.sd.layout.model.charts.SerialChartModel",
      "com.telsaria.studio.ui.sd.layout.model.charts.XYChartModel",
      "com.telsaria.studio.ui.sd.layout.model.charts.GanttModel",
      "com.telsaria.studio.ui.sd.layout.model.charts.PivotTableModel",
      "com.telsaria.studio.ui.sd.layout.model.RootWindowModel",
      "com.telsaria.studio.ui.sd.layout.model.FragmentRootModel",
      "com.telsaria.studio.ui.sd.layout.model.DialogModeModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.DsContextModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.ValueCollectionDatasourceComponentModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.ValueHierarchyDatasourceComponentModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.ValueGroupDatasourceComponentModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceComponentModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.CollectionDatasourceComponentModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.HierarchicalDatasourceComponentModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.GroupDatasourceComponentModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.RuntimePropsDatasourceComponentModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.ActionsModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.TimersModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.TimerModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.DataModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.InstanceModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.CollectionModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.KeyValueCollectionModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.KeyValueInstanceModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.FacetsModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.DataLoadCoordinatorModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.ScreenEventLoadTriggerModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.FragmentEventLoadTriggerModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.ComponentValueChangedLoadTriggerModel",
      "com.telsaria.studio.ui.sd.layout.model.nogui.ContainerItemChangedLoadTriggerModel",
      "com.telsaria.studio.ui.sd.layout.model.JsComponentModel",
      "com.telsaria.studio.ui.sd.layout.model.TableColumnModel",
      "com.telsaria.studio.ui.sd.layout.model.TableColumnsModel",
      "com.telsaria.studio.ui.sd.layout.model.TableGroupModel",
      "com.telsaria.studio.intellij.ui.sd.designer.meta.model.ActionModel"
  );

  private static boolean customComponentsInitialized = false;

  /**
   * Keyed by the exact runtime class, because lookups use component.getClass(). A subclass of a
   * mapped component class therefore has no entry of its own.
   */
  private Map<Class, Class> compToModelClasses = new HashMap<>();

  /**
   * Tag local name to model class. getModelClass consults it only after its special cases for
   * fragment, column and refresh tags.
   */
  private Map<String, Class> nameToModelClasses = new HashMap<>();

  private final Project project;

  /**
   * Null until setScreen is called. It supplies the caption provider, the module used for
   * component creation, and the isExtends check in setComponentProperties.
   */
  private Screen screen;

  public ComponentModelMapper(Project project) {
    this.project = project;

    // Any failure in this loop aborts construction, so a mapper never exists with partly filled
    // maps.
    for (String modelClassName : modelClassNames) {
      Class<?> modelClass;
      try {
        modelClass = Class.forName(modelClassName);
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }

      ForComponent annotation = modelClass.getAnnotation(ForComponent.class);
      if (annotation == null) {
        throw new IllegalStateException("Missed " + ForComponent.class.getName() + " annotation for class " + modelClass.getName());
      }

      // A model may list several component classes, and each of them is mapped to this model.
      for (Class componentClass : annotation.classes()) {
        compToModelClasses.put(componentClass, modelClass);
      }
      String name = annotation.name();

      // The iframe model is registered under the name UiHelper returns, not under the annotation's
      // name.
      if (modelClass == IFrameModel.class) {
        name = UiHelper.getIFrameName(false);
      }

      nameToModelClasses.put(name, modelClass);
    }

    // These fallback entries are added after the loop, so they replace any annotation mapping for
    // the two unknown-component classes.
    compToModelClasses.put(UnknownComponent.class, UnknownComponentModel.class);
    compToModelClasses.put(UnknownNoGuiComponent.class, UnknownNoGuiComponentModel.class);
  }

  /**
   * Public single-component entry point. It returns null for a LayoutPlaceHolder and throws
   * IllegalStateException for an unmapped component class.
   */
  @Nullable
  public ComponentModel getModel(Component component) {
    return getComponentModel(component);
  }

  /**
   * Builds the model for a top-level window or fragment. Only direct children are visited here;
   * deeper levels come from getComponentModel's recursion.
   */
  public RootWindowModel createModel(ComponentContainer container) {
    // A FragmentRoot container gets a FragmentRootModel. Every other container gets a plain
    // RootWindowModel.
    RootWindowModel rootWindowModel = container instanceof FragmentRoot ? new FragmentRootModel() : new RootWindowModel();

    extractComponentProperties(container, rootWindowModel);

    // Unlike fillChildModels, there is no Modeled filter here. Every child is mapped, and only
    // placeholders, which yield null, are dropped.
    Iterator<Component> iterator = container.iterator();
    while (iterator.hasNext()) {
      Component component = iterator.next();
      ComponentModel childModel = getComponentModel(component);
      if (childModel != null) {
        rootWindowModel.getChildComponents().add(childModel);
        childModel.setParent(rootWindowModel);

        // Runs after the parent link is set, because it compares the root's EXPAND value with the
        // child's id.
        adjustChildModel(container, rootWindowModel, childModel);
      }
    }

    return rootWindowModel;
  }

  /**
   * Resolved from the project on each call rather than cached.
   */
  @NotNull
  ComponentHierarchy getComponentHierarchy() {
    return ComponentHierarchy.getInstance(project);
  }

  /**
   * Recursive core of the component-to-model direction. Each call creates one model, fills its
   * identity and properties, then descends into children according to the component's kind.
   */
  @Nullable
  private ComponentModel getComponentModel(Component component) {
    // Placeholders mark empty layout slots and get no model. Every caller checks for null and
    // skips.
    if (component instanceof LayoutPlaceHolder) {
      return null;
    }

    Class<?> modelClass = compToModelClasses.get(component.getClass());
    if (modelClass == null) {
      throw new IllegalStateException("Model class for " + component.getClass() + " not found");
    }
    ComponentModel model;
    try {
      // newInstance needs a public no-argument constructor on each model class. Its checked
      // failures are rethrown unchecked.
      model = (ComponentModel) modelClass.newInstance();
    } catch (InstantiationException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }

    model.setComponentClass(component.getClass());
    // The id comes from the ComponentHierarchy, not from the component's properties. This is why
    // extractComponentProperties skips the ID property.
    model.setComponentId(getComponentHierarchy().getComponentId(component));

    if (component instanceof Identifiable) {
      model.setInternalId(((Identifiable) component).getInternalId());
    }

    // Properties are copied before children are visited, so by the time adjustChildModel runs, the
    // parent's EXPAND value is already in its model.
    extractComponentProperties(component, model);

    // A panel's content is handled in one of two ways. If the content is an InternalPart
    // container, it gets no model of its own and its children are attached directly to the panel's
    // model. Otherwise the content becomes the panel model's single child.
    if (component instanceof Panel) {
      Component content = ((Panel) component).getContent();
      if (content instanceof InternalPart) {
        if (content instanceof ComponentContainer) {
          fillChildModels(((ComponentContainer) content), model);
        }
      } else {
        ComponentModel childModel = getComponentModel(content);
        if (childModel != null) {
          model.getChildComponents().add(childModel);
          childModel.setParent(model);
        }
      }
    } else if (component instanceof BlackBox
        || (component instanceof CustomComponent
            && !(component instanceof ComponentContainer))) {

      // do not handle children
    } else if (component instanceof GridLayout) {
      // The casts depend on the mapping pairing GridLayout with GridLayoutModel and Form with
      // FormModel. With any other pairing they throw ClassCastException.
      fillGridChildModels(((GridLayout) component), ((GridLayoutModel) model));
    } else if (component instanceof Form) {
      fillFormChildModels(((Form) component), ((FormModel) model));
    } else if (component instanceof ComponentContainer) {
      fillChildModels(((ComponentContainer) component), model);
    }
    return model;
  }

  /**
   * Picks the model class for the tag, then lets the model fill itself from the XML, passing this
   * mapper as the factory for nested tags. The reference set is fresh for each call and is not
   * returned.
   */
  public ComponentModel createModel(XmlTag tag) {
    Set<ComponentModel> referenceModels = new HashSet<>();
    ComponentModel modelRef = _createModel(tag);
    modelRef.fromXml(tag, this, referenceModels);
    return modelRef;
  }

  /**
   * Each GridRow becomes a GridRowModel whose children are the cells that start in that row. Cells
   * are scanned column by column across the grid's current column count.
   */
  private void fillGridChildModels(GridLayout gridLayout, GridLayoutModel gridLayoutModel) {
    int rowIndex = 0;
    for (GridRow gridRow : gridLayout.getGridRows()) {
      GridRowModel gridRowModel = (GridRowModel) getComponentModel(gridRow);
      // The continue skips the rowIndex increment, so rowIndex counts only rows that produced a
      // model.
      if (gridRowModel == null)
        continue;

      gridRowModel.setRowNumber(rowIndex);
      gridLayoutModel.getChildComponents().add(gridRowModel);
      gridRowModel.setParent(gridLayoutModel);

      int columnsCount = gridLayout.getColumns();
      for (int colIdx = 0; colIdx < columnsCount; colIdx++) {
        Component component = gridLayout.getComponent(colIdx, rowIndex);
        if (component == null)
          continue;

        com.vaadin.ui.GridLayout.Area area = gridLayout.getComponentArea(component);
        // Example: a component spanning columns 1 to 2 of row 0 is found at (1,0) and at (2,0),
        // and again at (1,1) if it also spans rows. Only (1,0) matches both row1 and column1, so
        // it gets exactly one model.
        if (area.getRow1() == rowIndex && area.getColumn1() == colIdx) {
          // a spanned component is taken only at its top-left cell
          ComponentModel componentModel = getComponentModel(component);
          if (componentModel != null) {
            gridRowModel.getChildComponents().add(componentModel);
            componentModel.setParent(gridRowModel);
          }
        }
      }
      rowIndex++;
    }
  }

  /**
   * A form without FormColumns is read as a flat list of children. With columns, each column model
   * collects the non-empty cells of grid column colIdx from top to bottom. Empty cells leave no
   * gap, so the original row positions are not kept.
   */
  private void fillFormChildModels(Form form, FormModel formModel) {
    List<FormColumn> formColumns = form.getFormColumns();
    if (formColumns.isEmpty()) {
      fillChildModels(form, formModel);
    } else {
      int colIdx = 0;

      for (FormColumn formColumn : formColumns) {
        FormColumnModel formColumnModel = (FormColumnModel) getComponentModel(formColumn);
        // Skipping here also skips the colIdx increment, which shifts the remaining columns onto
        // earlier grid columns.
        if (formColumnModel == null)
          continue;
        formModel.getChildComponents().add(formColumnModel);
        formColumnModel.setParent(formModel);
        int rowCount = form.getRows();
        for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
          Component component = form.getComponent(colIdx, rowIdx);
          if (component != null) {
            ComponentModel componentModel = getComponentModel(component);
            if (componentModel != null) {
              formColumnModel.getChildComponents().add(componentModel);
              componentModel.setParent(formColumnModel);
            }
          }
        }
        colIdx++;
      }
    }
  }

  /**
   * Only Modeled children become models. Other children of the container, such as internal
   * decoration, are passed over.
   */
  private void fillChildModels(ComponentContainer container, ComponentModel containerModel) {
    for (Iterator<Component> iterator = container.iterator(); iterator.hasNext(); ) {
      Component childComponent = iterator.next();
      if (!(childComponent instanceof Modeled)) {
        continue;
      }
      ComponentModel childModel = getComponentModel(childComponent);
      if (childModel != null) {
        containerModel.getChildComponents().add(childModel);
        childModel.setParent(containerModel);

        adjustChildModel(container, containerModel, childModel);
      }
    }
  }

  /**
   * When the container's EXPAND property names this child and the child's size along the expand
   * direction equals the SIZE_100 string, that size is cleared from the model. Example: a vertical
   * box with expand set to "table" and a table whose HEIGHT is the SIZE_100 string ends with no
   * HEIGHT. Its width is left unchanged.
   */
  private void adjustChildModel(ComponentContainer container, ComponentModel containerModel, ComponentModel childModel) {
    String expand = containerModel.getStringProperty(EXPAND);
    if (expand != null && expand.equals(childModel.getId())) {
      if (container instanceof ExpandingVertically) {
        String height = childModel.getStringProperty(HEIGHT);
        if (SizeValue.SIZE_100.getStringValue().equals(height)) {
          childModel.setProperty(HEIGHT, null);
        }
      } else if (container instanceof ExpandingHorizontally) {
        String width = childModel.getStringProperty(WIDTH);
        if (SizeValue.SIZE_100.getStringValue().equals(width)) {
          childModel.setProperty(WIDTH, null);
        }
      }
    }
  }

  /**
   * Registers the component both by name and by the model's id in the hierarchy.
   */
  private void setComponentNameAsId(Component component, ComponentModel componentModel) {
    getComponentHierarchy().setComponentNameAsId(component, componentModel);
    getComponentHierarchy().setComponentId(component, componentModel.getId());
  }

  /**
   * Applies a model to a component and builds its whole subtree. The order is: internal id, action
   * setup, first property pass, order attributes, inheritance style, then children by container
   * kind, and finally the REQUIRES_CHILDREN properties once the children exist.
   */
  public void updateComponentFromModel(ComponentModel model, Component component) {
    if (component instanceof Identifiable) {
      ((Identifiable) component).setInternalId(model.getInternalId());
    }

    // The action's class name is set before initAction, so initialization sees the right action
    // class.
    if (model instanceof ActionModel && component instanceof Action) {
      ((Action) component).setClassQualifiedName(((ActionModel) model).getClassQualifiedName());
      StudioComponents.getInstance(project).initAction(((Action) component));
    }

    setComponentProperties(model, component, false);
    setOrderAttributeNames(model, component);

    // MODIFIED swaps the "inherited" style for "modified", and PARENT swaps it back. Any other
    // state leaves the styles as they are.
    switch (model.getInheritanceState()) {
      case MODIFIED:
        replaceStyleName(component, "inherited", "modified");
        break;
      case PARENT:
        replaceStyleName(component, "modified", "inherited");
        break;
    }

    // Looked up once from the target component. It may be null, and the helpers that store it
    // check for that.
    RootWindow window = findRootWindow(component);
    // Grid rows are cleared and rebuilt from the model. Each cell is added to the grid only after
    // its own update, in the after-update hook. This happens before updateNestedModel applies
    // layout properties, which treat the cell's parent as a GridLayout when moving it to its grid
    // column and row.
    if (model instanceof GridLayoutModel) {
      ((GridLayout) component).getGridRows().clear();
      for (ComponentModel childModel : model.getChildComponents()) {
        GridRowModel gridRowModel = (GridRowModel) childModel;
        // create all cells in this row
        List<ComponentModel> cellModels = gridRowModel.getChildComponents();
        for (ComponentModel cellModel : cellModels) {
          updateNestedModel(window, cellModel, new UpdateNestedModelAction() {
            @Override
            public void afterUpdateComponentFromModelAction(Component child) {
              ((ComponentContainer) component).addComponent(child);
            }
          });
        }

        // createEditableComponent(model) already runs updateComponentFromModel on the row.
        // GridRowModel children are not built there, because the final else-if excludes them; the
        // grid branch above builds them instead.
        GridRow row = (GridRow) createEditableComponent(gridRowModel);

        setComponentProperties(gridRowModel, row, false);
        setComponentNameAsId(row, gridRowModel);

        ((GridLayout) component).getGridRows().add(row);
        row.setOwnerGridLayout(((GridLayout) component));
      }
    } else if (model instanceof FormModel) {
      // Existing columns are dropped. The counters live in Ref objects because the anonymous hooks
      // below can only capture effectively final variables, yet they must advance the position.
      Form form = (Form) component;
      form.getFormColumns().clear();

      Ref<Integer> row = new Ref<>(0);
      Ref<Integer> col = new Ref<>(0);

      // A form must hold either only columns or only plain components. A mix throws before any
      // cell is added.
      checkFormModel(model);

      int columnClassesCount = (int) model.getChildComponents().stream()
          .filter(c -> c instanceof FormColumnModel)
          .count();

      int rowsClassesCount;
      if (columnClassesCount > 0) {
        // With columns, the row count is the largest child count of any column. Example: two
        // columns holding 3 and 5 fields give setColumns(2) and setRows(5).
        rowsClassesCount = model.getChildComponents().stream()
            .map(c -> c.getChildComponents().size())
            .max(Integer::compareTo)
            .orElse(0);

        form.setColumns(columnClassesCount);
      } else {
        // Without columns, each child takes its own row in the single column. Example: 4 fields
        // give 4 rows.
        rowsClassesCount = model.getChildComponents().size();
      }

      // An empty model leaves the form's current row count unchanged.
      if (rowsClassesCount != 0) {
        form.setRows(rowsClassesCount);
      }


      for (ComponentModel childModel : model.getChildComponents()) {
        if (childModel instanceof FormColumnModel) {
          // Each column starts filling again at row 0.
          row.set(0);

          FormColumnModel columnModel = (FormColumnModel) childModel;
          for (ComponentModel cellModel : columnModel.getChildComponents()) {
            updateNestedModel(window, cellModel, new UpdateNestedModelAction() {
              @Override
              public void afterCreateComponentAction(Component component) {
                Integer rowIndex = row.get();
                form.addComponent(component, col.get(), rowIndex);
                row.set(rowIndex + 1);
              }
            });
          }
          col.set(col.get() + 1);

          // The column component is created after its cells are placed, and then added to the
          // form.
          FormColumn column = (FormColumn) createEditableComponent(columnModel);
          setComponentNameAsId(column, columnModel);
          form.addColumn(column);
          if (window != null) {
            ModelHelper.putUserData(column, "RootWindowDataKey", window);
          }
        } else {
          // Only reached when there are no columns, so col stays 0 and components stack down the
          // first column.
          updateNestedModel(window, childModel, new UpdateNestedModelAction() {
            @Override
            public void afterCreateComponentAction(Component component) {
              Integer rowIndex = row.get();
              form.addComponent(component, col.get(), rowIndex);
              row.set(rowIndex + 1);
            }
          });
        }
      }

      // Captions are localized only after every form child is placed. Each child is cast to
      // AbstractComponent.
      for (Iterator<Component> iterator = form.iterator(); iterator.hasNext(); ) {
        Component formComponent = iterator.next();
        ModelHelper.setCaptionLocalized((AbstractComponent) formComponent);
      }
    } else if (!(model instanceof GridRowModel) && !(model instanceof FormColumnModel)) {
      for (ComponentModel childModel : model.getChildComponents()) {
        updateNestedModel(window, childModel, new UpdateNestedModelAction() {
          @Override
          public void afterCreateComponentAction(Component child) {
            // Placement depends on the parent. A ScrollBoxPanel adds the child. A Panel takes a
            // container child as its content. Any other ComponentContainer adds the child. A
            // GridRow is left alone, because its cells go to the grid. Any other parent throws.
            if (component instanceof ScrollBoxPanel) {
              ((ScrollBoxPanel) component).addComponent(child);
            } else if (component instanceof Panel && child instanceof ComponentContainer) {
              ((Panel) component).setContent(child);
            } else if (component instanceof ComponentContainer) {
              ((ComponentContainer) component).addComponent(child);
            } else if (!(component instanceof GridRow)) {
              throw new IllegalArgumentException("Cannot add components to a non-container");
            }

            // The column is attached before this lookup runs, so findParentComponent can reach the
            // enclosing table. Columns under a DataGrid are made editable.
            if (child instanceof TableColumn) {
              AbstractTable table = findParentComponent(child, AbstractTable.class);
              if (table instanceof DataGrid) {
                ((TableColumn) child).setEditable(true);
              }
            }
          }
        });
      }
    }

    // Second pass: only REQUIRES_CHILDREN properties, now that all children are attached.
    setComponentProperties(model, component, true);
  }

  /**
   * Builds one child. It creates the component from the model's class name, names it, and runs the
   * after-create hook so the parent can attach it. It then stores the root window, applies the
   * model recursively, runs the after-update hook, applies layout properties that may move it
   * within a grid, and refreshes its UI.
   */
  private void updateNestedModel(RootWindow window,
                                 ComponentModel model,
                                 @NotNull UpdateNestedModelAction updateNestedModelAction) {
    Component component = createEditableComponent(model.getClassName());
    setComponentNameAsId(component, model);

    updateNestedModelAction.afterCreateComponentAction(component);

    putRootWindowDataKey(window, component);
    updateComponentFromModel(model, component);

    updateNestedModelAction.afterUpdateComponentFromModelAction(component);

    setComponentLayoutProperties(model, component);

    updateComponentUi(component);
  }

  /**
   * Tables rebuild their columns and picker fields rebuild their actions. This runs after the
   * whole subtree is built, so the columns and actions are already present.
   */
  private void updateComponentUi(Component component) {
    if (component instanceof AbstractTable) {
      ((AbstractTable) component).updateColumns();
    }
    if (component instanceof PickerField) {
      ((PickerField) component).updateActions();
    }
  }

  /**
   * Example: a form model with one FormColumnModel and one field model throws
   * IllegalStateException with the localized message. Only columns, or only fields, passes.
   */
  private void checkFormModel(ComponentModel model) {
    List<ComponentModel> childComponents = model.getChildComponents();
    boolean containsColumn = StreamEx.of(childComponents).anyMatch(c -> c instanceof FormColumnModel);
    boolean containsComponent = StreamEx.of(childComponents).anyMatch(c -> !(c instanceof FormColumnModel));
    if (containsColumn && containsComponent) {
      throw new IllegalStateException(message("ComponentHierarchyDropHandler.formContainsColumnOrComponent"));
    }
  }

  /**
   * Does nothing when the window is null or the component is not an AbstractComponent.
   */
  private void putRootWindowDataKey(@Nullable RootWindow window, @Nullable Component childComponent) {
    if (childComponent instanceof AbstractComponent && window != null) {
      ModelHelper.putUserData(((AbstractComponent) childComponent), "RootWindowDataKey", window);
    }
  }

  /**
   * Counterpart of the read in extractComponentProperties, which takes the same "orderAttributes"
   * entry back from the component data. An empty map is not stored.
   */
  private void setOrderAttributeNames(ComponentModel model, Component component) {
    if (component instanceof AbstractComponent && !model.getOrderAttributes().isEmpty()) {
      ModelHelper.putUserData(((AbstractComponent) component), "orderAttributes", model.getOrderAttributes());
    }
  }

  /**
   * Only instantiates the root class and does not apply the model. Any class that is not a
   * RootWindow throws IllegalArgumentException.
   */
  public RootWindow createEditableRootClass(RootWindowModel model) {
    Component component = createEditableComponent(model.getClassName());
    if (component instanceof RootWindow) {
      return ((RootWindow) component);
    } else {
      throw new IllegalArgumentException("Invalid top-level root window class (not a ComponentContainer)");
    }
  }

  /**
   * Uses the component class stored in the model by getComponentModel.
   */
  public Component createEditableComponent(ComponentModel model) {
    return createEditableComponent(model, model.getComponentClass());
  }

  public Component createEditableComponent(ComponentModel model, Class<?> componentClass) {
    return createEditableComponent(model, componentClass, null);
  }

  /**
   * Any exception during creation or update is propagated as an unchecked exception, so no null or
   * partly updated component is returned.
   */
  public Component createEditableComponent(ComponentModel model,
                                           Class<?> componentClass,
                                           @Nullable RootWindow parentWindow) {
    String componentClassName = componentClass.getName();
    Component component = null;

    try {
      component = createEditableComponent(componentClassName);

      if (parentWindow != null) {
        // The window key is stored before updateComponentFromModel runs, so it is present
        // throughout the update of this component.
        ModelHelper.putUserData((AbstractComponent) component, "RootWindowDataKey", parentWindow);
      }

      updateComponentFromModel(model, component);
    } catch (Exception e) {
      throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    return component;
  }

  /**
   * Applies model properties to the component. postponedPass selects which half of the properties
   * is applied. The key set is copied into a list so it can be reordered without touching the
   * model.
   */
  public void setComponentProperties(ComponentModel model, Component component, boolean postponedPass) {
    List<ComponentProperty> componentProperties = new ArrayList<>(model.getProperties().keySet());

    // For tables, field groups and data grids, datasource or dataContainer is set before the other
    // properties. Example: keys columnControlVisible, dataContainer and width apply dataContainer
    // first, then the rest in compareTo order.
    if (model instanceof TableModel
        || model instanceof FieldGroupModel
        || model instanceof DataGridModel) {
      componentProperties.sort((p1, p2) -> {
        if (Arrays.asList("datasource", "dataContainer").contains(p1.getProperty()))
          return -1;
        if (Arrays.asList("datasource", "dataContainer").contains(p2.getProperty()))
          return 1;
        return p1.compareTo(p2);
      });
    }

    for (ComponentProperty prop : componentProperties) {
      // The first pass applies everything except REQUIRES_CHILDREN; the postponed pass applies
      // only those. The XML tag property is skipped when the current screen extends another.
      // screen is read only after prop matches that property.
      if ((!postponedPass && prop.getType().equals(ComponentProperty.Type.REQUIRES_CHILDREN))
          || (postponedPass && !prop.getType().equals(ComponentProperty.Type.REQUIRES_CHILDREN))
          || (prop == XML_TAG_COMPONENT_PROPERTY && screen.isExtends())
      ) {
        continue;
      }

      // Properties not valid for the component are skipped. The one exception is ALIGNMENT on a
      // component with no parent yet, which is still applied.
      if (!prop.isValid(component) && (component.getParent() != null || prop != ALIGNMENT)) {
        continue;
      }

      PropertyValue propertyValue = model.getProperty(prop);
      if (propertyValue != null) {
        prop.setValue(component, propertyValue.getValue());

        // For Inheritable components, the value's inheritance state is recorded under the property
        // name next to the value.
        if (component instanceof Inheritable) {
          ((Inheritable) component).getInheritanceMap().put(prop.getProperty(), propertyValue.getState());
        }
      }
    }

    // Syncs the hierarchy with the component's id. An IdNotSupported component supplies a
    // substitute value that is used only as its name. Other components get both id and name. Blank
    // values change nothing.
    if (component instanceof Identifiable) {
      String id = component instanceof IdNotSupported
          ? ((IdNotSupported) component).getInsteadOfIdValue()
          : ((Identifiable) component).getComponentId();
      if (StringUtils.isNotBlank(id)) {
        if (!(component instanceof IdNotSupported)) {
          getComponentHierarchy().setComponentId(component, id);
        }
        getComponentHierarchy().setComponentName(component, id);
      }
    }
  }

  /**
   * Grid placement runs only when both GRID_COLUMN and GRID_ROW are set, and it takes the
   * component's parent to be a GridLayout. The component is removed, then re-added at the first
   * placeholder found: first by moving right along the requested row, then down the resulting
   * column.
   */
  private void setComponentLayoutProperties(ComponentModel model, Component component) {
    String colStr = model.getStringProperty(GRID_COLUMN);
    String rowStr = model.getStringProperty(GRID_ROW);

    if (colStr != null && rowStr != null) {
      GridLayout gridLayout = ((GridLayout) component.getParent());
      gridLayout.removeComponent(component);

      int col = Integer.parseInt(colStr);
      int row = Integer.parseInt(rowStr);

      while (col < gridLayout.getColumns() && (!(gridLayout.getComponent(col, row) instanceof LayoutPlaceHolder))) {
        col++;
      }
      while (row < gridLayout.getRows() && (!(gridLayout.getComponent(col, row) instanceof LayoutPlaceHolder))) {
        row++;
      }

      String colSpanStr = model.getStringProperty(GRID_COLSPAN);
      String rowSpanStr = model.getStringProperty(GRID_ROWSPAN);

      // The end cell is the start plus the span minus one, and a missing span means a single cell.
      // Example: column "1", row "0" and colspan "2", with (1,0) a placeholder, occupy (1,0) to
      // (2,0).
      gridLayout.addComponent(component, col, row,
          colSpanStr == null ? col : col + (Integer.valueOf(colSpanStr) - 1),
          rowSpanStr == null ? row : row + (Integer.valueOf(rowSpanStr) - 1));
    }

    Set<ComponentProperty> componentProperties = model.getProperties().keySet();
    for (ComponentProperty componentProperty : componentProperties) {
      // The four grid properties were handled above. All other LAYOUT properties valid for the
      // component are applied as strings.
      if (componentProperty.getType() == ComponentProperty.Type.LAYOUT
          && componentProperty.isValid(component)
          && !(GRID_COLUMN).equals(componentProperty)
          && !(GRID_ROW).equals(componentProperty)
          && !(GRID_COLSPAN).equals(componentProperty)
          && !(GRID_ROWSPAN).equals(componentProperty)) {
        componentProperty.setValue(component, model.getStringProperty(componentProperty));
      }
    }
  }

  /**
   * Copies every registered property except ID from the component into the model when valid for
   * it. Actions also get their class name and that action's extra properties. Order attributes are
   * cleared and then refilled from the component data map, when both the data and its entry are
   * maps.
   */
  private void extractComponentProperties(Component component, ComponentModel model) {
    for (ComponentProperty componentProperty : ComponentProperties.getProperties()) {
      if (!(ID).equals(componentProperty)) {
        if (componentProperty.isValid(component)) {
          componentProperty.setInModel(model, componentProperty.getValue(component));
        }
      }
    }

    if (component instanceof Action) {
      ActionModel actionModel = (ActionModel) model;

      String classQualifiedName = ((Action) component).getClassQualifiedName();
      if (classQualifiedName != null) {
        actionModel.setClassQualifiedName(classQualifiedName);

        for (ComponentProperty property : StudioComponents.getInstance(project).getActionProperties(classQualifiedName)) {
          property.setInModel(model, property.getValue(component));
        }
      }
    }

    if (component instanceof AbstractComponent) {
      model.getOrderAttributes().clear();
      Object data = ((AbstractComponent) component).getData();
      if (data instanceof Map) {
        Object orderAttributes = ((Map) data).get("orderAttributes");
        if (orderAttributes instanceof Map) {
          model.getOrderAttributes().putAll(((Map) orderAttributes));
        }
      }
    }
  }

  /**
   * Creates a component by class name with a new GroovyClassLoader parented on this class's
   * loader. Captions resolve through the current screen. screen must already be set, since its
   * module is read here.
   */
  private Component createEditableComponent(String className) {
    LocCaptionProvider captionProvider = new LocCaptionProvider(screen, new ComponentSelecterImpl(project));
    return ComponentInitializer.createComponent(className,
        new GroovyClassLoader(getClass().getClassLoader()),
        captionProvider, screen.getModule());
  }

  public static String getComponentSimpleName(Component component) {
    return ComponentModelMapperUi.getComponentSimpleName(component);
  }

  /**
   * Returns the text after the last dot of the full name. Example: "a.b.Button" gives "Button",
   * and a name with no dot is returned whole.
   */
  public static String getComponentSimpleName(Class<?> componentClass) {
    String fullCompName = getComponentName(componentClass);
    int dotIdx = fullCompName.lastIndexOf('.');
    if (dotIdx < 0)
      return fullCompName;
    else
      return fullCompName.substring(dotIdx + 1);
  }

  public static String getComponentName(Component component) {
    return ComponentModelMapperUi.getComponentName(component);
  }

  public static String getComponentName(Class<?> componentClass) {
    return ComponentModelMapperUi.getComponentName(componentClass);
  }

  /**
   * Uses Java serialization, so the whole model graph must be Serializable. On any IOException,
   * including a non-serializable member, an error notification is shown and null is returned.
   */
  public static byte[] serializeModel(ComponentModel component) {
    byte[] outBytes = null;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutput out = new ObjectOutputStream(bos);
      out.writeObject(component);
      out.close();
      outBytes = bos.toByteArray();
    } catch (IOException e) {
      CubaNotificationsManager.error("Error during model serialization", e, null);
    }

    return outBytes;
  }

  /**
   * Returns null after printing the stack trace when reading fails or a class cannot be found. A
   * stored object that is not a ComponentModel fails the cast with ClassCastException.
   */
  public static ComponentModel unserializeModel(@NotNull byte[] modelBytes) {
    ComponentModel outModel = null;
    try {
      ByteArrayInputStream bis = new ByteArrayInputStream(modelBytes);
      ObjectInput in = new ObjectInputStream(bis);
      outModel = (ComponentModel) in.readObject();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    return outModel;
  }

  /**
   * Only instantiates the model for a tag and does not read the tag's content. That is left to
   * fromXml, as createModel(XmlTag) does.
   */
  public ComponentModel _createModel(XmlTag tag) {
    String name = tag.getLocalName();
    Class<?> modelClass = getModelClass(tag);
    if (modelClass == null) {
      log.info("Model class for " + name + " not found");

      // An unknown tag with a "layout" ancestor becomes a visual unknown component. Any other
      // unknown tag becomes a non-visual one.
      if (isInnerLayoutTag(tag)) {
        modelClass = UnknownComponentModel.class;

      } else {
        modelClass = UnknownNoGuiComponentModel.class;
      }
    }
    try {
      return ((ComponentModel) modelClass.newInstance());
    } catch (InstantiationException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Some tag names map to a model according to context. A fragment is a root or a nested fragment,
   * depending on whether it has a parent. A column belongs to a form or to a table's columns tag.
   * A refresh trigger is chosen by the first matching attribute in the order checked. Cases that
   * match none of these fall through to the name map.
   */
  private Class<?> getModelClass(XmlTag tag) {
    String name = tag.getLocalName();
    XmlTag parentTag = tag.getParentTag();

    if ("fragment".equals(name)) {
      return parentTag == null ? FragmentRootModel.class : FragmentModel.class;

    } else if ("column".equals(name)) {
      // Example: column under form, or with no parent, gives FormColumnModel. Column under columns
      // gives TableColumnModel. Column under any other parent is looked up by name.
      if (parentTag == null || "form".equals(parentTag.getLocalName())) {
        return FormColumnModel.class;
      } else if ("columns".equals(parentTag.getLocalName())) {
        return TableColumnModel.class;
      }

    } else if ("refresh".equals(name)) {
      if (tag.getAttribute("onScreenEvent") != null) {
        return ScreenEventLoadTriggerModel.class;
      } else if (tag.getAttribute("onFragmentEvent") != null) {
        return FragmentEventLoadTriggerModel.class;
      } else if (tag.getAttribute("onComponentValueChanged") != null) {
        return ComponentValueChangedLoadTriggerModel.class;
      } else if (tag.getAttribute("onContainerItemChanged") != null) {
        return ContainerItemChangedLoadTriggerModel.class;
      }
    }

    return nameToModelClasses.get(name);
  }

  /**
   * Walks up the ancestors, not including the tag itself, and returns true as soon as any of them
   * is named "layout".
   */
  private boolean isInnerLayoutTag(XmlTag tag) {
    XmlTag parentTag = tag.getParentTag();

    while (parentTag != null && !("layout".equals(parentTag.getLocalName()))) {
      parentTag = parentTag.getParentTag();
    }

    return parentTag != null;
  }

  @Nullable
  public StudioProject getProject() {
    return StudioProject.getInstance(project);
  }

  /**
   * Must be called before building components from models, because component creation and the XML
   * tag check read this screen.
   */
  public void setScreen(Screen screen) {
    this.screen = screen;
  }

  /**
   * Hooks for updateNestedModel. afterCreateComponentAction runs before the component is updated
   * and is used to attach it to its parent. afterUpdateComponentFromModelAction runs after the
   * recursive update and before layout properties. Both do nothing by default.
   */
  interface UpdateNestedModelAction {
    default void afterCreateComponentAction(Component component) {
    }

    default void afterUpdateComponentFromModelAction(Component component) {
    }
  }
}
