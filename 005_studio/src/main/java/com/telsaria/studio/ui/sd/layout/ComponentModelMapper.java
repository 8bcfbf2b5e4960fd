/*
 * Maps live Vaadin editor components to a tree of ComponentModel objects and back, and builds
 * models from XML elements by name. The constructor fills two lookup tables from the model class
 * list, which is extended once with plugin-supplied names: component class to model class, from
 * each model's ForComponent classes, and element name to model class. Reading walks a component
 * tree through getComponentModel, copying valid properties and descending into containers, panels,
 * popup buttons and grid rows. Writing goes through updateComponentFromModel, which creates child
 * components by class name and applies properties in two passes around child creation. setTools
 * must be called before either direction runs, and setScreen sets the screen used for captions of
 * components created afterwards.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.LocCaptionProvider;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.Modeled;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.DataGridModel;
import com.telsaria.studio.ui.sd.layout.model.FieldGroupModel;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;
import com.telsaria.studio.ui.sd.layout.model.GridLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.GridRowModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.IFrameModel;
import com.telsaria.studio.ui.sd.layout.model.RootLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.TableModel;
import com.telsaria.studio.ui.sd.layout.model.UnknownComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.util.UiHelper;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Panel;

import groovy.lang.GroovyClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Serves as the ComponentModelFactory through createModel(String) and getProject. Each instance
 * holds its own tools, screen and lookup maps, while the model class list and its plugin flag are
 * static and shared by every instance.
 */
public class ComponentModelMapper implements ComponentModelFactory {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Supplies and assigns component ids and names. It stays null until setTools, so
     * getComponentModel and updateComponentFromModel throw NullPointerException if called earlier.
     */
    EditorTools tools;

    /**
     * Built-in model class names the constructor loads; each class must carry ForComponent or
     * construction fails. Arrays.asList gives a fixed-size list, so addComponentModelsFromPlugins
     * swaps in an extended copy instead of adding to this one.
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
            "com.telsaria.studio.ui.sd.layout.model.LabelModel",
            "com.telsaria.studio.ui.sd.layout.model.PopupViewModel",
            "com.telsaria.studio.ui.sd.layout.model.ColorPickerModel",
            "com.telsaria.studio.ui.sd.layout.model.LinkButtonModel",
            "com.telsaria.studio.ui.sd.layout.model.LookupFieldModel",
            "com.telsaria.studio.ui.sd.layout.model.OptionsListModel",
            "com.telsaria.studio.ui.sd.layout.model.LookupPickerFieldModel",
            "com.telsaria.studio.ui.sd.layout.model.MaskedFieldModel",
            "com.telsaria.studio.ui.sd.layout.model.OptionsGroupModel",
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
            "com.telsaria.studio.ui.sd.layout.model.CssLayoutModel",
            "com.telsaria.studio.ui.sd.layout.model.LinkModel",
            "com.telsaria.studio.ui.sd.layout.model.BulkEditorModel",
            "com.telsaria.studio.ui.sd.layout.model.RelatedEntitiesModel",
            "com.telsaria.studio.ui.sd.layout.model.DataGridModel",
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
            "com.telsaria.studio.ui.sd.layout.model.charts.PivotTableModel"
    );

    /**
     * Static, so plugin model names are appended only once per loaded class, however many mappers
     * are built.
     */
    private static boolean customComponentsInitialized = false;

    /**
     * Keyed by the exact runtime class, because lookups use getClass(); a subclass of a registered
     * component class gets no model.
     */
    private Map<Class, Class> compToModelClasses = new HashMap<>();
    /**
     * Keyed by ForComponent.name; if two model classes share a name, the one registered later
     * replaces the earlier.
     */
    private Map<String, Class> nameToModelClasses = new HashMap<>();
    private App app;
    /**
     * Passed to each LocCaptionProvider made in createEditableComponent(String); null until
     * setScreen is called.
     */
    private Screen screen;

