/*
 * Edits one template property through a form bound to its bean item: code, caption, flags, type,
 * related property, option values and default value. Changing the type shows or hides the
 * related-property field, the options section and the default-value field. The same rules are
 * applied once at build time from the bean's current type. The parent calls activate each time the
 * panel is shown, to refill the related-property choices, and commit to write the form and the
 * option list into the property.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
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
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TemplatePropertyPanel extends Panel {
    private StudioForm form;
    private App app;
    private Messages msg;

    private BeanItem<TemplateProperty> propertyItem;
    private CommonTemplate template;

    /**
     * Holds one picker field per option value; commit reads the values back from its children.
     */
    VerticalLayout optionsLayout;
    /**
     * Options header plus optionsLayout, shown only for types whose isOption is true.
     */
    private VerticalLayout optionComponent;

    private StudioFieldGroup fieldGroup;
    private final VerticalLayout panelContent;

    public TemplatePropertyPanel(App app, CommonTemplate template, BeanItem<TemplateProperty> propertyItem) {
        this.app = app;
        this.msg = app.getMessages();
        this.template = template;
        this.propertyItem = propertyItem;

        panelContent = new VerticalLayout();
        panelContent.setSizeFull();
        panelContent.setMargin(new MarginInfo(true, false, false, false));
        setContent(panelContent);

        initUi(propertyItem);
    }

    private void initUi(BeanItem<TemplateProperty> propertyItem) {
        form = new StudioForm(propertyItem);
        fieldGroup = form.getFieldGroup();
        fieldGroup.setMakeFieldRequired(true);
        FormGridLayout container = form.getContainer();

        TextField idField = fieldGroup.buildAndBind(msg.get("TemplatePropertyPanel.code"), "code", TextField.class);
        // While the caption still holds the placeholder "Property" that a new row starts with,
        // each non-blank code typed sets the caption through StudioUtils.makeNaturalMessage. Once
        // the caption differs from "Property", whether typed or derived, later code changes leave
        // it alone.
        idField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            TextField captionField = (TextField) fieldGroup.getField("caption");
            String captionValue = captionField.getValue();

            if ("Property".equals(captionValue)) {
                String idValue = (String) event.getProperty().getValue();
                if (StringUtils.isNotBlank(idValue)) {
                    captionField.setValue(StudioUtils.makeNaturalMessage(idValue));
                }
            }
        });
        container.addField(idField);

        TextField captionField = fieldGroup.buildAndBind(msg.get("TemplatePropertyPanel.caption"), "caption", TextField.class);
        container.addField(captionField);

        container.addField(fieldGroup.buildAndBind(msg.get("TemplatePropertyPanel.required"), "required", CheckBox.class));
        container.addField(fieldGroup.buildAndBind(msg.get("TemplatePropertyPanel.applyPreviousValue"), "applyPreviousValue", CheckBox.class));
        container.addField(fieldGroup.buildAndBind(msg.get("TemplatePropertyPanel.advanced"), "advanced", CheckBox.class));

        List<TemplateProperty.PropertyType> propertyTypes;
        // SCREEN and POLYMER_COMPONENT templates offer only the types that forTemplateType returns
        // for them; any other template type offers every type.
        if (template.getTemplateType() == CommonTemplate.TemplateType.SCREEN) {
            propertyTypes = TemplateProperty.PropertyType.forTemplateType(CommonTemplate.TemplateType.SCREEN);
        } else if (template.getTemplateType() == CommonTemplate.TemplateType.POLYMER_COMPONENT) {
            propertyTypes = TemplateProperty.PropertyType.forTemplateType(CommonTemplate.TemplateType.POLYMER_COMPONENT);
        } else {
            propertyTypes = Arrays.asList(TemplateProperty.PropertyType.values());
        }
        ComboBox typeField = new ComboBox(msg.get("TemplatePropertyPanel.propertyType"), propertyTypes);
        fieldGroup.bind(typeField, "propertyType");
        // Keeps the dependent fields in step with each later change of type.
        typeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            TemplateProperty.PropertyType value = (TemplateProperty.PropertyType) event.getProperty().getValue();
            updateOptionComponent(value);
            updateRelatedField(container, value);
            updateDefaultField(container, value);
        });

        typeField.setNullSelectionAllowed(false);
        container.addField(typeField);

        // Read after binding, so it holds the bean's current type. The update calls below apply
        // the visibility rules for it, since the listener fires only on later changes.
        TemplateProperty.PropertyType typeFieldValue = (TemplateProperty.PropertyType) typeField.getValue();

        // Its items are the ENTITY codes filled in by activate.
        ComboBox relatedPropertyField = fieldGroup.buildAndBind(msg.get("TemplatePropertyPanel.relatedProperty"), "relatedProperty", ComboBox.class);

        updateRelatedField(container, typeFieldValue);

        relatedPropertyField.setNullSelectionAllowed(false);
        container.addField(relatedPropertyField);

        optionComponent = createOptionComponent(propertyItem.getBean());
        updateOptionComponent(typeFieldValue);
        container.addComponentInRow(optionComponent);

        TextField defaultValueField = fieldGroup.buildAndBind(msg.get("TemplatePropertyPanel.defaultValue"), "defaultValue", TextField.class);
        defaultValueField.setRequired(false);

        updateDefaultField(container, typeFieldValue);
        container.addField(defaultValueField);

        panelContent.addComponent(container);
    }

    private void updateDefaultField(FormGridLayout container, TemplateProperty.PropertyType value) {
        Field<?> defaultValueField = fieldGroup.getField("defaultValue");
        // Hidden for ENTITY, SCREEN, VIEW, TABLE_TYPE and MENU_ITEM; visible for every other type
        // and for null.
        container.setVisibleField(defaultValueField, (value != TemplateProperty.PropertyType.ENTITY
                && value != TemplateProperty.PropertyType.SCREEN && value != TemplateProperty.PropertyType.VIEW
                && value != TemplateProperty.PropertyType.TABLE_TYPE && value != TemplateProperty.PropertyType.MENU_ITEM));
    }

    private void updateRelatedField(FormGridLayout container, TemplateProperty.PropertyType value) {
        Field<?> relatedField = fieldGroup.getField("relatedProperty");
        // The required flag switches together with visibility, so a hidden empty related field
        // does not block the form commit, while a type with a related property must name one.
        if (value == null || !value.hasRelatedProperty()) {
            container.setVisibleField(relatedField, false);
            relatedField.setRequired(false);
        } else {
            container.setVisibleField(relatedField, true);
            relatedField.setRequired(true);
        }
    }

    private void updateOptionComponent(TemplateProperty.PropertyType propertyType) {
        if (propertyType == null || !propertyType.isOption()) {
            optionComponent.setVisible(false);
        } else {
            optionComponent.setVisible(true);
        }
    }


    /**
     * Clearing the items also clears the selection, so the previous value is saved first and set
     * again once the current ENTITY codes are loaded. For example, rows "order" (ENTITY) and
     * "title" (STRING) give the single choice "order".
     */
    public void activate(Collection<TemplateProperty> existProperties) {
        ComboBox relatedPropertyField = (ComboBox) fieldGroup.getField("relatedProperty");
        Object prevValue = relatedPropertyField.getValue();
        relatedPropertyField.removeAllItems();
        for (TemplateProperty currProperty : existProperties) {
            if (currProperty.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                relatedPropertyField.addItem(currProperty.getCode());
            }
        }
        relatedPropertyField.setValue(prevValue);
    }

    private VerticalLayout createOptionComponent(TemplateProperty property) {
        VerticalLayout mainLayout = new VerticalLayout();

        mainLayout.setSizeFull();

        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setWidth("100%");

        Label captionLab = new Label(msg.get("TemplatePropertyPanel.options"));
        captionLab.setWidthUndefined();
        captionLayout.addComponent(captionLab);
        captionLayout.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);
        captionLayout.setExpandRatio(captionLab, 1);

        StudioButton addBtn = new StudioButton();
        addBtn.setIcon(FontAwesome.PLUS);
        addBtn.setStyleName("add-dependency-btn");
        // Adds an empty option field.
        addBtn.addClickListener((Button.ClickListener & Serializable) event -> addOption(null));
        captionLayout.addComponent(addBtn);

        mainLayout.addComponent(captionLayout);

        optionsLayout = new VerticalLayout();
        optionsLayout.setSizeFull();
        mainLayout.addComponent(optionsLayout);

        // One field per option already stored on the property.
        property.getOptions().forEach(this::addOption);

        return mainLayout;
    }

    private void addOption(String value) {
        PickerField optionField = new PickerField();
        optionField.setWidth("100%");

        // Each field carries a minus action that removes it from optionsLayout, so its value is
        // dropped at the next commit.
        AbstractPickerField.Action removeAction = new AbstractPickerField.Action("removeAction") {
            @Override
            protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
                optionsLayout.removeComponent(optionField);
            }
        };
        removeAction.setIcon(FontAwesome.MINUS);
        optionField.addAction(removeAction);

        optionField.setValue(value);

        optionsLayout.addComponent(optionField);
    }

    public boolean commit() {
        // Form values reach the bean first, so the type checked below is the committed one.
        if (!form.commit(app)) {
            return false;
        }

        TemplateProperty property = propertyItem.getBean();
        // Options are rebuilt from scratch. For option types they come from the non-blank picker
        // values in layout order, so fields "a", blank and "b" give [a, b]. For other types the
        // list stays empty.
        property.getOptions().clear();

        if (property.getPropertyType().isOption()) {
            for (Component child : optionsLayout) {
                if (child instanceof PickerField) {
                    String optionValue = ((PickerField) child).getValue();
                    if (StringUtils.isNotBlank(optionValue)) {
                        property.getOptions().add(optionValue);
                    }
                }
            }
        }

        return true;
    }


}
