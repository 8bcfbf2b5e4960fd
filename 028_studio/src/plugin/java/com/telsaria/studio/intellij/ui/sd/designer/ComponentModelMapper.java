/*
 * Converts a designer screen layout between three forms: live Vaadin components, trees of
 * ComponentModel objects, and XML tags from the IDE's PSI. The constructor loads each listed model
 * class and reads its ForComponent annotation into two lookup tables, one keyed by component class
 * and one by XML tag name. getModel and createModel(ComponentContainer) walk a component tree
 * recursively through getComponentModel and the fill helpers. updateComponentFromModel goes the
 * other way, creating each child through ComponentInitializer, attaching it and recursing into it.
 * createModel(XmlTag) picks a model class from the tag and lets the model parse itself. Building
 * models from components dereferences tools, and building components from models dereferences
 * tools and screen, so setTools and setScreen must be called first; the serialization helpers are
 * static and need neither.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.Modeled;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentRoot;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownNoGuiComponent;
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
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.IFrameModel;
import com.telsaria.studio.ui.sd.layout.model.RootWindowModel;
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
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as the ComponentModelFactory handed to ComponentModel.fromXml, so a model parsing XML can
 * call back into this mapper.
 */
public class ComponentModelMapper implements ComponentModelFactory {
    /**
     * Used only to report XML tags for which no model class is registered.
     */
    private static Logger log = Logger.getInstance(ComponentModelMapper.class);

    /**
     * Supplies and assigns component ids and names. It is null until setTools is called, and
     * getComponentModel and the update methods dereference it.
     */
    EditorTools tools;

    /**
     * Every name is loaded by the constructor, and each class must carry ForComponent or
     * construction fails. The two lookup tables are filled in list order, so if two entries claim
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
            "com.telsaria.studio.ui.sd.layout.model.nogui.ActionModel",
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

            "com.telsaria.studio.ui.sd.layout.model.JsComponentModel"
    );

    private static boolean customComponentsInitialized = false;

    /**
     * Keyed by the exact runtime class of a component. A subclass that is not listed in any
     * annotation has no entry, and getComponentModel throws for it.
     */
    private Map<Class, Class> compToModelClasses = new HashMap();
    /**
     * Maps an XML local tag name to its model class; getModelClass reads it.
     */
    private Map<String, Class> nameToModelClasses = new HashMap<>();

    /**
     * Kept only so getProject can look up the matching StudioProject.
     */
    private final com.intellij.openapi.project.Project project;

    /**
     * Set through setScreen. Each component creation uses it for the caption provider and the
     * module, and setComponentProperties checks whether the screen extends another one.
     */
    private Screen screen;

