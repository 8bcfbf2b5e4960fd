/*
 * A form field that shows a DsPropertiesValue as a comma-joined label, with an edit button that
 * opens DsPropertiesEditor on the current value. The editor's commit calls setValue(), which
 * routes through applyValue(). That method stores the value and, once bindSource() has supplied a
 * PropertiesHolder, converts it into the holder's property list and fires a value change. The
 * label reads from the holder, not from the value, so it stays empty until a holder is bound.
 */
package com.telsaria.studio.ui.sd.properties;

import com.google.common.base.Joiner;
import com.telsaria.studio.common.model.PropertiesHolder;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.model.prop.DsPropertiesConverter;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DsPropertiesValue;
import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DsPropertiesField extends CustomField<DsPropertiesValue> {

    private HorizontalLayout layout;
    private final StudioButton editButton;
    private final Label valueLabel;
    private DsPropertiesValue value;

    private PropertiesHolder source;

    private Property dataSource;

    public DsPropertiesField(App app) {
        layout = new HorizontalLayout();
        layout.setSpacing(true);
        layout.setWidth("100%");
        editButton = new StudioButton("edit");
        editButton.addStyleName("small");
        // Each click builds a new editor that receives the current value and this field as the
        // target for its commit.
        editButton.addClickListener((Button.ClickListener & Serializable) e -> {
            DsPropertiesEditor editor = new DsPropertiesEditor(app);
            editor.edit(value, DsPropertiesField.this);
            app.openWindow(editor);
        });
        layout.addComponent(editButton);

        valueLabel = new Label();
        layout.addComponent(valueLabel);
        layout.setExpandRatio(valueLabel, 1.0F);
        layout.setComponentAlignment(valueLabel, Alignment.MIDDLE_LEFT);
    }

    @Override
    protected Component initContent() {
        return layout;
    }

    @Override
    public Class<? extends DsPropertiesValue> getType() {
        return DsPropertiesValue.class;
    }

    public DsPropertiesValue getDsValue() {
        return value;
    }

    /**
     * Without a bound holder only the local value changes, and no value change event is fired.
     */
    public void applyValue(DsPropertiesValue dataSetValue) {
        value = dataSetValue;
        if (source != null) {
            List properties = new ArrayList<>();
            DsPropertiesConverter.toProperties(dataSetValue, properties);
            source.setProperties(properties);
            fireValueChange(false);
        }
        refreshLabel();
    }

    /**
     * Shows the holder's properties joined with ", ", so [a, b] becomes "a, b". A null list sets a
     * null label.
     */
    private void refreshLabel() {
        if (source == null)
            return;
        List<?> properties = source.getProperties();
        String labelValue = properties == null ? null : Joiner.on(", ").join(properties);
        valueLabel.setValue(labelValue);
    }

    /**
     * Only the button is affected; the field's own read-only state is left unchanged.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        editButton.setReadOnly(readOnly);
    }

    @Override
    public void setEnabled(boolean enabled) {
        editButton.setEnabled(enabled);
    }

    public void bindSource(PropertiesHolder properties) {
        this.source = properties;
        this.value = DsPropertiesConverter.toDsPropertiesValue(properties.getProperties());
        refreshLabel();
    }

    public PropertiesHolder getSource() {
        return source;
    }

    /**
     * The data source is only stored; the value is never read from it or written to it.
     */
    @Override
    public void setPropertyDataSource(Property newDataSource) {
        this.dataSource = newDataSource;
    }

    @Override
    public Property getPropertyDataSource() {
        return dataSource;
    }

    /**
     * The cast means any argument that is not a DsPropertiesValue throws ClassCastException.
     */
    @Override
    public void setValue(Object newFieldValue) {
        applyValue((DsPropertiesValue) newFieldValue);
    }

    @Override
    public Object getValue() {
        return getDsValue();
    }
}
