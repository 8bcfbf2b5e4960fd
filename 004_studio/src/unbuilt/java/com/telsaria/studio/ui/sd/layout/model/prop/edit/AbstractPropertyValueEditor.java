/*
 * Base for dialog editors that show value models as table rows and write edited rows back into
 * those models. Subclasses turn a row into a ValueModel through writeItem, and writeItem uses
 * writeProperty to store one attribute at a time. writeProperty drops values that equal the
 * default and, for booleans, keeps the ancestor's value when the edit matches it. Listeners added
 * by addPropertyListener call updateInheritanceState on each cell change. That method rebuilds the
 * row's model, reapplies inheritance and puts the model back into the row's "_ITEM_" property.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.screennavigator.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable.Unit;

import java.util.HashSet;

import org.apache.commons.lang.ObjectUtils;

public abstract class AbstractPropertyValueEditor extends AttributeDataAwarePropertyEditor implements ObjectPropertyHandler {

    /**
     * Gate for updateInheritanceState: it stays false while rows are loaded or the "_ITEM_" value
     * is replaced, so change events fired then do nothing.
     */
    protected boolean editorInitialized = false;
    /**
     * Ancestor of the whole edited collection; while it is null, cell changes never trigger
     * inheritance updates.
     */
    protected ValueModel ancestorValue;

    public AbstractPropertyValueEditor(App app, String caption) {
        super(app, caption);
        setWidth(800, Unit.PIXELS);
    }

    /**
     * The index is the container item id of the row whose cell changed.
     */
    protected void updateInheritanceState(final int index) {
        if (editorInitialized && ancestorValue != null) {
            ValueModel valueModel = writeItem(container.getItem(index));
            if (valueModel.getAncestorModel() != null) {
                HashSet<Object> nodes = new HashSet<>();
                InheritanceManager.applyInheritance(valueModel, valueModel.getAncestorModel(), nodes);
                // suppress listeners while the item model is replaced
                editorInitialized = false;
                FormHelper.setPropertyValue(container.getItem(index).getItemProperty("_ITEM_"), valueModel);
                // Repaints the table so the rows show the model's new inheritance state.
                table.markAsDirty();
                editorInitialized = true;
            }
        }
    }

    /**
     * The container property must implement ValueChangeNotifier; otherwise the cast throws
     * ClassCastException.
     */
    protected void addPropertyListener(String propertyName, final int index) {
        ((Property.ValueChangeNotifier) container.getContainerProperty(index, propertyName)).addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                updateInheritanceState(index);
            }
        });
    }

    protected abstract ValueModel writeItem(Item item);

    /**
     * Example for "enable" with default true: a value of true and no ancestor removes the key;
     * false stores "false". With ancestor "true", the edit true stores the ancestor string. A
     * non-boolean empty string is stored as null, and a null cell removes the key.
     */
    protected void writeProperty(String property, Item item, ValueModel model, Object defaultValue) {
        Object valueObj = item.getItemProperty(property).getValue();
        Object ancestorValue = null;
        if (model.getAncestorModel() != null) {
            ancestorValue = model.getAncestorModel().getPropertyValue(property);
        }
        if (valueObj != null) {
            if (valueObj instanceof Boolean) {
                Boolean defaultBoolValue = (Boolean) defaultValue;
                Boolean boolValue = (Boolean) valueObj;
                // Boolean.valueOf yields true only for "true" in any case, so any other ancestor
                // string counts as false.
                Boolean boolAncestorValue = ancestorValue == null ? null : Boolean.valueOf(ancestorValue.toString());
                if (boolAncestorValue == null) {
                    if (!ObjectUtils.equals(boolValue, defaultBoolValue))
                        model.setPropertyValue(property, boolValue.toString());
                    else
                        model.getProperties().remove(property);
                } else {
                    if (!ObjectUtils.equals(boolAncestorValue, boolValue))
                        model.setPropertyValue(property, boolValue.toString());
                    else
                        model.setPropertyValue(property, ancestorValue.toString());
                }
            } else
                model.setPropertyValue(property, Strings.emptyToNull(ObjectUtils.toString(valueObj)));
        } else
            model.getProperties().remove(property);
    }
}
