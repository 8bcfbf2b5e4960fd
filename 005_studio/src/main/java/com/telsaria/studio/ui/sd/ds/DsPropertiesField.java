/*
 * Shows a datasource's properties as a comma-joined label beside an "edit" button that opens
 * DsPropertiesEditor on the current value. The value is held in this field rather than in the
 * property data source. setDatasource loads the value from the datasource and refreshes the label.
 * Once a datasource is set, each setValue converts the value back into the datasource's
 * properties, fires a value change and refreshes the label; without one, setValue only stores the
 * value.
 */
package com.telsaria.studio.ui.sd.ds;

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

public class DsPropertiesField extends CustomField<DsPropertiesValue> {

    private final StudioButton button;
    private final Label propertiesContent;

    private HorizontalLayout content = new HorizontalLayout();

    private DsPropertiesValue value;
    private Datasource datasource;
    private Property property;

    public DsPropertiesField(App app) {
        content.setSpacing(true);
        content.setWidth("100%");

        button = new StudioButton("edit");
        button.addStyleName("small");
        // The cast adds Serializable so the listener lambda can be serialized with the component.
        // Each click builds a new editor bound to this field, which receives the committed value.
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            DsPropertiesEditor dsPropertiesEditor = new DsPropertiesEditor(app);
            dsPropertiesEditor.editProperties(value, this);
            app.showWindow(dsPropertiesEditor);
        });
        content.addComponent(button);

        propertiesContent = new Label();
        content.addComponent(propertiesContent);
        content.setExpandRatio(propertiesContent, 1);
        content.setComponentAlignment(propertiesContent, Alignment.MIDDLE_LEFT);
    }

    @Override
    protected Component initContent() {
        return content;
    }

    @Override
    public Class<? extends DsPropertiesValue> getType() {
        return DsPropertiesValue.class;
    }

    @Override
    public DsPropertiesValue getValue() {
        return value;
    }

    @Override
    public void setValue(DsPropertiesValue value) {
        this.value = value;
        // Without a datasource there is nothing to write to, so no conversion and no change event
        // happen, and the label is left as it was.
        if (datasource != null) {
            List<DatasourceProperty> properties = new ArrayList<>();
            DsPropertiesConverter.toProperties(value, properties);
            datasource.setProperties(properties);
            fireValueChange(false);
        }
        updatePropertiesContent();
    }

    private void updatePropertiesContent() {
        if (datasource == null) {
            return;
        }
        List<DatasourceProperty> properties = datasource.getProperties();
        // Each property's toString is joined with ", "; a null list sets the label text to null.
        String presentationValue = properties == null ? null : Joiner.on(", ").join(properties);
        propertiesContent.setValue(presentationValue);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Only the button is affected; the label has no editing role.
        button.setReadOnly(readOnly);
    }

    @Override
    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    public void setDatasource(Datasource datasource) {
        this.datasource = datasource;
        // Reads the properties into the value without writing them back or firing a change event.
        value = DsPropertiesConverter.toDsPropertiesValue(datasource.getProperties());
        updatePropertiesContent();
    }

    public Datasource getDatasource() {
        return datasource;
    }

    @Override
    public void setPropertyDataSource(Property newDataSource) {
        property = newDataSource;
    }

    @Override
    public Property getPropertyDataSource() {
        return property;
    }
}
