/*
 * A Vaadin field that shows a datasource's properties as a comma-joined label, with an edit button
 * that opens PropertiesEditor on the current value. setPropertyHolder loads the holder's
 * properties as the value. After that, each setValue converts the value back into
 * DatasourceProperty objects on the holder and fires a value change. The value lives in dsValue,
 * and getValue and setValue go through it.
 */
package com.telsaria.studio.ui.sd.binding;

import com.google.common.base.Joiner;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.DatasourceProperty;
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

public class PropertiesField extends CustomField<DsPropertiesValue> {

    private final StudioButton editButton;
    private final Label valueLabel;

    private HorizontalLayout layout = new HorizontalLayout();

    private DsPropertiesValue dsValue;
    private Datasource propertyHolder;

    /**
     * Only stored and returned; the field's value never reads or writes it.
     */
    private Property dataSource;

    public PropertiesField(App app) {
        layout.setSpacing(true);
        layout.setWidth("100%");

        editButton = new StudioButton("edit");
        editButton.addStyleName("small");
        // The intersection cast makes the lambda Serializable. Each click builds a new editor
        // bound to the current dsValue.
        editButton.addClickListener((Button.ClickListener & Serializable) event -> {
            PropertiesEditor editor = new PropertiesEditor(app);
            editor.bindValue(dsValue, this);
            app.showWindow(editor);
        });
        layout.addComponent(editButton);
        valueLabel = new Label();
        layout.addComponent(valueLabel);
        layout.setExpandRatio(valueLabel, 1f);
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
        return dsValue;
    }

    /**
     * Without a holder the value is only stored and the label is left unchanged. With one, the
     * holder's properties are replaced and listeners are told before the label is rebuilt.
     */
    public void setDsValue(DsPropertiesValue dsValue) {
        this.dsValue = dsValue;
        if (propertyHolder != null) {
            List<DatasourceProperty> values = new ArrayList<>();
            DsPropertiesConverter.toProperties(dsValue, values);
            propertyHolder.setProperties(values);
            fireValueChange(false);
        }
        refreshLabel();
    }

    private void refreshLabel() {
        if (propertyHolder == null)
            return;
        List<DatasourceProperty> propertyList = propertyHolder.getProperties();
        // A null list clears the label; each property is shown by its toString().
        String value = propertyList == null ? null : Joiner.on(", ").join(propertyList);
        valueLabel.setValue(value);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Only the button changes; the field's own read-only state is not passed to super.
        editButton.setReadOnly(readOnly);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the button changes; super is not called, so the field's own enabled state is left
        // as is.
        editButton.setEnabled(enabled);
    }

    public void setPropertyHolder(Datasource propHolder) {
        this.propertyHolder = propHolder;
        // propHolder must not be null. Loading the value here fires no value change.
        dsValue = DsPropertiesConverter.toDsPropertiesValue(propHolder.getProperties());
        refreshLabel();
    }

    public Datasource getPropertyHolder() {
        return propertyHolder;
    }

    public void setPropertyDataSource(Property propertyDataSource) {
        this.dataSource = propertyDataSource;
    }

    public Property getPropertyDataSource() {
        return dataSource;
    }

    @Override
    public void setValue(DsPropertiesValue newFieldValue) {
        setDsValue(newFieldValue);
    }

    @Override
    public DsPropertiesValue getValue() {
        return getDsValue();
    }
}
