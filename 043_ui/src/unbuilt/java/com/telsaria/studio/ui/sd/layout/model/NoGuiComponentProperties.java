/*
 * Declares, as shared static constants, the property descriptors that the layout model uses for
 * non-visual components: dialog-mode settings, root window attributes, datasources, actions,
 * timers, data loaders and data load coordinator triggers. Each constant pairs an XML attribute
 * name and a default value with the component classes it applies to, either through a generic
 * ComponentProperty or a dedicated subclass. Many constants override fromXml so that reading a tag
 * always yields a PropertyValue holding null, whatever the attribute contains. The class has no
 * state or methods of its own; callers reach every descriptor through its static fields.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ComponentValueChangedLoadTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ContainerItemChangedLoadTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinator;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timer;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.CollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.baseprop.SelectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionIdComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionTypeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataCacheableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataContainerProvidedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataDynamicAttributesProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataEntityIdProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataFirstResultProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderIdProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderProvidedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataMaxResultProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataNestedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataSoftDeletionProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceHierarchyPropertyComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceMainDsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceQueryComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceStoreProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceValuePropertiesComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceViewComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DialogHeightComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DialogWidthComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DsContextClassComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DsLoadDynamicAttributesProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.FocusComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.HasLoaderProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.LikeClauseProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.LookupComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MethodInvokeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OnComponentValueChangedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OnContainerItemChangedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OnFragmentEventTriggerProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OnScreenEventTriggerProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.QueryConditionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.QueryFilterComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.RootClassComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ValueDatasourceIdProperty;
import com.intellij.psi.xml.XmlTag;

/**
 * Holds only public static final fields, which are built once when the class is initialized and
 * then shared by every caller.
 */
public class NoGuiComponentProperties {
    /**
     * First of the properties that apply to DialogMode. The anonymous subclass keeps the
     * "closeable" name and the false default but changes how the value is read from a tag.
     */
    public static final ComponentProperty CLOSEABLE = new ComponentProperty("closeable", false, DialogMode.class) {
        @Override
        public PropertyValue<Boolean> fromXml(XmlTag element) {
            // The parent parse still runs, so anything it does on the tag still happens, but its
            // result is overwritten on the next line.
            PropertyValue<Boolean> value = super.fromXml(element);
            //always remove from xml
            value = new PropertyValue<>(null);
            // For example, a tag with closeable="true" gives PropertyValue(null) here rather than
            // true; the same read-and-discard pattern repeats in every anonymous override below.
            return value;
        }
    };
    /**
     * Same null-on-read override as CLOSEABLE, applied to the "closeOnClickOutside" attribute with
     * a false default.
     */
    public static final ComponentProperty CLOSE_ON_CLICK_OUTSIDE = new ComponentProperty("closeOnClickOutside", false, DialogMode.class) {
        @Override
        public PropertyValue<Boolean> fromXml(XmlTag element) {
            PropertyValue<Boolean> value = super.fromXml(element);
            //always remove from xml
            value = new PropertyValue<>(null);
            return value;
        }
    };
    /**
     * Among the DialogMode flags here, only modal defaults to true, and it has no override, so its
     * value is read from the tag as the parent class parses it.
     */
    public static final ComponentProperty MODAL = new ComponentProperty("modal", true, DialogMode.class) ;
    public static final ComponentProperty RESIZABLE = new ComponentProperty("resizable", false, DialogMode.class);
    public static final ComponentProperty FORCE_DIALOG = new ComponentProperty("forceDialog", false, DialogMode.class);
    /**
     * "maximized" defaults to false like resizable and forceDialog, but unlike those two it
     * overrides fromXml so that reading always yields null.
     */
    public static final ComponentProperty MAXIMIZED = new ComponentProperty("maximized", false, DialogMode.class){
        @Override
        public PropertyValue<Boolean> fromXml(XmlTag element) {
            PropertyValue<Boolean> value = super.fromXml(element);
            //always remove from xml
            value = new PropertyValue<>(null);
            return value;
        }
    };
    /**
     * Integer defaults of -1 for both coordinates, in contrast to the 0 default that the integer
     * maxResults and delay properties use.
     */
    public static final ComponentProperty POSITION_X = new ComponentProperty("positionX", -1, DialogMode.class);
    public static final ComponentProperty POSITION_Y = new ComponentProperty("positionY", -1, DialogMode.class);
    /**
     * Width and height come from dedicated subclasses instead of an inline ComponentProperty, so
     * their names, defaults and parsing are set in those classes.
     */
    public static final ComponentProperty DIALOG_MODE_WIDTH = new DialogWidthComponentProperty();
    public static final ComponentProperty DIALOG_MODE_HEIGHT = new DialogHeightComponentProperty();

