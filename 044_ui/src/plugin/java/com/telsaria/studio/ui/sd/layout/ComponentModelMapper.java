/*
 * Turns screen descriptor tags into a model tree, builds editable Vaadin components from that
 * tree, and reads a model back out of the component tree. The constructor loads a fixed list of
 * model classes and indexes each one by its ForComponent component classes and by its tag name:
 * _createModel uses the tag-name index and getComponentModel the component-class index. Building
 * recurses over the model, creating and attaching each child and setting properties in two passes
 * around the children; reading recurses over the components, with dedicated walks for grids,
 * forms, panels and popup buttons. setScreen and setTools must be called before any component is
 * built or read, because creation uses the screen's module and captions, and the tools for names
 * and ids. Static helpers name components for display and copy model trees through Java
 * serialization.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.Modeled;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentRoot;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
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
 * Maps the layout of the plug-in's screen designer three ways: a screen descriptor's XML tags to
 * the layout model (one ComponentModel per tag, registered by the model classes' ForComponent
 * names), the model to the Vaadin components the designer canvas shows, and those components back
 * to a model when the layout is saved.
 */
public class ComponentModelMapper implements ComponentModelFactory {
    /**
     * Records tags that have no registered model at info level, and failed model reads as
     * warnings.
     */
    private static Logger log = Logger.getInstance(ComponentModelMapper.class);

    /**
     * Editor state that holds component names and ids, both when components are built and when
     * they are read back, and that receives the active component from caption callbacks. It must
     * be set through setTools before any component is built or read.
     */
    EditorTools tools;

    /**
     * Fully qualified model class names, each loaded eagerly in the constructor and required to
     * carry ForComponent. Both maps are filled with put in list order, so when two entries claim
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

            "com.telsaria.studio.ui.sd.layout.model.JsComponentModel"
    );

    /**
     * Maps an exact component class to its model class and is used when reading the designer's
     * components back. Lookup goes by getClass(), so a subclass of a registered class has no
     * entry.
     */
    private Map<Class, Class> compToModelClasses = new HashMap<>();
    /**
     * Maps a tag's local name to its model class and is used when reading descriptor XML.
     */
    private Map<String, Class> nameToModelClasses = new HashMap<>();

    private final MainUi app;
    private final Project project;

    /**
     * The screen being designed. It supplies the module for component creation, the screen for
     * caption localization, and the extends flag checked while properties are set.
     */
    private Screen screen;