    /**
     * Any class that fails to load, or lacks the annotation, aborts construction with an
     * exception. A partly filled mapper is therefore never returned.
     */
    public ComponentModelMapper(com.intellij.openapi.project.Project project){
        this.project = project;
        for (String s : modelClassNames){
            Class modelClass = null;
            try {
                modelClass = Class.forName(s);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            ForComponent annotation = (ForComponent) modelClass.getAnnotation(ForComponent.class);
            if (annotation == null)
                throw new IllegalStateException("Missed " + ForComponent.class.getName()
                        + " annotation for class " + modelClass.getName());
            // One model class may serve several component classes, so every class listed in the
            // annotation points back to the same model.
            for (Class clazz : annotation.classes()) {
                compToModelClasses.put(clazz, modelClass);
            }

            String name = annotation.name();
            // IFrameModel is registered under the name UiHelper supplies, not under its annotation
            // name.
            if(modelClass == IFrameModel.class)
                name = UiHelper.getIFrameName(false);
            nameToModelClasses.put(name, modelClass);
        }
        // The two unknown-component models are added to the component table only. XML tags reach
        // them through the fallback in _createModel instead.
        compToModelClasses.put(UnknownComponent.class, UnknownComponentModel.class);
        compToModelClasses.put(UnknownNoGuiComponent.class, UnknownNoGuiComponentModel.class);
    }

    /**
     * Must be called before any model or component is built, since both directions call into
     * tools.
     */
    public void setTools(EditorTools tools) {
        this.tools = tools;
    }

    /**
     * Returns null only for a LayoutPlaceHolder. It throws for a component class that has no
     * registered model.
     */
    @Nullable
    public ComponentModel getModel(Component component){
        return getComponentModel(component);
    }

    /**
     * The root model's kind depends only on whether the container is a FragmentRoot. Unlike the
     * models of its children, the root gets no component class, id or internal id here. Its direct
     * children are converted recursively with no Modeled filter, so any child that is neither a
     * place holder nor mapped makes getComponentModel throw.
     */
    public RootWindowModel createModel(ComponentContainer parent) {
        RootWindowModel rootWindowModel;

        if (parent instanceof FragmentRoot) {
            rootWindowModel = new FragmentRootModel();
        } else {
            rootWindowModel = new RootWindowModel();
        }

        // Properties are read before the children so that the root's EXPAND value is already in
        // the model when adjustChildModel compares it with each child's id.
        extractComponentProperties(parent, rootWindowModel);

        for (Component child : parent) {

            // A null result means a place holder, and that slot is simply left out of the model
            // tree.
            ComponentModel childModel = getComponentModel(child);
            if (childModel != null) {
                rootWindowModel.getChildComponents().add(childModel);
                childModel.setParent(rootWindowModel);
                // Runs after setParent, because it reads the parent model's EXPAND property
                // against this child.
                adjustChildModel(parent, rootWindowModel, childModel);
            }
        }
        return rootWindowModel;
    }

    /**
     * Builds one model and then descends according to the component kind. GridLayout and Form are
     * themselves ComponentContainers, so their branches must stay before the generic container
     * branch or their rows and columns would be lost. BlackBox and CustomComponent are leaves, and
     * their inner components are never modeled.
     */
    @Nullable
    private ComponentModel getComponentModel(Component component) {
        // Every caller treats null as "skip this slot", so place holders never appear in a model
        // tree.
        if (component instanceof LayoutPlaceHolder)
            return null;
        Class modelClass = compToModelClasses.get(component.getClass());
        if (modelClass == null)
            throw new IllegalStateException("Model class for " + component.getClass() + " not found");
        ComponentModel model;
        try {
            // Needs an accessible no-argument constructor; a failure is rethrown unchecked.
            model = (ComponentModel) modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // The component class recorded here is what createEditableComponent(ComponentModel) later
        // instantiates, so a rebuilt component has the same class as the original.
        model.setComponentClass(component.getClass());
        model.setComponentId(tools.getComponentId(component));
        if(component instanceof  Identifiable)
            model.setInternalId(((Identifiable)component).getInternalId());

        // Extracted before the children so that EXPAND is available when fillChildModels adjusts
        // each child.
        extractComponentProperties(component, model);

        if (component instanceof Panel) {
            Component content = ((Panel) component).getContent();
            // InternalPart content gets no model of its own: its children are attached straight to
            // the panel's model, skipping one level. Any other content becomes the panel model's
            // single child.
            if (content instanceof InternalPart) {
                if (content instanceof ComponentContainer)
                    fillChildModels((ComponentContainer) content, model);
            } else {
                ComponentModel childModel = getComponentModel(content);
                if (childModel != null) {
                    model.getChildComponents().add(childModel);
                    childModel.setParent(model);
                }
            }
        } else if (component instanceof BlackBox || component instanceof CustomComponent) {
            //do nothing
        } else if (component instanceof PopupButton) {
            // A popup button with no popup component gets a model with no children.
            Component popupComp = ((PopupButton) component).getPopupComponent();
            if (popupComp != null) {
                ComponentModel childModel = getComponentModel(popupComp);
                if (childModel != null) {
                    model.getChildComponents().add(childModel);
                    childModel.setParent(model);
                }
            }
        } else if (component instanceof GridLayout) {
            fillGridChildModels((GridLayout) component, (GridLayoutModel) model);
        } else if (component instanceof Form) {
            fillFormChildModels((Form) component, (FormModel) model);
        } else if (component instanceof ComponentContainer) {
            fillChildModels((ComponentContainer) component, model);
        }
        return model;

    }

    /**
     * _createModel only picks and instantiates the class, and fromXml then fills it from the tag.
     * This mapper is passed as the factory for nested tags, and the error set stays local to this
     * call.
     */
    public ComponentModel createModel(XmlTag tag){
        Set errors = new HashSet<>();
        ComponentModel model = _createModel(tag);
        model.fromXml(tag, this, errors);
        return model;
    }
    /**
     * Rows are numbered from 0 in getGridRows order, and each row model takes the cells of the
     * matching Vaadin grid row. A spanning component is found in every cell it covers but is kept
     * only where its area starts. For example, a component covering columns 1 to 2 and rows 0 to 1
     * is reached at (1,0), (2,0), (1,1) and (2,1), but only (1,0) matches row1 = 0 and column1 =
     * 1, so it lands once, under row 0.
     */
    private void fillGridChildModels(GridLayout gridLayout, GridLayoutModel layoutModel) {
        int rowNum = 0;
        for (GridRow gridRow : gridLayout.getGridRows()) {
            GridRowModel rowModel = (GridRowModel) getComponentModel(gridRow);
            if (rowModel == null)
                continue;
            // This number is also the row index used for the cell scan below. It advances only for
            // rows that produced a model.
            rowModel.setRowNumber(rowNum);
            layoutModel.getChildComponents().add(rowModel);
            rowModel.setParent(layoutModel);
            int colCount = gridLayout.getColumns();
            for (int i = 0; i < colCount; i++) {
                Component child = gridLayout.getComponent(i, rowNum);
                if (child == null)
                    continue;
                com.vaadin.ui.GridLayout.Area area = gridLayout.getComponentArea(child);
                // Skips the extra cells of a spanning component so that it is not modeled twice.
                if (area.getRow1() != rowNum || area.getColumn1() != i)
                    continue;
                ComponentModel childModel = getComponentModel(child);
                if (childModel != null) {
                    rowModel.getChildComponents().add(childModel);
                    childModel.setParent(rowModel);
                }
            }
            rowNum++;
        }
    }

    /**
     * A form without FormColumns is handled like a plain container. Otherwise the n-th column
     * model that was produced takes grid column n, rows 0 to getRows() - 1, and empty cells are
     * skipped. For example, with two columns and three rows, column 0 reads cells (0,0), (0,1) and
     * (0,2), and column 1 reads (1,0) to (1,2). No Modeled filter or expand adjustment is applied
     * on this path.
     */
    private void fillFormChildModels(Form form, FormModel formModel){
        int columnsCount = 0;
        List<FormColumn> formColumns = form.getFormColumns();
        if(formColumns.isEmpty()){
            fillChildModels(form,  formModel);
        }
        else {
            for(FormColumn column : formColumns){
                FormColumnModel columnModel = (FormColumnModel) getComponentModel(column);
                if (columnModel == null)
                    continue;
                formModel.getChildComponents().add(columnModel);
                columnModel.setParent(formModel);
                // The loop bound is the form's row count, because each iteration reads one row
                // within the current column.
                int colCount = form.getRows();
                for (int i = 0; i < colCount; i++) {
                    Component child = form.getComponent(columnsCount, i);
                    if (child == null)
                        continue;
                    ComponentModel childModel = getComponentModel(child);
                    if (childModel != null) {
                        columnModel.getChildComponents().add(childModel);
                        childModel.setParent(columnModel);
                    }
                }
                // Advances only when a column produced a model, since the continue above skips
                // this line.
                columnsCount++;
            }
        }
    }

    /**
     * Children that are not Modeled are skipped silently instead of reaching getComponentModel,
     * which would throw for a class with no registered model.
     */
    private void fillChildModels(ComponentContainer container, ComponentModel parent) {
        for (Component child : container) {
            if (!(child instanceof Modeled))
                continue;
            ComponentModel childModel = getComponentModel(child);
            if (childModel != null) {
                parent.getChildComponents().add(childModel);
                childModel.setParent(parent);
                adjustChildModel(container, parent, childModel);
            }
        }
    }

    /**
     * When the parent's EXPAND names this child, a size along the expand direction that equals
     * SizeValue.SIZE_100's string is removed from the model. For example, if a vertically
     * expanding box has expand "table" and the child with id "table" has that height, the height
     * becomes null; any other height is kept. A container that is both vertically and horizontally
     * expanding only has the height checked.
     */
    private void adjustChildModel(ComponentContainer container, ComponentModel parent, ComponentModel childModel) {
        String expand = parent.getStringProperty(GuiComponentProperties.EXPAND);
        if (expand != null && expand.equals(childModel.getId())) {
            if (container instanceof Container.ExpandingVertically) {
                String h = childModel.getStringProperty(GuiComponentProperties.HEIGHT);
                if (SizeValue.SIZE_100.getStringValue().equals(h)) {
                    childModel.setProperty(GuiComponentProperties.HEIGHT, null);

                }
            } else if (container instanceof Container.ExpandingHorizontally) {
                String width = childModel.getStringProperty(GuiComponentProperties.WIDTH);
                if (SizeValue.SIZE_100.getStringValue().equals(width)) {
                    childModel.setProperty(GuiComponentProperties.WIDTH, null);
                }
            }
        }
    }

    /**
     * Applies a model to an existing component and builds its children from the child models.
     * Properties go in two passes: the first, before the children, skips REQUIRES_CHILDREN
     * properties; the last, at the end, applies only those, once the children exist. The generic
     * branch only adds children and removes nothing first. The grid and form branches clear their
     * row or column lists before rebuilding them.
     */
    public void updateComponentFromModel(ComponentModel parent, Component parentComponent) {
        if(parentComponent instanceof Identifiable) {
            ((Identifiable) parentComponent).setInternalId(parent.getInternalId());
        }
        setComponentProperties(parent, parentComponent, false);
        setOrderAttributeNames(parent, parentComponent);
        // Only MODIFIED and PARENT swap the style names; any other state leaves the component's
        // styles as they are.
        switch (parent.getInheritanceState()){
            case MODIFIED:
                ComponentHelper.replaceStyleName(parentComponent, "inherited", "modified");
                break;
            case PARENT:
                ComponentHelper.replaceStyleName(parentComponent, "modified", "inherited");
                break;
        }

        // Looked up once and may be null; every created child is tagged with it under the same
        // user-data key.
        RootWindow rootComponent = ModelHelper.findRootWindow(parentComponent);

        // Each row's cell components are created and added to the grid before the GridRow object
        // for that row is made. The cells are then moved to their stored position by
        // setComponentLayoutProperties.
        if (parent instanceof GridLayoutModel) {
            List<GridRow> gridRows = ((GridLayout) parentComponent).getGridRows();
            gridRows.clear();
            for (ComponentModel rowModel : parent.getChildComponents()) {
                GridRowModel gridRowModel = (GridRowModel) rowModel;
                for (ComponentModel childModel : gridRowModel.getChildComponents()) {
                    Component childComponent = createEditableComponent(childModel.getClassName());

                    tools.setComponentName(childComponent, childModel.getIdOrName());
                    tools.setComponentId(childComponent, childModel.getId());
                    putRootWindowDataKey(rootComponent, childComponent);
                    // In this branch the child is updated before it is added. During that update
                    // its getParent() is still null, so setComponentProperties also accepts
                    // ALIGNMENT when isValid rejects it.
                    updateComponentFromModel(childModel, childComponent);
                    ((ComponentContainer) parentComponent).addComponent(childComponent);
                    setComponentLayoutProperties(childModel, childComponent);
                }
                //Для каждой строки нужно создать GridRow и добавить в таблицу
                GridRow gridRow = (GridRow) createEditableComponent(gridRowModel);
                // Repeats the first property pass on the row, after the name and id below are set.
                setComponentProperties(gridRowModel, gridRow, false);
                tools.setComponentName(gridRow, gridRowModel.getIdOrName());
                tools.setComponentId(gridRow, gridRowModel.getId());
                ((GridLayout) parentComponent).getGridRows().add(gridRow);
                // Links the row to the grid explicitly, since it is only added to the rows list
                // and not as a child component.
                gridRow.setParent(((GridLayout)parentComponent));
            }
        } else if (parent instanceof FormModel) {
            Form form = (Form) parentComponent;
            form.getFormColumns().clear();
            int rowCount = 0;
            int colIndex = 0;
            int rowIndex = 0;

            long formColumnCount = parent.getChildComponents().stream()
                    .filter(childModel -> childModel instanceof FormColumnModel)
                    .count();

            List<ComponentModel> childComponents = parent.getChildComponents();
            if(formColumnCount > 0) {
                rowCount = childComponents.stream()
                        .map(childModel -> childModel.getChildComponents().size())
                        .max(Integer::compareTo).orElse(0);
                form.setColumns((int) formColumnCount);
            } else {
                rowCount = parent.getChildComponents().size();
            }

            // A model with no children leaves the form's row count unchanged.
            if(rowCount != 0){
                form.setRows(rowCount);
            }

            for (ComponentModel childModel : childComponents) {

                if(childModel instanceof FormColumnModel){
                    // Each column starts again at row 0, while colIndex keeps the column position.
                    rowIndex = 0;

                    FormColumnModel formColumn = (FormColumnModel) childModel;
                    for (ComponentModel columnChild : formColumn.getChildComponents()){
                        Component childComponent = createEditableComponent(columnChild.getClassName());

                        tools.setComponentName(childComponent, columnChild.getIdOrName());
                        tools.setComponentId(childComponent, columnChild.getId());

                        putRootWindowDataKey(rootComponent, childComponent);
                        // Here the child is added before it is updated, so its getParent() is
                        // already the form while its properties are applied.
                        form.addComponent(childComponent, colIndex, rowIndex++);
                        updateComponentFromModel(columnChild, childComponent);
                        setComponentLayoutProperties(columnChild, childComponent);
                    }

                    colIndex++;

                    // The FormColumn object is made after its cells are placed. It is registered
                    // through addColumn, not as a grid cell.
                    FormColumn column = (FormColumn) createEditableComponent(formColumn);
                    tools.setComponentName(column, formColumn.getIdOrName());
                    tools.setComponentId(column, formColumn.getId());
                    form.addColumn(column);
                    if (rootComponent != null) {
                        ModelHelper.putUserData(column, "RootWindowDataKey", rootComponent);
                    }
                }

                else {
                    Component childComponent = createEditableComponent(childModel.getClassName());

                    tools.setComponentName(childComponent, childModel.getIdOrName());
                    tools.setComponentId(childComponent, childModel.getId());


                    form.addComponent(childComponent, colIndex, rowIndex++);
                    putRootWindowDataKey(rootComponent, childComponent);
                    updateComponentFromModel(childModel, childComponent);
                    setComponentLayoutProperties(childModel, childComponent);
                }

            }
           
            // Runs once every cell is placed, so that each component in the form, including those
            // in nested calls, gets a localized caption.
            for (Component formComponent : form) {
                ModelHelper.setCaptionLocalized((AbstractComponent) formComponent);
            }           
            
        } else if ((parent instanceof GridRowModel) || parent instanceof FormColumnModel) {
            //GridRow добавлен ранее
        } else {
            // The generic case: each child model is created, named, attached, tagged with the root
            // window, updated recursively, and then given its layout properties.
            for (ComponentModel childModel : parent.getChildComponents()) {
                Component childComponent = createEditableComponent(childModel.getClassName());

                tools.setComponentName(childComponent, childModel.getIdOrName());
                tools.setComponentId(childComponent, childModel.getId());

                // ScrollBoxPanel is checked before Panel. A Panel takes only a container child,
                // through setContent, so when there are several container children only the last
                // one remains as content. A non-container child of a Panel falls through to the
                // ComponentContainer check. A GridRow parent has its child created and updated but
                // attached nowhere, and any other non-container throws.
                if (parentComponent instanceof ScrollBoxPanel)
                    ((ScrollBoxPanel) parentComponent).addComponent(childComponent);
                else if (parentComponent instanceof Panel && childComponent instanceof ComponentContainer)
                    ((Panel) parentComponent).setContent(childComponent);
                else if (parentComponent instanceof ComponentContainer)
                    ((ComponentContainer) parentComponent).addComponent(childComponent);
                else if (!(parentComponent instanceof GridRow)) {
                    throw new IllegalArgumentException("Cannot add components to a non-container");
                }

                // Done after attaching, so the child's getParent() is set during its own update
                // and its layout-property pass.
                putRootWindowDataKey(rootComponent, childComponent);
                updateComponentFromModel(childModel, childComponent);
                setComponentLayoutProperties(childModel, childComponent);
            }
        }
        // Second pass: REQUIRES_CHILDREN properties are applied only now, when the children built
        // above exist.
        setComponentProperties(parent, parentComponent, true);
    }

    /**
     * Does nothing when there is no root window, or when the child is not an AbstractComponent.
     */
    private void putRootWindowDataKey(@Nullable RootWindow rootComponent, @Nullable Component childComponent){
        if (childComponent instanceof AbstractComponent && rootComponent != null){
            ModelHelper.putUserData((AbstractComponent) childComponent, "RootWindowDataKey", rootComponent);
        }        
    }

    /**
     * An empty map stores nothing, so a value stored earlier on the component stays.
     * extractComponentProperties reads this key back from the component's data map.
     */
    private void setOrderAttributeNames( ComponentModel model, Component component) {
        if (component instanceof AbstractComponent && !model.getOrderAttributes().isEmpty()) {
            ModelHelper.putUserData((AbstractComponent) component,
                    "orderAttributes", model.getOrderAttributes());
        }
    }

    /**
     * Creates the root class named by the model but applies none of its properties or children;
     * the caller has to run updateComponentFromModel afterwards.
     */
    public RootWindow createEditableRootClass(RootWindowModel rootWindowModel) {
        Component component = createEditableComponent(rootWindowModel.getClassName());
        if(component instanceof RootWindow ){
            return (RootWindow) component;
        }
        else{
            throw new IllegalArgumentException("Invalid top-level root window class (not a ComponentContainer)");
        }
    }

    /**
     * Builds the component class recorded in the model, which getComponentModel sets from the
     * original component.
     */
    public Component createEditableComponent(ComponentModel componentModel){
        return createEditableComponent(componentModel, componentModel.getComponentClass());
    }

    public Component createEditableComponent(ComponentModel componentModel, Class<?> activeClass){
        return createEditableComponent(componentModel, activeClass, null);
    }


    /**
     * The component is built from clazz, not from the model's own class. Any exception is rethrown
     * as a RuntimeException, so no component whose update stopped partway is returned.
     */
    public Component createEditableComponent(ComponentModel componentModel, Class<?> clazz,  @Nullable RootWindow rootWindow) {
        String className = clazz.getName();
        Component component = null;
        try{
            component = createEditableComponent(className);

            // Stored before the update, so the key is already present while
            // updateComponentFromModel runs on the new component.
            if(rootWindow != null){
                ModelHelper.putUserData((AbstractComponent) component, "RootWindowDataKey", rootWindow);
            }

            updateComponentFromModel(componentModel, component);
        }
        catch (Exception e){
            throw new RuntimeException(e);
        }
        return component;
    }
  
    /**
     * theOtherProperties picks the pass. With false, every property except REQUIRES_CHILDREN is
     * applied; with true, only REQUIRES_CHILDREN properties are applied. For table, field group
     * and data grid models, "datasource" and "dataContainer" are moved to the front before the
     * natural order. For example, {caption, columns, dataContainer} is applied as dataContainer,
     * then the others.
     */
    public void setComponentProperties(ComponentModel parent, Component parentComponent, boolean theOtherProperties) {
        List<ComponentProperty> properties = new ArrayList<>(parent.getProperties().keySet());
        if(parent instanceof TableModel ||
                parent instanceof FieldGroupModel || parent instanceof DataGridModel){
            properties.sort((t1, t2) -> {
                if(Arrays.asList("datasource", "dataContainer").contains(t1.getProperty()))
                    return -1;
                if(Arrays.asList("datasource", "dataContainer").contains(t2.getProperty()))
                    return 1;
                return t1.compareTo(t2);
            });
        }

        for (ComponentProperty property : properties) 
        {
            if (!theOtherProperties && property.getType().equals(ComponentProperty.Type.REQUIRES_CHILDREN))
                  continue; 
            if (theOtherProperties && !property.getType().equals(ComponentProperty.Type.REQUIRES_CHILDREN))
                continue;
            // This is the only place that reads screen here. When the screen extends another one,
            // the XML tag property is not applied.
            if (property == GuiComponentProperties.XML_TAG_COMPONENT_PROPERTY &&
                    (screen.isExtends() )) {
                continue;
            }

            // A property is applied when it is valid for the component, or, for ALIGNMENT, when
            // the component has no parent yet. A key whose value is null is skipped.
            if (property.isValid(parentComponent) ||
                    parentComponent.getParent() == null && property == GuiComponentProperties.ALIGNMENT) {
                PropertyValue value = parent.getProperty(property);
                if(value != null){
                    try {
                        property.setValue(parentComponent, value.getValue());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot set property " + property.getProperty(), e);
                    }
                    // Records the value's inheritance state under the property name, for each
                    // property that was actually set.
                    if(parentComponent instanceof Inheritable){
                        ((Inheritable) parentComponent).getInheritanceMap().put(property.getProperty(), value.getState());
                    }
                    
                }
            }
        }
        
        // Afterwards, the id the component reports, which may just have been set by a property, is
        // registered with tools as both id and name. A blank id leaves the earlier registration in
        // place.
        if(parentComponent instanceof Identifiable) {
            String id = ((Identifiable)parentComponent).getComponentId();
            if(StringUtils.isNotBlank(id)) {
                tools.setComponentId(parentComponent, id);
                tools.setComponentName(parentComponent, id);
            }
        }

    }

    /**
     * Positions a child inside a grid from its stored column, row and spans, then applies its
     * remaining LAYOUT properties. The grid placement runs only when both column and row are set.
     */
    private void setComponentLayoutProperties(ComponentModel parent, Component parentComponent) {
        String col = parent.getStringProperty(GuiComponentProperties.GRID_COLUMN);
        String row = parent.getStringProperty(GuiComponentProperties.GRID_ROW);

        // A form's children keep the cells the form branch gave them (the form is a Vaadin grid).
        if (col != null && row != null && parentComponent.getParent() instanceof GridLayout) {
            // The component is taken out and re-added so that its stored cell and spans replace
            // wherever addComponent first put it.
            GridLayout parentLayout = (GridLayout) parentComponent.getParent();
            parentLayout.removeComponent(parentComponent);
            int c = Integer.parseInt(col);
            int r = Integer.parseInt(row);
            // Moves right until a LayoutPlaceHolder is found or the columns run out. An empty
            // (null) cell counts as occupied here. For example, with stored column 1 in row 0, a
            // button at (1,0) and a place holder at (2,0), c ends at 2.
            while (c < parentLayout.getColumns()) {
                //move past occupied cells up to the next place holder
                if (!(parentLayout.getComponent(c, r) instanceof LayoutPlaceHolder))
                    c++;
                else
                    break;
            }
            // Then moves down in the column chosen above, in the same way.
            while (r < parentLayout.getRows()) {
                //move past occupied cells up to the next place holder
                if (!(parentLayout.getComponent(c, r) instanceof LayoutPlaceHolder))
                    r++;
                else
                    break;
            }
            // Spans are counts, so the area ends at start + span - 1. For example, colspan "3" at
            // c = 2 covers columns 2 to 4. With no span, the area is the single cell, and a
            // non-numeric span throws NumberFormatException.
            String colspans = parent.getStringProperty(GuiComponentProperties.GRID_COLSPAN);
            String rowspans = parent.getStringProperty(GuiComponentProperties.GRID_ROWSPAN);
            parentLayout.addComponent(parentComponent, c, r,
                    colspans == null ? c : c + (Integer.valueOf(colspans) - 1),
                    rowspans == null ? r : r + (Integer.valueOf(rowspans) - 1));
        }

        // Also runs for children outside a grid. The four grid properties are excluded because the
        // placement above has already used them, and the values are passed as strings.
        for (ComponentProperty property : parent.getProperties().keySet()) {
            if (property.getType() == ComponentProperty.Type.LAYOUT) {
                if (property.isValid(parentComponent)) {
                    if (!GuiComponentProperties.GRID_COLUMN.equals(property) &&
                            !GuiComponentProperties.GRID_ROW.equals(property) &&
                            !GuiComponentProperties.GRID_COLSPAN.equals(property) &&
                            !GuiComponentProperties.GRID_ROWSPAN.equals(property))
                        try {
                            property.setValue(parentComponent, parent.getStringProperty(property));
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException("Cannot set property " + property.getProperty(), e);
                        }
                }
            }
        }
    }

    /**
     * Copies every known property that is valid for the component, except ID, into the model. The
     * order attributes are cleared first, so a model that is filled again does not keep stale
     * entries. They are then refilled only when the component's data is a map holding a map under
     * "orderAttributes".
     */
    private void extractComponentProperties(Component component, ComponentModel model) {
        for (ComponentProperty property : ComponentProperties.getProperties()) {
            if (ComponentProperties.ID.equals(property))
                continue;

            if (property.isValid(component)) {
                Object value = property.getValue(component);
                property.setInModel(model, value);
            }
        }

        if(component instanceof AbstractComponent){
            model.getOrderAttributes().clear();
            Object componentData = ((AbstractComponent) component).getData();
            if(componentData instanceof Map){
                Object o = ((Map) componentData).get("orderAttributes");
                if(o instanceof Map){
                    model.getOrderAttributes().putAll((Map) o);
                }
            }
        }
    }

    /**
     * Each call makes a new caption provider and a new GroovyClassLoader whose parent is this
     * class's loader. It reads screen for both the provider and the module.
     */
    private Component createEditableComponent(String newComponentClass){
        LocCaptionProvider captionProvider = new LocCaptionProvider(screen, new ComponentSelecterImpl(tools));
        return ComponentInitializer.createComponent(newComponentClass, new GroovyClassLoader(getClass().getClassLoader()), captionProvider, screen.getModule());
    }

    /**
     * Delegates to the same-named mapper in the layout package.
     */
    public static String getComponentSimpleName(Component component) {
        return com.telsaria.studio.ui.sd.layout.ComponentModelMapper.getComponentSimpleName(component);
    }

    /**
     * Keeps the text after the last '.', so "a.b.Button" gives "Button", and a name without a dot
     * is returned whole.
     */
    public static String getComponentSimpleName(Class<?> clazz) {
        String name = getComponentName(clazz);
        int pointIdx = name.lastIndexOf('.');
        return pointIdx < 0 ? name : name.substring(pointIdx + 1);
    }

    public static String getComponentName(Component component){
        return com.telsaria.studio.ui.sd.layout.ComponentModelMapper.getComponentName(component);
    }

    public static String getComponentName(Class<?> clazz){
        return com.telsaria.studio.ui.sd.layout.ComponentModelMapper.getComponentName(clazz);
    }

    /**
     * Uses standard Java serialization, so the whole model graph must be Serializable. On an
     * IOException, including a NotSerializableException, it shows an error notification and
     * returns null.
     */
    public static byte[] serializeModel(ComponentModel model){
        byte[] outBytes = null;
        try{
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            ObjectOutput oos = new ObjectOutputStream(outStream);
            oos.writeObject(model);
            oos.close();
            outBytes = outStream.toByteArray();
        } catch( IOException e ){
            CubaNotificationsManager.error( "Error during model serialization", e, null);
        }
        return outBytes;
    }

    /**
     * Reverses serializeModel, giving a new object graph. It returns null after printing the stack
     * trace when the bytes cannot be read or a class cannot be found.
     */
    public static ComponentModel unserializeModel(@NotNull byte[] modelBytes){
        ComponentModel model = null;
        try {
            ByteArrayInputStream inStream = new ByteArrayInputStream(modelBytes);
            ObjectInputStream ois = new ObjectInputStream(inStream);
            model = (ComponentModel) ois.readObject();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Only chooses and instantiates the class, and the new model is empty. A tag with no
     * registered class becomes UnknownComponentModel when it sits inside a "layout" element, and
     * UnknownNoGuiComponentModel otherwise.
     */
    public ComponentModel _createModel(XmlTag tag) {
        String tagName = tag.getLocalName();
        Class modelClass = getModelClass(tag);
        if (modelClass == null) {
            log.info("Model class for " + tagName + " not found");
            if (isInnerLayoutTag(tag)){
                modelClass = UnknownComponentModel.class;
            }
            else{
                modelClass = UnknownNoGuiComponentModel.class;
            }
        }
        ComponentModel model;
        try {
            model = (ComponentModel) modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return model;
    }

    /**
     * Two tag names are resolved by context rather than by name alone. All other tags go straight
     * to the name table, which returns null for unknown names.
     */
    private Class getModelClass(XmlTag tag) {
        String tagName = tag.getLocalName();
        if ("fragment".equals(tagName)) {
            //"fragment" tag name exists on top level as well as on internal levels of layout
            return tag.getParentTag() == null ? FragmentRootModel.class : FragmentModel.class;
        } else if ("refresh".equals(tagName)) {
            // the load triggers share the tag; its first trigger attribute tells them apart
            if (tag.getAttribute("onScreenEvent") != null) {
                // The attributes are tested in a fixed order, so a tag with both onScreenEvent and
                // onFragmentEvent becomes a screen-event trigger.
                return ScreenEventLoadTriggerModel.class;
            } else if (tag.getAttribute("onFragmentEvent") != null) {
                return FragmentEventLoadTriggerModel.class;
            } else if (tag.getAttribute("onComponentValueChanged") != null) {
                return ComponentValueChangedLoadTriggerModel.class;
            } else if (tag.getAttribute("onContainerItemChanged") != null) {
                return ContainerItemChangedLoadTriggerModel.class;
            }
            // A "refresh" tag with none of the four attributes falls back to the name table, and a
            // null result there goes to _createModel's fallback.
            return nameToModelClasses.get(tagName);
        } else {
            return nameToModelClasses.get(tagName);
        }
    }

    /**
     * Checks the ancestors only, not the tag itself. A tag nested as layout > vbox > foo gives
     * true; a tag whose ancestors include no "layout" element gives false.
     */
    private boolean isInnerLayoutTag(XmlTag tag) {
        XmlTag climb = tag.getParentTag();
        while (climb != null && !"layout".equals(climb.getLocalName())) {
            climb = climb.getParentTag();
        }
        return climb != null;
    }

    /**
     * Looks up the StudioProject that belongs to the IDE project passed to the constructor.
     */
    @Nullable
    public StudioProject getProject(){
       return  StudioProject.getInstance(project);
    }

    /**
     * Must be set before any component is created from a model, since creation reads the screen's
     * module.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }

}
