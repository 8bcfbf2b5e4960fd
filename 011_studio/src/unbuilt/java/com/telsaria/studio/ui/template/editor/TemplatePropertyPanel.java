/*
 * Builds a panel with a form for one template property bean and keeps its fields consistent with
 * the chosen property type. Changing the type shows or hides the options section and the
 * default-value field. It also shows or hides the related-property field and sets whether that
 * field is required. While the caption still reads "Property", typing a code fills the caption
 * from that code. Option values live in picker rows outside the bound fields. save commits the
 * form, then rebuilds the bean's option list from those rows. refreshRelatedProperties lets a
 * caller refill the related-property choices with the codes of ENTITY-typed properties.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateGroup;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField.Action;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TemplatePropertyPanel extends Panel {
    private StudioForm form;
    private App app;
    private Messages messages;
    private BeanItem<TemplateProperty> item;
    private Template template;

    /**
     * Holds one PickerField row per option value; it is created in createOptionsSection and read
     * back in save.
     */
    VerticalLayout optionsLayout;
    private VerticalLayout optionsSection;
    private StudioFieldGroup fieldGroup;
    /**
     * Single child of the panel; only its top margin is on, because MarginInfo takes top, right,
     * bottom, left.
     */
    private final VerticalLayout content;

    /**
     * The template's type decides which property types the combo box offers; the item's bean
     * supplies the initial values and the option rows.
     */
    public TemplatePropertyPanel(App app, Template template,
                                 BeanItem<TemplateProperty> item) {
        this.app = app;
        messages = app.getMessages();
        this.template = template;
        this.item = item;
        content = new VerticalLayout();
        content.setSizeFull();
        content.setMargin(new MarginInfo(true,false,false,false));
        setContent(content);
        buildForm(item);
    }

    private void buildForm(BeanItem<TemplateProperty> item) {
        form = new StudioForm(item);
        fieldGroup = form.getFieldGroup();
        // Asks the field group to mark the fields it builds as required; the default-value field
        // has this switched off again further down.
        fieldGroup.setMakeFieldRequired(true);

        FormGridLayout container = form.getContainer();

        TextField codeField = fieldGroup.buildAndBind(messages.getMessage("TemplatePropertyPanel.code"),
                "code", TextField.class);
        // Overwrites the caption only while it still equals "Property", so a caption the user
        // typed is kept; a blank code leaves the caption unchanged.
        codeField.addValueChangeListener((ValueChangeListener & Serializable) ev -> {
            TextField filedCaption = (TextField) fieldGroup.getField("caption");
            if ("Property".equals(filedCaption.getValue())) {
                String value = (String) ev.getProperty().getValue();
                if (StringUtils.isNotBlank(value)) {
                    filedCaption.setValue(CaptionFormatter.toCaption(value));
                }
            }
        });
        container.addField(codeField);

        TextField lineFiledName = fieldGroup.buildAndBind(messages.getMessage("TemplatePropertyPanel.caption"),
                "caption", TextField.class);
        container.addField(lineFiledName);

        CheckBox required = fieldGroup.buildAndBind(messages.getMessage("TemplatePropertyPanel.required"),
                "required", CheckBox.class);
        container.addField(required);

        CheckBox applyPreviousVal = fieldGroup.buildAndBind(messages.getMessage("TemplatePropertyPanel.applyPreviousValue"),
                "applyPreviousValue", CheckBox.class);
        container.addField(applyPreviousVal);

        CheckBox advanced = fieldGroup.buildAndBind(messages.getMessage("TemplatePropertyPanel.advanced"),
                "advanced", CheckBox.class);
        container.addField(advanced);

        // ENTITY and SCREEN templates get filtered type lists; a template of any other type,
        // including null, offers every PropertyType value.
        List<PropertyType> types;
        if (template.getTemplateType() == TemplateGroup.ENTITY) {
            types = PropertyType.forTemplateType(TemplateGroup.ENTITY);
        } else if (template.getTemplateType() == TemplateGroup.SCREEN) {
            types = PropertyType.forTemplateType(TemplateGroup.SCREEN);
        } else {
            types = Arrays.asList(PropertyType.values());
        }
        ComboBox propertyType = new ComboBox(messages.getMessage("TemplatePropertyPanel.propertyType"), types);
        fieldGroup.bind(propertyType, "propertyType");
        // Every type change re-runs all three visibility rules, so options, related property and
        // default value always follow the current type.
        propertyType.addValueChangeListener((ValueChangeListener & Serializable) event -> {
            PropertyType type = (PropertyType) event.getProperty().getValue();
            updateOptionsVisibility(type);
            updateRelatedPropertyVisibility(container, type);
            updateDefaultValueVisibility(container, type);
        });
        propertyType.setNullSelectionAllowed(false);
        container.addField(propertyType);
        // The type is read right after binding, so the initial visibility below matches the bean;
        // it can be null when the bean has no type, and each update method accepts null.
        PropertyType type = (PropertyType) propertyType.getValue();

        ComboBox relatedProperty = fieldGroup.buildAndBind(messages.getMessage("TemplatePropertyPanel.relatedProperty"),
                "relatedProperty", ComboBox.class);
        // The combo starts with no items; they come only from refreshRelatedProperties.
        updateRelatedPropertyVisibility(container, type);
        relatedProperty.setNullSelectionAllowed(false);
        container.addField(relatedProperty);

        // The options section must exist before updateOptionsVisibility runs, because that method
        // toggles this field.
        optionsSection = createOptionsSection((TemplateProperty) item.getBean());
        updateOptionsVisibility(type);
        container.addComponentInRow(optionsSection);

        TextField defaultValueFiled = fieldGroup.buildAndBind(messages.getMessage("TemplatePropertyPanel.defaultValue"),
                "defaultValue", TextField.class);
        // Overrides the required flag that the field group may have set, so the form can commit
        // with no default value.
        defaultValueFiled.setRequired(false);
        updateDefaultValueVisibility(container, type);
        container.addField(defaultValueFiled);

        content.addComponent(container);
    }

    /**
     * Shows the default value for any type except ENTITY, PACKAGE, ATTRIBUTE, BOOLEAN and LIST; a
     * null type leaves it visible because null differs from all five.
     */
    private void updateDefaultValueVisibility(FormGridLayout container, PropertyType type) {
        container.setVisibleField(fieldGroup.getField("defaultValue"),
                type != PropertyType.ENTITY
                        && type != PropertyType.PACKAGE
                        && type != PropertyType.ATTRIBUTE
                        && type != PropertyType.BOOLEAN
                        && type != PropertyType.LIST);
    }

    /**
     * Visibility and the required flag change together, so a hidden related-property field never
     * blocks commit.
     */
    private void updateRelatedPropertyVisibility(FormGridLayout container, PropertyType type) {
        Field relatedProperty = fieldGroup.getField("relatedProperty");
        if (type != null && type.requiresRelatedProperty()) {
            container.setVisibleField(relatedProperty, true);
            relatedProperty.setRequired(true);
        } else {
            container.setVisibleField(relatedProperty, false);
            relatedProperty.setRequired(false);
        }
    }

    /**
     * A null type hides the options section, as does any type whose isOption is false.
     */
    private void updateOptionsVisibility(PropertyType type) {
        if (type != null && type.isOption()) {
            optionsSection.setVisible(true);
        } else {
            optionsSection.setVisible(false);
        }
    }

    /**
     * Refills the combo with the codes of ENTITY-typed properties only, then restores the earlier
     * selection. For example, with properties order (ENTITY), total (DECIMAL) and customer
     * (ENTITY), the choices become order and customer.
     */
    public void refreshRelatedProperties(Collection<TemplateProperty> properties) {
        ComboBox combo = (ComboBox) fieldGroup.getField("relatedProperty");
        Object prevValue = combo.getValue();
        combo.removeAllItems();
        for (TemplateProperty property : properties) {
            if (property.getPropertyType() == PropertyType.ENTITY) {
                combo.addItem(property.getCode());
            }
        }
        combo.setValue(prevValue);
    }

    /**
     * Builds a header and a rows layout. The header's label takes the spare width through expand
     * ratio 1, and its plus button sits beside it. One row is then added for each option already
     * in the bean.
     */
    private VerticalLayout createOptionsSection(TemplateProperty bean) {
        VerticalLayout optionsSection = new VerticalLayout();
        optionsSection.setSizeFull();
        HorizontalLayout optHeader = new HorizontalLayout();
        optHeader.setWidth("100%");
        Label label = new Label(messages.getMessage("TemplatePropertyPanel.options"));
        label.setWidthUndefined();
        optHeader.addComponent(label);
        optHeader.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        optHeader.setExpandRatio(label, 1);
        StudioButton addBtn = new StudioButton();
        addBtn.setIcon(FontAwesome.PLUS);
        addBtn.setStyleName("add-dependency-btn");
        addBtn.addClickListener((ClickListener & Serializable) btnClick -> {
            // A new row starts with a null value; save skips it unless the user fills it in.
            addOptionRow(null);
        });
        optHeader.addComponent(addBtn);
        optionsSection.addComponent(optHeader);

        optionsLayout = new VerticalLayout();
        optionsLayout.setSizeFull();
        optionsSection.addComponent(optionsLayout);

        bean.getOptions().forEach(this::addOptionRow);

        return optionsSection;
    }

    /**
     * Each row gets its own remove action, created with this panel and that picker.
     */
    private void addOptionRow(String value) {
        PickerField p = new PickerField();
        p.setWidth("100%");

        Action removeAction = new RemoveOptionAction(this, "removeAction", p);
        removeAction.setIcon(FontAwesome.MINUS);
        p.addAction(removeAction);
        p.setValue(value);
        optionsLayout.addComponent(p);
    }

    /**
     * Returns false and leaves the options untouched if the form commit fails. Otherwise it clears
     * the options and refills them only when the type is an option type, so any other type ends
     * with an empty list. Blank rows are dropped: rows "a", "", "b" give the options [a, b].
     */
    public boolean save() {
        if (!form.commit(app)) {
            return false;
        }
        TemplateProperty bean = (TemplateProperty) item.getBean();
        bean.getOptions().clear();
        if (bean.getPropertyType().isOption()) {
            for (Iterator<Component> iterator = optionsLayout.iterator(); iterator.hasNext(); ) {
                Component componentOption = iterator.next();
                // Only PickerField children carry option values; any other component in the layout
                // is skipped.
                if (componentOption instanceof PickerField) {
                    String value = ((PickerField) componentOption).getValue();
                    if (StringUtils.isNotBlank(value)) {
                        bean.getOptions().add(value);
                    }
                }
            }
        }
        return true;
    }

}