    /**
     * Fails fast: a listed class that cannot be loaded throws a RuntimeException, and one without
     * ForComponent throws an IllegalStateException, so a mapper is never built with a partial
     * registry.
     */
    public ComponentModelMapper(MainUi app, Project project) {
        this.app = app;
        this.project = project;
        for (String s : modelClassNames) {
            Class modelClass;
            try {
                modelClass = Class.forName(s);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            ForComponent annotation = (ForComponent) modelClass.getAnnotation(ForComponent.class);
            if (annotation == null)
                throw new IllegalStateException("Missed " + ForComponent.class.getName()
                        + " annotation for class " + modelClass.getName());
            for (Class clazz : annotation.classes()) {
                compToModelClasses.put(clazz, modelClass);
            }

            String name = annotation.name();
            // The frame is known under the name UiHelper gives it, not the annotation's.
            if (modelClass == IFrameModel.class)
                name = UiHelper.getIFrameName(false);
            nameToModelClasses.put(name, modelClass);
        }
        // These entries are put after the loop, so the two unknown component classes always map to
        // their fallback models, even if a listed model also claims them.
        compToModelClasses.put(UnknownComponent.class, UnknownComponentModel.class);
        compToModelClasses.put(UnknownNoGuiComponent.class, UnknownNoGuiComponentModel.class);
    }

    public void setTools(EditorTools tools) {
        this.tools = tools;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /**
     * Returns null for a layout placeholder; any other component with no registered model throws,
     * as in getComponentModel.
     */
    @Nullable
    public ComponentModel getModel(Component component) {
        return getComponentModel(component);
    }

    /**
     * The model of a designed root: a fragment's root gives a fragment model, any other root a
     * window model.
     */
    public RootWindowModel createModel(ComponentContainer root) {
        RootWindowModel rootModel = root instanceof FragmentRoot ? new FragmentRootModel() : new RootWindowModel();

        // The root's own properties are read first, and its children follow in the root's
        // iteration order.
        extractComponentProperties(root, rootModel);

        // Unlike fillChildModels, this loop does not filter children by Modeled; only placeholders
        // drop out, because getComponentModel returns null for them.
        for (Component child : root) {
            ComponentModel childModel = getComponentModel(child);
            if (childModel != null) {
                rootModel.getChildComponents().add(childModel);
                childModel.setParent(rootModel);
                // Drops the child's 100% size along the root's expand axis when the root expands
                // that child.
                adjustChildModel(root, rootModel, childModel);
            }
        }
        return rootModel;
    }

    /**
     * The model of a descriptor's tag and of all the tags under it.
     */
    public ComponentModel createModel(XmlTag tag) {
        // A fresh id set for each top-level call is passed to fromXml together with this mapper as
        // the factory, so the set covers one call only.
        Set<String> componentIds = new HashSet<>();
        // Only picks and instantiates the model class for this tag; fromXml then fills the model
        // from the tag.
        ComponentModel model = _createModel(tag);
        model.fromXml(tag, this, componentIds);
        return model;
    }

    @Override
    public ComponentModel _createModel(XmlTag tag) {
        Class modelClass = getModelClass(tag);
        // A tag no model is registered for is kept as an unknown component inside the layout and
        // as an unknown non-visual component elsewhere.
        if (modelClass == null) {
            log.info("Model class for " + tag.getLocalName() + " not found");
            modelClass = isInnerLayoutTag(tag) ? UnknownComponentModel.class : UnknownNoGuiComponentModel.class;
        }
        try {
            // Every model class needs an accessible no-argument constructor; a reflection failure
            // here is rethrown unchecked.
            return (ComponentModel) modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private Class getModelClass(XmlTag tag) {
        // Uses the local name, so a namespace prefix does not affect the lookup.
        String tagName = tag.getLocalName();
        // "fragment" is both a descriptor's root and a nested frame inside a layout.
        if ("fragment".equals(tagName))
            return tag.getParentTag() == null ? FragmentRootModel.class : FragmentModel.class;
        // Returns null when no model is registered under the name, and _createModel then falls
        // back to an unknown model.
        return nameToModelClasses.get(tagName);
    }

    /**
     * True when some ancestor, not the tag itself, is named layout. For example, foo under window
     * > layout > vbox gives true, while foo under window > dsContext gives false.
     */
    private boolean isInnerLayoutTag(XmlTag tag) {
        XmlTag parent = tag.getParentTag();
        while (parent != null && !"layout".equals(parent.getLocalName())) {
            parent = parent.getParentTag();
        }
        return parent != null;
    }

    /**
     * Builds only the bare component for the model's class name; no properties or children are
     * applied here. Throws IllegalArgumentException when the created component is not a
     * RootWindow.
     */
    public RootWindow createEditableRootClass(RootWindowModel model) {
        Component component = createEditableComponent(model.getClassName());
        if (!(component instanceof RootWindow))
            throw new IllegalArgumentException("Invalid top-level root window class (not a RootWindow)");
        return (RootWindow) component;
    }

    /**
     * Uses the model's recorded component class and records no root window.
     */
    public Component createEditableComponent(ComponentModel model) {
        return createEditableComponent(model, model.getComponentClass());
    }

    public Component createEditableComponent(ComponentModel model, Class<?> componentClass) {
        return createEditableComponent(model, componentClass, null);
    }

    /**
     * A component of the given class (not necessarily the model's own) with the model's properties
     * and children; the root window, when given, is recorded on it before its children are built.
     */
    public Component createEditableComponent(ComponentModel model, Class<?> componentClass, @Nullable RootWindow rootWindow) {
        // The class is instantiated by name through a Groovy class loader rather than through its
        // constructor.
        Component component = createEditableComponent(componentClass.getName());
        // The root window is stored before updateComponentFromModel runs, so it is already on the
        // component while the component's children are built.
        if (rootWindow != null)
            ModelHelper.putUserData((AbstractComponent) component, "RootWindowDataKey", rootWindow);
        updateComponentFromModel(model, component);
        return component;
    }

    /**
     * Requires screen and tools to be set, because screen.getModule() and the caption callback use
     * them. Each call gets its own Groovy class loader whose parent is this class's loader. When
     * the caption provider invokes its callback, the component passed to it becomes the active one
     * in the tools.
     */
    private Component createEditableComponent(String componentClassName) {
        LocCaptionProvider captionProvider = new LocCaptionProvider(screen, component -> tools.setActiveComponent(component));
        return ComponentInitializer.createComponent(componentClassName,
                new GroovyClassLoader(getClass().getClassLoader()), captionProvider, screen.getModule());
    }

    /**
     * Builds the children of the component from the model, then sets the properties: those that
     * need the children only once the children are in.
     */
    public void updateComponentFromModel(ComponentModel model, Component component) {
        // The internal id is copied so that getComponentModel can hand it back to the model when
        // the layout is read.
        if (component instanceof Identifiable)
            ((Identifiable) component).setInternalId(model.getInternalId());
        // First pass: every property whose type is not REQUIRES_CHILDREN.
        setComponentProperties(model, component, false);
        // Order attributes are stored only when there are some; extractComponentProperties reads
        // them back from the component's data under the same key, orderAttributes.
        if (component instanceof AbstractComponent && !model.getOrderAttributes().isEmpty())
            ModelHelper.putUserData((AbstractComponent) component, "orderAttributes", model.getOrderAttributes());
        // Only MODIFIED and PARENT swap style names; any other state leaves the inherited and
        // modified styles as they are.
        switch (model.getInheritanceState()) {
            case MODIFIED:
                ComponentHelper.replaceStyleName(component, "inherited", "modified");
                break;
            case PARENT:
                ComponentHelper.replaceStyleName(component, "modified", "inherited");
                break;
        }

        // Looked up once for this component and then attached to every child created below.
        RootWindow rootWindow = ModelHelper.findRootWindow(component);

        if (model instanceof GridLayoutModel) {
            GridLayout gridLayout = (GridLayout) component;
            // Rows are rebuilt from scratch: the old GridRow objects are dropped from the list,
            // not reused.
            gridLayout.getGridRows().clear();
            for (ComponentModel rowModel : model.getChildComponents()) {
                for (ComponentModel childModel : rowModel.getChildComponents()) {
                    // Each child goes into the grid before its own build and before
                    // setComponentLayoutProperties, which needs the grid as the child's parent to
                    // move it into its cell.
                    Component child = createChild(childModel, rootWindow);
                    gridLayout.addComponent(child);
                    updateComponentFromModel(childModel, child);
                    setComponentLayoutProperties(childModel, child);
                }
                // The row component is built after its cells, through the full
                // createEditableComponent path; because its model is a GridRowModel, it builds no
                // children there.
                GridRow gridRow = (GridRow) createEditableComponent(rowModel);
                setComponentProperties(rowModel, gridRow, false);
                tools.setComponentName(gridRow, rowModel.getIdOrName());
                tools.setComponentId(gridRow, rowModel.getId());
                // Rows live in the grid's own row list, in model order and with the grid as
                // parent; they are not added as grid cells.
                gridLayout.getGridRows().add(gridRow);
                gridRow.setParent(gridLayout);
            }
        } else if (model instanceof FormModel) {
            Form form = (Form) component;
            form.getFormColumns().clear();
            List<ComponentModel> children = model.getChildComponents();
            long columnCount = children.stream().filter(child -> child instanceof FormColumnModel).count();
            // With columns the form is as high as its longest column, without them each field has
            // a row of its own.
            int rowCount;
            if (columnCount > 0) {
                // Example: columns with 3 and 5 fields give 2 columns and 5 rows; with no columns,
                // 4 fields give 4 rows, all in column 0.
                rowCount = children.stream().map(child -> child.getChildComponents().size())
                        .max(Integer::compareTo).orElse(0);
                form.setColumns((int) columnCount);
            } else {
                rowCount = children.size();
            }
            // A form with nothing in it keeps its current row count.
            if (rowCount != 0)
                form.setRows(rowCount);

            int colIndex = 0;
            int rowIndex = 0;
            for (ComponentModel childModel : children) {
                if (childModel instanceof FormColumnModel) {
                    // Each column starts again at the top, so its fields fill rows 0, 1, 2 and so
                    // on at that column's index.
                    rowIndex = 0;
                    for (ComponentModel fieldModel : childModel.getChildComponents()) {
                        Component field = createChild(fieldModel, rootWindow);
                        form.addComponent(field, colIndex, rowIndex++);
                        updateComponentFromModel(fieldModel, field);
                        setComponentLayoutProperties(fieldModel, field);
                    }
                    // The column index advances once the column's fields are placed, so the next
                    // column fills the next grid column.
                    colIndex++;
                    // The FormColumn component is created after its fields. Its model builds no
                    // children, so the fields exist only as form cells.
                    FormColumn column = (FormColumn) createEditableComponent(childModel);
                    tools.setComponentName(column, childModel.getIdOrName());
                    tools.setComponentId(column, childModel.getId());
                    form.addColumn(column);
                    // The column receives the root window directly because it is not created
                    // through createChild.
                    if (rootWindow != null)
                        ModelHelper.putUserData(column, "RootWindowDataKey", rootWindow);
                } else {
                    // A field outside any column goes to the current column index and the next
                    // row; in a form without columns, that means column 0 with one row per field.
                    Component field = createChild(childModel, rootWindow);
                    form.addComponent(field, colIndex, rowIndex++);
                    updateComponentFromModel(childModel, field);
                    setComponentLayoutProperties(childModel, field);
                }
            }
            // captions are localized once every field is in the form
            for (Component field : form) {
                ModelHelper.setCaptionLocalized((AbstractComponent) field);
            }
        } else if (!(model instanceof GridRowModel) && !(model instanceof FormColumnModel)) {
            // the children of rows and columns stand in their grid, built with the grid above
            for (ComponentModel childModel : model.getChildComponents()) {
                Component child = createChild(childModel, rootWindow);
                // ScrollBoxPanel is tested first so that its own addComponent is used. A plain
                // Panel holds one content, so each container child replaces the previous one
                // through setContent.
                if (component instanceof ScrollBoxPanel)
                    ((ScrollBoxPanel) component).addComponent(child);
                else if (component instanceof Panel && child instanceof ComponentContainer)
                    ((Panel) component).setContent(child);
                else if (component instanceof ComponentContainer)
                    ((ComponentContainer) component).addComponent(child);
                else if (!(component instanceof GridRow))
                    throw new IllegalArgumentException("Cannot add components to a non-container");
                // The child is built recursively after it is attached, so its parent is already in
                // place during its own build.
                updateComponentFromModel(childModel, child);
                setComponentLayoutProperties(childModel, child);
            }
        }
        // Second pass: the REQUIRES_CHILDREN properties, now that every child exists.
        setComponentProperties(model, component, true);
    }

    /**
     * Gives the new component its editor name (id or name) and its id, and the root window when
     * one was found.
     */
    private Component createChild(ComponentModel childModel, @Nullable RootWindow rootWindow) {
        Component child = createEditableComponent(childModel.getClassName());
        tools.setComponentName(child, childModel.getIdOrName());
        tools.setComponentId(child, childModel.getId());
        if (rootWindow != null && child instanceof AbstractComponent)
            ModelHelper.putUserData((AbstractComponent) child, "RootWindowDataKey", rootWindow);
        return child;
    }

    /**
     * The model's properties that the component takes: with requiresChildren false those set before
     * the children are built, with true those that need them.
     */
    public void setComponentProperties(ComponentModel model, Component component, boolean requiresChildren) {
        // Works on a copy of the keys, so sorting never reorders the model's own map.
        List<ComponentProperty> properties = new ArrayList<>(model.getProperties().keySet());
        // the data of tables, field groups and data grids is set before their columns and fields
        if (model instanceof TableModel || model instanceof FieldGroupModel || model instanceof DataGridModel) {
            List<String> dataProperties = Arrays.asList("datasource", "dataContainer");
            // Puts datasource and dataContainer ahead of every other property and orders the rest
            // by ComponentProperty's natural order. Models of other types keep the key set's
            // iteration order.
            properties.sort((p1, p2) -> {
                if (dataProperties.contains(p1.getProperty()))
                    return -1;
                if (dataProperties.contains(p2.getProperty()))
                    return 1;
                return p1.compareTo(p2);
            });
        }

        for (ComponentProperty property : properties) {
            // Keeps only properties that match the pass: false takes every type except
            // REQUIRES_CHILDREN, and true takes only REQUIRES_CHILDREN.
            if (requiresChildren != (property.getType() == ComponentProperty.Type.REQUIRES_CHILDREN))
                continue;
            // an extending screen keeps its own XML of a component
            if (property == GuiComponentProperties.XML_TAG_COMPONENT_PROPERTY && screen.isExtends())
                continue;
            // Alignment is also set on a component that has no parent, even when isValid rejects
            // it.
            if (property.isValid(component)
                    || component.getParent() == null && property == GuiComponentProperties.ALIGNMENT) {
                PropertyValue value = model.getProperty(property);
                // A key whose value is null is skipped, and the component keeps its current value.
                if (value != null) {
                    try {
                        property.setValue(component, value.getValue());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot set property " + property.getProperty(), e);
                    }
                    // Inheritable components record each property's inheritance state under the
                    // property name.
                    if (component instanceof Inheritable)
                        ((Inheritable) component).getInheritanceMap().put(property.getProperty(), value.getState());
                }
            }
        }

        // A non-blank component id read back from the component becomes both its editor id and its
        // editor name, replacing what createChild gave it.
        if (component instanceof Identifiable) {
            String id = ((Identifiable) component).getComponentId();
            if (StringUtils.isNotBlank(id)) {
                tools.setComponentId(component, id);
                tools.setComponentName(component, id);
            }
        }
    }

    /**
     * Places the component in its grid cell and then applies its other layout properties. The
     * component must already be inside its parent.
     */
    private void setComponentLayoutProperties(ComponentModel model, Component component) {
        String col = model.getStringProperty(GuiComponentProperties.GRID_COLUMN);
        String row = model.getStringProperty(GuiComponentProperties.GRID_ROW);
        // Placement happens only when both grid coordinates are present; the parent must then be a
        // Vaadin GridLayout, or the cast fails.
        if (col != null && row != null) {
            // The component is put again at its cell: the first free one (a placeholder) from the
            // model's column along the row, then down the column.
            com.vaadin.ui.GridLayout grid = (com.vaadin.ui.GridLayout) component.getParent();
            grid.removeComponent(component);
            int c = Integer.parseInt(col);
            int r = Integer.parseInt(row);
            // Example: a model at column 1, row 0, where cell (1,0) is taken and (2,0) is a
            // placeholder, gives c 2; the row scan then stops at once because (2,0) is free.
            while (c < grid.getColumns() && !(grid.getComponent(c, r) instanceof LayoutPlaceHolder))
                c++;
            while (r < grid.getRows() && !(grid.getComponent(c, r) instanceof LayoutPlaceHolder))
                r++;
            String colspan = model.getStringProperty(GuiComponentProperties.GRID_COLSPAN);
            String rowspan = model.getStringProperty(GuiComponentProperties.GRID_ROWSPAN);
            // Spans count cells, so the far corner is the start plus the span minus one. A colspan
            // of 2 at column 2 ends at column 3, and no span means a single cell.
            grid.addComponent(component, c, r,
                    colspan == null ? c : c + Integer.parseInt(colspan) - 1,
                    rowspan == null ? r : r + Integer.parseInt(rowspan) - 1);
        }

        // The grid coordinates and spans were handled above; the remaining LAYOUT properties that
        // the component accepts are set from the model's string values.
        for (ComponentProperty property : model.getProperties().keySet()) {
            if (property.getType() == ComponentProperty.Type.LAYOUT && property.isValid(component)
                    && !GuiComponentProperties.GRID_COLUMN.equals(property)
                    && !GuiComponentProperties.GRID_ROW.equals(property)
                    && !GuiComponentProperties.GRID_COLSPAN.equals(property)
                    && !GuiComponentProperties.GRID_ROWSPAN.equals(property))
                try {
                    property.setValue(component, model.getStringProperty(property));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot set property " + property.getProperty(), e);
                }
        }
    }

    @Nullable
    private ComponentModel getComponentModel(Component component) {
        // Placeholders fill empty cells and have no model.
        if (component instanceof LayoutPlaceHolder)
            return null;
        // Lookup is by exact class: a subclass of a registered component class has no entry and
        // throws.
        Class modelClass = compToModelClasses.get(component.getClass());
        if (modelClass == null)
            throw new IllegalStateException("Model class for " + component.getClass() + " not found");
        ComponentModel model;
        try {
            model = (ComponentModel) modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        model.setComponentClass(component.getClass());
        // The id comes from the editor tools, which is why extractComponentProperties skips the ID
        // property.
        model.setComponentId(tools.getComponentId(component));
        if (component instanceof Identifiable)
            model.setInternalId(((Identifiable) component).getInternalId());

        extractComponentProperties(component, model);

        // The first matching branch wins: Panel, BlackBox, CustomComponent, PopupButton,
        // GridLayout and Form are all tested before the generic ComponentContainer case.
        if (component instanceof Panel) {
            Component content = ((Panel) component).getContent();
            // the children of an internal content belong to the panel itself
            if (content instanceof InternalPart) {
                // An internal content that is not a container adds no children.
                if (content instanceof ComponentContainer)
                    fillChildModels((ComponentContainer) content, model);
            } else {
                // Otherwise the content itself becomes the panel's single child model.
                addChildModel(model, getComponentModel(content));
            }
        } else if (component instanceof BlackBox || component instanceof CustomComponent) {
            // their content is not designed
        } else if (component instanceof PopupButton) {
            // A popup button without a popup component has no children.
            Component popup = ((PopupButton) component).getPopupComponent();
            if (popup != null)
                addChildModel(model, getComponentModel(popup));
        } else if (component instanceof GridLayout) {
            // The casts rely on the registry mapping GridLayout and Form to GridLayoutModel and
            // FormModel.
            fillGridChildModels((GridLayout) component, (GridLayoutModel) model);
        } else if (component instanceof Form) {
            fillFormChildModels((Form) component, (FormModel) model);
        } else if (component instanceof ComponentContainer) {
            fillChildModels((ComponentContainer) component, model);
        }
        return model;
    }

    /**
     * Skips null, which is what placeholders give, so callers can pass getComponentModel's result
     * directly; otherwise it links parent and child both ways.
     */
    private void addChildModel(ComponentModel model, @Nullable ComponentModel childModel) {
        if (childModel != null) {
            model.getChildComponents().add(childModel);
            childModel.setParent(model);
        }
    }

    /**
     * Rows are numbered in list order, and each row's cells are scanned left to right at that
     * row's index.
     */
    private void fillGridChildModels(GridLayout grid, GridLayoutModel gridModel) {
        int rowNum = 0;
        for (GridRow gridRow : grid.getGridRows()) {
            GridRowModel rowModel = (GridRowModel) getComponentModel(gridRow);
            if (rowModel == null)
                continue;
            rowModel.setRowNumber(rowNum);
            addChildModel(gridModel, rowModel);
            for (int i = 0; i < grid.getColumns(); i++) {
                Component child = grid.getComponent(i, rowNum);
                if (child == null)
                    continue;
                // Example: a button spanning columns 1-2 and rows 0-1 is modelled under row 0 at
                // column 1, and the scans of (2,0), (1,1) and (2,1) skip it.
                com.vaadin.ui.GridLayout.Area area = grid.getComponentArea(child);
                // a component spanning cells is modelled once, at its top left cell
                if (area.getRow1() != rowNum || area.getColumn1() != i)
                    continue;
                addChildModel(rowModel, getComponentModel(child));
            }
            rowNum++;
        }
    }

    /**
     * Without columns, the form's fields are its direct children in iteration order. With columns,
     * each column model receives the fields in its grid column, from top to bottom.
     */
    private void fillFormChildModels(Form form, FormModel formModel) {
        List<FormColumn> columns = form.getFormColumns();
        if (columns.isEmpty()) {
            fillChildModels(form, formModel);
            return;
        }
        int colIndex = 0;
        for (FormColumn column : columns) {
            FormColumnModel columnModel = (FormColumnModel) getComponentModel(column);
            if (columnModel == null)
                continue;
            addChildModel(formModel, columnModel);
            for (int row = 0; row < form.getRows(); row++) {
                Component child = form.getComponent(colIndex, row);
                // Empty cells, such as those below a column shorter than the longest one, are
                // skipped.
                if (child != null)
                    addChildModel(columnModel, getComponentModel(child));
            }
            // The grid column index advances only for a column that produced a model.
            colIndex++;
        }
    }

    /**
     * Only Modeled children are read; any other component inside the container is left out of the
     * model.
     */
    private void fillChildModels(ComponentContainer container, ComponentModel model) {
        for (Component child : container) {
            if (!(child instanceof Modeled))
                continue;
            ComponentModel childModel = getComponentModel(child);
            if (childModel != null) {
                addChildModel(model, childModel);
                adjustChildModel(container, model, childModel);
            }
        }
    }

    /**
     * The 100% size of the child a container expands along its axis is the default there, so it
     * is not kept in the model.
     */
    private void adjustChildModel(ComponentContainer container, ComponentModel parent, ComponentModel childModel) {
        // Example: a vertical box with expand set to table, whose child table has height 100%,
        // loses that height in the model. A child with another id or another height is untouched.
        String expand = parent.getStringProperty(GuiComponentProperties.EXPAND);
        if (expand == null || !expand.equals(childModel.getId()))
            return;
        // A container that expands in neither direction changes nothing.
        if (container instanceof Container.ExpandingVertically) {
            if (SizeValue.SIZE_100.getStringValue().equals(childModel.getStringProperty(GuiComponentProperties.HEIGHT)))
                childModel.setProperty(GuiComponentProperties.HEIGHT, null);
        } else if (container instanceof Container.ExpandingHorizontally) {
            if (SizeValue.SIZE_100.getStringValue().equals(childModel.getStringProperty(GuiComponentProperties.WIDTH)))
                childModel.setProperty(GuiComponentProperties.WIDTH, null);
        }
    }

    private void extractComponentProperties(Component component, ComponentModel model) {
        // Reads every registered property that the component accepts into the model.
        for (ComponentProperty property : ComponentProperties.getProperties()) {
            // the id is taken from the editor tools
            if (ComponentProperties.ID.equals(property))
                continue;
            if (property.isValid(component))
                property.setInModel(model, property.getValue(component));
        }

        // The list is cleared first so that only the component's current order attributes remain.
        // They are copied only when the component's data is a Map whose orderAttributes entry is
        // also a Map.
        if (component instanceof AbstractComponent) {
            model.getOrderAttributes().clear();
            Object data = ((AbstractComponent) component).getData();
            if (data instanceof Map) {
                Object orderAttributes = ((Map) data).get("orderAttributes");
                if (orderAttributes instanceof Map)
                    model.getOrderAttributes().putAll((Map) orderAttributes);
            }
        }
    }

    /**
     * Example: a name a.b.Button gives Button, and a name without a dot is returned whole.
     */
    public static String getComponentSimpleName(Component component) {
        String name = getComponentName(component);
        int i = name.lastIndexOf('.');
        return i < 0 ? name : name.substring(i + 1);
    }

    public static String getComponentName(Component component) {
        // a placeholder is named after the component it stands for, an add-on after its class
        Class<?> clazz = component.getClass();
        if (component instanceof EmptyContainerPlaceHolder)
            clazz = ((EmptyContainerPlaceHolder) component).getInstance().getClass();
        // Add-ons are named before the DisplayName check, so they never fall back to the simple
        // class name.
        if (component instanceof GenericAddon)
            return ((GenericAddon) component).getAddonClassName();
        // A placeholder's class has already been swapped for that of the component it stands for,
        // so the annotation is read from that class.
        DisplayName annotation = clazz.getAnnotation(DisplayName.class);
        if (annotation == null)
            return clazz.getSimpleName();
        if (clazz == IFrame.class)
            return UiHelper.getIFrameName(false);
        return annotation.value();
    }

    public static String getComponentName(Class<?> componentClass) {
        String componentName;
        DisplayName annotation = componentClass.getAnnotation(DisplayName.class);
        // An IFrame without DisplayName falls back to its simple class name. The IFrame name is
        // used only when the annotation is present.
        if (annotation == null)
            componentName = componentClass.getSimpleName();
        else if (componentClass == IFrame.class) {
            componentName = UiHelper.getIFrameName(false);
        } else {
            componentName = annotation.value();
        }
        return componentName;
    }

    /**
     * Java serialization of the model tree (the clipboard of the designer); null when it fails.
     */
    public static byte[] serializeModel(ComponentModel model) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the stream flushes it, so the byte array is complete only after close.
            ObjectOutput out = new ObjectOutputStream(bytes);
            out.writeObject(model);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            // On failure the user sees an error notification, and the caller receives null instead
            // of bytes.
            CubaNotificationsManager.error("Error during model serialization", e, null);
            return null;
        }
    }

    @Nullable
    public static ComponentModel unserializeModel(@NotNull byte[] modelBytes) {
        try {
            return (ComponentModel) new ObjectInputStream(new ByteArrayInputStream(modelBytes)).readObject();
        } catch (IOException | ClassNotFoundException e) {
            log.warn(e);
            return null;
        }
    }
}
