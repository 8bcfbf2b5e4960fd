/*
 * Holds one shared, static descriptor for each setting of the non-visual screen elements: dialog
 * mode, root window attributes, datasources, actions, timers, data loaders and containers, and
 * event triggers. Each constant is built once when the class loads. Simple ones are made inline
 * from the generic Boolean, Integer, String or Select property types and bound to a component
 * class, and some of these are anonymous subclasses that override getPositionIndex. The rest come
 * from dedicated property classes. The class declares no methods and keeps no state besides these
 * constants.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceClass;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasMaxResults;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DataLoadCoordinatorTrigger;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.DialogMode;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Timer;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.CollectionDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.IntegerComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.SelectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OnComponentValueChangedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OnContainerItemChangedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OnFragmentEventTriggerProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.OnScreenEventTriggerProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataCacheableProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataContainerProvidedProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataDynamicAttributesProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataEntityIdProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataFirstResultProperty;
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
import com.telsaria.studio.ui.sd.layout.model.prop.LookupComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MethodInvokeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.QueryConditionComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.QueryFilterComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.RootClassComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ValueDatasourceIdProperty;

public class NoGuiComponentProperties {

    /**
     * Lists four open-type choices as plain strings; none of the properties in this class is built
     * from them.
     */
    public static final String[] OPEN_TYPE_OPTIONS = new String[]{
            "NEW_TAB", "THIS_TAB", "DIALOG", "NEW_WINDOW"
    };

    /**
     * Each dialog-mode flag is a single anonymous BooleanComponentProperty subclass bound to
     * DialogMode.class. The flags differ only in their name, their starting value and the index
     * they return.
     */
    public static final ComponentProperty CLOSEABLE = new BooleanComponentProperty("closeable", false, DialogMode.class) {
        @Override
        public int getPositionIndex() {
            // Among the DialogMode entries, positionX returns 30 and positionY returns 40, then
            // closeable through maximized return 50 to 100 in steps of ten, so the two coordinates
            // have the lowest indices of the group.
            return 50;
        }
    };
    public static final ComponentProperty CLOSE_ON_CLICK_OUTSIDE = new BooleanComponentProperty("closeOnClickOutside", false, DialogMode.class) {
        @Override
        public int getPositionIndex() {
            return 60;
        }
    };
    /**
     * Modal is the only dialog flag created with true.
     */
    public static final ComponentProperty MODAL = new BooleanComponentProperty("modal", true, DialogMode.class) {
        @Override
        public int getPositionIndex() {
            return 70;
        }
    };
    public static final ComponentProperty RESIZABLE = new BooleanComponentProperty("resizable", false, DialogMode.class) {
        @Override
        public int getPositionIndex() {
            return 80;
        }
    };
    public static final ComponentProperty FORCE_DIALOG = new BooleanComponentProperty("forceDialog", false, DialogMode.class) {
        @Override
        public int getPositionIndex() {
            return 90;
        }
    };
    public static final ComponentProperty MAXIMIZED = new BooleanComponentProperty("maximized", false, DialogMode.class) {
        @Override
        public int getPositionIndex() {
            return 100;
        }
    };
    /**
     * The dialog coordinates are integers created with 0, and their indices of 30 and 40 sit below
     * every boolean dialog flag.
     */
    public static final ComponentProperty POSITION_X = new IntegerComponentProperty("positionX", 0, DialogMode.class) {
        @Override
        public int getPositionIndex() {
            return 30;
        }
    };
    public static final ComponentProperty POSITION_Y = new IntegerComponentProperty("positionY", 0, DialogMode.class) {
        @Override
        public int getPositionIndex() {
            return 40;
        }
    };
    /**
     * Width and height use dedicated property classes rather than inline definitions, so their
     * values and indices come from those classes.
     */
    public static final ComponentProperty DIALOG_MODE_WIDTH = new DialogWidthComponentProperty();
    public static final ComponentProperty DIALOG_MODE_HEIGHT = new DialogHeightComponentProperty();
    public static final ComponentProperty ROOT_WINDOW_CLASS = new RootClassComponentProperty();
    /**
     * The extends and messagesPack attributes of RootWindow are plain strings, both created with
     * null.
     */
    public static final ComponentProperty ROOT_WINDOW_EXTENDS_PROPERTY = new StringComponentProperty("extends", null, RootWindow.class);
    public static final ComponentProperty MESSAGE_PACK = new StringComponentProperty("messagesPack", null, RootWindow.class);
    public static final ComponentProperty FOCUS_COMPONENT = new FocusComponentProperty();
    public static final ComponentProperty LOOKUP_COMPONENT = new LookupComponentProperty();
    /**
     * The root window's datasource reference uses the generic DatasourceComponentProperty with the
     * name datasource and null.
     */
    public static final ComponentProperty ROOT_WINDOW_DATASOURCE = new DatasourceComponentProperty("datasource", null, RootWindow.class);
    public static final ComponentProperty DS_CONTEXT_CLASS = new DsContextClassComponentProperty();
    /**
     * Most datasource descriptors come from dedicated classes. The inline ones below are each tied
     * to HasDatasourceClass, DatasourceComponent, HasMaxResults or CollectionDatasourceComponent.
     */
    public static final ComponentProperty DS_ENTITY = new DatasourceEntityComponentProperty();
    public static final ComponentProperty DS_VIEW_NAME = new DatasourceViewComponentProperty();
    public static final ComponentProperty DS_CLASS = new StringComponentProperty("datasourceClass", null, HasDatasourceClass.class) {
        @Override
        public int getPositionIndex() {
            // positionY and repeating also return 40, but they are bound to DialogMode and Timer
            // rather than to HasDatasourceClass.
            return 40;
        }
    };
    public static final ComponentProperty DS_LOAD_DYNAMIC_ATTRIBUTES = new DsLoadDynamicAttributesProperty();
    /**
     * allowCommit is the only inline datasource flag created with true, and it returns index 80.
     */
    public static final ComponentProperty DS_ALLOW_COMMIT = new BooleanComponentProperty("allowCommit", true, DatasourceComponent.class) {
        @Override
        public int getPositionIndex() {
            return 80;
        }
    };
    /**
     * maxResults starts at 0 and returns index 50.
     */
    public static final ComponentProperty DS_MAX_RESULT = new IntegerComponentProperty("maxResults", 0,
            HasMaxResults.class) {
        @Override
        public int getPositionIndex() {
            return 50;
        }
    };
    /**
     * This is the refreshMode select, with exactly two choices. Its starting value, ALWAYS, is the
     * first entry of the choices array, so the starting value is one of the allowed options.
     */
    public static final ComponentProperty DS_DO_NOT_REFRESH = new SelectComponentProperty("refreshMode", "ALWAYS",
            new String[]{"ALWAYS", "NEVER"}, CollectionDatasourceComponent.class) {
        @Override
        public int getPositionIndex() {
            return 60;
        }
    };
    public static final ComponentProperty DS_QUERY = new DatasourceQueryComponentProperty();
    public static final ComponentProperty DS_CONDITION = new QueryConditionComponentProperty();
    public static final ComponentProperty DS_FILTER = new QueryFilterComponentProperty();
    public static final ComponentProperty DS_HIERARCHY_PROPERTY = new DatasourceHierarchyPropertyComponentProperty();
    public static final ComponentProperty DS_MAIN_DS = new DatasourceMainDsComponentProperty();
    public static final ComponentProperty DS_ID_PROPERTY = new ValueDatasourceIdProperty();
    public static final ComponentProperty DS_VALUE_PROPERTIES = new DatasourceValuePropertiesComponentProperty();
    public static final ComponentProperty DS_STORE = new DatasourceStoreProperty();
    /**
     * The three action properties are created inline without overriding getPositionIndex, so they
     * keep the index inherited from their base types.
     */
    public static final ComponentProperty ACTION_INVOKE = new MethodInvokeComponentProperty("invoke", null, Action.class);
    public static final ComponentProperty ACTION_PRIMARY = new BooleanComponentProperty("primary", false, Action.class);
    public static final ComponentProperty ACTION_SHORTCUT = new StringComponentProperty("shortcut", null, Action.class);
    /**
     * The timer properties delay, onTimer and repeating return 20, 30 and 40, while autostart
     * keeps the inherited index. delay is created with null, unlike the other integer properties
     * here, which use 0.
     */
    public static final ComponentProperty TIMER_DELAY = new IntegerComponentProperty("delay", null, Timer.class) {
        @Override
        public int getPositionIndex() {
            return 20;
        }
    };
    public static final ComponentProperty TIMER_ON_TIMER = new MethodInvokeComponentProperty("onTimer", null, Timer.class) {
        @Override
        public int getPositionIndex() {
            return 30;
        }
    };
    public static final ComponentProperty TIMER_REPEATING = new BooleanComponentProperty("repeating", false, Timer.class) {
        @Override
        public int getPositionIndex() {
            return 40;
        }
    };
    public static final ComponentProperty TIMER_AUTOSTART = new BooleanComponentProperty("autostart", false, Timer.class);

    /**
     * Each data loader and container descriptor is a dedicated class constructed with no
     * arguments, so its name and value live in that class.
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
     * The loader reference of a DataLoadCoordinatorTrigger, created with the name loader and null.
     */
    public static final ComponentProperty DLC_TRIGGER_LOADER = new DataLoaderComponentProperty("loader",
            null, DataLoadCoordinatorTrigger.class);

    /**
     * The event trigger descriptors cover screen events, fragment events, container item changes
     * and component value changes, and each is made from its own no-argument class.
     */
    public static final ComponentProperty SCREEN_EVENT_TRIGGER = new OnScreenEventTriggerProperty();
    public static final ComponentProperty FRAGMENT_EVENT_TRIGGER = new OnFragmentEventTriggerProperty();
    public static final ComponentProperty CONTAINER_ITEM_CHANGED_TRIGGER = new OnContainerItemChangedProperty();
    public static final ComponentProperty COMPONENT_VALUE_CHANGED_TRIGGER = new OnComponentValueChangedProperty();
}