    /**
     * Plugin names are merged into modelClassNames first, so the loop below registers plugin
     * models along with the built-in ones.
     */
    public ComponentModelMapper(App app) {
        this.app = app;
        addComponentModelsFromPlugins(app);

        for (String modelClassName : modelClassNames) {
            Class<?> modelClass;
            try {
                // Class.forName uses this class's loader; names it cannot resolve, such as plugin
                // models, are retried with the dynamic plugins Groovy loader.
                modelClass = Class.forName(modelClassName);
            } catch (ClassNotFoundException e) {
                PluginsRepository pluginsRepository = app.getBean(PluginsRepository.class);
                GroovyClassLoader dynamicPluginsClassLoader = pluginsRepository.getDynamicPluginsClassLoader();
                try {
                    modelClass = dynamicPluginsClassLoader.loadClass(modelClassName);
                } catch (ClassNotFoundException e1) {
                    // If neither loader finds the class, the first exception is rethrown wrapped
                    // and the mapper is not built.
                    throw new RuntimeException(e);
                }
            }
            ForComponent annotation = modelClass.getAnnotation(ForComponent.class);
            if (annotation == null) {
                throw new IllegalStateException("Missed " + ForComponent.class.getName() + " annotation for class " + modelClass.getName());
            }
            // One model may serve several component classes; a component class listed by two
            // models keeps the model registered last.
            for (Class<?> compClass : annotation.classes()) {
                compToModelClasses.put(compClass, modelClass);
            }
            String modelName = annotation.name();
            // IFrameModel is registered under the name UiHelper gives, not its annotation name,
            // matching getComponentName for IFrame.
            if (modelClass == IFrameModel.class) {
                modelName = UiHelper.getIFrameName(false);
            }
            nameToModelClasses.put(modelName, modelClass);
        }
        // Runs after the loop, so UnknownComponent always maps to UnknownComponentModel even if a
        // listed model also claims it.
        compToModelClasses.put(UnknownComponent.class, UnknownComponentModel.class);
    }

    /**
     * Synchronized on the class, so two first constructions cannot both append the plugin names.
     */
    private static synchronized void addComponentModelsFromPlugins(App app) {
        if (!customComponentsInitialized) {
            PluginsRepository pluginsRepository = app.getBean(PluginsRepository.class);
            // Each extension bean registered under "uiComponent" contributes one model class name,
            // loaded later by the constructor loop.
            List<CustomComponent> customComponents = pluginsRepository.getExtensionBeans(app, "uiComponent");
            List<String> newModelClassNames = new ArrayList<>();
            for (CustomComponent component : customComponents) {
                newModelClassNames.add(component.getModelClassName());
            }
            // A copy is built because the original list cannot grow; the plugin names go after the
            // built-in ones.
            List<String> extendedNames = new ArrayList<>(modelClassNames);
            extendedNames.addAll(newModelClassNames);
            modelClassNames = extendedNames;

            customComponentsInitialized = true;
        }
    }

    public void setTools(EditorTools tools) {
        this.tools = tools;
    }

    /**
     * Returns null only when the component is a LayoutPlaceHolder; an unmapped component class
     * throws IllegalStateException instead.
     */
    @Nullable
    public ComponentModel getModel(Component component) {
        return getComponentModel(component);
    }

    /**
     * The root is always a RootLayoutModel whatever the container's class. Its own properties come
     * from the container, and each direct child is mapped recursively. Unlike fillChildModels,
     * children are not filtered by Modeled, so every child needs a registered model class or must
     * be a LayoutPlaceHolder.
     */
    public RootLayoutModel createModel(ComponentContainer layout) {
        RootLayoutModel model = new RootLayoutModel();
        extractComponentProperties(layout, model);
        Iterator<Component> it = layout.iterator();
        while (it.hasNext()) {
            Component component = it.next();
            ComponentModel cm = getComponentModel(component);
            if (cm != null) {
                model.getChildComponents().add(cm);
                cm.setParent(model);
                // Clears a 100% size on the child the root expands, as for nested containers.
                adjustChildModel(layout, model, cm);
            }
        }
        return model;
    }

