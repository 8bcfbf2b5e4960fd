/*
 * Dialog for choosing which mapped columns form an entity's primary key or, unless the entity is a
 * database view, a new key column instead. A multi-select option group lists each column not
 * marked unmapped and starts from the entity's current keys. Its listener mirrors the selection
 * into a read-only text field and, when the new-key option is ticked, narrows the selection to
 * that option and disables the rest. Callers read isCommitted and getValue once the dialog closes.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.dbfirst.DbMappingGenerator;
import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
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

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ChoosePkEditor extends AbstractEditor {
    /**
     * Assigned only in initContentLayout, yet the constructor body uses it, so it relies on that
     * method having run inside super(app); giving it an initializer here would overwrite that
     * assignment.
     */
    private OptionGroup attributesField;
    private boolean committed = false;
    private TextField selectedField;
    /**
     * True only while enableAllAttributes forces the selection, so the listener fired by that
     * change updates the text but skips its enable logic.
     */
    private boolean isAutomaticallyCheckNewIdAttr = false;

    public ChoosePkEditor(App app, MappingEntity entity) {
        super(app);

        setCaption(msg.get("ChoosePkEditor.caption"));
        setHeightUndefined();
        setWidth("500px");
        setResizable(false);

        // Views get no new-key option, so enableAllAttributes does nothing for them.
        if (!entity.isDbView()) {
            EntityAttribute idAttr = new NewIdEntityAttr();
            attributesField.addItem(idAttr);
            attributesField.setItemCaption(idAttr, "Create and fill new primary key column");
        }

        for (EntityAttribute attr : entity.getAttributes()) {
            // Columns with a non-blank unmappedColumn property are not offered; a column CODE with
            // SQL type varchar is captioned CODE (varchar).
            String doNotMapMsg = attr.getAdditionalProperties().get("unmappedColumn");
            if (StringUtils.isBlank(doNotMapMsg)) {
                attributesField.addItem(attr);

                String sqlType = DbMappingHelper.getSqlType(entity, attr);
                attributesField.setItemCaption(attr, attr.getColumn() + " (" + sqlType + ")");
            }
        }

        attributesField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Object value = event.getProperty().getValue();
            if (!(value instanceof Collection)) {
                return;
            }

            Collection selectedItems = (Collection) value;

            // Joins each selected item's toString with commas, including during forced selections.
            selectedField.setValue(Joiner.on(", ").join(selectedItems));

            if (isAutomaticallyCheckNewIdAttr) {
                return;
            }

            boolean newIdAttrSelected = selectedItems.stream()
                    .anyMatch(item -> item instanceof NewIdEntityAttr);

            // Example: with CODE selected, ticking the new-key option turns the selection into
            // just that option and disables CODE; unticking it later finds a disabled item and
            // re-enables everything.
            if (newIdAttrSelected && attributesField.getItemIds().stream().allMatch(itemId -> attributesField.isItemEnabled(itemId))) {
                enableAllAttributes(false);
            } else if (attributesField.getItemIds().stream().anyMatch(itemId -> !attributesField.isItemEnabled(itemId))) {
                enableAllAttributes(true);
            }
        });

        // Preselects the attributes whose column is among the entity's primary keys, after the
        // listener is attached.
        List<EntityAttribute> initValues = entity.getAttributes().stream()
                .filter((a) -> entity.getPrimaryKeys().contains(a.getColumn()))
                .collect(Collectors.toList());
        attributesField.setValue(initValues);
    }

    /**
     * With false, first narrows the selection to the new-key option under the guard, which finally
     * resets, then disables every other item; with true it only re-enables them.
     */
    private void enableAllAttributes(boolean enabled) {
        NewIdEntityAttr idAttr = getIdAttr();
        if (idAttr == null) {
            return;
        }

        if (!enabled) {
            isAutomaticallyCheckNewIdAttr = true;
            try {
                attributesField.setValue(Collections.singleton(idAttr));
            } finally {
                isAutomaticallyCheckNewIdAttr = false;
            }
        }

        for (Object itemId : attributesField.getItemIds()) {
            if (!(itemId instanceof NewIdEntityAttr)) {
                attributesField.setItemEnabled(itemId, enabled);
            }
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private NewIdEntityAttr getIdAttr() {
        for (Object itemId : this.attributesField.getItemIds()) {
            if (itemId instanceof NewIdEntityAttr) {
                return (NewIdEntityAttr) itemId;
            }
        }

        return null;
    }

    /**
     * Builds a fixed-height panel for the required multi-select group and a row with a label
     * beside a disabled, width-filling text field.
     */
    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        StudioPanel attributesContent = new StudioPanel();
        attributesContent.setHeight("220px");
        attributesContent.setWidth("100%");
        contentLayout.setHeightUndefined();
        contentLayout.addComponent(attributesContent);

        attributesField = new OptionGroup();
        attributesField.setSizeFull();
        attributesField.setRequired(true);
        attributesField.setRequiredError(msg.format("fieldRequiredMsg", "primary key attribute"));
        attributesField.setMultiSelect(true);
        attributesContent.addComponent(attributesField);

        HorizontalLayout selectedContent = new HorizontalLayout();
        selectedContent.setWidth("100%");
        selectedContent.setSpacing(true);
        contentLayout.addComponent(selectedContent);

        Label selectedLab = new Label();
        selectedLab.setValue(msg.get("ChoosePkEditor.selectedColumn"));
        selectedLab.setSizeUndefined();
        selectedContent.addComponent(selectedLab);
        selectedContent.setComponentAlignment(selectedLab, Alignment.MIDDLE_LEFT);

        selectedField = new TextField();
        selectedField.setWidth("100%");
        selectedField.setNullRepresentation("<none>");
        selectedField.setEnabled(false);
        selectedContent.addComponent(selectedField);
        selectedContent.setExpandRatio(selectedField, 1);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    /**
     * Stays open with a notification when nothing is selected, since the group is required, or
     * when a single chosen attribute's Java class is not in SUITABLE_JAVA_TYPE; two or more
     * attributes skip the type check.
     */
    @Override
    protected void commit() {
        try {
            attributesField.validate();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification(e.getMessage());
            return;
        }

        List<EntityAttribute> selectedAttrs = getValue();
        if (selectedAttrs.size() == 1 && !DbMappingGenerator.SUITABLE_JAVA_TYPE.contains(selectedAttrs.get(0).getType().getClassName())) {
            app.showWrapNotification(msg.get("ChoosePkEditor.unsupportedPrimaryKeyType"));
            return;
        }

        committed = true;
        close();
    }

    /**
     * Keeps only EntityAttribute items, the new-key option included, in the selection's iteration
     * order; a non-collection value gives an empty list.
     */
    public List<EntityAttribute> getValue() {
        if (!(attributesField.getValue() instanceof Collection)) {
            return Collections.emptyList();
        }

        List<EntityAttribute> result = new ArrayList<>();

        for (Object attr : ((Collection) attributesField.getValue())) {
            if (attr instanceof EntityAttribute) {
                result.add((EntityAttribute) attr);
            }
        }

        return result;
    }

    public boolean isCommitted() {
        return committed;
    }

    /**
     * Synthetic UUID attribute for a new ID column; the editor recognises it solely through
     * instanceof checks.
     */
    public static class NewIdEntityAttr extends EntityAttribute {
        public NewIdEntityAttr() {
            setName("id");
            setType(Datatypes.BasicDatatype.UUID);
            setMappingType(MappingType.DATATYPE);
            setColumn("ID");
        }
    }
}
