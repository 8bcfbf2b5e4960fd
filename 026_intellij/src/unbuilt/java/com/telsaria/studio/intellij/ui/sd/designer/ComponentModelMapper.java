/*
 * Converts between three forms of a screen design: the live tree of editable Vaadin components on
 * the designer canvas, a tree of ComponentModel objects, and XML tags. getModel and
 * createModel(ComponentContainer) walk the components depth-first, create one model per component,
 * copy its properties and link parent and child models. createEditableComponent and
 * updateComponentFromModel go the other way, building components from a model and applying its
 * properties in two passes around child creation. createModel(XmlTag) picks a model class from the
 * tag name, from Studio component metadata or from an unknown fallback. The lookup tables filled
 * in the constructor, the per-project component hierarchy that stores ids, and the Screen given to
 * setScreen are shared by these paths, and setScreen must run before components are created from
 * class names.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.sd.designer.meta.CanvasBehaviour;
import com.telsaria.studio.intellij.ui.sd.designer.meta.ContainerType;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentSearch;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentsHelper;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.ActionModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.StudioBoxComponentModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.StudioClassBasedModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.StudioCollectionItemModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.StudioCollectionModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.StudioComponentModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.StudioElementModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.StudioElementsGroupModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.StudioFacetModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.StudioFieldComponentModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.StudioFlowContainerModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.StudioHorizontalContainerModel;
import com.telsaria.studio.intellij.ui.sd.designer.meta.model.StudioVerticalContainerModel;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.ComponentModelMapperUi;
import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.IdNotSupported;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.Modeled;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentRoot;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.UnknownNoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioBoxComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioCollection;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioCollectionItem;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElement;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElementsGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioFacet;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioFieldComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioFlowContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioHorizontalContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioVerticalContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.layouts.EditableGridLayout;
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
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.util.UiHelper;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.GridLayout.Area;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ComponentModelMapper implements ComponentModelFactory {

    private static Logger log = Logger.getInstance(ComponentModelMapper.class);

    private final Project project;
    /**
     * Per-project services fetched once in the constructor; componentSearch finds Studio metadata
     * classes for XML tags in createStudioComponentModel, and studioComponents initializes actions
     * in updateComponentFromModel.
     */
    private StudioComponentSearch componentSearch;
    private StudioComponents studioComponents;

    /**
     * Fully qualified names of the model classes that the constructor loads reflectively; each
     * must carry a ForComponent annotation or construction fails. Order matters only when two
     * classes declare the same component class or tag name, because the later entry then
     * overwrites the earlier one in both maps.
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
            "com.telsaria.studio.ui.sd.layout.model.ResizableTextAreaModel",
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
            //MAIN WINDOW
            "com.telsaria.studio.ui.sd.layout.model.mw.FtsFieldModel",
            "com.telsaria.studio.ui.sd.layout.model.mw.MenuModel",
            "com.telsaria.studio.ui.sd.layout.model.mw.SideMenuModel",
            "com.telsaria.studio.ui.sd.layout.model.mw.UserIndicatorModel",
            "com.telsaria.studio.ui.sd.layout.model.mw.TimeZoneIndicatorModel",
            "com.telsaria.studio.ui.sd.layout.model.mw.LogoutButtonModel",
            "com.telsaria.studio.ui.sd.layout.model.mw.UserActionsButtonModel",
            "com.telsaria.studio.ui.sd.layout.model.mw.NewWindowButtonModel",
            "com.telsaria.studio.ui.sd.layout.model.mw.FoldersPaneModel",
            "com.telsaria.studio.ui.sd.layout.model.mw.InitialLayoutModel",
            "com.telsaria.studio.ui.sd.layout.model.mw.WorkAreaModel",
            //CHARTS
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
////////////////////JS/////////////////////////////
            "com.telsaria.studio.ui.sd.layout.model.JsComponentModel",

            "com.telsaria.studio.ui.sd.layout.model.TableColumnModel",
            "com.telsaria.studio.ui.sd.layout.model.TableColumnsModel",
            "com.telsaria.studio.ui.sd.layout.model.TableGroupModel",

            "com.telsaria.studio.intellij.ui.sd.designer.meta.model.ActionModel",
/////////////////FRAGMENT PROPERTIES////////////////
            "com.telsaria.studio.ui.sd.layout.model.FragmentPropertiesModel",
            "com.telsaria.studio.ui.sd.layout.model.FragmentPropertyModel"
    );

    private static boolean customComponentsInitialized = false;
    /**
     * Maps an exact runtime component class to its model class for getComponentModel; the lookup
     * uses getClass(), so a subclass of a registered component needs its own entry.
     */
    private Map<Class, Class> compToModelClasses = new HashMap<>();

    /**
     * Maps a tag name to its model class, with a 'prefix:' part when the annotation declares a
     * namespace prefix; getModelClass consults it after its context-dependent special cases.
     */
    private Map<String, Class> nameToModelClasses = new HashMap<>();

    /**
     * Screen being designed; read whenever a component is created (caption provider, module), so
     * it has to be set through setScreen first.
     */
    private Screen screen;

    /**
     * Loads each listed model class and registers it under every component class and under the tag
     * name that its ForComponent annotation declares. A class that cannot be loaded is rethrown as
     * RuntimeException and one without the annotation as IllegalStateException, so a bad entry
     * makes construction fail rather than drop a mapping.
     */
    public ComponentModelMapper(Project project) {
        this.project = project;
        this.componentSearch = StudioComponentSearch.getInstance(project);
        studioComponents = StudioComponents.getInstance(project);

        for (String s : modelClassNames) {
            Class modelClass;
            try {
                modelClass = Class.forName(s);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            ForComponent componentForAnnotation = (ForComponent) modelClass.getAnnotation(ForComponent.class);
            if (componentForAnnotation != null) {
                for (Class componentClass : componentForAnnotation.classes()) {
                    compToModelClasses.put(componentClass, modelClass);
                }

                String name = componentForAnnotation.name();
                // The iframe model is registered under the name from UiHelper.getIFrameName(false)
                // instead of the annotation's name.
                if (modelClass == IFrameModel.class) {
                    name = UiHelper.getIFrameName(false);
                }

                String namespacePrefix = componentForAnnotation.namespacePrefix();

                // Example: an annotation name 'x' with prefix 'p' is stored as 'p:x'; a blank
                // prefix leaves 'x' unchanged.
                if (StringUtils.isNotBlank(namespacePrefix)) {
                    name = namespacePrefix + ":" + name;
                }

                nameToModelClasses.put(name, modelClass);
            } else {
                throw new IllegalStateException("Missed " + ForComponent.class.getName() + " annotation for class " + modelClass.getName());
            }
        }

        // Fallback models for the two unknown component classes, put after the loop so they
        // replace any annotation entry for the same key.
        compToModelClasses.put(UnknownComponent.class, UnknownComponentModel.class);
        compToModelClasses.put(UnknownNoGuiComponent.class, UnknownNoGuiComponentModel.class);
    }

    /**
     * Converts one component together with its whole subtree; the result is null only when the
     * component is a LayoutPlaceHolder.
     */
    @Nullable
    public ComponentModel getModel(Component component) {
        return getComponentModel(component);
    }

    /**
     * Builds the top-level model for a designer root: a FragmentRoot becomes a FragmentRootModel,
     * anything else a RootWindowModel. The root's own properties are extracted first, then each
     * direct child is converted and linked, and adjustChildModel may drop a redundant 100% size on
     * the expanded child. Unlike fillChildModels, children here are not filtered by Modeled, so
     * only placeholders are left out.
     */
    public RootWindowModel createModel(ComponentContainer superRootPane) {
        RootWindowModel rootModel;
        if (superRootPane instanceof FragmentRoot) {
            rootModel = new FragmentRootModel();
        } else {
            rootModel = new RootWindowModel();
        }

        extractComponentProperties(superRootPane, rootModel);

        for (Component component : superRootPane) {
            ComponentModel componentModel = getComponentModel(component);
            if (componentModel != null) {
                ((RootWindowModel) rootModel).getChildComponents().add(componentModel);
                componentModel.setParent(rootModel);
                adjustChildModel(superRootPane, rootModel, componentModel);
            }
        }

        return (RootWindowModel) rootModel;
    }

    /**
     * Fetches the per-project hierarchy that stores component ids through getInstance on each call
     * instead of keeping it in a field.
     */
    @NotNull
    ComponentHierarchy getComponentHierarchy() {
        return ComponentHierarchy.getInstance(project);
    }

    /**
     * Core of the component-to-model walk. It chooses the model type, fills id, internal id and
     * properties, then recurses into children according to the component kind. Studio metadata
     * components are mapped by their runtime type and metadata; any other component needs an exact
     * entry in compToModelClasses, else IllegalStateException is thrown.
     */
    @Nullable
    private ComponentModel getComponentModel(Component component) {
        if (component instanceof LayoutPlaceHolder) {
            return null;
        }

        ComponentModel model;
        // Studio GUI components carry their XML name, namespace URI and prefix, default property,
        // documentation link and class name, and all of these are copied into the Studio model of
        // the matching kind.
        if (component instanceof StudioGuiComponent) {
            StudioGuiComponent studioComponent = (StudioGuiComponent) component;

            String xmlName = studioComponent.getXmlName();
            String namespaceUri = studioComponent.getXmlns();
            String namespacePrefix = studioComponent.getXmlnsPrefix();
            String defaultProperty = studioComponent.getDefaultProperty();
            String documentationURL = studioComponent.getDocumentationURL();
            String className = studioComponent.getClassQualifiedName();

            // The subtype checks run in this order; a StudioGuiComponent that matches none of them
            // is rejected with IllegalArgumentException.
            if (component instanceof StudioFieldComponent) {
                model = new StudioFieldComponentModel(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty, className);
            } else if (component instanceof StudioBoxComponent) {
                model = new StudioBoxComponentModel(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty, className);
            } else if (component instanceof StudioVerticalContainer) {
                model = new StudioVerticalContainerModel(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty, className);
            } else if (component instanceof StudioHorizontalContainer) {
                model = new StudioHorizontalContainerModel(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty, className);
            } else if (component instanceof StudioFlowContainer) {
                model = new StudioFlowContainerModel(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty, className);
            } else {
                throw new IllegalArgumentException("Unknown component");
            }
        } else if (component instanceof StudioFacet) {
            StudioFacet studioFacet = (StudioFacet) component;
            model = new StudioFacetModel(studioFacet.getXmlName(), studioFacet.getXmlns(), studioFacet.getXmlnsPrefix(),
                    studioFacet.getDocumentationURL(), studioFacet.getDefaultProperty(), studioFacet.getClassQualifiedName());
        } else if (component instanceof StudioElement) {
            StudioElement studioElement = (StudioElement) component;
            model = new StudioElementModel(studioElement.getXmlName(), studioElement.getXmlns(), studioElement.getXmlnsPrefix(),
                    studioElement.getDocumentationURL(), studioElement.getDefaultProperty(), studioElement.getClassQualifiedName());
        } else if (component instanceof StudioElementsGroup) {
            // Unlike the other Studio kinds, the elements-group model takes the Studio icon
            // instead of a default property, and the collection and collection item models take
            // the item name or the collection tag name.
            StudioElementsGroup studioElementsGr = (StudioElementsGroup) component;
            model = new StudioElementsGroupModel(studioElementsGr.getXmlName(), studioElementsGr.getXmlns(), studioElementsGr.getXmlnsPrefix(),
                    studioElementsGr.getDocumentationURL(), studioElementsGr.getClassQualifiedName(), studioElementsGr.getStudioIcon());
        } else if (component instanceof StudioCollection) {
            StudioCollection studioCollection = (StudioCollection) component;
            model = new StudioCollectionModel(studioCollection.getXmlName(), studioCollection.getXmlns(), studioCollection.getXmlnsPrefix(),
                    studioCollection.getDocumentationURL(), studioCollection.getClassQualifiedName(), studioCollection.getCollectionItemName());
        } else if (component instanceof StudioCollectionItem) {
            StudioCollectionItem studioCollectionItem = (StudioCollectionItem) component;
            model = new StudioCollectionItemModel(studioCollectionItem.getXmlName(), studioCollectionItem.getXmlns(),
                    studioCollectionItem.getXmlnsPrefix(), studioCollectionItem.getDocumentationURL(),
                    studioCollectionItem.getClassQualifiedName(), studioCollectionItem.getCollectionTagName());
        } else {
            // The model is created through its no-argument constructor and records the component's
            // class, which createEditableComponent(model) later reads back to rebuild the same
            // component type.
            Class modelClass = compToModelClasses.get(component.getClass());
            if (modelClass == null) {
                throw new IllegalStateException("Model class for " + component.getClass() + " not found");
            }
            try {
                model = (ComponentModel) modelClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            model.setComponentClass(component.getClass());
        }

        // The id comes from the component hierarchy rather than from the property list;
        // extractComponentProperties skips the component-id property for that reason.
        model.setComponentId(getComponentHierarchy().getComponentId(component));

        if (component instanceof Identifiable) {
            model.setInternalId(((Identifiable) component).getInternalId());
        }

        extractComponentProperties(component, model);

        // A panel's content is handled in one of two ways: content marked InternalPart counts as
        // part of the panel, so its children become the panel's direct children, and such content
        // that is not a container adds nothing; any other content becomes the panel model's single
        // child.
        if (component instanceof Panel) {
            Component panelContent = ((Panel) component).getContent();
            if (panelContent instanceof InternalPart) {
                if (panelContent instanceof ComponentContainer) {
                    fillChildModels((ComponentContainer) panelContent, model);
                }
            } else {
                // Unlike fillChildModels, the panel content is not checked for Modeled and
                // adjustChildModel is not applied to it.
                ComponentModel panelContentModel = getComponentModel(panelContent);
                if (panelContentModel != null) {
                    model.getChildComponents().add(panelContentModel);
                    panelContentModel.setParent(model);
                }
            }
        } else if (component instanceof BlackBox) {
            // black box doesn't support children
        } else if (component instanceof CustomComponent && !(component instanceof ComponentContainer)) {
            // custom components without a container have no child models
        }  else if (component instanceof GridLayout) {
            // Grid and form checks come before the generic container branch, so their row and
            // column structure is kept instead of a flat child list.
            fillGridChildModels((GridLayout) component, (GridLayoutModel) model);
        } else if (component instanceof Form) {
            fillFormChildModels((Form) component, (FormModel) model);
        } else if (component instanceof ComponentContainer) {
            fillChildModels((ComponentContainer) component, model);
        }

        return model;
    }

    /**
     * Works in two steps: _createModel only picks and instantiates the model class, then fromXml
     * fills it from the tag, receiving this mapper as its ComponentModelFactory.
     */
    public ComponentModel createModel(XmlTag root) {
        ComponentModel model = _createModel(root);
        model.fromXml(root, this);
        return model;
    }

    /**
     * Produces one GridRowModel per GridRow, numbered from 0 in list order, and places under each
     * row the components whose area starts in that row. Each column index is probed with
     * getComponent(column, row); a spanning component is returned for every cell it covers, so the
     * check on its top-left cell keeps it once. Example: a component covering columns 1 to 2 of
     * rows 0 to 1 is found at (1,0), (2,0), (1,1) and (2,1), but only (1,0) equals its Column1 and
     * Row1, so it lands once under row 0.
     */
    private void fillGridChildModels(GridLayout layout, GridLayoutModel gridLayoutModel) {
        List<GridRow> gridRows = layout.getGridRows();
        int rowNumber = 0;
        for (GridRow gridRow : gridRows) {
            GridRowModel rowModel = (GridRowModel) getComponentModel(gridRow);
            if (rowModel == null) {
                continue;
            }

            rowModel.setRowNumber(rowNumber);
            gridLayoutModel.getChildComponents().add(rowModel);
            rowModel.setParent(gridLayoutModel);
            // The column count comes from the layout, so each row is probed across the full grid
            // width even if it holds fewer components.
            int columns = layout.getColumns();
            for (int i = 0; i < columns; i++) {
                Component childComponent = layout.getComponent(i, rowNumber);
                if (childComponent != null) {
                    Area area = layout.getComponentArea(childComponent);
                    if (area.getRow1() == rowNumber && area.getColumn1() == i) {
                        ComponentModel componentModel = getComponentModel(childComponent);
                        if (componentModel != null) {
                            rowModel.getChildComponents().add(componentModel);

                            componentModel.setParent(rowModel);
                        }
                    }
                }
            }
            rowNumber++;
        }
    }

    /**
     * A form without FormColumn objects is converted like any container, its fields becoming
     * direct children. Otherwise each column becomes a FormColumnModel and collects the components
     * at (column, 0..rows-1). Example: with 2 columns and getRows() of 3, column 0 probes (0,0),
     * (0,1) and (0,2); empty cells are skipped, so a column with fewer fields gets fewer child
     * models.
     */
    private void fillFormChildModels(Form formComponent, FormModel formModel) {
        List<FormColumn> formColumns = formComponent.getFormColumns();
        if (formColumns.isEmpty()) {
            fillChildModels(formComponent, formModel);
        } else {
            int colNumber = 0;
            for (FormColumn formColumn : formColumns) {
                FormColumnModel formColumnModel = (FormColumnModel) getComponentModel(formColumn);
                if (formColumnModel == null) {
                    continue;
                }
                formModel.getChildComponents().add(formColumnModel);
                formColumnModel.setParent(formModel);
                int rows = formComponent.getRows();
                for (int i = 0; i < rows; i++) {
                    Component childComponent = formComponent.getComponent(colNumber, i);
                    if (childComponent != null) {
                        ComponentModel componentModel = getComponentModel(childComponent);
                        if (componentModel != null) {
                            formColumnModel.getChildComponents().add(componentModel);

                            componentModel.setParent(formColumnModel);
                        }
                    }
                }
                colNumber++;
            }
        }
    }

    /**
     * Converts each direct child in the container's iteration order, which becomes the order of
     * the parent model's child list. adjustChildModel runs only after the child is linked, because
     * it compares the parent's expand property with the child's id.
     */
    private void fillChildModels(ComponentContainer container, ComponentModel parentModel) {
        for (Component childComponent : container) {
            if (!(childComponent instanceof Modeled)) { //ignore our service components
                continue;
            }

            ComponentModel componentModel = getComponentModel(childComponent);
            if (componentModel != null) {
                parentModel.getChildComponents().add(componentModel);
                componentModel.setParent(parentModel);

                adjustChildModel(container, parentModel, componentModel);
            }
        }
    }

    /**
     * When the parent expands this child, a 100% size on the expanding axis is cleared from the
     * child model. Example: a container implementing Container.ExpandingVertically whose expand is
     * 'box1', with child 'box1' at height 100%, leaves the child with no height property and its
     * width untouched. Other sizes, other children and containers that expand in neither direction
     * are left as they are.
     */
    private void adjustChildModel(ComponentContainer component, ComponentModel parentModel, ComponentModel childModel) {
        String expand = parentModel.getStringProperty(GuiComponentProperties.EXPAND);
        if (expand != null && expand.equals(childModel.getId())) {
            if (component instanceof Container.ExpandingVertically) {
                String height = childModel.getStringProperty(GuiComponentProperties.HEIGHT);
                if (SizeValue.SIZE_100.getStringValue().equals(height)) {
                    childModel.setProperty(GuiComponentProperties.HEIGHT, null);
                }
            } else if (component instanceof Container.ExpandingHorizontally) {
                String width = childModel.getStringProperty(GuiComponentProperties.WIDTH);
                if (SizeValue.SIZE_100.getStringValue().equals(width)) {
                    childModel.setProperty(GuiComponentProperties.WIDTH, null);
                }
            }
        }
    }

    /**
     * Called by updateNestedModel before the model is applied, and for grid rows and form columns
     * after they are built; the second hierarchy call ties the component to the model's id.
     */
    private void setComponentNameAsId(Component component, ComponentModel model) {
        getComponentHierarchy().setComponentNameAsId(component, model);
        getComponentHierarchy().setComponentId(component, model.getId());
    }

    /**
     * Applies a model to an existing component and builds all of its children. Properties are set
     * in two passes: ordinary ones first, then those of type REQUIRES_CHILDREN once the children
     * exist, so such properties find their child components. Grid layouts and forms rebuild their
     * row or column objects, while grid rows and form columns add nothing here because their owner
     * already placed their children.
     */
    public void updateComponentFromModel(ComponentModel model, Component component) {
        if (component instanceof Identifiable) {
            ((Identifiable) component).setInternalId(model.getInternalId());
        }

        if (model instanceof ActionModel && component instanceof Action) {
            ((Action) component).setClassQualifiedName(((ActionModel) model).getClassQualifiedName());
            studioComponents.initAction((Action) component);
        }

        setComponentProperties(model, component, false);
        setOrderAttributeNames(model, component);

        // Swaps the 'inherited' and 'modified' style names to match the model's inheritance state;
        // any other state leaves the style names unchanged.
        switch (model.getInheritanceState()) {
            case MODIFIED:
                ComponentHelper.replaceStyleName(component, "inherited", "modified");
                break;
            case PARENT:
                ComponentHelper.replaceStyleName(component, "modified", "inherited");
                break;
        }

        // Looked up once and handed to every nested child, which stores it under the
        // RootWindowDataKey user-data key; when it is null nothing is stored.
        RootWindow rootWindow = ModelHelper.findRootWindow(component);
        // Existing GridRow objects are discarded and rebuilt from the row models. Each row's
        // children are created first and added with GridLayout.addComponent, then moved to their
        // cell by setComponentLayoutProperties inside updateNestedModel.
        if (model instanceof GridLayoutModel) {
            ((GridLayout) component).getGridRows().clear();
            for (ComponentModel rowModel : model.getChildComponents()) {
                GridRowModel gridRowModel = (GridRowModel) rowModel;
                for (ComponentModel componentModel : gridRowModel.getChildComponents()) {
                    updateNestedModel(rootWindow, componentModel, new UpdateNestedModelAction() {
                        @Override
                        public void afterUpdateComponentFromModelAction(Component childComponent) {
                            ((GridLayout) component).addComponent(childComponent);
                        }
                    });
                }

                // The GridRow itself goes through createEditableComponent, which calls back into
                // updateComponentFromModel; the GridRowModel branch below adds no children, so the
                // cells are not built twice.
                GridRow gridRow = (GridRow) createEditableComponent(gridRowModel);
                setComponentProperties(gridRowModel, gridRow, false);
                setComponentNameAsId(gridRow, gridRowModel);

                ((GridLayout) component).getGridRows().add(gridRow);
                gridRow.setOwnerGridLayout((GridLayout) component);
            }
        } else if (model instanceof FormModel) {
            Form formComponent = (Form) component;
            formComponent.getFormColumns().clear();

            // Rejects a form model that mixes FormColumnModel children with plain fields before
            // any field is created.
            checkFormModel(model);

            // Example: two column models holding 3 and 5 fields give columns 2 and rows 5; a flat
            // model with 4 fields gives rows 4 and leaves the column count unchanged. A form with
            // no children gives rows 0, and setRows is then skipped.
            int columns = (int) model.getChildComponents().stream().filter(m -> m instanceof FormColumnModel).count();
            int rows;
            if (columns > 0) {
                rows = model.getChildComponents().stream().map(m -> m.getChildComponents().size()).max(Integer::compareTo).orElse(0);
                formComponent.setColumns(columns);
            } else {
                rows = model.getChildComponents().size();
            }

            if (rows != 0) {
                formComponent.setRows(rows);
            }

            // Fields of each column are created and added to the form before the FormColumn object
            // is built and added with addColumn; the FormColumnModel branch below adds no
            // children, so createEditableComponent does not rebuild them.
            for (ComponentModel childComp : model.getChildComponents()) {
                if (childComp instanceof FormColumnModel) {
                    FormColumnModel formColumnModel = (FormColumnModel) childComp;
                    for (ComponentModel fcc : formColumnModel.getChildComponents()) {
                        updateNestedModel(rootWindow, fcc, new UpdateNestedModelAction() {
                            @Override
                            public void afterUpdateComponentFromModelAction(Component component) {
                                formComponent.addComponent(component);
                            }
                        });

                    }

                    FormColumn formColumn = (FormColumn) createEditableComponent(formColumnModel);
                    setComponentNameAsId(formColumn, formColumnModel);
                    formComponent.addColumn(formColumn);
                    // Stored here directly because the FormColumn is created outside
                    // updateNestedModel, which stores the root window for other children.
                    if (rootWindow != null) {
                        ModelHelper.putUserData(formColumn, "RootWindowDataKey", rootWindow);
                    }
                } else {
                    updateNestedModel(rootWindow, childComp, new UpdateNestedModelAction() {
                        @Override
                        public void afterUpdateComponentFromModelAction(Component component) {
                            formComponent.addComponent(component);
                        }
                    });
                }
            }

            // Once all fields exist, each gets its caption localized; every child of the form is
            // cast to AbstractComponent for this.
            for (Component c : formComponent) {
                ModelHelper.setCaptionLocalized((AbstractComponent) c);
            }

        } else if (model instanceof GridRowModel) {
            // layout already updated in a parent
        } else if (model instanceof FormColumnModel) {
            // layout already updated in a parent
        } else {
            // Generic case: each child model becomes a component added to this one. The cast to
            // ComponentContainer is reached only when the model has children.
            for (ComponentModel childComponentModel : model.getChildComponents()) {
                updateNestedModel(rootWindow, childComponentModel, new UpdateNestedModelAction() {
                    @Override
                    public void afterUpdateComponentFromModelAction(Component childComponent) {
                        ((ComponentContainer) component).addComponent(childComponent);
                    }
                });
            }
        }

        // Second pass: only REQUIRES_CHILDREN properties, now that the children built above exist.
        setComponentProperties(model, component, true);
    }

    /**
     * Builds one child component from its model in a fixed order: create it without applying the
     * model, register its id, run the creation hook, store the root window, apply the model
     * recursively, attach it through the hook, then apply layout properties and refresh its UI.
     * Layout properties must follow attachment, since setComponentLayoutProperties reads
     * component.getParent() to move grid cells; the root window is stored before the recursive
     * update so it is already on the component while that update runs.
     */
    private void updateNestedModel(RootWindow rootWindow, ComponentModel componentModel,
                                   @NotNull UpdateNestedModelAction updateNestedModelAction) {
        Component childComponent = createBlankEditableComponent(componentModel);
        setComponentNameAsId(childComponent, componentModel);

        updateNestedModelAction.afterCreateComponentAction(childComponent);
        putRootWindowDataKey(rootWindow, childComponent);
        updateComponentFromModel(componentModel, childComponent);
        updateNestedModelAction.afterUpdateComponentFromModelAction(childComponent);

        setComponentLayoutProperties(componentModel, childComponent);

        updateComponentUi(childComponent);
    }

    /**
     * Runs last in updateNestedModel, after all properties and children are in place: tables
     * update their columns and picker fields their actions.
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
     * A form model holds either only FormColumnModel children or only field models; a mix throws
     * IllegalStateException with a localized message, and an empty child list passes.
     */
    private void checkFormModel(ComponentModel model) {
        List<ComponentModel> childComponentModels = model.getChildComponents();

        boolean containsFormColumn = StreamEx.of(childComponentModels).anyMatch(a -> a instanceof FormColumnModel);
        boolean containsOtherComponent = StreamEx.of(childComponentModels).anyMatch(a -> !(a instanceof FormColumnModel));
        if (containsFormColumn && containsOtherComponent) {
            throw new IllegalStateException(SdResourceBundle.message("ComponentHierarchyDropHandler.formContainsColumnOrComponent"));
        }
    }

    /**
     * Does nothing when the root window is null or the component is not an AbstractComponent.
     */
    private void putRootWindowDataKey(@Nullable RootWindow rootWindow, @Nullable Component childComponent) {
        if (childComponent instanceof AbstractComponent && rootWindow != null) {
            ModelHelper.putUserData((AbstractComponent) childComponent, "RootWindowDataKey", rootWindow);
        }
    }

    /**
     * Puts the model's order-attribute map on the component under the 'orderAttributes' key, the
     * same key extractComponentProperties reads from the component data. An empty map is not
     * stored at all.
     */
    private void setOrderAttributeNames(ComponentModel model, Component component) {
        if (component instanceof AbstractComponent) {
            Map<String, String> orderAttributeNames = model.getOrderAttributes();
            if (!orderAttributeNames.isEmpty()) {
                ModelHelper.putUserData((AbstractComponent) component, "orderAttributes", orderAttributeNames);
            }
        }
    }

    /**
     * Instantiates the root by class name only; unlike createEditableComponent(model), no model
     * properties or children are applied. A class that is not a RootWindow is rejected with
     * IllegalArgumentException.
     */
    public RootWindow createEditableRootClass(RootWindowModel model) {
        Component component = createEditableComponent(model.getClassName());
        if (component instanceof RootWindow) {
            return (RootWindow) component;
        } else {
            throw new IllegalArgumentException("Invalid top-level root window class (not a ComponentContainer)");
        }
    }

    /**
     * Uses the component class stored on the model, such as the one getComponentModel records.
     */
    public Component createEditableComponent(ComponentModel model) {
        return createEditableComponent(model, model.getComponentClass());
    }

    public Component createEditableComponent(ComponentModel model, Class<?> cls) {
        return createEditableComponent(model, cls, null);
    }

    /**
     * Exceptions are rethrown as unchecked exceptions, so no null or partly updated component is
     * returned.
     */
    public Component createEditableComponent(ComponentModel model, Class<?> cls, @Nullable RootWindow rootWindow) {
        // For Studio models cls is ignored and the component is rebuilt from the model's metadata;
        // otherwise the class name picks the component. The root window is stored before
        // updateComponentFromModel, so it is already on the component when the update runs.
        String className = cls.getName();

        Component component = null;
        try {
            if (model instanceof StudioComponentModel) {
                component = createStudioComponent((StudioComponentModel) model);
            } else {
                component = createEditableComponent(className);
            }
            if (rootWindow != null) {
                ModelHelper.putUserData((AbstractComponent) component, "RootWindowDataKey", rootWindow);
            }
            updateComponentFromModel(model, component);
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }

        return component;
    }

    /**
     * Copies each non-null property value from the model onto the component, filtered by pass:
     * with postUpdate false only properties not of type REQUIRES_CHILDREN, with true only those of
     * that type. A property is applied when isValid accepts the component, or when it is ALIGNMENT
     * and the component has no parent yet. Afterwards the component's id is registered in the
     * hierarchy.
     */
    public void setComponentProperties(ComponentModel model, Component component, boolean postUpdate) {
        List<ComponentProperty> properties = new ArrayList<>(model.getProperties().keySet());
        // For tables, field groups and data grids the 'datasource' and 'dataContainer' properties
        // are moved to the front and the rest follow in compareTo order, so the data binding is
        // set before the others. Example: width, dataContainer and caption are applied as
        // dataContainer first, then the other two in compareTo order.
        if (model instanceof TableModel || model instanceof FieldGroupModel || model instanceof DataGridModel) {
            properties.sort((a, b) -> {
                if (Arrays.asList("datasource", "dataContainer").contains(a.getProperty())) {
                    return -1;
                }
                if (Arrays.asList("datasource", "dataContainer").contains(b.getProperty())) {
                    return 1;
                }
                return a.compareTo(b);
            });
        }

        for (ComponentProperty property : properties) {
            if (!postUpdate && property.getType().equals(ComponentProperty.Type.REQUIRES_CHILDREN) ||
                    postUpdate && !property.getType().equals(ComponentProperty.Type.REQUIRES_CHILDREN)) {
                continue;
            }
            // updateNestedModel attaches a child to its parent only after
            // updateComponentFromModel, so during that call getParent() can be null; ALIGNMENT is
            // then applied without passing the isValid check.
            if (property.isValid(component) || (component.getParent() == null && property == GuiComponentProperties.ALIGNMENT)) {
                PropertyValue value = model.getProperty(property);

                if (value != null) {
                    //noinspection unchecked
                    property.setValue(component, value.getValue());
                    // Inheritable components also record, per property name, the inheritance state
                    // of the value just applied.
                    if (component instanceof Inheritable) {
                        ((Inheritable) component).getInheritanceMap().put(property.getProperty(), value.getState());
                    }
                }
            }
        }

        // Identifiable components register their id: an IdNotSupported component never passes an
        // id to setComponentId, while others do when the id is not blank; setComponentNameAsId
        // runs for both. This happens on each of the two passes.
        if (component instanceof Identifiable) {
            String id = component instanceof IdNotSupported ?
                    ((IdNotSupported) component).getInsteadOfIdValue() :
                    ((Identifiable) component).getComponentId();

            if (StringUtils.isNotBlank(id) && !(component instanceof IdNotSupported)) {
                getComponentHierarchy().setComponentId(component, id);
            }
            getComponentHierarchy().setComponentNameAsId(component);
        }
    }

    /**
     * When the model has both a grid column and a grid row, the component is removed from its
     * parent, which must be an EditableGridLayout, and re-added at that cell with its spans, each
     * defaulting to 1. Example: column '2', row '1' and no span properties give
     * addComponentWithSpan(component, 2, 1, 1, 1). Values that do not parse as integers make
     * Integer.parseInt throw NumberFormatException.
     */
    private void setComponentLayoutProperties(ComponentModel model, Component component) {
        String gridColumn = model.getStringProperty(GuiComponentProperties.GRID_COLUMN);
        String gridRow = model.getStringProperty(GuiComponentProperties.GRID_ROW);
        if (gridColumn != null && gridRow != null) {
            EditableGridLayout layout = (EditableGridLayout) component.getParent();
            layout.removeComponent(component);

            int col = Integer.parseInt(gridColumn);
            int row = Integer.parseInt(gridRow);

            String gridColspan = model.getStringProperty(GuiComponentProperties.GRID_COLSPAN);
            String gridRowspan = model.getStringProperty(GuiComponentProperties.GRID_ROWSPAN);
            layout.addComponentWithSpan(component, col, row,
                    gridColspan != null ? Integer.parseInt(gridColspan) : 1,
                    gridRowspan != null ? Integer.parseInt(gridRowspan) : 1
            );
        }

        // Iterates only the properties present on the model, passing each value in its string
        // form; LAYOUT properties that isValid rejects for this component are ignored.
        for (ComponentProperty property : model.getProperties().keySet()) {
            if (property.getType() == ComponentProperty.Type.LAYOUT && property.isValid(component)) {
                //skip columns and rows - they are already set
                if (GuiComponentProperties.GRID_COLUMN.equals(property) ||
                        GuiComponentProperties.GRID_ROW.equals(property) ||
                        GuiComponentProperties.GRID_COLSPAN.equals(property) ||
                        GuiComponentProperties.GRID_ROWSPAN.equals(property)) {
                    continue;
                }
                //noinspection unchecked
                property.setValue(component, model.getStringProperty(property));
            }
        }
    }

    /**
     * Reverse of setComponentProperties: reads every applicable property from the component into
     * the model. The candidate list comes from Studio metadata for Studio components and
     * collection items, and from the global ComponentProperties list otherwise. The component-id
     * property is skipped because getComponentModel sets the id from the hierarchy.
     */
    private void extractComponentProperties(Component component, ComponentModel model) {
        Collection<ComponentProperty> properties;
        if (component instanceof StudioComponent) {
            StudioComponent studioComponent = (StudioComponent) component;
            properties = StudioComponentsHelper.getAllProperties(studioComponent.getClassQualifiedName(),
                    studioComponent.getXmlns(), studioComponent.getXmlnsPrefix(), project);
        } else if (component instanceof StudioCollectionItem) {
            StudioCollectionItem studioCollectionItem = (StudioCollectionItem) component;
            properties = StudioComponentsHelper.getAllCollectionItemProperties(studioCollectionItem.getClassQualifiedName(),
                    studioCollectionItem.getCollectionTagName(), studioCollectionItem.getXmlns(), studioCollectionItem.getXmlnsPrefix(), project);
        } else {
            properties = ComponentProperties.getProperties();
        }

        for (ComponentProperty property : properties) {
            if (!ComponentPropertyHelper.isComponentId(property) && property.isValid(component)) {
                //noinspection unchecked
                property.setInModel(model, property.getValue(component));
            }
        }

        // Actions with annotated properties also record their class name and copy the properties
        // declared for that class; the model is cast to ActionModel for every Action component.
        if (component instanceof Action) {
            ActionModel actionModel = (ActionModel) model;
            Action action = (Action) component;

            if (action.hasAnnotatedProperties()) {
                String qualifiedName = action.getClassQualifiedName();
                actionModel.setClassQualifiedName(qualifiedName);

                for (ComponentProperty property : StudioComponents.getInstance(project).getActionProperties(qualifiedName)) {
                    //noinspection unchecked
                    property.setInModel(model, property.getValue(component));
                }
            }
        }

        // Order attributes are replaced, not merged: the map is cleared, then filled from the
        // 'orderAttributes' entry of the component's data only when both the data and that entry
        // are maps.
        if (component instanceof AbstractComponent) {
            model.getOrderAttributes().clear();
            Object data = ((AbstractComponent) component).getData();
            if (data instanceof Map) {
                Object attrNames = ((Map) data).get("orderAttributes");
                if (attrNames instanceof Map) {
                    model.getOrderAttributes().putAll((Map<String, String>) attrNames);
                }
            }
        }
    }

    /**
     * Creates a component of the model's kind without applying the model; callers apply it
     * afterwards with updateComponentFromModel. Non-Studio models are created from getClassName
     * here, whereas createEditableComponent(model) uses getComponentClass.
     */
    private Component createBlankEditableComponent(ComponentModel model) {
        if (model instanceof StudioComponentModel) {
            return createStudioComponent((StudioComponentModel) model);
        }
        return createEditableComponent(model.getClassName());
    }

    /**
     * Rebuilds a Studio metadata component from a Studio model. Class-based models map to the
     * component of the same kind and get a data map holding a LocCaptionProvider under
     * 'locCaptionProvider' before initComponent runs; element groups, collections and collection
     * items use their own constructors. Any other model type throws IllegalArgumentException.
     */
    private Component createStudioComponent(StudioComponentModel model) {
        StudioComponents components = StudioComponents.getInstance(project);
        if (model instanceof StudioClassBasedModel) {
            StudioComponent studioComponent;
            String xmlName = ((StudioClassBasedModel) model).getXmlName();
            String namespaceUri = ((StudioClassBasedModel) model).getNamespaceUri();
            String namespacePrefix = ((StudioClassBasedModel) model).getNamespacePrefix();
            String defaultProperty = ((StudioClassBasedModel) model).getDefaultProperty();
            String documentationURL = ((StudioClassBasedModel) model).getDocumentationURL();
            String className = ((StudioClassBasedModel) model).getClassName();

            // Facet and element are checked before the GUI kinds; each model type is paired with
            // the component type of the same kind.
            if (model instanceof StudioFacetModel) {
                studioComponent = new StudioFacet(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty, className);
            } else if (model instanceof StudioElementModel) {
                studioComponent = new StudioElement(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty, className);
            } else if (model instanceof StudioFieldComponentModel) {
                studioComponent = new StudioFieldComponent(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty, className);
            } else if (model instanceof StudioBoxComponentModel) {
                studioComponent = new StudioBoxComponent(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty, className);
            } else if (model instanceof StudioVerticalContainerModel) {
                studioComponent = new StudioVerticalContainer(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty, className);
            } else if (model instanceof StudioHorizontalContainerModel) {
                studioComponent = new StudioHorizontalContainer(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty, className);
            } else if (model instanceof StudioFlowContainerModel) {
                studioComponent = new StudioFlowContainer(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty, className);
            } else {
                throw new IllegalArgumentException("Invalid Component Model");
            }

            // Reads the screen field, which setScreen provides.
            LocCaptionProvider locCaptionProvider = new LocCaptionProvider(screen, new ComponentSelecterImpl(project));
            Map data = new HashMap();
            data.put("locCaptionProvider", locCaptionProvider);
            ((AbstractComponent) studioComponent).setData(data);

            components.initComponent(studioComponent, false, null);
            return (Component) studioComponent;
        } else if (model instanceof StudioElementsGroupModel) {
            StudioElementsGroupModel elementsGroupModelmodel = (StudioElementsGroupModel) model;
            StudioElementsGroup studioElementsGroup = new StudioElementsGroup(elementsGroupModelmodel.getXmlName(),
                    elementsGroupModelmodel.getNamespaceUri(), elementsGroupModelmodel.getNamespacePrefix(),
                    elementsGroupModelmodel.getDocumentationURL(), elementsGroupModelmodel.getClassName());
            components.initElementsGroup(studioElementsGroup);
            studioElementsGroup.setStudioIcon(elementsGroupModelmodel.getStudioIcon());
            return studioElementsGroup;
        } else if (model instanceof StudioCollectionModel) {
            StudioCollectionModel studioCollectionModel = (StudioCollectionModel) model;
            // Collections are returned without any init call, unlike the other Studio kinds here.
            return new StudioCollection(studioCollectionModel.getXmlName(), studioCollectionModel.getNamespaceUri(),
                    studioCollectionModel.getNamespacePrefix(), studioCollectionModel.getDocumentationURL(),
                    studioCollectionModel.getClassName(), studioCollectionModel.getCollectionItemName());
        } else if (model instanceof StudioCollectionItemModel) {
            StudioCollectionItemModel studioCollectionItemModel = (StudioCollectionItemModel) model;
            StudioCollectionItem studioCollectionItem = new StudioCollectionItem(studioCollectionItemModel.getXmlName(),
                    studioCollectionItemModel.getNamespaceUri(), studioCollectionItemModel.getNamespacePrefix(),
                    studioCollectionItemModel.getDocumentationURL(), studioCollectionItemModel.getClassName(),
                    studioCollectionItemModel.getCollectionTagName());
            components.initCollectionItem(studioCollectionItem, null);
            return (Component) studioCollectionItem;
        } else {
            throw new IllegalArgumentException("Invalid component model");
        }

    }

    /**
     * Instantiates a component by class name through ComponentInitializer, using a new
     * GroovyClassLoader parented on this class's loader on each call. The screen field is
     * dereferenced for its module, so setScreen with a non-null screen has to come first, or a
     * NullPointerException follows.
     */
    private Component createEditableComponent(String className) {
        final LocCaptionProvider locCaptionProvider = new LocCaptionProvider(screen, new ComponentSelecterImpl(project));
        GroovyClassLoader classLoader = new GroovyClassLoader(this.getClass().getClassLoader());

        return ComponentInitializer.createComponent(className, classLoader, locCaptionProvider, screen.getModule());
    }

    public static String getComponentSimpleName(Component component) {
        return ComponentModelMapperUi.getComponentSimpleName(component);
    }

    /**
     * Returns the text after the last dot of getComponentName, or the whole name when it has no
     * dot. Example: 'a.b.Button' gives 'Button'.
     */
    public static String getComponentSimpleName(Class<?> aClass) {
        String name = getComponentName(aClass);
        int dotIndex = name.lastIndexOf('.');
        return dotIndex < 0 ? name : name.substring(dotIndex + 1);
    }

    public static String getComponentName(Component component) {
        return ComponentModelMapperUi.getComponentName(component);
    }

    public static String getComponentName(Class<?> cls) {
        return ComponentModelMapperUi.getComponentName(cls);
    }

    /**
     * Uses standard Java serialization, so every object reachable from the model must be
     * Serializable; a failure such as NotSerializableException is reported through
     * CubaNotificationsManager and null is returned.
     */
    public static byte[] serializeModel(ComponentModel model) {
        byte[] result = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ObjectOutput output = new ObjectOutputStream(outputStream);
            output.writeObject(model);
            output.close();
            result = outputStream.toByteArray();
        } catch (IOException e) {
            CubaNotificationsManager.errorReport("Error during model serialization", e, null);
        }
        return result;
    }

    /**
     * Reads back bytes written by serializeModel; on an I/O or class-loading failure the stack
     * trace is printed and null is returned, so callers have to handle null. A stream holding an
     * object that is not a ComponentModel fails with ClassCastException.
     */
    public static ComponentModel unserializeModel(@NotNull byte[] modelBytes) {
        ComponentModel componentModel = null;
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(modelBytes);
            ObjectInputStream input = new ObjectInputStream(inputStream);
            componentModel = (ComponentModel) input.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return componentModel;
    }

    /**
     * Picks the model class for a tag without reading its content: the name-based mapping first,
     * then Studio metadata. If both fail, the tag becomes UnknownComponentModel when it sits
     * inside a layout element and UnknownNoGuiComponentModel otherwise. Studio models are returned
     * already constructed; the others are created by their no-argument constructor.
     */
    @Override
    public ComponentModel _createModel(XmlTag root) {
        Class modelClass = getModelClass(root);
        if (modelClass == null) {
            ComponentModel model = createStudioComponentModel(root);
            if (model == null) {
                log.info("Model class for " + root.getName() + " not found");
                if (isInnerLayoutTag(root)) {
                    modelClass = UnknownComponentModel.class;
                } else {
                    modelClass = UnknownNoGuiComponentModel.class;
                }
            } else {
                return model;
            }
        }
        try {
            return (ComponentModel) modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    private ComponentModel createStudioComponentModel(XmlTag tag) {
        // With UI metadata disabled for the project no Studio model is produced, so _createModel
        // falls back to an unknown model.
        if (!StudioComponentsHelper.isUIMetadataEnabled(project)) {
            return null;
        }

        PsiClass psiClass = componentSearch.findStudioComponentByTag(tag);
        String xmlName = tag.getLocalName();
        String namespaceUri = tag.getNamespace();
        String namespacePrefix = tag.getNamespacePrefix();

        if (psiClass != null) {
            CanvasBehaviour canvasBehaviour = StudioComponentsHelper.getCanvasBehaviour(psiClass);
            String defaultProperty = StudioComponentsHelper.getDefaultProperty(psiClass, "com.telsaria.cuba.gui.meta.StudioComponent");
            String documentationURL = StudioComponentsHelper.getDocumentationURL(psiClass, "com.telsaria.cuba.gui.meta.StudioComponent");
            // Canvas behaviours other than the three listed fall through to the facet search
            // below; a container whose type matches no case gets null from
            // createStudioContainerModel, and that null is returned as is.
            switch (canvasBehaviour) {
                case COMPONENT:
                    return new StudioBoxComponentModel(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty,
                            psiClass.getQualifiedName());
                case INPUT_FIELD:
                    return new StudioFieldComponentModel(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty,
                            psiClass.getQualifiedName());
                case CONTAINER:
                    return createStudioContainerModel(psiClass, xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty);

            }
        }

        // A tag that is not a Studio component may still be a Studio facet, looked up in the same
        // way.
        PsiClass psiFacet = componentSearch.findStudioFacetByTag(tag);
        if (psiFacet != null) {
            String defaultProperty = StudioComponentsHelper.getDefaultProperty(psiFacet, "com.telsaria.cuba.gui.meta.StudioFacet");
            String documentationURL = StudioComponentsHelper.getDocumentationURL(psiFacet, "com.telsaria.cuba.gui.meta.StudioFacet");
            return new StudioFacetModel(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty,
                    psiFacet.getQualifiedName());
        }

        return null;
    }

    /**
     * Maps the container type to the vertical, horizontal or flow Studio model; any other type
     * gives null.
     */
    private ComponentModel createStudioContainerModel(PsiClass psiClass, String xmlName, String namespaceUri, String namespacePrefix,
                                                      String documentationURL, String defaultProperty) {
        ContainerType containerType = StudioComponentsHelper.getContainerType(psiClass);
        switch (containerType) {
            case VERTICAL:
                return new StudioVerticalContainerModel(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty,
                        psiClass.getQualifiedName());
            case HORIZONTAL:
                return new StudioHorizontalContainerModel(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty,
                        psiClass.getQualifiedName());
            case FLOW:
                return new StudioFlowContainerModel(xmlName, namespaceUri, namespacePrefix, documentationURL, defaultProperty,
                        psiClass.getQualifiedName());
            default:
                return null;
        }
    }

    /**
     * Resolves tags whose meaning depends on context before the plain name lookup. 'fragment' is a
     * root fragment only without a parent tag; 'column' is a form column at the top level or under
     * 'form' and a table column under 'columns'; 'refresh' is chosen by the first of four event
     * attributes present, in the order checked. Any of these tags that matches no rule falls
     * through to nameToModelClasses, and null is returned when that map has no entry either.
     */
    private Class getModelClass(XmlTag root) {
        String name = root.getName();
        XmlTag parentTag = root.getParentTag();

        if ("fragment".equals(name)) {
            return parentTag == null ? FragmentRootModel.class : FragmentModel.class;
        } else if ("column".equals(name)) {
            if (parentTag == null || "form".equals(parentTag.getLocalName())) {
                return FormColumnModel.class;
            } else if ("columns".equals(parentTag.getLocalName())) {
                return TableColumnModel.class;
            }
        } else if ("refresh".equals(name)) {
            if (root.getAttribute("onScreenEvent") != null) {
                return ScreenEventLoadTriggerModel.class;
            } else if (root.getAttribute("onFragmentEvent") != null) {
                return FragmentEventLoadTriggerModel.class;
            } else if (root.getAttribute("onComponentValueChanged") != null) {
                return ComponentValueChangedLoadTriggerModel.class;
            } else if (root.getAttribute("onContainerItemChanged") != null) {
                return ContainerItemChangedLoadTriggerModel.class;
            }
        }
        // Keys carry a 'prefix:' part when the annotation declares a namespace prefix, so the full
        // tag name is used here, while the context checks above compare the local names of parent
        // tags.
        return nameToModelClasses.get(name);
    }

    /**
     * Walks up through all ancestors, not just the direct parent: a tag nested at any depth under
     * an element named 'layout' counts, and one with no such ancestor, including a root tag, does
     * not.
     */
    private boolean isInnerLayoutTag(XmlTag root) {
        XmlTag parent = root.getParentTag();
        while (parent != null && !"layout".equals(parent.getLocalName())) {
            parent = parent.getParentTag();
        }
        return parent != null;
    }

    /**
     * Returns the Studio project wrapper obtained for the IntelliJ project held by this mapper,
     * not the IntelliJ project itself.
     */
    @Nullable
    public StudioProject getProject() {
        return StudioProject.getInstance(project);
    }

    /**
     * Has to be called before any component is created by class name or as a class-based Studio
     * component, since both read this screen.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    // callbacks invoked while a nested component is built from its model
    interface UpdateNestedModelAction {
        /**
         * Called right after the blank child is created, before its model is applied; none of the
         * callers shown here override it.
         */
        default void afterCreateComponentAction(Component component) {
        }

        /**
         * Called after the child's model and nested children are applied and before its layout
         * properties are set; callers use it to add the child to its parent.
         */
        default void afterUpdateComponentFromModelAction(Component component) {
        }
    }
}