    /**
     * The model class comes from the element's local name, and unknown names get
     * UnknownComponentModel. The model then parses itself with this mapper as the factory for
     * nested elements. A fresh id set is passed on each call, so ids are never shared between
     * separate parses.
     */
    public ComponentModel createModel(Element element) {
        HashSet<String> componentIds = new HashSet<>();
        ComponentModel model = createModel(element.getLocalName());
        model.fromXml(element, this, componentIds);
        return model;
    }

    @Nullable
    private ComponentModel getComponentModel(Component component) {
        if (component instanceof LayoutPlaceHolder) {
            return null;
        }
        // Exact-class lookup; a missing mapping throws rather than returning null, so only
        // LayoutPlaceHolder is silently dropped.
        Class modelClass = compToModelClasses.get(component.getClass());
        if (modelClass == null)
            throw new IllegalStateException("Model class for " + component.getClass() + " not found");

        ComponentModel cm;
        try {
            // The model class needs an accessible no-argument constructor; reflection failures are
            // rethrown unchecked.
            cm = (ComponentModel) modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        cm.setComponentClass(component.getClass());
        // The component id comes from tools, not from the component's properties;
        // extractComponentProperties skips ID for this reason.
        cm.setComponentId(tools.getComponentId(component));
        if (component instanceof Identifiable) {
            cm.setInternalId(((Identifiable) component).getInternalId());
        }

        // Copies every property valid for this component into the model before its children are
        // mapped.
        extractComponentProperties(component, cm);

        // A Panel holds one content component. If that content is an InternalPart, its children
        // are attached straight to the panel's model, and only when it is a ComponentContainer.
        // Any other content becomes one nested model.
        if (component instanceof Panel) {
            Component child = ((Panel) component).getContent();

            if (child instanceof InternalPart) {
                if (child instanceof ComponentContainer) {
                    fillChildModels((ComponentContainer) child, cm);
                }
            } else {
                ComponentModel cmNested = getComponentModel(child);
                if (cmNested != null) {
                    cm.getChildComponents().add(cmNested);
                    cmNested.setParent(cm);
                }
            }
        } else if (component instanceof BlackBox || component instanceof com.vaadin.ui.CustomComponent) {
            // children of black boxes and custom components are not modeled
        } else if (component instanceof PopupButton) {
            // A PopupButton may have no popup component, in which case its model has no children.
            Component child = ((PopupButton) component).getPopupComponent();
            if (child != null) {
                ComponentModel cmNested = getComponentModel(child);
                if (cmNested != null) {
                    cm.getChildComponents().add(cmNested);
                    cmNested.setParent(cm);
                }
            }
        } else if (component instanceof GridLayout) {
            fillGridChildModels(((GridLayout) component), ((GridLayoutModel) cm));
        } else if (component instanceof ComponentContainer) {
            fillChildModels(((ComponentContainer) component), cm);
        }

        return cm;
    }

    /**
     * Each GridRow becomes a GridRowModel numbered by its position. The grid's cells in that row
     * are scanned left to right, and a child is modeled only at its top-left cell, so a spanning
     * component appears once, under the row where it starts. Example: a field covering columns 0–1
     * of rows 1–2 is found at (0,1), (1,1), (0,2) and (1,2), but only (0,1) matches its area, so
     * it goes under row model 1.
     */
    private void fillGridChildModels(GridLayout grid, GridLayoutModel gridModel) {
        List<GridRow> gridRows = grid.getGridRows();
        int row = 0;
        for (GridRow gridRow : gridRows) {
            GridRowModel rowModel = (GridRowModel) getComponentModel(gridRow);
            if (rowModel == null) {
                continue;
            }
            rowModel.setRowNumber(row);
            gridModel.getChildComponents().add(rowModel);
            rowModel.setParent(gridModel);

            int columns = grid.getColumns();
            for (int i = 0; i < columns; i++) {
                // getComponent takes column first, then row.
                Component child = grid.getComponent(i, row);
                if (child != null) {
                    com.vaadin.ui.GridLayout.Area area = grid.getComponentArea(child);
                    // Skips cells that belong to a component whose area begins elsewhere.
                    if (area.getRow1() == row && area.getColumn1() == i) {
                        ComponentModel childModel = getComponentModel(child);
                        if (childModel != null) {
                            rowModel.getChildComponents().add(childModel);
                            childModel.setParent(rowModel);
                        }
                    }
                }
            }
            row++;
        }
    }

    /**
     * Only children marked Modeled are mapped; any other child is left out of the model, along
     * with its subtree.
     */
    private void fillChildModels(ComponentContainer container, ComponentModel cm) {
        Iterator<Component> componentIterator = container.iterator();
        while (componentIterator.hasNext()) {
            Component child = componentIterator.next();
            if (!(child instanceof Modeled))
                continue;
            ComponentModel cmNested = getComponentModel(child);
            if (cmNested != null) {
                cm.getChildComponents().add(cmNested);
                cmNested.setParent(cm);
                // Applies the parent's expand rule to this child.
                adjustChildModel(container, cm, cmNested);
            }
        }
    }

    /**
     * When the parent's expand property names this child, a 100% size along the expanding axis is
     * removed from the child's model as implied by the expansion. Example: a vertically expanding
     * box with expand="table" and the table's height at 100% leaves the table model's HEIGHT null
     * while WIDTH stays as it was. A container matching both interfaces is handled as vertical
     * only.
     */
    private void adjustChildModel(ComponentContainer container, ComponentModel model, ComponentModel childModel) {
        String expand = model.getStringProperty(GuiComponentProperties.EXPAND);
        if (expand != null && expand.equals(childModel.getId())) {
            if (container instanceof Container.ExpandingVertically) {
                String height = childModel.getStringProperty(GuiComponentProperties.HEIGHT);
                if (SizeValue.SIZE_100.getStringValue().equals(height)) {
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
     * Rebuilds a component's subtree from a model. Properties not of type REQUIRES_CHILDREN are
     * applied first, then children are created, and the REQUIRES_CHILDREN properties are applied
     * last. Each nested component is created from its model's class name, named and given an id
     * through tools, filled recursively, and only then attached. Layout properties are set after
     * attaching because they act on the parent.
     */
    public void updateComponentFromModel(ComponentModel cm, Component component)
            throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, InstantiationException,
            ClassNotFoundException {
        if (component instanceof Identifiable) {
            ((Identifiable) component).setInternalId(cm.getInternalId());
        }

        setComponentProperties(cm, component, false);
        // MODIFIED swaps the "inherited" style for "modified", PARENT does the reverse, and any
        // other state leaves styles unchanged.
        switch (cm.getInheritanceState()) {
            case MODIFIED:
                ComponentHelper.replaceStyleName(component, "inherited", "modified");
                break;
            case PARENT:
                ComponentHelper.replaceStyleName(component, "modified", "inherited");
                break;
            default:
        }

        // Existing row objects are dropped, and every child must be a GridRowModel or the cast
        // fails. The cell components of each row are added to the grid itself, not to the row, and
        // a fresh GridRow is built for each row model.
        if (cm instanceof GridLayoutModel) {
            ((GridLayout) component).getGridRows().clear();

            // assume that children components are grid rows
            for (ComponentModel nestedModel : cm.getChildComponents()) {
                GridRowModel rowModel = (GridRowModel) nestedModel;

                for (ComponentModel nestedRowModel : rowModel.getChildComponents()) {
                    Component nestedComponent = createEditableComponent(nestedRowModel.getClassName());
                    tools.setComponentName(nestedComponent, nestedRowModel.getIdOrName());
                    tools.setComponentId(nestedComponent, nestedRowModel.getId());
                    updateComponentFromModel(nestedRowModel, nestedComponent);
                    ((ComponentContainer) component).addComponent(nestedComponent);
                    setComponentLayoutProperties(nestedRowModel, nestedComponent);
                }

                // This overload runs updateComponentFromModel on the row, which skips child
                // handling because it is a GridRowModel; the first property pass is then applied
                // once more.
                GridRow rowComponent = (GridRow) createEditableComponent(rowModel);
                setComponentProperties(rowModel, rowComponent, false);
                tools.setComponentName(rowComponent, rowModel.getIdOrName());
                tools.setComponentId(rowComponent, rowModel.getId());
                ((GridLayout) component).getGridRows().add(rowComponent);
                rowComponent.setParent((HasComponents) component);
            }
        } else if (!(cm instanceof GridRowModel)) {
            for (ComponentModel nestedModel : cm.getChildComponents()) {
                Component nestedComponent = createEditableComponent(nestedModel.getClassName());
                tools.setComponentName(nestedComponent, nestedModel.getIdOrName());
                tools.setComponentId(nestedComponent, nestedModel.getId());
                updateComponentFromModel(nestedModel, nestedComponent);

                // ScrollBoxPanel is checked before Panel so it receives addComponent. A plain
                // Panel takes only a container as content, and each setContent replaces the
                // previous content, so the last container child wins.
                if (component instanceof ScrollBoxPanel) {
                    ((ScrollBoxPanel) component).addComponent(nestedComponent);
                } else if (component instanceof Panel && nestedComponent instanceof ComponentContainer) {
                    ((Panel) component).setContent(nestedComponent);
                } else if (component instanceof ComponentContainer) {
                    ((ComponentContainer) component).addComponent(nestedComponent);
                } else if (component instanceof GridRow) {
                    // grid rows do not hold components themselves
                } else {
                    // Reached for a non-container parent, and for a non-container child of a Panel
                    // that is not itself a ComponentContainer.
                    throw new IllegalArgumentException("Cannot add components to a non-container");
                }

                setComponentLayoutProperties(nestedModel, nestedComponent);
            }
        }

        // Second pass: only REQUIRES_CHILDREN properties, now that the children exist.
        setComponentProperties(cm, component, true);
    }

    /**
     * Creates only the empty top-level component from the root model's class name; properties and
     * children are not applied here.
     */
    public ComponentContainer createEditableLayoutClass(RootLayoutModel model) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        String className = model.getClassName();
        Component component = createEditableComponent(className);

        if (component instanceof ComponentContainer) {
            return (ComponentContainer) component;
        } else {
            throw new IllegalArgumentException("Invalid top-level layout class (not a ComponentContainer)");
        }
    }

    /**
     * Uses the component class recorded in the model when the model was read.
     */
    public Component createEditableComponent(ComponentModel model) {
        return createEditableComponent(model, model.getComponentClass());
    }

    /**
     * Any exception is rethrown as a RuntimeException, so no partly updated component is
     * returned.
     */
    public Component createEditableComponent(ComponentModel model, Class<?> componentClass) {
        String className = componentClass.getName();
        Component component = null;
        try {
            component = createEditableComponent(className);
            updateComponentFromModel(model, component);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return component;
    }

    /**
     * With childrenCreated false every property except REQUIRES_CHILDREN ones is applied; with
     * true only those are. Properties the model holds no value for are skipped. Afterwards a
     * non-blank id reported by an Identifiable component becomes its tools id and name, overriding
     * names the caller set before.
     */
    public void setComponentProperties(ComponentModel model, Component component, boolean childrenCreated)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Sorting works on a copy, so the model's own key order is untouched.
        List<ComponentProperty> properties = new ArrayList<>(model.getProperties().keySet());
        if (model instanceof TableModel || model instanceof FieldGroupModel || model instanceof DataGridModel) {
            // Ensure that datasource is handled first
            properties.sort((o1, o2) -> {
                if (o1.getProperty().equals("datasource")) {
                    return -1;
                } else if (o2.getProperty().equals("datasource")) {
                    return 1;
                } else {
                    return o1.compareTo(o2);
                }
            });
        }
        for (ComponentProperty property : properties) {
            if (((childrenCreated && !property.getType().equals(ComponentProperty.Type.REQUIRES_CHILDREN)) ||
                    (!childrenCreated && property.getType().equals(ComponentProperty.Type.REQUIRES_CHILDREN)))) {
                continue;
            }

            // Properties not valid for the component are skipped, except ALIGNMENT on a component
            // that has no parent yet, which is still applied.
            if (!property.isValid(component) && (component.getParent() != null || property != GuiComponentProperties.ALIGNMENT)) // FIXME: special case
            {
                continue;
            }

            PropertyValue propertyValue = model.getProperty(property);
            if (propertyValue != null) {
                property.setValue(component, propertyValue.getValue());

                // Inheritable components record each applied property's inheritance state under
                // the property name.
                if (component instanceof Inheritable) {
                    ((Inheritable) component).getInheritanceMap().put(property.getProperty(), propertyValue.getState());
                }
            }
        }

        if (component instanceof Identifiable) {
            String id = ((Identifiable) component).getComponentId();
            if (StringUtils.isNotBlank(id)) {
                tools.setComponentId(component, id);
                tools.setComponentName(component, id);
            }
        }
    }

    /**
     * When both GRID_COLUMN and GRID_ROW are set, the component must already sit in a GridLayout.
     * It is removed, then placed starting at the requested cell after skipping LayoutPlaceHolder
     * cells: first along the row, then down the resulting column. Example: col 0, row 2 where
     * (0,2) and (1,2) hold placeholders and (2,2) is empty gives col1 2 and row1 2; a colspan of 2
     * then gives col2 3.
     */
    private void setComponentLayoutProperties(ComponentModel model, Component component)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String col = model.getStringProperty(GuiComponentProperties.GRID_COLUMN);
        String row = model.getStringProperty(GuiComponentProperties.GRID_ROW);
        if (col != null && row != null) {
            GridLayout layout = (GridLayout) component.getParent();
            layout.removeComponent(component);

            // Non-numeric grid coordinates throw NumberFormatException.
            int col1 = Integer.parseInt(col);
            int row1 = Integer.parseInt(row);

            for (; col1 < layout.getColumns(); col1++) {
                if (!(layout.getComponent(col1, row1) instanceof LayoutPlaceHolder)) {
                    break;
                }
            }

            for (; row1 < layout.getRows(); row1++) {
                if (!(layout.getComponent(col1, row1) instanceof LayoutPlaceHolder)) {
                    break;
                }
            }

            String colspan = model.getStringProperty(GuiComponentProperties.GRID_COLSPAN);
            String rowspan = model.getStringProperty(GuiComponentProperties.GRID_ROWSPAN);
            // Spans are inclusive end indices: no span means a single cell, and rowspan 3 from row
            // 1 gives row2 3.
            int col2 = colspan == null ? col1 : col1 + (Integer.valueOf(colspan) - 1);
            int row2 = rowspan == null ? row1 : row1 + (Integer.valueOf(rowspan) - 1);

            layout.addComponent(component, col1, row1, col2, row2);
        }

        // Applies every other valid LAYOUT property; the four grid properties are left out because
        // placement above already used them.
        for (ComponentProperty property : model.getProperties().keySet()) {
            if (property.getType() == ComponentProperty.Type.LAYOUT
                    && property.isValid(component)
                    && !GuiComponentProperties.GRID_COLUMN.equals(property)
                    && !GuiComponentProperties.GRID_ROW.equals(property)
                    && !GuiComponentProperties.GRID_COLSPAN.equals(property)
                    && !GuiComponentProperties.GRID_ROWSPAN.equals(property)) {
                String value = model.getStringProperty(property);
                property.setValue(component, value);
            }
        }
    }

    /**
     * Reads every known property that is valid for the component into the model, except ID, which
     * getComponentModel takes from tools.
     */
    private void extractComponentProperties(Component component, ComponentModel model) {
        for (ComponentProperty property : ComponentProperties.getProperties()) {
            if (!ComponentProperties.ID.equals(property) && property.isValid(component)) {
                Object value = property.getValue(component);
                property.setInModel(model, value);
            }
        }
    }

    /**
     * A new caption provider is built on each call with the current screen, and classes resolve
     * through the dynamic plugins loader, so plugin components can be created.
     */
    private Component createEditableComponent(String componentClassName) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        PluginsRepository pluginsRepository = app.getBean(PluginsRepository.class);
        LocMessageLoader locMessageLoader = app.getBean(LocMessageLoader.class);
        LocCaptionProvider locCaptionProvider = new LocCaptionProvider(locMessageLoader, screen);
        return ComponentInitializer.createComponent(componentClassName, pluginsRepository.getDynamicPluginsClassLoader(), locCaptionProvider);
    }

    /**
     * Keeps the text after the last dot, so "a.b.Foo" gives "Foo"; names with no dot come back
     * unchanged.
     */
    public static String getComponentSimpleName(Component component) {
        String name = getComponentName(component);
        int i = name.lastIndexOf('.');
        return i < 0 ? name : name.substring(i + 1);
    }

    public static String getComponentSimpleName(Class<?> componentClass) {
        String name = getComponentName(componentClass);
        int i = name.lastIndexOf('.');
        return i < 0 ? name : name.substring(i + 1);
    }

    /**
     * An EmptyContainerPlaceHolder is named after the instance it wraps. A GenericAddon returns
     * its addon class name directly, bypassing DisplayName.
     */
    public static String getComponentName(Component component) {
        Class<?> clazz = component.getClass();
        if (component instanceof EmptyContainerPlaceHolder) {
            clazz = ((EmptyContainerPlaceHolder) component).getInstance().getClass();
        }
        if (component instanceof GenericAddon) {
            return ((GenericAddon) component).getAddonClassName();
        }
        return getComponentName(clazz);
    }

    /**
     * Uses the DisplayName value when present, otherwise the simple class name. IFrame gets
     * UiHelper's name only when it carries DisplayName.
     */
    public static String getComponentName(Class<?> componentClass) {
        String componentName;
        DisplayName annotation = componentClass.getAnnotation(DisplayName.class);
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
     * Uses Java serialization, so the whole model graph must be Serializable. On any IOException,
     * including NotSerializableException, the stack trace is printed and null is returned.
     */
    public static byte[] serializeModel(ComponentModel model) {
        byte[] serialized = null;

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(model);
            out.close();
            serialized = bos.toByteArray();
        } catch (IOException i) {
            i.printStackTrace();
        }

        return serialized;
    }

    /**
     * The reverse of serializeModel; returns null after printing the stack trace on IOException or
     * ClassNotFoundException, and callers must handle that null.
     */
    public static ComponentModel unserializeModel(byte[] modelBytes) {
        ComponentModel model = null;

        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(modelBytes);
            ObjectInputStream in = new ObjectInputStream(stream);
            model = (ComponentModel) in.readObject();

        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return model;
    }

    @Override
    public ComponentModel createModel(String name) {
        Class modelClass = nameToModelClasses.get(name);
        if (modelClass == null) {
            log.info("Model class for " + name + " not found");
            modelClass = UnknownComponentModel.class;
        }
        try {
            return (ComponentModel) modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Nullable
    public Project getProject() {
        return app.getBeanOrNull(Project.class);
    }

    /**
     * Only components created after this call pick up the new screen for their captions.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
