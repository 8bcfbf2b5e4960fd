/*
 * Holds the state and layout of one wizard step's template form. The builder fills properties and
 * components, keyed by property code in insertion order, and this class lays them out as
 * label-field rows in a two-column grid. Only properties whose step equals the form's step take
 * part in layout, validation and commit. doValidate reports the first problem, getValue reads a
 * component according to its property type, and commit writes those values back into the
 * template's properties. activate reruns the registered refresh callbacks.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.TemplateProperty.PropertyType;
import com.telsaria.studio.backend.model.TemplateStep;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.PolymerResourceBundle;
import com.telsaria.studio.backend.msg.TemplateResourceBundle;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.intellij.action.creation.template.cuba.StudioViewComponent;
import com.telsaria.studio.intellij.action.creation.template.front.ComboWithEditField;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.ui.JBEmptyBorder;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.model.TemplateProperty.PropertyType.*;

public abstract class BaseTemplateCreationForm<M extends CreateFromTemplateModel> {
    /**
     * A lowercase name containing at least one hyphen. my-button and x1-a-b match; mybutton,
     * My-button and a-b do not, since the first part needs at least two characters.
     */
    private static final String POLYMER_COMPONENT_NAME = "^([a-z][a-z0-9]+)-([a-z0-9]+)(-[a-z0-9]+)*$";
    private static final Pattern POLYMER_COMPONENT_NAME_PATTERN = Pattern.compile(POLYMER_COMPONENT_NAME);

    protected final TemplateWizardContext context;
    protected final M model;
    protected TemplateStep step;
    protected Project project;
    protected PsiDirectory callDirectory;
    protected Entity callEntity;
    protected JPanel fieldsPanel;
    protected JBLabel titleLabel;
    protected CommonTemplate template;

    /**
     * Keyed by property code. Insertion order sets the row order and decides which component
     * receives focus first.
     */
    public Map<String, TemplateProperty> properties = new LinkedHashMap<>();
    public Map<String, JComponent> components = new LinkedHashMap<>();
    public Map<String, JComponent> captions = new LinkedHashMap<>();
    /**
     * Callbacks run by activate. The builder registers view-component refreshers here.
     */
    protected List<Runnable> updateListeners = new ArrayList<>();
    /**
     * Reads step each time it is tested, so it works with a step assigned after construction, as
     * the builder does.
     */
    protected final Predicate<TemplateProperty> stepFilter = pr -> pr.getStep().equals(step);

    protected BaseTemplateCreationForm(@Nullable Project project, TemplateWizardContext context, M model) {
        this.project = project;
        this.context = context;
        this.callDirectory = CommonTemplateWizardKeys.DIRECTORY_KEY.getData(context);
        this.callEntity = CommonTemplateWizardKeys.ENTITY.getData(context);
        this.model = model;
        fieldsPanel = new JPanel(new GridBagLayout());
        titleLabel = new JBLabel();
        titleLabel.setFont(JBFont.create(JBUI.Fonts.label(16.0F)).asBold());
        titleLabel.setBorder(new JBEmptyBorder(JBUI.insetsBottom(5)));
    }

    protected boolean is_7_0_Template() {
        // A missing range counts as empty and gives false. Any range text starting with 6.999
        // gives true.
        return StringUtils.defaultString(template.getPlatformVersionRange()).startsWith("6.999");
    }

    public void activate() {
        for (Runnable listener : updateListeners) {
            listener.run();
        }
    }

    /**
     * Adds only the title row and an empty filler field. initFields adds the per-property rows.
     */
    public void init() {
        addLabel(fieldsPanel, titleLabel);
        addField(fieldsPanel, new JBPanel());
    }

    protected void initFields() {
        for (TemplateProperty property : properties.values()) {
            if (stepFilter.test(property)) {
                JBLabel label = new JBLabel(property.getCaption());
                captions.put(property.getCode(), label);
                addLabel(fieldsPanel, label);
                JComponent component = components.get(property.getCode());
                addField(fieldsPanel, component);
                // A hidden component also hides its caption, so the whole row disappears.
                label.setVisible(component.isVisible());
            }
        }
    }

    public void addLabel(JPanel panel, JLabel label) {
        // Appends a colon to whatever text the label already has. Calling it twice on one label
        // gives two colons.
        label.setText(label.getText() + ":");
        panel.add(label, getLabelConstraints());
    }

    public void addField(JPanel panel, JComponent component) {
        Dimension minimumSize = component.getMinimumSize();
        if (minimumSize == null) {
            minimumSize = new Dimension();
            component.setMinimumSize(minimumSize);
        }
        // Every field gets a minimum width of 250 and keeps its own minimum height.
        minimumSize.width = 250;
        component.setMinimumSize(minimumSize);
        panel.add(component, getFieldConstraints());
    }

    public void addPanel(JPanel panel, JPanel child) {
        panel.add(child, getPanelConstraints());
    }



    public JComponent getComponent(String propertyName) {
        return components.get(propertyName);
    }


    public JComponent getComponent() {
        return fieldsPanel;
    }

    public JComponent getPreferredFocusedComponent() {
        // Returns the first registered component. With no components, the iterator throws
        // NoSuchElementException.
        return components.values().iterator().next();
    }

    private GridBagConstraints labelConstraints;
    private GridBagConstraints fieldConstraints;
    private GridBagConstraints panelConstraints;

    /**
     * Each constraints object is built once and reused for every add. GridBagLayout keeps its own
     * copy per component, so later adds do not change earlier ones. Labels sit in column 0 and
     * take no extra width.
     */
    @NotNull
    protected GridBagConstraints getLabelConstraints() {
        if (labelConstraints == null) {
            labelConstraints = new GridBagConstraints();
            labelConstraints.anchor = GridBagConstraints.LINE_START;
            labelConstraints.fill = GridBagConstraints.HORIZONTAL;
            labelConstraints.weightx = 0;
            labelConstraints.insets = JBUI.insetsRight(10);
            labelConstraints.gridx = 0;
        }
        return labelConstraints;
    }

    @NotNull
    protected GridBagConstraints getFieldConstraints() {
        if (fieldConstraints == null) {
            fieldConstraints = new GridBagConstraints();
            fieldConstraints.anchor = GridBagConstraints.LINE_START;
            fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            // Fields sit in column 1 and absorb all extra horizontal space.
            fieldConstraints.gridx = 1;
            fieldConstraints.weightx = 1.0;
        }
        return fieldConstraints;
    }

    @NotNull
    protected GridBagConstraints getPanelConstraints() {
        if (panelConstraints == null) {
            panelConstraints = new GridBagConstraints();
            panelConstraints.anchor = GridBagConstraints.LINE_START;
            panelConstraints.fill = GridBagConstraints.HORIZONTAL;
            panelConstraints.gridx = 0;
            // Panels span both columns.
            panelConstraints.gridwidth = 2;
            panelConstraints.weightx = 1.0;
        }
        return panelConstraints;
    }


    @Nullable
    public ValidationInfo doValidate() {
        // Stops at the first step property that fails. A null result means the step is valid.
        for (TemplateProperty property : properties.values()) {
            if (!stepFilter.test(property)) {
                continue;
            }
            ValidationInfo validationInfo = validateProperty(property);
            if (validationInfo != null) {
                return validationInfo;
            }
        }
        return null;
    }

    protected ValidationInfo validateProperty(TemplateProperty property) {
        String name = property.getCode();
        Object valueObject = getValue(name);
        JComponent component = components.get(name);
        // The required check applies only to visible fields. It treats null or an empty string as
        // missing, so whitespace counts as a value.
        if (property.isRequired() && component.isVisible()
                && (valueObject == null || (valueObject instanceof String && ((String) valueObject).isEmpty()))) {
            return new ValidationInfo(MainResourceBundle.message("fieldRequiredMsg", property.getCaption()), component);
        }
        // For an extendScreen property, a screen whose controller style (new or legacy) differs
        // from the template's style is rejected.
        if (property.getCode().equals("extendScreen")) {
            Screen screen = (Screen) ((ComboBox<?>) component).getSelectedItem();
            if (screen != null) {
                PsiClass controller = screen.getSingleController();
                if (controller != null
                        && TemplateUtils.isNewScreensTemplate(template) != CubaWindows.isNewScreenController(controller)) {
                    return new ValidationInfo(MainResourceBundle.message("legacyScreenExtend"), component);
                }
            }
        }

        switch (property.getPropertyType()) {
            case POLYMER_COMPONENT_NAME:
                String polymerComponentName = (String)valueObject;
                // The name rule is enforced only when the project's front end is Polymer-based.
                if (!POLYMER_COMPONENT_NAME_PATTERN.matcher(polymerComponentName).matches()
                        && StudioProject.getInstance(project).getFrontProject().isPolymerBased()) {
                    return new ValidationInfo(PolymerResourceBundle.message("PolymerComponent.validation.nameMalformed"), component);
                }
                break;
            case INTEGER: {
                try {
                    // parseInt rejects blanks, decimals and values outside the int range, such as
                    // 3000000000.
                    Integer.parseInt((String) valueObject);
                } catch (NumberFormatException e) {
                    return new ValidationInfo(
                            TemplateResourceBundle.message("TemplatePropertiesLayout.incorrectIntegerValue", property.getCaption()), component);
                }
                break;
            }
            case PX_SIZE:
                // A trailing px is optional. 120px and 120 both pass; 12.5px fails, and px alone
                // leaves an empty string, which also fails.
                String pxValue = valueObject.toString();
                if (pxValue.endsWith("px")) {
                    pxValue = pxValue.substring(0, pxValue.length() - 2);
                }
                try {
                    Integer.parseInt(pxValue);
                } catch (NumberFormatException e) {
                    return new ValidationInfo(TemplateResourceBundle.message("TemplatePropertiesLayout.incorrectPxSize", valueObject), component);
                }
                break;
        }
        return null;
    }


    public Object getValue(String fieldName) {
        return getValue(fieldName, components.get(fieldName));
    }

    @Nullable
    public Object getValue(String propertyName, JComponent component) {
        TemplateProperty property = properties.get(propertyName);
        // Each type reads its own component class. The casts assume a matching component was
        // created for the property, and types without a branch throw.
        PropertyType propertyType = property.getPropertyType();
        Object valueObject = null;
        if (propertyType == STRING
                || propertyType == FILE_NAME
                || propertyType == CLASS_NAME
                || propertyType == DESCRIPTOR_NAME
                || propertyType == SCREEN_ID
                || propertyType == INTEGER
                || propertyType == PX_SIZE) {
            String stringValue = ((JTextField) component).getText();
            valueObject = stringValue;
        } else if (propertyType == BOOLEAN) {
            valueObject = ((JCheckBox) component).isSelected();
        } else if (propertyType == MULTI_OPTION) {
            // Collects the names of checked boxes, which createMultiOptionField sets to the option
            // text. Every child of the panel must be a JCheckBox.
            List<String> options = Arrays.stream(component.getComponents())
                    .filter(checkBoxObject -> (((JCheckBox) checkBoxObject).isSelected()))
                    .map(Component::getName)
                    .collect(Collectors.toList());
            valueObject = options;
        } else if (propertyType == ENTITY) {
            valueObject = ((SGroupEntityCombo) component).getSelectedObject();
        } else if (propertyType == TABLE_TYPE
                || propertyType == AGENT_TYPE
                || propertyType == OPTION
                || propertyType == REST_SERVICE_METHOD
                || propertyType == PropertyType.SCREEN
                || propertyType == REST_QUERY) {
            valueObject = ((ComboBox) component).getSelectedItem();
        } else if (propertyType == VIEW) {
            valueObject = ((ComboWithEditField) component).getSelectedItem();
        } else if (propertyType == PropertyType.VIEW_COMPONENT) {
            valueObject = ((StudioViewComponent) component).getSelectedItem();
        } else if (propertyType == PropertyType.MENU_ITEM) {
            // A menu item yields its config item, or null when nothing is selected.
            PsiMenuItem selectedItem = (PsiMenuItem) ((ComboBox) component).getSelectedItem();
            valueObject = selectedItem != null ? selectedItem.getConfigItem() : null;
        } else if (propertyType == PropertyType.POLYMER_COMPONENT_NAME) {
            valueObject = ((JTextField) component).getText();
        } else if (propertyType == HIERARCHICAL_PROPERTY) {
            valueObject = ((ComboBox) component).getSelectedItem();
        } else {
            throw new UnsupportedOperationException();
        }
        return valueObject;
    }


    /**
     * Sets value objects in {@link TemplateProperty} objects.
     */
    public void commit() {
        CommonTemplate template = model.getTemplate();
        for (TemplateProperty property : template.getProperties()) {
            // Applies the same hidden and step checks the builder uses when creating fields.
            if (!property.isHide() && stepFilter.test(property)) {
                fillProperty(template, property);
            }
        }
    }

    public void fillProperty(CommonTemplate template, TemplateProperty property) {
        property.setValue(getValue(property.getCode()));
        // A hierarchical property also passes its string value to the property named by its
        // related property.
        if (property.getPropertyType() == HIERARCHICAL_PROPERTY) {
            TemplateProperty parentProperty = template.getProperty(property.getRelatedProperty());
            parentProperty.setHierarchicalProperty((String) property.getValue());
        }
    }

    /**
     * By default the form accepts with no confirmation.
     */
    public boolean doConfirmations() {
        return true;
    }
}
