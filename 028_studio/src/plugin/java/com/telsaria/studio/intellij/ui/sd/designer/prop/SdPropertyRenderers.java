/*
 * Supplies the property table with cell renderers for the name and value columns. A shared
 * instance holds one renderer object of each kind, built when that instance is constructed and
 * reused for every row. The value renderer is chosen for each row from its component property.
 * Callers can force a new instance, which replaces all the cached renderer objects at once.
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
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdObjectPropertyRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdSizeRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdStringModelRenderer;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdTableNameRenderer;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.AbstractSizeComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceViewComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.GridLayoutColumnsComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MarginComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.MetaClassComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.ResourceViewResourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.StringModelComponentProperty;

import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType.STRICT;
import static com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type.BOOLEAN;

public class SdPropertyRenderers implements PTableCellRendererProvider {
    /**
     * Shared provider created when the class loads; getInstance may replace it, so it is not
     * final.
     */
    private static SdPropertyRenderers INSTANCE = new SdPropertyRenderers();

    /**
     * Returns the shared provider, building a new one when none exists or when recreate is true; a
     * new provider also means new renderer objects for every kind.
     */
    public static PTableCellRendererProvider getInstance(boolean recreate) {
        if (INSTANCE == null || recreate) {
            INSTANCE = new SdPropertyRenderers();
        }
        return INSTANCE;
    }

    @NotNull
    @Override
    public PNameRenderer getNameCellRenderer(@NotNull PTableItem item) {
        // Every row, property or not, uses the same name renderer.
        return myTableNameRenderer;
    }

    @NotNull
    @Override
    public TableCellRenderer getValueCellRenderer(@NotNull PTableItem item) {
        // Only SdPropertyItem rows carry a component property to choose by; any other item type
        // fails fast with IllegalArgumentException rather than getting a fallback renderer.
        if (item instanceof SdPropertyItem) {
            return get((SdPropertyItem) item);
        }

        throw new IllegalArgumentException("Unrecognized table item " + item);
    }

    /**
     * Renderer fields are created once per provider instance, so rows of the same kind share one
     * renderer object.
     */
    private final SdTableNameRenderer myTableNameRenderer = new SdTableNameRenderer();

    private final SdDefaultRenderer myDefaultRenderer = new SdDefaultRenderer();

    private final SdBooleanRenderer myBooleanRenderer = new SdBooleanRenderer();

    private final SdComboRenderer myComboRenderer = new SdComboRenderer();

    private final SdObjectPropertyRenderer myObjectRenderer = new SdObjectPropertyRenderer();

    private final SdSizeRenderer mySizeRenderer = new SdSizeRenderer();

    private final SdMarginPropertyRenderer myMarginRenderer = new SdMarginPropertyRenderer();

    private final SdDateRenderer myDateRenderer = new SdDateRenderer();

    private final SdStringModelRenderer myStringModelRenderer = new SdStringModelRenderer();

    private final SdEntityRenderer myEntityRenderer = new SdEntityRenderer();

    private final SdDataViewRender myDataViewRender = new SdDataViewRender();

    /**
     * Picks a value renderer by testing the property in a fixed order and returning the first
     * match, so a property that fits several tests gets the earliest one. For example, a BOOLEAN
     * property whose options are STRICT gets the boolean renderer, not the combo.
     */
    private PTableCellRenderer get(SdPropertyItem item) {
        ComponentProperty property = item.getProperty();
        if (property.getType() == BOOLEAN) {
            return myBooleanRenderer;
        } else if (property.getOptionsType() == STRICT) {
            return myComboRenderer;
        } else if (property instanceof ObjectComponentProperty
                && !(property instanceof GridLayoutColumnsComponentProperty)
                && !(property instanceof ResourceViewResourceComponentProperty)) {
            return myObjectRenderer;
        } else if (property instanceof AbstractSizeComponentProperty) {
            return mySizeRenderer;
        } else if (property instanceof MarginComponentProperty) {
            return myMarginRenderer;
        } else if (property instanceof DateComponentProperty) {
            return myDateRenderer;
        } else if (property instanceof StringModelComponentProperty) {
            return myStringModelRenderer;
        } else if (property instanceof DatasourceViewComponentProperty) {
            return myDataViewRender;
        } else if (property instanceof DatasourceEntityComponentProperty
                || property instanceof MetaClassComponentProperty) {
            return myEntityRenderer;
        }
        // Any property matching none of the tests above is drawn by the default renderer.
        return myDefaultRenderer;
    }
}
