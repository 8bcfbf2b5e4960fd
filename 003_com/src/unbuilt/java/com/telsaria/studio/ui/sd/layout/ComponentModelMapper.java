/*
 * Converts between live Vaadin editor components and the ComponentModel tree used by the screen
 * designer, and builds editable components back from models. The constructor registers model
 * classes from a built-in list plus plugin-provided names. Each is keyed both by component class,
 * for reading components, and by tag name, for parsing XML. Reading walks a component tree
 * recursively, copying properties into new models and linking parents. Writing creates each child
 * component, recurses into it, then attaches it and applies its layout properties. setTools must
 * be called before any mapping, because tools is dereferenced while reading and writing models.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.CaptionProvider;
import com.telsaria.studio.backend.DatasourceService;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.container2.FrameTagNames;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Each instance holds its own lookup maps, while the list of model class names is static and
 * shared by every instance.
 */
public class ComponentModelMapper implements ComponentModelFactory {

    /**
     * Used only to report tag names that have no registered model class.
     */
    private Logger log = LoggerFactory.getLogger(getClass());

    private App app;
    /**
     * Passed to each CaptionProvider built for a new component; null until setScreen is called.
     */
    private Screen screen;

    /**
     * Supplies and records component ids and names; getComponentModel and the property setters
     * dereference it, so it must be set through setTools first.
     */
    EditorTools tools;

    /**
     * Fully qualified model class names loaded by the constructor; each class must carry a
     * ForComponent annotation or construction fails. The list is replaced rather than appended to
     * when plugin names are merged, since Arrays.asList returns a fixed-size list.
     */
    @SuppressWarnings("unchecked")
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
     * Guards the one-time merge of plugin model names into the static list; once set, later
     * mappers reuse the merged list without asking the plugin registry again.
     */
    private static boolean customComponentsInitialized = false;

    /**
     * Component class to model class, used when reading live components; a component class listed
     * by several models ends up mapped to the last one loaded.
     */
    private Map<Class, Class> compToModelClasses = new HashMap<>();
    /**
     * Tag name from ForComponent to model class, used by createModel(String) when parsing XML.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Class> nameToModelClasses = new HashMap<>();

    /**
     * Each name is resolved first through this class's own loader and, failing that, through the
     * plugin registry's Groovy class loader, so plugin-contributed models load too.
     */
    public ComponentModelMapper(App app) {
        this.app = app;
        // Runs before the loop so plugin model names are already in modelClassNames when it is
        // iterated.
        addComponentModelsFromPlugins(app);
        for (String className : modelClassNames) {
            Class modelClass;
            try {
                modelClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                GroovyClassLoader classLoader = app.get(PluginRegistry.class).getClassLoader();
                try {
                    modelClass = classLoader.loadClass(className);
                } catch (ClassNotFoundException e1) {
                    throw new RuntimeException(e);
                }
            }
            ForComponent annotation = (ForComponent) modelClass.getAnnotation(ForComponent.class);
            if (annotation == null)
                throw new IllegalStateException(
                        "Missed " + ForComponent.class.getName() + " annotation for class " + modelClass.getName()
                );
            // One model class can serve several component classes, so each listed class gets its
            // own map entry.
            for (Class compClass : annotation.classes())
                compToModelClasses.put(compClass, modelClass);

            String name = annotation.name();
            if (modelClass == IFrameModel.class) {
                // The IFrame tag name is resolved at runtime
                name = FrameTagNames.getFrameTag(false);
            }
            nameToModelClasses.put(name, modelClass);
        }
        // Registered after the loop so UnknownComponent always maps to UnknownComponentModel,
        // overriding any annotation entry for that class.
        compToModelClasses.put(UnknownComponent.class, UnknownComponentModel.class);
    }

