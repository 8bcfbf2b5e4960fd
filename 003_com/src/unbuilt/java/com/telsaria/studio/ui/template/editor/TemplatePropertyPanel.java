/*
 * Builds the edit form for one template property, binding code, caption, flags, type, related
 * property and default value to the bean item, plus a separate list of option picker rows. The
 * selected property type decides whether the related-property field, the options section and the
 * default-value field are shown, both at construction and on each later type change. Option rows
 * live only in optionsLayout until commitOptions runs; that method commits the form first and then
 * rewrites the bean's option list from the rows. refreshRelatedProperties refills the
 * related-property choices from a collection of properties passed in by the caller.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.Messages;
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
    private Messages messages;
    private BeanItem<TemplateProperty> propertyItem;
    private CommonTemplate template;

    /**
     * Package-visible so RemoveOptionAction can detach rows; holds only PickerField rows, one per
     * option, in display order.
     */
    VerticalLayout optionsLayout;
    /**
     * Wrapper around the header and optionsLayout; its visibility is what type changes toggle.
     */
    private VerticalLayout optionsSection;

    private StudioFieldGroup fieldGroup;
    private final VerticalLayout rootLayout;

    public TemplatePropertyPanel(App app, CommonTemplate template,
                                 BeanItem<TemplateProperty> propertyBeanItem) {
        this.app = app;
        this.messages = app.getMessages();
        this.template = template;
        this.propertyItem = propertyBeanItem;
        rootLayout = new VerticalLayout();
        rootLayout.setSizeFull();
        rootLayout.setMargin(new MarginInfo(true, false, false, false));
        setContent(rootLayout);
        buildForm(propertyBeanItem);
    }

    private void buildForm(BeanItem<TemplateProperty> propertyBeanItem) {
        form = new StudioForm(propertyBeanItem);
        fieldGroup = form.getFieldGroup();
        fieldGroup.setMakeFieldRequired(true);
        FormGridLayout container = form.getContainer();

        TextField codeField = fieldGroup.buildAndBind(
                messages.getMessage("TemplatePropertyPanel.code"), "code", TextField.class);
        // Derive the caption from the code while the caption still holds the default text
        codeField.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            TextField captionField = (TextField) fieldGroup.getField("caption");
            // Exact match only: once the caption is filled from a code, or edited by hand, it no
            // longer equals this text and later code edits leave it alone. Example: caption
            // Property, user types abc, caption becomes toCaption of abc; a second code change
            // keeps that caption.
            if ("Property".equals(captionField.getValue())) {
                String code = (String) e.getProperty().getValue();
                // Blank codes are skipped so the default caption stays until a real code is typed.
                if (StringUtils.isNotBlank(code)) {
                    captionField.setValue(ExceptionFormatter.toCaption(code));
                }
            }
        });
        container.addField(codeField);

        container.addField(
                fieldGroup.buildAndBind(messages.getMessage("TemplatePropertyPanel.caption"),
                        "caption", TextField.class));

        container.addField(fieldGroup.buildAndBind(
                messages.getMessage("TemplatePropertyPanel.required"),
                "required", CheckBox.class
        ));

        container.addField(fieldGroup.buildAndBind(
                messages.getMessage("TemplatePropertyPanel.applyPreviousValue"),
                "applyPreviousValue", CheckBox.class));

        container.addField(fieldGroup.buildAndBind(
                messages.getMessage("TemplatePropertyPanel.advanced"),
                "advanced", CheckBox.class));

        // Screens and Polymer components get a filtered type list; any other template kind gets
        // every enum constant.
        final List<TemplateProperty.PropertyType> propertyTypes;
        if (template.getTemplateType() == CommonTemplate.TemplateType.SCREEN) {
            propertyTypes = TemplateProperty.PropertyType.forTemplateType(CommonTemplate.TemplateType.SCREEN);
        } else if (template.getTemplateType() == CommonTemplate.TemplateType.POLYMER_COMPONENT) {
            propertyTypes = TemplateProperty.PropertyType.forTemplateType(CommonTemplate.TemplateType.POLYMER_COMPONENT);
        } else {
            propertyTypes = Arrays.asList(TemplateProperty.PropertyType.values());
        }

        // Built here and then passed to bind, unlike the other fields, so the combo is filled with
        // the chosen type list.
        ComboBox propertyTypeField = new ComboBox(messages.getMessage("TemplatePropertyPanel.propertyType"),
                propertyTypes);
        fieldGroup.bind(propertyTypeField, "propertyType");
        // The listener uses optionsSection and the relatedProperty and defaultValue fields, which
        // are created further down, so the state for the initial value is set by the explicit
        // update calls below.
        propertyTypeField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            TemplateProperty.PropertyType propertyType = (TemplateProperty.PropertyType) event.getProperty().getValue();
            updateOptionsVisibility(propertyType);
            updateRelatedPropertyVisibility(container, propertyType);
            updateDefaultValueVisibility(container, propertyType);
        });
        propertyTypeField.setNullSelectionAllowed(false);
        container.addField(propertyTypeField);

        // Read after binding, so this is the bean's current type; if it is null, related property
        // and options start hidden and the default value shown.
        TemplateProperty.PropertyType selectedType = (TemplateProperty.PropertyType) propertyTypeField.getValue();

        ComboBox relatedPropertyField = fieldGroup.buildAndBind(
                messages.getMessage("TemplatePropertyPanel.relatedProperty"),
                "relatedProperty", ComboBox.class);
        updateRelatedPropertyVisibility(container, selectedType);
        relatedPropertyField.setNullSelectionAllowed(false);
        container.addField(relatedPropertyField);

        // Must precede updateOptionsVisibility, which dereferences optionsSection.
        optionsSection = createOptionsEditor((TemplateProperty) propertyBeanItem.getBean());
        updateOptionsVisibility(selectedType);
        container.addComponentInRow(optionsSection);

        TextField defaultValueField = fieldGroup.buildAndBind(
                messages.getMessage("TemplatePropertyPanel.defaultValue"), "defaultValue", TextField.class);
        // Explicitly not required, so an empty default value does not block the form commit.
        defaultValueField.setRequired(false);
        updateDefaultValueVisibility(container, selectedType);
        container.addField(defaultValueField);

        rootLayout.addComponent(container);
    }

    /**
     * Shown for every type except the five listed; null matches none of them, so no type means
     * visible.
     */
    private void updateDefaultValueVisibility(FormGridLayout container, TemplateProperty.PropertyType propertyType) {
        container.setVisibleField(fieldGroup.getField("defaultValue"),
                ((propertyType != TemplateProperty.PropertyType.ENTITY) &&
                        (propertyType != TemplateProperty.PropertyType.SCREEN) &&
                        (propertyType != TemplateProperty.PropertyType.VIEW) &&
                        (propertyType != TemplateProperty.PropertyType.TABLE_TYPE) &&
                        (propertyType != TemplateProperty.PropertyType.MENU_ITEM)));
    }

    /**
     * Required is switched together with visibility so a hidden, empty related property cannot
     * fail validation on commit.
     */
    private void updateRelatedPropertyVisibility(FormGridLayout container, TemplateProperty.PropertyType propertyType) {
        Field relatedPropertyField = fieldGroup.getField("relatedProperty");
        if (propertyType != null && propertyType.hasRelatedProperty()) {
            container.setVisibleField(relatedPropertyField, true);
            relatedPropertyField.setRequired(true);
        } else {
            container.setVisibleField(relatedPropertyField, false);
            relatedPropertyField.setRequired(false);
        }
    }

    /**
     * Null counts as a non-option type and hides the section; rows already entered stay in
     * optionsLayout while hidden, and commitOptions ignores them then.
     */
    private void updateOptionsVisibility(TemplateProperty.PropertyType propertyType) {
        if (propertyType != null && propertyType.isOption()) {
            optionsSection.setVisible(true);
        } else {
            optionsSection.setVisible(false);
        }
    }

    /**
     * Offers only the codes of ENTITY properties: with an ENTITY property order and a MENU_ITEM
     * property menu, only order is listed. The current value is read before removeAllItems and set
     * again afterwards, so the rebuild keeps the selection.
     */
    public void refreshRelatedProperties(Collection<TemplateProperty> properties) {
        ComboBox relatedPropertyField = (ComboBox) fieldGroup.getField("relatedProperty");
        Object value = relatedPropertyField.getValue();
        relatedPropertyField.removeAllItems();
        for (TemplateProperty property : properties) {
            if (property.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                relatedPropertyField.addItem(property.getCode());
            }
        }
        relatedPropertyField.setValue(value);
    }

    /**
     * Assigns the optionsLayout field as a side effect, which addOptionField and commitOptions
     * rely on; the local optionsSection shadows the field and the caller stores the result.
     */
    private VerticalLayout createOptionsEditor(TemplateProperty property) {
        VerticalLayout optionsSection = new VerticalLayout();
        optionsSection.setSizeFull();

        HorizontalLayout header = new HorizontalLayout();
        header.setWidth("100%");

        Label label = new Label(messages.getMessage("TemplatePropertyPanel.options"));
        label.setWidthUndefined();
        header.addComponent(label);
        header.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        header.setExpandRatio(label, 1);

        StudioButton addOptionBtn = new StudioButton();
        addOptionBtn.setIcon(FontAwesome.PLUS);
        addOptionBtn.setStyleName("add-dependency-btn");
        addOptionBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            // A null value gives an empty row for the user to fill.
            addOptionField(null);
        });
        header.addComponent(addOptionBtn);

        optionsSection.addComponent(header);

        optionsLayout = new VerticalLayout();
        optionsLayout.setSizeFull();
        optionsSection.addComponent(optionsLayout);

        // Runs only after optionsLayout is assigned, because addOptionField appends to that field;
        // this adds one row per existing option, in list order.
        property.getOptions().forEach(this::addOptionField);

        return optionsSection;
    }

    /**
     * Each row gets its own RemoveOptionAction bound to that picker, so its minus button removes
     * exactly that row; all actions share the id removeAction.
     */
    private void addOptionField(String value) {
        PickerField pickerField = new PickerField();
        pickerField.setWidth("100%");
        AbstractPickerField.Action removeAction = new RemoveOptionAction(this, "removeAction", pickerField);
        removeAction.setIcon(FontAwesome.MINUS);
        pickerField.addAction(removeAction);
        pickerField.setValue(value);
        optionsLayout.addComponent(pickerField);
    }

    public boolean commitOptions() {
        // A failed form commit returns false and leaves the bean's options untouched.
        if (!form.commit(app)) {
            return false;
        }

        TemplateProperty property = propertyItem.getBean();
        // Cleared before the type check, so a property whose type is not an option type ends up
        // with no options.
        property.getOptions().clear();
        if (!property.getPropertyType().isOption()) {
            return true;
        }

        // Copies non-blank values in row order and drops empty ones: rows a, empty, spaces and b
        // give the options a and b.
        for (Component c : optionsLayout) {
            if (c instanceof PickerField) {
                String value = ((PickerField) c).getValue();
                if (StringUtils.isNotBlank(value)) {
                    property.getOptions().add(value);
                }
            }
        }
        return true;
    }
}