    /**
     * RootWindow group: the class, "extends" and "messagesPack" entries; the two string attributes
     * default to null.
     */
    public static final ComponentProperty ROOT_WINDOW_CLASS = new RootClassComponentProperty();
    public static final ComponentProperty ROOT_WINDOW_EXTENDS_PROPERTY = new StringComponentProperty("extends", null, RootWindow.class);
    public static final ComponentProperty MESSAGE_PACK = new StringComponentProperty("messagesPack", null, RootWindow.class);

    public static final ComponentProperty FOCUS_COMPONENT = new FocusComponentProperty();
    public static final ComponentProperty LOOKUP_COMPONENT = new LookupComponentProperty();
    /**
     * The trailing false is passed straight to the DatasourceComponentProperty constructor, which
     * is the class that gives it meaning.
     */
    public static final ComponentProperty ROOT_WINDOW_DATASOURCE = new DatasourceComponentProperty("datasource", null, RootWindow.class, false);

    public static final ComponentProperty DS_CONTEXT_CLASS = new DsContextClassComponentProperty();
    public static final ComponentProperty DS_ENTITY = new DatasourceEntityComponentProperty();
    /**
     * Declared with its concrete type rather than ComponentProperty, so callers can use members
     * specific to DatasourceViewComponentProperty without a cast.
     */
    public static final DatasourceViewComponentProperty DS_VIEW_NAME = new DatasourceViewComponentProperty();
    /**
     * Applies to any component that implements NoGuiComponent.HasDatasourceClass, with a null
     * default; reading it always yields null.
     */
    public static final ComponentProperty DS_CLASS = new ComponentProperty("datasourceClass",
            null, NoGuiComponent.HasDatasourceClass.class) {
        @Override
        public PropertyValue<Boolean> fromXml(XmlTag element) {
            PropertyValue<Boolean> value = super.fromXml(element);
            //always remove from xml
            value = new PropertyValue<>(null);
            return value;
        }
    };
    public static final ComponentProperty DS_LOAD_DYNAMIC_ATTRIBUTES = new DsLoadDynamicAttributesProperty();
    /**
     * Defaults to true for DatasourceComponent, but the override means a value read from a tag is
     * always null and never the default.
     */
    public static final ComponentProperty DS_ALLOW_COMMIT = new ComponentProperty("allowCommit", true,
            DatasourceComponent.class) {
        @Override
        public PropertyValue<Boolean> fromXml(XmlTag element) {
            PropertyValue<Boolean> value = super.fromXml(element);
            //always remove from xml
            value = new PropertyValue<>(null);
            return value;
        }
    };
    /**
     * Integer-typed "maxResults" for NoGuiComponent.HasMaxResults, with a default of 0. This is a
     * separate descriptor from DATA_MAX_RESULT below, and reading it always yields null.
     */
    public static final ComponentProperty DS_MAX_RESULT = new ComponentProperty("maxResults", 0,
            NoGuiComponent.HasMaxResults.class) {
        @Override
        public PropertyValue<Integer> fromXml(XmlTag element) {
            PropertyValue<Integer> value = super.fromXml(element);
            //always remove from xml
            value = new PropertyValue<>(null);
            return value;
        }
    };
    /**
     * Besides the "ALWAYS" default, this passes the two choices "ALWAYS" and "NEVER" to the
     * constructor and applies only to CollectionDatasourceComponent; the value read from a tag is
     * always null.
     */
    public static final ComponentProperty DS_DO_NOT_REFRESH = new ComponentProperty("refreshMode",
            "ALWAYS", new String[]{"ALWAYS", "NEVER"}, CollectionDatasourceComponent.class) {
        @Override
        public PropertyValue<String> fromXml(XmlTag element) {
            PropertyValue<String> value = super.fromXml(element);
            //always remove from xml
            value = new PropertyValue<>(null);
            return value;
        }
    };
    /**
     * Query, condition, filter, hierarchy, main datasource, id, value properties and store
     * descriptors are all dedicated subclasses built with no arguments.
     */
    public static final ComponentProperty DS_QUERY = new DatasourceQueryComponentProperty();
    public static final ComponentProperty DS_CONDITION = new QueryConditionComponentProperty();
    public static final ComponentProperty DS_FILTER = new QueryFilterComponentProperty();
    public static final ComponentProperty DS_HIERARCHY_PROPERTY = new DatasourceHierarchyPropertyComponentProperty();
    public static final ComponentProperty DS_MAIN_DS = new DatasourceMainDsComponentProperty();
    public static final ComponentProperty DS_ID_PROPERTY = new ValueDatasourceIdProperty();
    public static final ComponentProperty DS_VALUE_PROPERTIES = new DatasourceValuePropertiesComponentProperty();
    public static final ComponentProperty DS_STORE = new DatasourceStoreProperty();

