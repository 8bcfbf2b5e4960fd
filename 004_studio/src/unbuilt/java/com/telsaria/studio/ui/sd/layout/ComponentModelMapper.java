/*
 * Converts in both directions between live Vaadin editor components and ComponentModel trees for
 * the screen designer, and also builds models from XML elements and tag names. The constructor
 * builds two lookup tables from the ForComponent annotations of a fixed list of model classes plus
 * those that plugins contribute: component class to model class, and tag name to model class.
 * Reading walks a component tree recursively through getComponentModel, copying valid properties
 * and linking parent and child models. Writing walks a model tree through
 * updateComponentFromModel, creating editable components and applying properties in two passes
 * around child creation. setTools must be called before either walk, because both use tools for
 * ids and names.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.plugin.PluginManager;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.util.ComponentRules;
import com.telsaria.studio.ui.sd.layout.components.EditableEmbedded;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.Container.ExpandingHorizontally;
import com.telsaria.studio.ui.sd.layout.gui.Container.ExpandingVertically;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.Modeled;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent;
import com.telsaria.studio.ui.sd.layout.layouts.EditableAccordion;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.layouts.EditableHorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.layouts.EditableTabSheet;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalLayout;
import com.telsaria.studio.ui.sd.layout.layouts.EditableVerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;
import com.telsaria.studio.ui.sd.layout.model.GridLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.GridRowModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.IFrameModel;
import com.telsaria.studio.ui.sd.layout.model.RootLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.UnknownComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.HasComponents;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class ComponentModelMapper implements ComponentModelFactory {

    private Logger log = LoggerFactory.getLogger(getClass());

    public static final String CUSTOMCOMPONENT_CLASS_NAME = "com.vaadin.ui.CustomComponent";

    public static final String HORIZONTALLAYOUT_CLASS_NAME = "com.vaadin.ui.HorizontalLayout";
    public static final String VERTICALLAYOUT_CLASS_NAME = "com.vaadin.ui.VerticalLayout";
    public static final String GRIDLAYOUT_CLASS_NAME = "com.vaadin.ui.GridLayout";
    public static final String HORIZONTALSPLITPANEL_CLASS_NAME = "com.vaadin.ui.HorizontalSplitPanel";
    public static final String VERTICALSPLITPANEL_CLASS_NAME = "com.vaadin.ui.VerticalSplitPanel";
    public static final String TABSHEET_CLASS_NAME = "com.vaadin.ui.TabSheet";
    public static final String ACCORDION_CLASS_NAME = "com.vaadin.ui.Accordion";
    public static final String EMBEDDED_CLASS_NAME = "com.vaadin.ui.Embedded";

    /**
     * Package-private and not set by the constructor; setTools must supply it before
     * getComponentModel, updateComponentFromModel or setComponentProperties runs, as each of them
     * calls it.
     */
    EditorTools tools;

    /**
     * Arrays.asList gives a fixed-size list, so addComponentModelsFromPlugins builds a new list
     * and reassigns this field instead of adding to it. Each entry must carry a ForComponent
     * annotation, or the constructor throws.
     */
    private static List<String> modelClassNames = Arrays.asList(
            "com.telsaria.studio.ui.sd.layout.model.AccordionModel",
            "com.telsaria.studio.ui.sd.layout.model.ButtonModel",
            "com.telsaria.studio.ui.sd.layout.model.ButtonsPanelModel",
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
            "com.telsaria.studio.ui.sd.layout.model.PopupButtonModel",
            "com.telsaria.studio.ui.sd.layout.model.ProgressBarModel",
            "com.telsaria.studio.ui.sd.layout.model.RichTextAreaModel",
            "com.telsaria.studio.ui.sd.layout.model.RuntimePropertiesFrameModel",
            "com.telsaria.studio.ui.sd.layout.model.RootLayoutModel",
            "com.telsaria.studio.ui.sd.layout.model.ScrollBoxLayoutModel",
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
            "com.telsaria.studio.ui.sd.layout.model.mw.FtsFieldModel",
            "com.telsaria.studio.ui.sd.layout.model.mw.MenuModel",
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
            "com.telsaria.studio.ui.sd.layout.model.charts.GanttModel"
    );

    /**
     * Static, so the plugin model class names are appended at most once for all mapper instances;
     * later constructors see the extended list and do not ask the PluginManager again.
     */
    private static boolean customComponentsInitialized = false;

    /**
     * Filled from ForComponent.classes(): several component classes can point to one model class,
     * and a component class listed by two models keeps the one registered last.
     */
    private Map<Class, Class> compToModelClasses = new HashMap<>();

    /**
     * Keyed by ForComponent.name(), except IFrameModel, which is keyed by the frame tag;
     * createModel(String) resolves XML element names through this map.
     */
    private Map<String, Class> nameToModelClasses = new HashMap<>();

    private App app;

    /**
     * Plugin names are merged into modelClassNames first, so the loop below registers plugin
     * models in the same way as the built-in ones.
     */
    public ComponentModelMapper(App app) {
        this.app = app;
        addComponentModelsFromPlugins(app);
        for (String className : modelClassNames) {
            Class modelClass;
            try {
                // Built-in model classes resolve through the default loader; plugin classes that
                // it cannot see are retried with the plugin Groovy class loader.
                modelClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                GroovyClassLoader loader = app.getRequiredBean(PluginManager.class).getGroovyClassLoader();
                try {
                    modelClass = loader.loadClass(className);
                } catch (ClassNotFoundException e1) {
                    throw new RuntimeException(e);
                }
            }

            ForComponent annotation = (ForComponent) modelClass.getAnnotation(ForComponent.class);
            if (annotation == null)
                throw new IllegalStateException("Missed " + ForComponent.class.getName() + " annotation for class " + modelClass.getName());
            for (Class compClass : annotation.classes()) {
                compToModelClasses.put(compClass, modelClass);
            }
            String componentName = annotation.name();
            // Uses the same frame tag that getComponentName(Class) returns for IFrame, so the
            // names written for frames map back to IFrameModel.
            if (modelClass == IFrameModel.class)
                componentName = ComponentRules.getFrameTag(false);
            nameToModelClasses.put(componentName, modelClass);
        }
        // Registered after the loop, so UnknownComponent always maps to UnknownComponentModel even
        // if an annotated model lists the same class.
        compToModelClasses.put(UnknownComponent.class, UnknownComponentModel.class);
    }

    /**
     * Synchronized and guarded by the static flag, so concurrent constructors extend the name list
     * only once.
     */
    private static synchronized void addComponentModelsFromPlugins(App app) {
        if (!customComponentsInitialized) {
            List<CustomComponent> components = app.getRequiredBean(PluginManager.class).getComponents(app, "uiComponent");
            List<String> componentsClasses = new ArrayList<>();
            for (CustomComponent component : components) {
                componentsClasses.add(component.getModelClassName());
            }
            List<String> extendedNames = new ArrayList<>(modelClassNames);
            extendedNames.addAll(componentsClasses);
            modelClassNames = extendedNames;
            customComponentsInitialized = true;
        }
    }

    public void setTools(EditorTools tools) {
        this.tools = tools;
    }

    @Nullable
    public ComponentModel getModel(Component component) {
        return getComponentModel(component);
    }

    /**
     * The root model takes its properties from the layout itself, but the layout's children go
     * through getComponentModel without the Modeled filter that fillChildModels applies.
     */
    public RootLayoutModel createModel(ComponentContainer layout) {
        RootLayoutModel model = new RootLayoutModel();
        extractComponentProperties(layout, model);
        for (Component component : layout) {
            ComponentModel componentModel = getComponentModel(component);
            if (componentModel != null) {
                model.getChildComponents().add(componentModel);
                componentModel.setParent(model);
                // Runs after the child is attached and its properties are copied, so the root's
                // expand setting can clear a redundant full size on that child.
                adjustChildModel(layout, model, componentModel);
            }
        }
        return model;
    }

    public ComponentModel createModel(Element element) {
        // A fresh set for each call, passed down through fromXml to the nested models of this one
        // element tree.
        HashSet initialized = new HashSet<>();
        // The element's local name selects the model class; an unrecognised name yields an
        // UnknownComponentModel, not an exception.
        ComponentModel model = createModel(element.getLocalName());
        model.fromXml(element, this, initialized);
        return model;
    }

    @Nullable
    private ComponentModel getComponentModel(Component component) {
        // Placeholders stand for empty cells or slots and get no model, so callers skip null
        // results.
        if (component instanceof LayoutPlaceHolder)
            return null;

        Class modelClass = compToModelClasses.get(component.getClass());
        if (modelClass == null)
            throw new IllegalStateException("Model class for " + component.getClass() + " not found");

        ComponentModel componentModel;
        try {
            // newInstance needs a public no-argument constructor on every registered model class;
            // if it fails, the error is wrapped in a RuntimeException.
            componentModel = (ComponentModel) modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        componentModel.setComponentClass(component.getClass());
        // The id comes from tools, not from the property copy below, which skips
        // ComponentProperties.ID.
        componentModel.setComponentId(tools.getComponentId(component));
        if (component instanceof Identifiable) {
            componentModel.setInternalId(((Identifiable) component).getInternalId());
        }

        extractComponentProperties(component, componentModel);

        if (component instanceof Panel) {
            Component content = ((Panel) component).getContent();
            // An InternalPart content is not modelled itself: its modelled children go straight
            // into the panel's model. Any other content becomes the panel's single child model.
            if (content instanceof InternalPart) {
                if (content instanceof ComponentContainer)
                    fillChildModels((ComponentContainer) content, componentModel);
            } else {
                ComponentModel childModel = getComponentModel(content);
                if (childModel != null) {
                    componentModel.getChildComponents().add(childModel);
                    childModel.setParent(componentModel);
                }
            }

        } else if (component instanceof BlackBox || component instanceof com.vaadin.ui.CustomComponent) {
            // do nothing

        } else if (component instanceof GridLayout) {
            // Checked before the generic ComponentContainer branch so grid children are grouped
            // under row models instead of being listed flat.
            fillGridChildModels((GridLayout) component, (GridLayoutModel) componentModel);

        } else if (component instanceof ComponentContainer) {
            fillChildModels((ComponentContainer) component, componentModel);
        }

        return componentModel;
    }

    /**
     * Builds one GridRowModel per GridRow and places each cell component under the row where its
     * area starts.
     */
    private void fillGridChildModels(GridLayout layout, GridLayoutModel layoutModel) {
        int rowNum = 0;
        for (GridRow row : (List<GridRow>) layout.getGridRows()) {
            // The cast assumes every GridRow maps to GridRowModel in compToModelClasses.
            GridRowModel rowModel = (GridRowModel) getComponentModel(row);
            if (rowModel == null)
                continue;

            // Row numbers follow the order of getGridRows and drive getComponent(colNum, rowNum)
            // below.
            rowModel.setRowNumber(rowNum);
            layoutModel.getChildComponents().add(rowModel);
            rowModel.setParent(layoutModel);

            int cols = layout.getColumns();
            for (int colNum = 0; colNum < cols; colNum++) {
                Component component = layout.getComponent(colNum, rowNum);
                if (component == null) continue;

                Area area = layout.getComponentArea(component);
                // A spanning component is returned for each cell it covers, so it is modelled only
                // at its top-left cell. Example: a component spanning columns 1 to 2 of row 0 has
                // column1 = 1, so it is skipped when colNum is 2.
                if (area.getRow1() == rowNum && area.getColumn1() == colNum) {
                    ComponentModel componentModel = getComponentModel(component);
                    if (componentModel != null) {
                        rowModel.getChildComponents().add(componentModel);
                        componentModel.setParent(rowModel);
                    }
                }
            }

            rowNum++;
        }
    }

    private void fillChildModels(ComponentContainer container, ComponentModel containerModel) {
        for (Iterator<Component> iterator = container.iterator(); iterator.hasNext(); ) {
            Component component = iterator.next();
            // Only components marked Modeled enter the model; other children of the container are
            // left out.
            if (!(component instanceof Modeled)) continue;

            ComponentModel componentModel = getComponentModel(component);
            if (componentModel != null) {
                containerModel.getChildComponents().add(componentModel);
                componentModel.setParent(containerModel);
                adjustChildModel(container, containerModel, componentModel);
            }
        }
    }

    /**
     * Applies only to the child whose id equals the container's EXPAND property; the expanded
     * child already fills the free space along the expanding axis.
     */
    private void adjustChildModel(ComponentContainer container, ComponentModel containerModel, ComponentModel componentModel) {
        String expand = containerModel.getStringProperty(GuiComponentProperties.EXPAND);
        if (expand == null || !expand.equals(componentModel.getId()))
            return;

        // Example: a vertically expanding container with expand set to the id of a child whose
        // height equals SizeValue.SIZE_100 has that child's height set to null in the model; width
        // is left as it is.
        if (container instanceof ExpandingVertically) {
            String height = componentModel.getStringProperty(GuiComponentProperties.HEIGHT);
            if (SizeValue.SIZE_100.getStringValue().equals(height))
                componentModel.setProperty(GuiComponentProperties.HEIGHT, null);
        } else if (container instanceof ExpandingHorizontally) {
            String width = componentModel.getStringProperty(GuiComponentProperties.WIDTH);
            if (SizeValue.SIZE_100.getStringValue().equals(width))
                componentModel.setProperty(GuiComponentProperties.WIDTH, null);
        }
    }

    public void updateComponentFromModel(ComponentModel model, Component component) {
        if (component instanceof Identifiable) {
            ((Identifiable) component).setInternalId(model.getInternalId());
        }

        // First pass with isRoot false: applies every property except those of type
        // REQUIRES_CHILDREN, because the children are not added yet.
        setComponentProperties(model, component, false);

        // Only MODIFIED and INHERITED swap the style name; any other state leaves the style names
        // unchanged.
        switch (model.getInheritanceState()) {
            case MODIFIED:
                ComponentHelper.replaceStyleName(component, "inherited", "modified");
                break;
            case INHERITED:
                ComponentHelper.replaceStyleName(component, "modified", "inherited");
        }

        if (model instanceof GridLayoutModel) {
            ((GridLayout) component).getGridRows().clear();

            for (ComponentModel submodel : model.getChildComponents()) {
                GridRowModel rowModel = (GridRowModel) submodel;
                for (ComponentModel componentModel : rowModel.getChildComponents()) {
                    // Each cell component is built, named and filled recursively before it is
                    // added to the grid, then setComponentLayoutProperties moves it to the cell
                    // its model names.
                    Component subcomponent = createEditableComponent(componentModel.getClassName(), componentModel.getChildComponents().size() > 0);
                    tools.setComponentName(subcomponent, componentModel.getIdOrName());
                    tools.setComponentId(subcomponent, componentModel.getId());
                    updateComponentFromModel(componentModel, subcomponent);
                    ((ComponentContainer) component).addComponent(subcomponent);
                    setComponentLayoutProperties(componentModel, subcomponent);
                }
                // This overload also runs updateComponentFromModel on the row; for a GridRowModel
                // that skips the children, which were already placed in the grid above.
                GridRow row = (GridRow) createEditableComponent(rowModel);
                setComponentProperties(rowModel, row, false);
                tools.setComponentName(row, rowModel.getIdOrName());
                tools.setComponentId(row, rowModel.getId());
                ((GridLayout) component).getGridRows().add(row);
                row.setParent((HasComponents) component);
            }

        } else if (!(model instanceof GridRowModel)) {
            for (ComponentModel subModel : model.getChildComponents()) {
                // hasChild comes from the submodel, which decides how tab sheets and accordions
                // are created in createEditableComponent(String, boolean).
                Component subcomponent = createEditableComponent(subModel.getClassName(), subModel.getChildComponents().size() > 0);
                tools.setComponentName(subcomponent, subModel.getIdOrName());
                tools.setComponentId(subcomponent, subModel.getId());
                updateComponentFromModel(subModel, subcomponent);

                if (component instanceof ScrollBoxPanel) {
                    ((ScrollBoxPanel) component).addComponent(subcomponent);
                } else if (component instanceof Panel && subcomponent instanceof ComponentContainer) {
                    ((Panel) component).setContent(subcomponent);
                } else if (component instanceof ComponentContainer) {
                    ((ComponentContainer) component).addComponent(subcomponent);
                } else if (!(component instanceof GridRow)) {
                    throw new IllegalArgumentException("Cannot add components to a non-container");
                }

                // Called after the child has a parent, because grid positioning reads
                // component.getParent().
                setComponentLayoutProperties(subModel, subcomponent);
            }
        }

        // Second pass with isRoot true: applies only REQUIRES_CHILDREN properties, now that the
        // children exist.
        setComponentProperties(model, component, true);
    }

    /**
     * The root model's class must map to a ComponentContainer; anything else throws
     * IllegalArgumentException.
     */
    public ComponentContainer createEditableLayoutClass(RootLayoutModel model) {
        Component component = createEditableComponent(model.getClassName(), model.getChildComponents().size() > 0);
        if (component instanceof ComponentContainer)
            return (ComponentContainer) component;
        else
            throw new IllegalArgumentException("Invalid top-level layout class (not a ComponentContainer)");
    }

    public Component createEditableComponent(ComponentModel componentModel) {
        return createEditableComponent(componentModel, componentModel.getComponentClass());
    }

    /**
     * Any failure is rethrown as a RuntimeException, so no partly updated component is returned.
     */
    public Component createEditableComponent(ComponentModel componentModel, Class<?> componentClass) {
        String className = componentClass.getName();
        boolean hasChild = componentModel.getChildComponents().size() > 0;

        Component component = null;
        try {
            component = createEditableComponent(className, hasChild);
            updateComponentFromModel(componentModel, component);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return component;
    }

    public void setComponentProperties(ComponentModel model, Component component, boolean isRoot) {
        for (ComponentProperty property : model.getProperties().keySet()) {
            // With isRoot false, REQUIRES_CHILDREN properties are skipped; with isRoot true, every
            // other property is skipped, so the two calls in updateComponentFromModel split the
            // property set between them.
            if ((!isRoot && property.getType().equals(Type.REQUIRES_CHILDREN))
                    || (isRoot && !property.getType().equals(Type.REQUIRES_CHILDREN))) {
                continue;
            }
            if (property.isValid(component)
                    || (component.getParent() == null && property == GuiComponentProperties.ALIGNMENT)) {
                PropertyValue val = model.getProperty(property);
                // A property whose model value is null is not written to the component.
                if (val != null) {
                    property.setValue(component, val.getValue());
                    // Inheritable components record the inheritance state for each property key as
                    // the value is applied.
                    if (component instanceof Inheritable) {
                        ((Inheritable) component).getInheritanceMap().put(property.getProperty(), val.getState());
                    }
                }
            }
        }

        if (component instanceof Identifiable) {
            String id = ((Identifiable) component).getComponentId();
            // A non-blank component id overrides the name and id the caller set through tools, so
            // both become that id.
            if (StringUtils.isNotBlank(id)) {
                tools.setComponentId(component, id);
                tools.setComponentName(component, id);
            }
        }
    }

    private void setComponentLayoutProperties(ComponentModel componentModel, Component component) {
        String col = componentModel.getStringProperty(GuiComponentProperties.GRID_COLUMN);
        String row = componentModel.getStringProperty(GuiComponentProperties.GRID_ROW);
        // Grid placement runs only when both GRID_COLUMN and GRID_ROW are present; the parent must
        // then be a GridLayout, and the values must be integer strings, or parseInt throws
        // NumberFormatException.
        if (col != null && row != null) {
            GridLayout layout = ((GridLayout) component.getParent());
            // Removed first so the component can be added again at the computed area.
            layout.removeComponent(component);
            int colNum = Integer.parseInt(col);
            int rowNum = Integer.parseInt(row);

            // Moves right from the stored column to the first cell that holds a LayoutPlaceHolder,
            // then down from the stored row at that column. Example: stored column 1, row 0, where
            // cell (1,0) holds a component and (2,0) a placeholder, gives column 2 and row 0.
            while (colNum < layout.getColumns()) {
                if (layout.getComponent(colNum, rowNum) instanceof LayoutPlaceHolder)
                    break;
                colNum++;
            }

            while (rowNum < layout.getRows()) {
                if (layout.getComponent(colNum, rowNum) instanceof LayoutPlaceHolder)
                    break;
                rowNum++;
            }

            String colspan = componentModel.getStringProperty(GuiComponentProperties.GRID_COLSPAN);
            String rowspan = componentModel.getStringProperty(GuiComponentProperties.GRID_ROWSPAN);

            // The end cell is start plus span minus one. Example: column 2 with colspan "2" gives
            // the area columns 2 to 3; with no span the area is one cell.
            layout.addComponent(component, colNum, rowNum,
                    colspan == null ? colNum : colNum + (Integer.valueOf(colspan) - 1),
                    rowspan == null ? rowNum : rowNum + (Integer.valueOf(rowspan) - 1));
        }

        for (ComponentProperty property : componentModel.getProperties().keySet()) {
            if (property.getType() == Type.LAYOUT && property.isValid(component)) {
                // The four grid position properties are handled by the placement above, so only
                // the other LAYOUT properties are set from their string values.
                if (!GuiComponentProperties.GRID_COLUMN.equals(property)
                        && !GuiComponentProperties.GRID_ROW.equals(property)
                        && !GuiComponentProperties.GRID_COLSPAN.equals(property)
                        && !GuiComponentProperties.GRID_ROWSPAN.equals(property)) {
                    property.setValue(component, componentModel.getStringProperty(property));
                }
            }
        }
    }

    private void extractComponentProperties(Component component, ComponentModel componentModel) {
        for (ComponentProperty property : ComponentProperties.getProperties()) {
            // ID is skipped; getComponentModel takes the id from tools instead.
            if (ComponentProperties.ID.equals(property))
                continue;

            if (property.isValid(component)) {
                //noinspection unchecked
                property.setInModel(componentModel, property.getValue(component));
            }
        }
    }

    /**
     * The listed Vaadin class names map to editable subclasses; any other name is created through
     * ComponentInitializer with the plugin Groovy class loader, so plugin component classes can be
     * found.
     */
    private Component createEditableComponent(String className, boolean hasChild) {
        Component component;
        if (HORIZONTALLAYOUT_CLASS_NAME.equals(className)) {
            component = ComponentInitializer.initializeComponent(EditableHorizontalLayout.class);
        } else if (VERTICALLAYOUT_CLASS_NAME.equals(className)) {
            component = ComponentInitializer.initializeComponent(EditableVerticalLayout.class);
        } else if (GRIDLAYOUT_CLASS_NAME.equals(className)) {
            component = ComponentInitializer.initializeComponent(EditableGridLayout.class);
        } else if (HORIZONTALSPLITPANEL_CLASS_NAME.equals(className)) {
            component = ComponentInitializer.initializeComponent(EditableHorizontalSplitPanel.class);
        } else if (VERTICALSPLITPANEL_CLASS_NAME.equals(className)) {
            component = ComponentInitializer.initializeComponent(EditableVerticalSplitPanel.class);
        } else if (TABSHEET_CLASS_NAME.equals(className)) {
            component = new EditableTabSheet();
            // A model with children gets a plain new instance and its children come from the
            // model; only a childless one gets the instance built by ComponentInitializer.
            if (!hasChild)
                component = ComponentInitializer.initializeComponent(EditableTabSheet.class);
        } else if (ACCORDION_CLASS_NAME.equals(className)) {
            component = new EditableAccordion();
            if (!hasChild)
                component = ComponentInitializer.initializeComponent(EditableAccordion.class);
        } else if (EMBEDDED_CLASS_NAME.equals(className)) {
            component = ComponentInitializer.initializeComponent(EditableEmbedded.class);
        } else {
            component = ComponentInitializer.createComponent(className, app.getRequiredBean(PluginManager.class).getGroovyClassLoader());
        }
        return component;
    }

    /**
     * Keeps only the text after the last dot, which matters for GenericAddon class names. Example:
     * a.b.Chart gives Chart, and a name with no dot is returned unchanged.
     */
    public static String getComponentSimpleName(Component component) {
        String name = getComponentName(component);
        int i = name.lastIndexOf('.');
        return i < 0 ? name : name.substring(i + 1);
    }

    public static String getComponentName(Component component) {
        Class<?> componentClass = component.getClass();
        // A placeholder is named after the instance it wraps, not after itself.
        if (component instanceof EmptyContainerPlaceHolder) {
            componentClass = ((EmptyContainerPlaceHolder) component).getInstance().getClass();
        }
        // Checked on the component itself, so an addon reports its own addon class name.
        if (component instanceof GenericAddon) {
            return ((GenericAddon) component).getAddonClassName();
        }

        return getComponentName(componentClass);
    }

    public static String getComponentName(Class<?> componentClass) {
        DisplayName annotation = componentClass.getAnnotation(DisplayName.class);
        // Without a DisplayName annotation the simple class name is used; IFrame is named by the
        // frame tag only when it carries the annotation.
        if (annotation == null)
            return componentClass.getSimpleName();
        else if (componentClass == IFrame.class)
            return ComponentRules.getFrameTag(false);
        return ((DisplayName) annotation).value();
    }

    /**
     * Uses standard Java serialization, so the whole model graph must be Serializable; on an
     * IOException the stack trace is printed and null is returned.
     */
    public static byte[] serializeModel(ComponentModel model) {
        byte[] result = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(model);
            out.close();
            result = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null if reading fails or a class cannot be found; bytes that decode to an object
     * other than a ComponentModel throw ClassCastException from the cast.
     */
    public static ComponentModel unserializeModel(byte[] arr) {
        ComponentModel model = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(arr);
            ObjectInputStream in = new ObjectInputStream(bis);
            model = (ComponentModel) in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return model;
    }

    @Override
    public ComponentModel createModel(String className) {
        // Names missing from nameToModelClasses are logged and mapped to UnknownComponentModel, so
        // callers always get a model.
        Class modelClass = nameToModelClasses.get(className);
        if (modelClass == null) {
            log.info("Model class for " + className + " not found");
            modelClass = UnknownComponentModel.class;
        }

        try {
            return (ComponentModel) modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
