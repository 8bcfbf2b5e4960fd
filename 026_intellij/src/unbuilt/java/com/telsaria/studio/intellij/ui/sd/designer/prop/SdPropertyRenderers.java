/*
 * Picks the renderer for each property row's value cell by testing the property's
 * StudioPropertyType and its class in a fixed order, and the first match wins. Every renderer is
 * built once per provider and shared by all rows that provider serves, and name cells always get
 * the same name renderer. A static provider is reused across calls unless the caller asks for a
 * new one, which then replaces it for later callers.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.intellij.ui.ptable.PNameRenderer;
import com.telsaria.studio.intellij.ui.ptable.PTableCellRenderer;
import com.telsaria.studio.intellij.ui.ptable.PTableCellRendererProvider;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdBooleanRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdComboRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdDataViewRender;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdDateRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdDefaultRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdEntityRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdMarginPropertyRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdNumberRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdObjectPropertyRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdSizeRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdStringModelRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdTableNameRenderer;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.OptionsWithPresentationProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceViewComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridColSpanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridLayoutColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridRowSpanComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MarginComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ResourceViewResourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.StringModelComponentProperty;

import java.util.Arrays;
import java.util.List;

import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

public class SdPropertyRenderers implements PTableCellRendererProvider {

    private final SdTableNameRenderer myTableNameRenderer = new SdTableNameRenderer();
    private final SdDefaultRenderer myDefaultRenderer = new SdDefaultRenderer();
    private final SdDataViewRender myDataViewRender = new SdDataViewRender();
    private final SdBooleanRenderer myBooleanRenderer = new SdBooleanRenderer();
    private final SdComboRenderer myComboRenderer = new SdComboRenderer();
    private final SdObjectPropertyRenderer myObjectRenderer = new SdObjectPropertyRenderer();
    private final SdSizeRenderer mySizeRenderer = new SdSizeRenderer();
    private final SdMarginPropertyRenderer myMarginRenderer = new SdMarginPropertyRenderer();
    /**
     * The three date-like types share a class, but each instance is bound to its own type.
     */
    private final SdDateRenderer myDateRenderer = new SdDateRenderer(StudioPropertyType.DATE);
    private final SdDateRenderer myDateTimeRenderer = new SdDateRenderer(StudioPropertyType.DATE_TIME);
    private final SdDateRenderer myTimeRenderer = new SdDateRenderer(StudioPropertyType.TIME);
    private final SdStringModelRenderer myStringModelRenderer = new SdStringModelRenderer();
    private final SdEntityRenderer myEntityRenderer = new SdEntityRenderer();
    private final SdNumberRenderer myNumberRenderer = new SdNumberRenderer();

    /**
     * The four numeric types that fall back to the number renderer once no earlier check has
     * matched.
     */
    private static List<StudioPropertyType> NUMBER_PROPERTY_TYPES =
            Arrays.asList(StudioPropertyType.INTEGER, StudioPropertyType.LONG,
                    StudioPropertyType.FLOAT, StudioPropertyType.DOUBLE);

    private static SdPropertyRenderers instance = new SdPropertyRenderers();

    public static PTableCellRendererProvider getInstance(boolean clearOld) {
        // With clearOld true, a new provider with new renderer instances replaces the shared one;
        // any reference already handed out still points to the old provider.
        if (instance == null || clearOld) {
            instance = new SdPropertyRenderers();
        }

        return instance;
    }

    @NotNull
    @Override
    public PNameRenderer getNameCellRenderer(@NotNull PTableItem item) {
        return myTableNameRenderer;
    }

    @NotNull
    @Override
    public TableCellRenderer getValueCellRenderer(@NotNull PTableItem item) {
        // Only SdPropertyItem rows carry a ComponentProperty; any other item type raises
        // IllegalArgumentException.
        if (item instanceof SdPropertyItem) {
            return get((SdPropertyItem) item);
        } else {
            throw new IllegalArgumentException("Unrecognized table item " + item);
        }
    }

    private PTableCellRenderer get(SdPropertyItem item) {
        ComponentProperty property = item.getProperty();
        // The type is computed once and reused by every branch below.
        StudioPropertyType type = ComponentPropertyHelper.getPropertyType(property);

        if (type == StudioPropertyType.BOOLEAN) {
            // Boolean is checked first, so a boolean property that also has options still gets the
            // boolean renderer rather than the combo.
            return myBooleanRenderer;
        } else if (property.getOptionsType() == ComponentProperty.OptionsType.STRICT ||
                (property.getOptionsType() == ComponentProperty.OptionsType.NON_STRICT
                        && property instanceof OptionsWithPresentationProperty)) {
            // Strict options always give a combo. Non-strict options give one only when the
            // property also supplies presentations; otherwise the property falls through to the
            // later checks.
            return myComboRenderer;
        } else if (property instanceof ObjectComponentProperty
                && !(property instanceof GridLayoutColumnsComponentProperty)
                && !(property instanceof ResourceViewResourceComponentProperty)) {
            // Object properties use the object renderer except grid layout columns and
            // resource-view resource properties, which go on down the chain.
            return myObjectRenderer;
        } else if (type == StudioPropertyType.SIZE) {
            return mySizeRenderer;
        } else if (property instanceof MarginComponentProperty) {
            // Margin is matched by class after the SIZE type check, so a margin property whose
            // type is SIZE would get the size renderer.
            return myMarginRenderer;
        } else if (type == StudioPropertyType.DATE) {
            return myDateRenderer;
        } else if (type == StudioPropertyType.DATE_TIME) {
            return myDateTimeRenderer;
        } else if (type == StudioPropertyType.TIME) {
            return myTimeRenderer;
        } else if (property instanceof StringModelComponentProperty) {
            // String-model and datasource-view properties are matched by class before the
            // entity-name type is checked.
            return myStringModelRenderer;
        } else if (property instanceof DatasourceViewComponentProperty) {
            return myDataViewRender;
        } else if (type == StudioPropertyType.ENTITY_NAME) {
            return myEntityRenderer;
        } else if (property instanceof GridRowSpanComponentProperty ||
                property instanceof GridColSpanComponentProperty) {
            // Grid row and column span properties are routed to the number renderer by class,
            // whatever their type.
            return myNumberRenderer;
        } else if (NUMBER_PROPERTY_TYPES.contains(type)) {
            return myNumberRenderer;
        } else {
            // Any type or class not matched above, including a type absent from the numeric list,
            // uses the default renderer.
            return myDefaultRenderer;
        }
    }
}