    /**
     * Static and synchronized because it rewrites the shared static list. Only the first call
     * reads the plugin registry; later calls, even with another App, leave the list unchanged.
     */
    private static synchronized void addComponentModelsFromPlugins(App app) {
        if (!customComponentsInitialized) {
            PluginRegistry pluginRegistry = app.get(PluginRegistry.class);
            List<CustomComponent> components = pluginRegistry.getComponents(app, "uiComponent");
            List<String> customComponentNames = new ArrayList<>();
            for (CustomComponent component : components)
                customComponentNames.add(component.getModelClassName());
            // Copied into a growable list, keeping built-in names ahead of plugin names.
            List<String> extendedModelClassNames = new ArrayList<>(modelClassNames);
            extendedModelClassNames.addAll(customComponentNames);
            modelClassNames = extendedModelClassNames;

            customComponentsInitialized = true;
        }
    }

    /**
     * Must be called before getComponentModel or any update pass, since both dereference tools.
     */
    public void setTools(EditorTools tools) {
        this.tools = tools;
    }

    /**
     * Returns null when the component is a LayoutPlaceHolder; an unregistered component class
     * raises IllegalStateException instead.
     */
    @Nullable
    public ComponentModel getModel(Component component) {
        return getComponentModel(component);
    }

    /**
     * Builds the root model from a top-level container. Unlike fillChildModels, every direct child
     * goes to getComponentModel without the Modeled check, so each child's class must be
     * registered; placeholders are dropped as null results.
     */
    public RootLayoutModel createModel(ComponentContainer root) {
        RootLayoutModel model = new RootLayoutModel();
        extractComponentProperties(root, model);

        for (Component component : root) {
            ComponentModel componentModel = getComponentModel(component);
            if (componentModel != null) {
                model.getChildComponents().add(componentModel);
                componentModel.setParent(model);
                // Called after the child's properties were extracted and its parent set, so a
                // redundant full size on the expanded child can be cleared.
                adjustChildModel(root, model, componentModel);
            }
        }
        return model;
    }

    /**
     * Parses one XML element: the tag's local name picks the model class, falling back to
     * UnknownComponentModel, and fromXml fills it in, given an empty skip set.
     */
    public ComponentModel createModel(Element element) {
        Set<ComponentProperty> skipProperties = new HashSet<>();
        ComponentModel model = createModel(element.getLocalName());
        model.fromXml(element, this, skipProperties);
        return model;
    }