    /**
     * Action group: invoke uses a method-invocation property type, primary a boolean, and shortcut
     * a string with a null default.
     */
    public static final ComponentProperty ACTION_INVOKE = new MethodInvokeComponentProperty("invoke", null, Action.class);
    public static final ComponentProperty ACTION_PRIMARY = new BooleanComponentProperty("primary", false, Action.class);
    public static final ComponentProperty ACTION_SHORTCUT = new StringComponentProperty("shortcut", null, Action.class);
    public static final ComponentProperty ACTION_ID = new ActionIdComponentProperty();
    public static final ComponentProperty ACTION_TYPE = new ActionTypeComponentProperty();
    /**
     * This shared array lists the open-type choices, and its first entry, "NEW_TAB", matches the
     * default given to ACTION_OPEN_TYPE below.
     */
    public static final String[] OPEN_TYPE_OPTIONS = new String[]{
            "NEW_TAB", "THIS_TAB", "DIALOG", "NEW_WINDOW"
    };
    /**
     * Builds a select property from OPEN_TYPE_OPTIONS with the two boolean flags that
     * SelectComponentProperty takes, applied only to Action.
     */
    public static final ComponentProperty ACTION_OPEN_TYPE = new SelectComponentProperty("openType", "NEW_TAB",
            OPEN_TYPE_OPTIONS, true, false, Action.class);
    public static final ComponentProperty ACTION_TRACK_SELECTION = new BooleanComponentProperty("trackSelection", Boolean.FALSE, Action.class);

    /**
     * Timer group: delay is Integer-typed with a default of 0, and its override makes reading it
     * always yield null.
     */
    public static final ComponentProperty TIMER_DELAY = new ComponentProperty("delay",
            0, Timer.class) {
        @Override
        public PropertyValue<Integer> fromXml(XmlTag element) {
            PropertyValue<Integer> value = super.fromXml(element);
            //always remove from xml
            value = new PropertyValue<>(null);
            return value;
        }
    };
    /**
     * String-typed "onTimer" with a null default; like delay and repeating, it always reads as
     * null.
     */
    public static final ComponentProperty TIMER_ON_TIMER = new ComponentProperty("onTimer",
            null, Timer.class) {
        @Override
        public PropertyValue<String> fromXml(XmlTag element) {
            PropertyValue<String> value = super.fromXml(element);
            //always remove from xml
            value = new PropertyValue<>(null);
            return value;
        }
    };
    public static final ComponentProperty TIMER_REPEATING = new ComponentProperty("repeating",
            false, Timer.class) {
        @Override
        public PropertyValue<Boolean> fromXml(XmlTag element) {
            PropertyValue<Boolean> value = super.fromXml(element);
            //always remove from xml
            value = new PropertyValue<>(null);
            return value;
        }
    };
    /**
     * Of the four Timer properties, only autostart has no fromXml override, so its value comes
     * from the tag through BooleanComponentProperty.
     */
    public static final ComponentProperty TIMER_AUTOSTART = new BooleanComponentProperty("autostart", Boolean.FALSE, Timer.class);

