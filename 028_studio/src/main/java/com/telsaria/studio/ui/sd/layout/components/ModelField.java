/*
 * Multi-select string field edited through a popup that holds a text area and a check box group of
 * the known model values. The StringModelHelper built from the given map parses text into models
 * and joins the selected options back into text. getValue always derives the string from the
 * current selection, so the option group is the single source of truth. setValue syncs the options
 * and the selection from text, then fires at most one value change. valueChange handles clicks on
 * options and refreshes the text area and the button caption.
 */
package com.telsaria.studio.ui.sd.layout.components;

import com.telsaria.studio.ui.common.vaadin.StudioPopupButton;
import com.telsaria.studio.ui.util.Model;
import com.telsaria.studio.ui.util.StringModelHelper;
import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ModelField extends CustomField<String> {

    private final StringModelHelper stringModelHelper;
    private StudioPopupButton button;
    private OptionGroup optionGroup;
    /**
     * Set while setValue rewrites the selection, so the option listener does not fire once for
     * every select or unselect.
     */
    private volatile boolean disableOptionsListeners;
    private TextArea result;

    public ModelField(Map<String, Model> values, String caption) {
        stringModelHelper = new StringModelHelper(values);
        setImmediate(true);
        button = new StudioPopupButton();
        button.setImmediate(true);
        button.addStyleName("link");

        optionGroup = new OptionGroup();
        optionGroup.setContainerDataSource(createOptionsDatasource());
        optionGroup.setImmediate(true);
        optionGroup.setMultiSelect(true);
        optionGroup.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
                ModelField.this.valueChange();
            }
        });

        VerticalLayout vl = new VerticalLayout();
        vl.setSizeUndefined();
        vl.setMargin(true);
        result = new TextArea(getValue());
        result.setRows(4);
        result.setCaption(caption);
        result.setWidth(100, Sizeable.Unit.PERCENTAGE);
        result.setImmediate(true);
        // Typing in the text area goes back through setValue, which parses the text again into
        // selected options.
        result.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> setValue(result.getValue()));
        vl.addComponent(result);

        vl.addComponent(optionGroup);

        button.setPopupContent(vl);
    }

    private void updateResultValue() {
        String value = getValue();
        result.setValue(value);
        button.setCaption(StringUtils.isBlank(value) ? "empty" : "values");
    }

    @Override
    protected Component initContent() {
        return button;
    }

    /**
     * The first options are the values of every model the helper holds, in its iteration order.
     */
    private Container createOptionsDatasource() {
        Container container = new IndexedContainer();
        for (Model model : stringModelHelper.values()) {
            container.addItem(model.getValue());
        }
        return container;
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

    @Override
    public String getValue() {
        // A value that is not a Collection gives the literal "empty", and an empty selection gives
        // an empty string. Otherwise the helper appends the selected entries and the result is
        // trimmed.
        Object value = optionGroup.getValue();
        StringBuilder sb = new StringBuilder();
        if (value instanceof Collection) {
            Collection vc = (Collection) value;
            if (!vc.isEmpty()) {
                stringModelHelper.appendAllContains(sb, (Collection<String>) vc);
            }
        } else {
            return "empty";
        }
        return sb.toString().trim();
    }


    @Override
    public void setValue(String newFieldValue) {
        disableOptionsListeners = true;
        boolean needNotify = false;
        String oldValue = getValue();
        try {
            Container container = optionGroup.getContainerDataSource();

            // For models dropped from the text, non-default ones are removed as options, which
            // counts as a change; default ones stay listed and are only unselected.
            Collection<Model> removeValues = stringModelHelper.updateAndGetRemovedValues(newFieldValue);
            if (!removeValues.isEmpty()) {
                for (Model removeValue : removeValues) {
                    if (!removeValue.isDefaultValue()) {
                        needNotify = true;
                        container.removeItem(removeValue.getValue());
                    } else {
                        optionGroup.unselect(removeValue.getValue());
                    }
                }

            }
            // Every model named in the new text is added as an option if it is missing, then
            // selected.
            for (Model model : stringModelHelper.getModelValues(newFieldValue)) {
                if (!container.containsId(model.getValue())) {
                    container.addItem(model.getValue());
                    needNotify = true;
                }
                optionGroup.select(model.getValue());
            }

            updateResultValue();
        } finally {
            // The flag is cleared before notifying, otherwise valueChange would return early.
            // Listeners are notified when the option list or the selected value changed.
            disableOptionsListeners = false;
            if (needNotify || !StringUtils.equals(oldValue, getValue())) {
                valueChange();
            }
        }
    }

    /**
     * Package-visible so the option listener can call it. It fires first, then refreshes the text
     * area and the caption from the new selection.
     */
    final void valueChange() {
        if (disableOptionsListeners) //ignore option changes made while setting the value
            return;
        fireValueChange(true);
        updateResultValue();
    }
}
