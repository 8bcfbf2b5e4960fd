/*
 * Dialog that lets the user pick one or more attributes of a mapping entity as its primary key.
 * The option group is built in initContentLayout, then filled and preselected in the constructor
 * from the entity's current primary-key columns. A change listener copies the selection into a
 * read-only text field. commit checks the choice, sets the committed flag and closes the window,
 * so a close listener can read isCommitted and getSelectedAttributes.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.dbfirst.ColumnRules;
import com.telsaria.studio.backend.dbfirst.JavaTypeMapping;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditWindow;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ChoosePkEditor extends AbstractEditWindow {

    /**
     * Multi-select group whose items are Attribute objects, so its value is the collection of
     * selected attributes.
     */
    private OptionGroup primaryKeyGroup;
    /**
     * Set only when commit gets past both checks; it stays false if the window closes any other
     * way.
     */
    private boolean committed = false;
    private TextField selectedColumnField;

    public ChoosePkEditor(App app, MappingEntity entity) {
        super(app);

        setCaption(msg.getMessage("ChoosePkEditor.caption"));

        setHeightUndefined();
        setWidth("500px");
        setResizable(false);

        // primaryKeyGroup is assigned only in initContentLayout, so this loop needs that method to
        // have run during super(app). Attributes with a non-blank unmappedColumn property are left
        // out. Each remaining attribute is captioned as its column followed by the type from
        // ColumnRules.getDbType in parentheses.
        for (Attribute attr : entity.getAttributes()) {
            if (StringUtils.isBlank(((String) attr.getAdditionalProperties().get("unmappedColumn")))) {
                primaryKeyGroup.addItem(attr);
                String infDbType = ColumnRules.getDbType(entity, attr);
                primaryKeyGroup.setItemCaption(attr, attr.getColumn() + " (" + infDbType + ")");
            }
        }

        // The listener is added before the preselection below, so the text field already shows the
        // current key when the window opens. A non-collection value leaves the field unchanged,
        // and the join uses each Attribute's string form, not its item caption.
        primaryKeyGroup.addValueChangeListener((Property.ValueChangeListener & Serializable)
                valueChangeEvent -> {
            Object value = valueChangeEvent.getProperty().getValue();
            if (!(value instanceof Collection)) {
                return;
            }

            selectedColumnField.setValue(Joiner.on(", ").join(((Collection) value)));
        });

        // Preselects the attributes whose column is already among the entity's primary keys; an
        // entity with no keys starts with nothing selected.
        List selectedAttribute = entity.getAttributes().stream()
                .filter(attribute -> entity.getPrimaryKeys().contains(attribute.getColumn()))
                .collect(Collectors.toList());
        primaryKeyGroup.setValue(selectedAttribute);
    }

    /**
     * Puts the key list in a fixed-height panel and the summary field below it, then delegates to
     * the base layout. The group is required and multi-select, so validate in commit rejects an
     * empty selection.
     */
    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonLayout) {
        StudioPanel primaryKeyPanel = new StudioPanel();
        primaryKeyPanel.setHeight("220px");
        primaryKeyPanel.setWidth("100%");

        contentLayout.setHeightUndefined();
        contentLayout.addComponent(primaryKeyPanel);

        primaryKeyGroup = new OptionGroup();
        primaryKeyGroup.setSizeFull();
        primaryKeyGroup.setRequired(true);
        primaryKeyGroup.setRequiredError(msg.formatMessage("fieldRequiredMsg", new Object[]{"primary key attribute"}));
        primaryKeyGroup.setMultiSelect(true);
        primaryKeyPanel.addComponent(primaryKeyGroup);

        HorizontalLayout selectedColumnLayout = new HorizontalLayout();
        selectedColumnLayout.setWidth("100%");
        selectedColumnLayout.setSpacing(true);
        contentLayout.addComponent(selectedColumnLayout);

        Label selectedColumnLabel = new Label();
        selectedColumnLabel.setValue(msg.getMessage("ChoosePkEditor.selectedColumn"));
        selectedColumnLabel.setSizeUndefined();
        selectedColumnLayout.addComponent(selectedColumnLabel);
        selectedColumnLayout.setComponentAlignment(selectedColumnLabel, Alignment.MIDDLE_LEFT);

        selectedColumnField = new TextField();
        selectedColumnField.setWidth("100%");
        selectedColumnField.setNullRepresentation("<none>");
        selectedColumnField.setEnabled(false);
        selectedColumnLayout.addComponent(selectedColumnField);
        selectedColumnLayout.setExpandRatio(selectedColumnField, 1.0F);

        super.initContentLayout(contentLayout, buttonLayout);
    }

    /**
     * A failed required check ends the commit with a tray notification and leaves the window open.
     */
    @Override
    protected void commit() {
        try {
            primaryKeyGroup.validate();
        } catch (Validator.InvalidValueException e) {
            app.showTrayNotification(e.getMessage());
            return;
        }

        // a single-column key must have a supported Java type
        List<Attribute> selectedAttributes = getSelectedAttributes();
        // Keys of two or more columns skip this check; a single attribute passes only if its
        // type's class name is in SUPPORTED_PK_TYPES.
        if (selectedAttributes.size() == 1
                && !JavaTypeMapping.SUPPORTED_PK_TYPES.contains(selectedAttributes.get(0).getType().getClassName())) {
            app.showTrayNotification(msg.getMessage("ChoosePkEditor.unsupportedPrimaryKeyType"));
            return;
        }

        // The flag is set before close(), so close listeners already see the window as committed.
        committed = true;
        close();
    }

    /**
     * Builds a new list on each call from the group's current value. It returns an empty list when
     * the value is not a collection and skips any element that is not an Attribute.
     */
    public List<Attribute> getSelectedAttributes() {
        Object value = primaryKeyGroup.getValue();
        if (!(value instanceof Collection)) {
            return Collections.emptyList();
        }

        List<Attribute> attributes = new ArrayList<>();
        for (Object o : ((Collection) value)) {
            if (o instanceof Attribute) {
                attributes.add((Attribute) o);
            }
        }
        return attributes;
    }

    public boolean isCommitted() {
        return committed;
    }
}