    /**
     * Recursively builds the model for one component and its subtree. Every model gets the
     * component class, the id from tools and, for Identifiable components, the internal id, before
     * properties are copied and children are walked.
     */
    @Nullable
    private ComponentModel getComponentModel(Component component) {
        if (component instanceof LayoutPlaceHolder) {
            return null;
        }
        Class modelClass = compToModelClasses.get(component.getClass());
        if (modelClass == null) {
            throw new IllegalStateException("Model class for " + component.getClass() + " not found");
        }
        ComponentModel model;
        try {
            // Model classes need an accessible no-argument constructor; reflection failures are
            // rethrown unchecked.
            model = (ComponentModel) modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        model.setComponentClass(component.getClass());
        model.setComponentId(tools.getComponentId(component));

        if (component instanceof Identifiable)
            model.setInternalId(((Identifiable) component).getInternalId());

        extractComponentProperties(component, model);

        // A panel whose content is an InternalPart acts as a wrapper: the content's children
        // become the panel model's children directly. Otherwise the content itself becomes the
        // panel's single child model.
        if (component instanceof Panel) {
            Component content = ((Panel) component).getContent();
            if (!(content instanceof InternalPart)) {
                ComponentModel childModel = getComponentModel(content);
                if (childModel != null) {
                    model.getChildComponents().add(childModel);
                    childModel.setParent(model);
                }
            } else {
                if (content instanceof ComponentContainer)
                    fillChildModels((ComponentContainer) content, model);
            }
        } else if (!(component instanceof BlackBox) && !(component instanceof com.vaadin.ui.CustomComponent)) {
            // BlackBox components and Vaadin CustomComponents are not descended into, so their
            // inner parts never appear in the model tree. A PopupButton contributes its popup
            // component, if any, as its only child.
            if (component instanceof PopupButton) {
                Component popupComponent = ((PopupButton) component).getPopupComponent();
                if (popupComponent != null) {
                    ComponentModel childModel = getComponentModel(popupComponent);
                    if (childModel != null) {
                        model.getChildComponents().add(childModel);
                        childModel.setParent(model);
                    }
                }
            } else if (component instanceof GridLayout) {
                // Checked before the generic container branch so grid children are grouped under
                // row models instead of being listed flat.
                fillGridChildModels((GridLayout) component, (GridLayoutModel) model);
            } else if (component instanceof ComponentContainer) {
                fillChildModels((ComponentContainer) component, model);
            }
        }

        return model;
    }

    /**
     * Gives each GridRow a model numbered by its position and nests under it every grid cell whose
     * top-left corner lies in that row, scanning the columns left to right.
     */
    private void fillGridChildModels(GridLayout component, GridLayoutModel model) {
        List<GridRow> rows = component.getGridRows();
        int rowNum = 0;
        for (GridRow row : rows) {
            GridRowModel rowModel = (GridRowModel) getComponentModel(row);
            if (rowModel == null)
                continue;

            rowModel.setRowNumber(rowNum);

            model.getChildComponents().add(rowModel);
            rowModel.setParent(model);

            int columns = component.getColumns();
            for (int col = 0; col < columns; col++) {
                Component childComponent = component.getComponent(col, rowNum);
                if (childComponent != null) {
                    Area area = component.getComponentArea(childComponent);
                    // A spanning component is returned for every cell it covers, so only its first
                    // cell counts: a component spanning columns 1 to 2 of row 0 is found at (1,0)
                    // and (2,0) but added only at (1,0), where column1 is 1.
                    if (area.getRow1() == rowNum && area.getColumn1() == col) {
                        ComponentModel childModel = getComponentModel(childComponent);
                        if (childModel != null) {
                            rowModel.getChildComponents().add(childModel);
                            childModel.setParent(rowModel);
                        }
                    }
                }
            }
            rowNum++;
        }
    }

    /**
     * Adds a model for each Modeled child of the container in iteration order, linking parents and
     * applying the expand adjustment. Children that are not Modeled are skipped before
     * getComponentModel, so they never raise the missing-model error.
     */
    private void fillChildModels(ComponentContainer parentComponent, ComponentModel model) {
        for (Component component : parentComponent) {
            // Skip components that have no model
            if (!(component instanceof Modeled))
                continue;

            ComponentModel childModel = getComponentModel(component);
            if (childModel != null) {
                model.getChildComponents().add(childModel);
                childModel.setParent(model);
                adjustChildModel(parentComponent, model, childModel);
            }
        }
    }

    /**
     * If the parent's expand property names this child, drops the child's height under a
     * vertically expanding parent, or its width under a horizontally expanding one, but only when
     * it equals SizeValue.SIZE_100. For example, a vertically expanding parent with expand "table"
     * and a full-height child "table" leaves that child with no height; any other height is kept.
     */
    private void adjustChildModel(ComponentContainer parentComponent, ComponentModel parentModel, ComponentModel childModel) {
        String expand = parentModel.getStringProperty(GuiComponentProperties.EXPAND);
        if (expand != null && expand.equals(childModel.getId())) {
            // Clear a 100% width or height of the expanded component
            if (parentComponent instanceof Container.ExpandingVertically) {
                String height = childModel.getStringProperty(GuiComponentProperties.HEIGHT);
                if (SizeValue.SIZE_100.getStringValue().equals(height)) {
                    childModel.setProperty(GuiComponentProperties.HEIGHT, null);
                }
            } else if (parentComponent instanceof Container.ExpandingHorizontally) {
                String width = childModel.getStringProperty(GuiComponentProperties.WIDTH);
                if (SizeValue.SIZE_100.getStringValue().equals(width)) {
                    childModel.setProperty(GuiComponentProperties.WIDTH, null);
                }
            }
        }
    }

    /**
     * Pushes a model onto an existing component and builds its children from the child models.
     * Properties go in two passes: ordinary ones before any child exists, REQUIRES_CHILDREN ones
     * at the end once every child is attached. Children are created fresh and added; only grid
     * rows are cleared first.
     */
    public void updateComponentFromModel(ComponentModel model, Component component) {
        if (component instanceof Identifiable)
            ((Identifiable) component).setInternalId(model.getInternalId());
        setComponentProperties(model, component, false);

        // Swaps the inherited and modified style names to match the model's inheritance state;
        // other states leave the styles unchanged.
        switch (model.getInheritanceState()) {
            case MODIFIED:
                ComponentHelper.replaceStyleName(component, "inherited", "modified");
                break;
            case PARENT:
                ComponentHelper.replaceStyleName(component, "modified", "inherited");
                break;
            default:
                break;
        }

        // Rows are rebuilt from scratch: the cells of every row model are added straight to the
        // grid, then a GridRow component is created for the row and appended to the grid's row
        // list with the grid as its parent.
        if (model instanceof GridLayoutModel) {
            ((GridLayout) component).getGridRows().clear();

            for (ComponentModel childModel : model.getChildComponents()) {
                GridRowModel rowModel = (GridRowModel) childModel;
                for (ComponentModel innerChildModel : rowModel.getChildComponents()) {
                    Component innerChild = createEditableComponent(innerChildModel.getClassName());
                    tools.setComponentName(innerChild, innerChildModel.getIdOrName());
                    tools.setComponentId(innerChild, innerChildModel.getId());
                    updateComponentFromModel(innerChildModel, innerChild);
                    ((ComponentContainer) component).addComponent(innerChild);
                    // Runs after addComponent because setComponentLayoutProperties reads the
                    // child's parent as the GridLayout that places it by row and column.
                    setComponentLayoutProperties(innerChildModel, innerChild);
                }

                // This overload calls updateComponentFromModel on the row, which skips children in
                // the GridRowModel branch, so the cells are not added twice.
                GridRow row = (GridRow) createEditableComponent(rowModel);
                setComponentProperties(rowModel, row, false);
                tools.setComponentName(row, rowModel.getIdOrName());
                tools.setComponentId(row, rowModel.getId());

                ((GridLayout) component).getGridRows().add(row);
                row.setParent((HasComponents) component);
            }
        } else if (model instanceof GridRowModel) {
            // ignore, GridRow elements are processed along with GridLayout
        } else {
            // Each child is fully built, including its own children, before it is attached to this
            // component.
            for (ComponentModel childModel : model.getChildComponents()) {
                Component child = createEditableComponent(childModel.getClassName());
                tools.setComponentName(child, childModel.getIdOrName());
                tools.setComponentId(child, childModel.getId());
                updateComponentFromModel(childModel, child);
                // ScrollBoxPanel is checked first so it receives each child through addComponent;
                // a plain Panel takes a container child as its content through setContent, which
                // replaces any earlier content.
                if (component instanceof ScrollBoxPanel)
                    ((ScrollBoxPanel) component).addComponent(child);
                else if (component instanceof Panel && child instanceof ComponentContainer)
                    ((Panel) component).setContent(child);
                else if (component instanceof ComponentContainer)
                    ((ComponentContainer) component).addComponent(child);
                else if (component instanceof GridRow) {
                    // GridRow cells are added to the GridLayout itself
                } else
                    throw new IllegalArgumentException("Cannot add components to a non-container");
                // Applied only after attachment, since grid placement needs the parent.
                setComponentLayoutProperties(childModel, child);
            }
        }
        // Second pass: only REQUIRES_CHILDREN properties, now that all children exist.
        setComponentProperties(model, component, true);
    }

    /**
     * Creates only the empty top-level container from the root model's class name; no children are
     * added here.
     */
    public ComponentContainer createEditableLayoutClass(RootLayoutModel model) {
        Component component = createEditableComponent(model.getClassName());
        if (component instanceof ComponentContainer)
            return (ComponentContainer) component;
        else
            throw new IllegalArgumentException("Invalid top-level layout class (not a ComponentContainer)");
    }

    /**
     * Uses the component class recorded on the model, as set by getComponentModel when the model
     * was read from a component.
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
     * With invokeNow false only properties not of type REQUIRES_CHILDREN are set; with true, only
     * those. Either call also re-registers a non-blank Identifiable component id with tools, as
     * both id and name.
     */
    public void setComponentProperties(ComponentModel model, Component component, boolean invokeNow) {
        List<ComponentProperty> properties = new ArrayList<>(model.getProperties().keySet());

        // Sorting a copy of the keys leaves the model's own map untouched; only these three model
        // types are reordered, and the others follow the map's iteration order.
        if (model instanceof TableModel || model instanceof FieldGroupModel || model instanceof DataGridModel) {
            properties.sort((p1, p2) -> {
                // datasource is applied before the other properties
                if(p1.getProperty().equals("datasource")){
                    return -1;
                }
                if(p2.getProperty().equals("datasource")){
                    return 1;
                }
                return p1.compareTo(p2);
            });
        }

        for (ComponentProperty property : properties) {
            if ((!invokeNow && property.getType().equals(ComponentProperty.Type.REQUIRES_CHILDREN))
                    || (invokeNow && !property.getType().equals(ComponentProperty.Type.REQUIRES_CHILDREN))) {
                continue;
            }
            // Alignment is also applied to a component that has no parent yet, even when it is not
            // valid for it. A property whose value in the model is null is skipped rather than
            // set.
            if (property.isValid(component)
                    || component.getParent() == null && property == GuiComponentProperties.ALIGNMENT) {
                PropertyValue propertyValue = model.getProperty(property);
                if (propertyValue != null) {
                    property.setValue(component, propertyValue.getValue());
                    if (component instanceof Inheritable) {
                        //noinspection unchecked
                        ((Inheritable) component).getInheritanceMap().put(property.getProperty(), propertyValue.getState());
                    }
                }
            }
        }
        if (component instanceof Identifiable) {
            String componentId = ((Identifiable) component).getComponentId();
            if (StringUtils.isNotBlank(componentId)) {
                tools.setComponentId(component, componentId);
                tools.setComponentName(component, componentId);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setComponentLayoutProperties(ComponentModel childModel, Component childComponent) {
        String column = childModel.getStringProperty(GuiComponentProperties.GRID_COLUMN);
        String row = childModel.getStringProperty(GuiComponentProperties.GRID_ROW);
        if (column != null && row != null) {
            GridLayout grid = (GridLayout) childComponent.getParent();
            // The caller has already added the child; removing it first lets it be re-added at its
            // model position with its spans.
            grid.removeComponent(childComponent);

            // The requested cell may hold something other than a placeholder, so the search moves
            // right along the row, then down the resulting column, until it finds a
            // LayoutPlaceHolder. Example: column "0", row "1", with (0,1) occupied and (1,1) a
            // placeholder, gives col 1, and the downward scan stops at once, keeping r at 1.
            int col = Integer.parseInt(column);
            int r = Integer.parseInt(row);

            // Move on to the first placeholder cell
            while (col < grid.getColumns()) {
                Component c = grid.getComponent(col, r);
                if (!(c instanceof LayoutPlaceHolder))
                    col++;
                else
                    break;
            }
            while (r < grid.getRows()) {
                Component c = grid.getComponent(col, r);
                if (!(c instanceof LayoutPlaceHolder))
                    r++;
                else
                    break;
            }

            String colspan = childModel.getStringProperty(GuiComponentProperties.GRID_COLSPAN);
            String rowspan = childModel.getStringProperty(GuiComponentProperties.GRID_ROWSPAN);

            // Spans become inclusive end coordinates: colspan 2 at col 1 ends at column 1 + 2 - 1
            // = 2; with no span the cell ends where it starts.
            grid.addComponent(childComponent,
                    col, r,
                    colspan == null ?
                            col : col + (Integer.valueOf(colspan) - 1),
                    rowspan == null ?
                            r : r + (Integer.valueOf(rowspan) - 1)
            );
        }

        // Set other layout properties
        for (ComponentProperty property : childModel.getProperties().keySet()) {
            // Grid coordinates and spans were used for placement above, so they are excluded here
            // and not set again as plain values.
            if (property.getType() == ComponentProperty.Type.LAYOUT
                    && property.isValid(childComponent)
                    && !GuiComponentProperties.GRID_COLUMN.equals(property)
                    && !GuiComponentProperties.GRID_ROW.equals(property)
                    && !GuiComponentProperties.GRID_COLSPAN.equals(property)
                    && !GuiComponentProperties.GRID_ROWSPAN.equals(property)) {
                property.setValue(childComponent, childModel.getStringProperty(property));
            }
        }
    }

    /**
     * Copies into the model every registered property that is valid for the component, reading its
     * current value. ID is left out; getComponentModel sets the id from tools instead.
     */
    private void extractComponentProperties(Component component, ComponentModel model) {
        for (ComponentProperty property : ComponentProperties.getProperties()) {
            if (!ComponentProperties.ID.equals(property) && property.isValid(component)) {
                //noinspection unchecked
                property.setInModel(model, property.getValue(component));
            }
        }
    }

    /**
     * Builds a new CaptionProvider on every call from the datasource service and the current
     * screen, and lets ComponentInitializer instantiate the class through the plugin class loader
     * so plugin components resolve.
     */
    private Component createEditableComponent(String className) {
        PluginRegistry pluginRegistry = app.get(PluginRegistry.class);
        DatasourceService ds = app.get(DatasourceService.class);
        CaptionProvider captionProvider = new CaptionProvider(ds, screen);

        return ComponentInitializer.createComponent(className, pluginRegistry.getClassLoader(), captionProvider);
    }

    /**
     * Drops everything up to the last dot, so a qualified name such as a.b.Foo becomes Foo; a name
     * without a dot is returned unchanged.
     */
    public static String getComponentSimpleName(Component component) {
        String name = getComponentName(component);
        int index = name.lastIndexOf('.');
        return index < 0 ? name : name.substring(index + 1);
    }

    public static String getComponentSimpleName(Class<?> componentClass) {
        String name = getComponentName(componentClass);
        int index = name.lastIndexOf('.');
        return index < 0 ? name : name.substring(index + 1);
    }

    /**
     * A placeholder for an empty container is named after the instance it wraps. A GenericAddon is
     * named by its addon class name, which is returned as is and takes precedence because it is
     * checked last.
     */
    public static String getComponentName(Component component) {
        Class<?> componentClass = component.getClass();
        if (component instanceof EmptyContainerPlaceHolder)
            componentClass = ((EmptyContainerPlaceHolder) component).getInstance().getClass();
        if (component instanceof GenericAddon)
            return ((GenericAddon) component).getAddonClassName();

        return getComponentName(componentClass);
    }

    /**
     * Uses the DisplayName value when present and the simple class name otherwise. An annotated
     * IFrame class gets the runtime frame tag instead, matching the name registered for
     * IFrameModel in the constructor.
     */
    public static String getComponentName(Class<?> componentClass) {
        String name;

        DisplayName annotation = componentClass.getAnnotation(DisplayName.class);
        if (annotation == null)
            name = componentClass.getSimpleName();
        else if (componentClass == IFrame.class) {
            // The IFrame tag name is resolved at runtime
            name = FrameTagNames.getFrameTag(false);
        } else {
            name = annotation.value();
        }
        return name;
    }

    /**
     * Writes the model with standard Java serialization into a byte array. Returns null if writing
     * fails; the stack trace is printed and not rethrown.
     */
    public static byte[] serializeModel(ComponentModel model) {
        byte[] serializedData = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutput objectOutput = new ObjectOutputStream(byteArrayOutputStream);
            objectOutput.writeObject(model);
            objectOutput.close();
            serializedData = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return serializedData;
    }

    /**
     * Reverse of serializeModel. Returns null if the bytes cannot be read or a class they name
     * cannot be loaded; a null array throws from the ByteArrayInputStream constructor.
     */
    public static ComponentModel unserializeModel(byte[] data) {
        ComponentModel componentModel = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            componentModel = (ComponentModel) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return componentModel;
    }

    @Override
    public ComponentModel createModel(String name) {
        @SuppressWarnings("unchecked")
        Class<? extends ComponentModel> modelClass = nameToModelClasses.get(name);
        if (modelClass == null) {
            log.info("Model class for " + name + " not found");
            modelClass = UnknownComponentModel.class;
        }

        try {
            return modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public @Nullable Project getProject() {
        return app.find(Project.class);
    }

    /**
     * Read each time createEditableComponent(String) builds a CaptionProvider, so it affects only
     * components created after the call.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