    /**
     * Properties for data loaders and data containers, each a dedicated subclass built with no
     * arguments.
     */
    public static final ComponentProperty DATA_LOADER_ID = new DataLoaderIdProperty();
    public static final ComponentProperty DATA_DYNAMIC_ATTRIBUTES = new DataDynamicAttributesProperty();
    public static final ComponentProperty DATA_ENTITY_ID = new DataEntityIdProperty();
    public static final ComponentProperty DATA_SOFT_DELETION = new DataSoftDeletionProperty();
    public static final ComponentProperty DATA_FIRST_RESULT = new DataFirstResultProperty();
    public static final ComponentProperty DATA_CACHEABLE = new DataCacheableProperty();
    public static final ComponentProperty DATA_MAX_RESULT = new DataMaxResultProperty();
    public static final ComponentProperty DATA_INSTANCE_PROPERTY = new DataNestedProperty();
    public static final ComponentProperty DATA_CONTAINER_PROVIDED = new DataContainerProvidedProperty();
    public static final ComponentProperty DATA_LOADER_PROVIDED = new DataLoaderProvidedProperty();
    public static final ComponentProperty DATA_HAS_LOADER = new HasLoaderProperty();

    /**
     * Properties of DataLoadCoordinator itself: the auto flag defaults to FALSE, and the two
     * prefix strings default to null.
     */
    public static final ComponentProperty DLC_AUTO = new BooleanComponentProperty("auto",
            Boolean.FALSE, DataLoadCoordinator.class);
    public static final ComponentProperty DLC_CONTAINER_PREFIX = new StringComponentProperty("containerPrefix",
            null, DataLoadCoordinator.class);
    public static final ComponentProperty DLC_COMPONENT_PREFIX = new StringComponentProperty("componentPrefix",
            null, DataLoadCoordinator.class);

    /**
     * Applies to the DataLoadCoordinatorTrigger type passed here, unlike "param", which lists its
     * two trigger classes one by one.
     */
    public static final ComponentProperty DLC_TRIGGER_LOADER = new DataLoaderComponentProperty("loader",
            null, DataLoadCoordinatorTrigger.class);
    /**
     * Passing two classes makes "param" apply to both ContainerItemChangedLoadTrigger and
     * ComponentValueChangedLoadTrigger.
     */
    public static final ComponentProperty DLC_TRIGGER_PARAM = new StringComponentProperty("param",
            null, ContainerItemChangedLoadTrigger.class, ComponentValueChangedLoadTrigger.class);

    /**
     * Event-trigger descriptors for screen, fragment, container item change and component value
     * change, plus the like-clause property, each a dedicated subclass.
     */
    public static final ComponentProperty SCREEN_EVENT_TRIGGER = new OnScreenEventTriggerProperty();
    public static final ComponentProperty FRAGMENT_EVENT_TRIGGER = new OnFragmentEventTriggerProperty();
    public static final ComponentProperty CONTAINER_ITEM_CHANGED_TRIGGER = new OnContainerItemChangedProperty();
    public static final ComponentProperty COMPONENT_VALUE_CHANGED_TRIGGER = new OnComponentValueChangedProperty();
    public static final ComponentProperty DLC_TRIGGER_LIKE_CLAUSE = new LikeClauseProperty();
}
