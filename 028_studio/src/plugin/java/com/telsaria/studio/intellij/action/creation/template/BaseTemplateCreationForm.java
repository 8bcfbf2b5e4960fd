/*
 * Builds and reads a Swing form whose rows come from a template's property list. A concrete
 * Builder subclass creates the form through createDialog, setTemplate turns each visible
 * TemplateProperty into an input component keyed by the property code, and build calls init once
 * to place the title. The form then checks values with doValidate and copies them back into the
 * template with fillTemplate, both reading components through getValue. View fields are linked to
 * an entity field named by the property's related code, and when AppStudioUtils.b() is true they
 * also let the user create or edit views, swapping PSI-backed views for editable models held in a
 * per-entity cache.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.RestMethod;
import com.telsaria.studio.backend.model.RestMethodParam;
import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.RestService;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TableType;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseScreen;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.model.template.ServiceMethodInfo;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.PolymerResourceBundle;
import com.telsaria.studio.backend.msg.TemplateResourceBundle;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.common.model.ScreenAgent;
import com.telsaria.studio.intellij.action.creation.template.front.ComboWithEditField;
import com.telsaria.studio.intellij.action.view.CreateViewAction;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.telsaria.studio.intellij.ui.view.ViewEditorDialog;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.ui.JBEmptyBorder;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseTemplateCreationForm {
    /**
     * Requires at least two hyphen-separated segments of lowercase letters and digits, the first
     * starting with a letter and at least two characters long: "my-grid" and "ab-c-1" match, while
     * "grid" (no hyphen), "x-grid" (one-letter first segment) and "My-grid" do not.
     */
    private static final String POLYMER_COMPONENT_NAME = "^([a-z][a-z0-9]+)-([a-z0-9]+)(-[a-z0-9]+)*$";
    private static final Pattern POLYMER_COMPONENT_NAME_PATTERN = Pattern.compile(POLYMER_COMPONENT_NAME);

    /**
     * Context handed in by the Builder: the project, the directory the creation was called from,
     * and an optional entity, which stays null when the two-argument constructor is used.
     */
    protected Project project;
    protected PsiDirectory callDirectory;
    protected Entity callEntity;

    /**
     * Grid of two columns, labels in column 0 and fields in column 1, with the title label
     * spanning both columns as its first cell.
     */
    protected JPanel fieldsPanel;
    protected JBLabel titleLabel;
    /**
     * Set by Builder.setTemplate; is_7_0_Template reads it, so it must be set before that call.
     */
    protected CommonTemplate template;

    /**
     * Property definitions and their input components, both keyed by property code and kept in
     * template order by LinkedHashMap; the Builder's field method fills both maps in the same
     * step.
     */
    @SuppressWarnings("WeakerAccess")
    public Map<String, TemplateProperty> properties = new LinkedHashMap<>();
    @SuppressWarnings("WeakerAccess")
    public Map<String, JComponent> components = new LinkedHashMap<>();

    /**
     * Filled by initFields with each property's caption label, keyed by property code.
     */
    public Map<String, JComponent> captions = new LinkedHashMap<>();

    /**
     * Built lazily once and reused for every row; GridBagLayout copies constraints when a
     * component is added, so sharing one instance does not tie rows together.
     */
    private GridBagConstraints labelConstraints;
    private GridBagConstraints fieldConstraints;

    /**
     * Leaves callEntity null.
     */
    protected BaseTemplateCreationForm(@Nullable Project project, @Nullable PsiDirectory callDirectory) {
        this(project, callDirectory, null);
    }

    /**
     * Creates only the empty grid panel and the bold 16-point title label with a 5-pixel bottom
     * gap; rows are added later by init and initFields.
     */
    protected BaseTemplateCreationForm(@Nullable Project project, @Nullable PsiDirectory callDirectory, @Nullable Entity callEntity) {
        super();
        this.project = project;
        this.callDirectory = callDirectory;
        this.callEntity = callEntity;

        fieldsPanel = new JPanel(new GridBagLayout());

        titleLabel = new JBLabel();
        titleLabel.setFont(JBFont.create(JBUI.Fonts.label(16)).asBold());
        titleLabel.setBorder(new JBEmptyBorder(JBUI.insetsBottom(5)));
    }

    /**
     * True when the template's platform version range string begins with "6.999"; a null range is
     * treated as empty and so never matches. Requires template to be set.
     */
    protected boolean is_7_0_Template() {
        return StringUtils.defaultString(template.getPlatformVersionRange()).startsWith("6.999");
    }

    /**
     * Adds the title as a cell spanning both columns, anchored left; it has to be added before any
     * row for it to appear above them.
     */
    public void init() {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        fieldsPanel.add(titleLabel, gridBagConstraints);
    }

    /**
     * Adds one row per registered property in insertion order: the caption label in column 0 and
     * the property's component in column 1. Each property in properties needs a component under
     * the same code, as the Builder ensures, or c is null and addField fails.
     */
    protected void initFields() {
        for (TemplateProperty property : properties.values()) {
            JBLabel label = new JBLabel(property.getCaption());
            captions.put(property.getCode(), label);
            addLabel(fieldsPanel, label);

            JComponent c = components.get(property.getCode());
            addField(fieldsPanel, c);

            // The caption copies the field's visibility at this moment only; later visibility
            // changes of the field are not mirrored.
            label.setVisible(c.isVisible());
        }
    }

    protected void addLabel(JPanel panel, JLabel label) {
        panel.add(label, getLabelConstraints());
    }

    /**
     * Forces every field to a minimum width of 250 pixels while keeping its current minimum
     * height, so the field column is at least that wide.
     */
    protected void addField(JPanel panel, JComponent component) {
        Dimension minDimension = component.getMinimumSize();
        // Handles a component that reports no minimum size; a fresh Dimension starts at 0 by 0.
        if (minDimension == null) {
            minDimension = new Dimension();
            component.setMinimumSize(minDimension);
        }
        minDimension.width = 250;
        component.setMinimumSize(minDimension);
        panel.add(component, getFieldConstraints());
    }

    @SuppressWarnings("unused")
    public JComponent getComponent() {
        return fieldsPanel;
    }

    /**
     * Returns the first field in template order; with no registered fields the iterator's next()
     * throws NoSuchElementException.
     */
    @SuppressWarnings("unused")
    public JComponent getPreferredFocusedComponent() {
        return components.values().iterator().next();
    }

    /**
     * Column 0 with no horizontal weight and a 10-pixel right gap, so labels keep their natural
     * width and all spare width goes to the field column.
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
        //noinspection ConstantConditions
        return labelConstraints;
    }

    /**
     * Column 1 with weight 1 and horizontal fill, so fields stretch across whatever width the
     * dialog adds.
     */
    @NotNull
    protected GridBagConstraints getFieldConstraints() {
        if (fieldConstraints == null) {
            fieldConstraints = new GridBagConstraints();
            fieldConstraints.anchor = GridBagConstraints.LINE_START;
            fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            fieldConstraints.gridx = 1;
            fieldConstraints.weightx = 1;
        }
        //noinspection ConstantConditions
        return fieldConstraints;
    }

    /**
     * Stops at the first property that fails, in template order, and returns its message; null
     * means every field passed.
     */
    @Nullable
    public ValidationInfo doValidate() {
        for (TemplateProperty property : properties.values()) {
            ValidationInfo info = validateProperty(property);
            if (info != null) {
                return info;
            }
        }

        return null;
    }

    /**
     * A required property whose value is null or an empty String fails at once; otherwise the
     * type-specific format checks below run, also for optional empty values, so an optional
     * INTEGER field left as "" fails parseInt. Types not listed in the switch pass.
     */
    protected ValidationInfo validateProperty(TemplateProperty property) {
        String propertyCode = property.getCode();
        Object value = getValue(propertyCode);

        JComponent component = components.get(propertyCode);
        if (property.isRequired()
                && (value == null || (value instanceof String && ((String) value).isEmpty()))) {
            return new ValidationInfo(MainResourceBundle.message("fieldRequiredMsg", property.getCaption()),
                    component);
        } else {
            switch (property.getPropertyType()) {
                case POLYMER_COMPONENT_NAME:
                    //noinspection ConstantConditions
                    Matcher matcher = POLYMER_COMPONENT_NAME_PATTERN.matcher((String) value);
                    // The name format is enforced only when the front project is Polymer-based;
                    // otherwise any text passes.
                    if (!matcher.matches()
                            && StudioProject.getInstance(project).getFrontProject().isPolymerBased()) {
                        String msg = PolymerResourceBundle.message("PolymerComponent.validation.nameMalformed");
                        return new ValidationInfo(msg, component);
                    }
                    break;
                // Accepts what Integer.parseInt accepts: "42" and "-7" pass, while "4.2", "12a" or
                // a number above 2147483647 fail.
                case INTEGER:
                    try {
                        Integer.parseInt((String) value);
                    } catch (NumberFormatException ex) {
                        String msg = TemplateResourceBundle.message("TemplatePropertiesLayout.incorrectIntegerValue",
                                property.getCaption());
                        return new ValidationInfo(msg, component);
                    }
                    break;
                // A single trailing "px" is dropped before parsing: "120px" becomes "120" and
                // passes, "120" passes as is, and "12.5px" or "120 px" (leaving "120 ") fail.
                case PX_SIZE:
                    String stringValue = value.toString();

                    if (stringValue.endsWith("px")) {
                        stringValue = stringValue.substring(0, stringValue.length() - 2);
                    }

                    try {
                        Integer.parseInt(stringValue);
                    } catch (NumberFormatException ex) {
                        String msg = TemplateResourceBundle.message("TemplatePropertiesLayout.incorrectPxSize",
                                value);
                        return new ValidationInfo(msg, component);
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * Reads the current value from the component that Builder.createField made for the property
     * type, so each case casts to that component class: text types give the field's String,
     * BOOLEAN a Boolean, MULTI_OPTION a List of ticked checkbox names, and combo-based types the
     * selected item, which can be null.
     */
    public Object getValue(String propertyCode) {
        TemplateProperty property = properties.get(propertyCode);
        JComponent component = components.get(propertyCode);

        switch (property.getPropertyType()) {
            case INTEGER:
            case PX_SIZE:
            case STRING:
            case FILE_NAME:
            case CLASS_NAME:
            case DESCRIPTOR_NAME:
            case SCREEN_ID:
            case POLYMER_COMPONENT_NAME:
                return ((JTextField) component).getText();
            case BOOLEAN:
                return ((JCheckBox) component).isSelected();
            case MULTI_OPTION:
                // Relies on each checkbox's name having been set to its option text; options A, B
                // and C with A and C ticked give [A, C] in panel order.
                return Arrays.stream(component.getComponents())
                        .filter(checkbox -> ((JCheckBox) checkbox).isSelected())
                        .map(Component::getName)
                        .collect(Collectors.toList());
            case ENTITY:
                return ((SGroupEntityCombo) component).getSelectedObject();
            case TABLE_TYPE:
            case AGENT_TYPE:
            case OPTION:
            case REST_SERVICE_METHOD:
            case SCREEN:
            case REST_QUERY:
                return ((ComboBox) component).getSelectedItem();

            case VIEW:
                return ((ComboWithEditField) component).getSelectedItem();

            // The combo holds PsiMenuItem entries, but the value handed on is the item's config
            // item, or null when nothing is selected.
            case MENU_ITEM:
                PsiMenuItem menuItem = (PsiMenuItem) ((ComboBox) component).getSelectedItem();
                return menuItem != null ? menuItem.getConfigItem() : null;

            case HIERARCHICAL_PROPERTY:
                return ((ComboBox) component).getSelectedItem();
            default:
                // Property types not listed here have no readable component in this method.
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Skips hidden properties, matching setTemplate, which created no component for them; a hidden
     * property keeps whatever value it already had.
     */
    @SuppressWarnings("unused")
    public void fillTemplate(CommonTemplate template) {
        for (TemplateProperty property : template.getProperties()) {
            if (!property.isHide()) {
                fillProperty(template, property);
            }
        }
    }

    /**
     * Stores the component's current value on the property; for HIERARCHICAL_PROPERTY the same
     * value, cast to String, is also pushed onto the property named by getRelatedProperty, so that
     * property has to exist in the template.
     */
    @SuppressWarnings("WeakerAccess")
    public void fillProperty(CommonTemplate template, TemplateProperty property) {
        property.setValue(getValue(property.getCode()));

        if (property.getPropertyType() == TemplateProperty.PropertyType.HIERARCHICAL_PROPERTY) {
            template.getProperty(property.getRelatedProperty()).setHierarchicalProperty((String) property.getValue());
        }
    }

    /**
     * The base answer is always true, meaning no confirmation is asked.
     */
    @SuppressWarnings("unused")
    public boolean doConfirmations() {
        return true;
    }

    /**
     * Assembles a form of type T; B is the concrete builder type, so setTemplate can return it for
     * chaining through the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends BaseTemplateCreationForm, B extends Builder<T, B>> {

        /**
         * Placeholder entry shown first in view combos; onViewChanged compares items against this
         * exact String instance with ==, so the same field has to be used when inserting and
         * checking it.
         */
        private final String CREATE_VIEW = "Create view...";

        protected T dialog;
        protected Project project;
        protected StudioProject studioProject;
        protected Entity callEntity;

        /**
         * Caches one working model per entity, created on first lookup and reused after, so views
         * added or swapped in by editView and onViewChanged stay visible the next time
         * updateViewsForEntity reads the same entity. When AppStudioUtils.b() is false the entity
         * maps to itself; otherwise a BaseEntity gets its base entity model, an EntityPsi its
         * getModel result, and any other entity itself.
         */
        private Map<Entity, Entity> entityModels = FactoryMap.create(entity -> {
            if (!AppStudioUtils.b()) {
                return entity;
            }
            if (entity instanceof BaseEntity) {
                return ((BaseEntity) entity).createBaseEntityModel();
            } else
            if (entity instanceof EntityPsi) {
                return entity.getModel();
            }
            return entity;
        });

        /**
         * Guards build so init runs on the dialog only once.
         */
        private boolean built = false;

        /**
         * Creates the dialog through the subclass, passing the calling entity along, and sets its
         * title text.
         */
        public Builder(Project project, String title, PsiDirectory directory, Entity entity) {
            super();

            this.studioProject = StudioProject.getInstance(project);
            this.project = project;
            this.callEntity = entity;
            this.dialog = createDialog(project, directory, entity);

            dialog.titleLabel.setText(title);
        }

        /**
         * Variant without an entity; callEntity stays null here and in the dialog.
         */
        public Builder(Project project, String title, @Nullable PsiDirectory directory) {
            this.studioProject = StudioProject.getInstance(project);
            this.project = project;
            this.dialog = createDialog(project, directory);

            dialog.titleLabel.setText(title);
        }

        protected abstract T createDialog(Project project, @Nullable PsiDirectory directory);
        protected abstract T createDialog(Project project, PsiDirectory directory, Entity entity);

        /**
         * Only one call per builder works, because a second call re-registers the same codes and
         * checkField throws IllegalStateException. Fields are created in the template's property
         * order, which matters for VIEW properties: their related entity field has to come earlier
         * in the list to be linked.
         */
        public B setTemplate(CommonTemplate template) {
            dialog.template = template;

            for (TemplateProperty property : template.getProperties()) {
                if (!property.isHide()) {
                    field(property);
                }
            }

            return (B) this;
        }

        /**
         * A property whose createField returns null is left out of both maps, so the form neither
         * lays out, validates nor reads it.
         */
        protected void field(TemplateProperty property) {
            checkField(property.getCode());

            JComponent component = createField(property);
            if (component != null) {
                dialog.properties.put(property.getCode(), property);
                dialog.components.put(property.getCode(), component);
            }
        }

        /**
         * Maps each property type to its component; the type chosen here fixes the cast getValue
         * uses later. Types not listed throw unless a subclass overrides this method, for example
         * FILE_NAME, which getValue can read but this switch does not build.
         */
        protected JComponent createField(TemplateProperty property) {
            switch (property.getPropertyType()) {
                case INTEGER:
                    return createIntegerField(property);
                case PX_SIZE:
                    return createPxField(property);
                case STRING:
                    return createTextField(property);
                case BOOLEAN:
                    return createBooleanField(property);
                case MULTI_OPTION:
                    return createMultiOptionField(property);
                case ENTITY:
                    return createEntityField(property);
                case TABLE_TYPE:
                    return createTableTypeField(property);
                case AGENT_TYPE:
                    return createAgentField(property);
                case OPTION:
                    return createOptionField(property);
                case REST_SERVICE_METHOD:
                    return createRestServiceMethodField(property);
                case SCREEN:
                    return createScreenField(property);
                case REST_QUERY:
                    return createRestQueryField(property);
                case VIEW:
                    return createViewField(property);
                default:
                    throw new UnsupportedOperationException();
            }
        }

        private void checkField(String fieldName) {
            if (dialog.properties.containsKey(fieldName)) {
                throw new IllegalStateException(String.format("Field with name %s already exists", fieldName));
            }
        }

        /**
         * Only calls init on the dialog; a second call throws IllegalStateException rather than
         * adding another title.
         */
        public T build() {
            if (built) {
                throw new IllegalStateException("Dialog is already built");
            }

            dialog.init();
            built = true;
            return dialog;
        }

        /**
         * The template's default value becomes the initial text.
         */
        @NotNull
        protected JBTextField createTextField(TemplateProperty property) {
            return new JBTextField(property.getDefaultValue());
        }

        /**
         * INTEGER and PX_SIZE use plain text fields; their format is checked only later in
         * validateProperty.
         */
        @NotNull
        private JBTextField createIntegerField(TemplateProperty property) {
            return createTextField(property);
        }

        @NotNull
        private JBTextField createPxField(TemplateProperty property) {
            return createTextField(property);
        }

        /**
         * An empty default leaves the box unchecked; otherwise Boolean.parseBoolean decides, so
         * "true" in any letter case checks it and "yes" or "1" do not.
         */
        @NotNull
        private JBCheckBox createBooleanField(TemplateProperty property) {
            JBCheckBox field = new JBCheckBox();

            String value = property.getDefaultValue();
            if (StringUtils.isNotEmpty(value)) {
                field.setSelected(Boolean.parseBoolean(value));
            }

            return field;
        }

        /**
         * The default value lists pre-ticked options separated by commas without trimming: "a,c"
         * ticks options a and c, whereas "a, c" ticks only a because " c" matches no option.
         */
        @NotNull
        private JComponent createMultiOptionField(TemplateProperty property) {
            String value = property.getDefaultValue();

            List<String> values = StringUtils.isNotEmpty(value)
                    ? Arrays.stream(value.split(",")).collect(Collectors.toList())
                    : Collections.emptyList();

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            for (String option : property.getOptions()) {
                JBCheckBox checkBox = new JBCheckBox(option);
                checkBox.setSelected(values.contains(option));
                // The name is what getValue returns for a ticked box.
                checkBox.setName(option);
                panel.add(checkBox);
            }

            return panel;
        }

        /**
         * With no default the combo shows its first option, which the combo model selects when the
         * first non-null item is added; a non-empty default is then passed to setSelectedItem.
         * With no options nothing is selected and getValue gives null.
         */
        @NotNull
        private ComboBox createOptionField(TemplateProperty property) {
            ComboBox field = new ComboBox();
            for (String option : property.getOptions()) {
                field.addItem(option);
            }

            String value = property.getDefaultValue();
            if (StringUtils.isNotEmpty(value)) {
                field.setSelectedItem(value);
            }

            return field;
        }

        /**
         * Offers only table types whose minimum platform version is not above the base projects
         * group version, as compared by PlatformVersion.compare, and preselects GROUP_TABLE.
         */
        @NotNull
        private ComboBox createTableTypeField(TemplateProperty property) {
            //noinspection unchecked
            ComboBox<TableType> field = new ComboBox();

            String version = studioProject.getBaseProjectsGroup().getVersion();

            StreamEx.of(TableType.values())
                    .filter(tableType -> PlatformVersion.compare(version, tableType.getMinVersion()) >= 0)
                    .forEach(field::addItem);

            field.setSelectedItem(TableType.GROUP_TABLE);

            return field;
        }

        /**
         * Lists every ScreenAgent constant; the first one is selected as soon as it is added.
         */
        @NotNull
        private ComboBox createAgentField(TemplateProperty property) {
            //noinspection unchecked
            ComboBox<ScreenAgent> field = new ComboBox();
            for (ScreenAgent agentType : ScreenAgent.values()) {
                field.addItem(agentType);
            }
            return field;
        }

        /**
         * Offers the project's entities together with the entities of every base project, and
         * preselects the property's current value if it has one, otherwise clears the selection.
         * Items are the raw entities; getEntity translates a selection into its cached model.
         */
        protected SGroupEntityCombo createEntityField(TemplateProperty property) {
            SGroupEntityCombo<Entity> entityField = new SGroupEntityCombo<>();

            //noinspection unchecked
            List<Entity> entities = studioProject.getEntities();
            entities.addAll(StreamEx.of(studioProject.allBaseProjects())
                    .<Entity>flatCollection(BaseProject::getAllEntities)
                    .toList());

            entityField.setItems(entities);

            if (property.getValue() != null) {
                entityField.selectItem((Entity)property.getValue());
            } else {
                entityField.setSelectedItem(null);
            }

            return entityField;
        }

        /**
         * Translates the selected entity into its cached working model from entityModels, so
         * repeated calls for the same selection return the same object; no selection gives null.
         */
        @SuppressWarnings("unchecked")
        private Entity getEntity(SGroupEntityCombo<Entity> entityCombo) {
            Entity entity = entityCombo.getSelectedObject();
            return entity != null ? entityModels.get(entity) : null;
        }

        /**
         * Combines the project's screens with those of each base project, keeps only extendable
         * ones, and orders them with non-BaseScreen entries first, because false sorts before
         * true, then by descriptor file name or id.
         */
        private ComboBox<Screen> createScreenField(TemplateProperty property) {
            ComboBox<Screen> screenField = new ComboBox<>();

            List<Screen> screens = new ArrayList<>(studioProject.getScreens());
            studioProject.allBaseProjects().forEach(baseProject -> screens.addAll(baseProject.getScreens()));

            screens.stream()
                    .filter(this::isScreenExtendable)
                    .sorted(Comparator
                            .comparing((Screen s) -> s instanceof BaseScreen)
                            .thenComparing(this::getScreenSortingKey))
                    .forEach(screenField::addItem);

            return screenField;
        }

        /**
         * A screen is offered only when it has a single controller class, that class is not final,
         * and it has a screen item.
         */
        private boolean isScreenExtendable(Screen screen) {
            PsiClass controller = screen.getSingleController();
            if (controller == null) {
                return false;
            }
            if (controller.hasModifierProperty(PsiModifier.FINAL)) {
                return false;
            }
            return screen.getScreenItem() != null;
        }

        /**
         * Sort key is the descriptor file name, falling back to the screen id when no descriptor
         * exists.
         */
        private String getScreenSortingKey(Screen screen) {
            XmlFile descriptor = screen.getDescriptor();
            if (descriptor != null) {
                return descriptor.getName();
            }
            return screen.getId();
        }

        protected ComboBox<RestQuery> createRestQueryField(TemplateProperty property)
        {
            ComboBox<RestQuery> field = new ComboBox<>();
            // Empty choice
            field.addItem(null);

            // The leading null item leaves the combo with no selection at first, since the combo
            // model auto-selects only a first item that is not null, so getValue returns null
            // until the user picks a query.
            for(RestQuery restQuery : studioProject.getRestQueries() )
                field.addItem(restQuery);

            return field;
        }

        protected ComboBox<ServiceMethodInfo> createRestServiceMethodField(TemplateProperty property)
        {
            ComboBox<ServiceMethodInfo> field = new ComboBox<>();
            // Empty choice
            field.addItem(null);

            // Flattens every method of every REST service into one list, after the same leading
            // null entry as the query combo.
            for(RestService restService : studioProject.getRestServices() )
            {
                for(RestMethod method : restService.getMethods())
                {
                    field.addItem(toServiceMethodInfo(restService, method));
                }
            }

            return field;
        }

        /**
         * The template engine's pair of a REST service and its method, which takes the web studio's
         * model: the service's name and the method's name and parameters carried over.
         */
        private static ServiceMethodInfo toServiceMethodInfo(RestService restService, RestMethod method) {
            com.telsaria.studio.common.model.RestMethod serviceMethod = new com.telsaria.studio.common.model.RestMethod();
            serviceMethod.setName(method.getName());
            List<com.telsaria.studio.common.model.RestMethodParam> params = new ArrayList<>();
            for (RestMethodParam param : method.getParams()) {
                com.telsaria.studio.common.model.RestMethodParam serviceParam = new com.telsaria.studio.common.model.RestMethodParam();
                serviceParam.setName(param.getName());
                serviceParam.setType(param.getType());
                params.add(serviceParam);
            }
            serviceMethod.setParams(params);
            com.telsaria.studio.common.model.RestService service = new com.telsaria.studio.common.model.RestService(restService.getName());
            // Each call builds a new service object that holds only this one method, so two
            // methods of one REST service yield two separate service objects with the same name.
            service.setMethods(Collections.singletonList(serviceMethod));
            return new ServiceMethodInfo(service, serviceMethod);
        }

        /**
         * Depends on the entity field named by getRelatedProperty having been registered earlier;
         * without it the combo is returned empty with no listeners. Otherwise its list follows the
         * entity selection, and when AppStudioUtils.b() is true it also gains the edit button, the
         * create-view entry and the listeners that drive them.
         */
        private JComponent createViewField(TemplateProperty property) {
            ComboWithEditField<View> viewField = new ComboWithEditField<>();
            SGroupEntityCombo<Entity> entityCombo = (SGroupEntityCombo<Entity>) dialog.components.get(property.getRelatedProperty());
            if (entityCombo == null) return viewField;

            // Refills the views on every entity change; the direct call below fills them for the
            // initial selection.
            entityCombo.addItemListener(e -> updateViewsForEntity(viewField, entityCombo));
            updateViewsForEntity(viewField, entityCombo);

            if (property.getValue() != null) {
                viewField.setSelectedItem(property.getValue());
            }

            viewField.getButton().setVisible(AppStudioUtils.b());

            if (AppStudioUtils.b()) {
                updateViewEditButton(viewField);
                viewField.addItemListener(event -> onViewChanged(event.getItem(), viewField, entityCombo));

                // The button action opens the editor for the selected view; the create-view String
                // is not a View and is ignored.
                viewField.addActionListener(e -> {
                    Object item = viewField.getSelectedItem();
                    if (item instanceof View) {
                        editView(entityCombo, (View) item);
                    }
                });
            }

            return viewField;
        }

        /**
         * A PSI-backed view is swapped for an editable ViewModel copy everywhere it is shown: in
         * the entity model's view list and in every view combo tied to the same entity field. The
         * editor then works on the model, and the write that copies the model back to the PSI view
         * and saves its config is queued with NON_MODAL state, so it runs only once no modal
         * dialog is showing and copies whatever the model holds at that point.
         */
        private void editView(SGroupEntityCombo<Entity> entityCombo, View view) {
            if (view instanceof ViewPsi) {
                ViewPsi bean = (ViewPsi) view;

                ViewModel model = new ViewModel();
                model.copyFrom(view);

                // Uses the cached model so the swap is seen by later calls to
                // updateViewsForEntity.
                Entity entityModel = entityModels.get(view.getEntity());
                entityModel.getViews().remove(view);
                entityModel.getViews().add(model);
                model.setEntity(entityModel);

                replaceView(entityCombo, (ViewPsi) view, model);

                ApplicationManager.getApplication().invokeLater(
                        () -> WriteCommandAction.runWriteCommandAction(project, "Edit View", null, () -> {
                            bean.copyFrom(model);
                            bean.getViewConfig().save();
                        }), ModalityState.NON_MODAL
                );

                view = model;
            }
            new ViewEditorDialog(project, view, false, true).show();
        }

        // Callback to update view in editor, if view edited
        protected void replaceView(SGroupEntityCombo<Entity> entityCombo, ViewPsi oldView, ViewModel newView) {
            // Identity checks find every view combo linked to this entity field; the old view is
            // replaced by the new model, and the selection moves to the model only if the old view
            // was selected.
            for (TemplateProperty property : dialog.properties.values()) {
                if (property.getPropertyType() == TemplateProperty.PropertyType.VIEW
                        && dialog.components.get(property.getRelatedProperty()) == entityCombo) {
                    ComboWithEditField<View> viewField = (ComboWithEditField<View>) dialog.components.get(property.getCode());
                    boolean isSelected = viewField.getSelectedItem() == oldView;
                    viewField.removeItem(oldView);
                    viewField.addItem(newView);
                    if (isSelected) viewField.setSelectedItem(newView);
                }
            }
        }


        /**
         * Item events fire for both the deselected and the newly selected entry. Choosing the
         * create-view entry fires once with the old view, when the selection already equals
         * CREATE_VIEW and creation is queued, and once with CREATE_VIEW itself, which returns
         * early. If creation is cancelled, the old view, passed in as item, is selected again.
         */
        private void onViewChanged(Object item, ComboWithEditField<View> viewField, SGroupEntityCombo<Entity> entityCombo) {
            assert AppStudioUtils.b() : "Listener should added only if premium mode is available";

            updateViewEditButton(viewField);

            if (item == CREATE_VIEW) return;

            Entity entity = getEntity(entityCombo);
            // With no entity selected the item passed in is reselected and no view is created.
            if (entity == null) {
                viewField.setSelectedItem(item);
                return;
            }

            if (viewField.getSelectedItem() == CREATE_VIEW) {
                // Deferred with invokeLater so view creation starts after the current selection
                // event has finished.
                ApplicationManager.getApplication().invokeLater(() -> {
                    View view = CreateViewAction.createViewPremium(project, entity, null, true);
                    if (view != null) {
                        // The new view joins the cached entity model's list and every linked view
                        // combo before it is selected.
                        entity.getViews().add(view);
                        addView(entityCombo, view);
                        viewField.setSelectedItem(view);
                    } else {
                        // Restore the previous selection
                        viewField.setSelectedItem(item);
                    }
                });
            }
        }

        // Callback for update view in editor, if created
        private void addView(SGroupEntityCombo<Entity> entityCombo, View view) {
            // Appends the created view to every view combo tied to this entity field, not only the
            // one where it was created.
            for (TemplateProperty property : dialog.properties.values()) {
                if (property.getPropertyType() == TemplateProperty.PropertyType.VIEW
                        && dialog.components.get(property.getRelatedProperty()) == entityCombo) {
                    ComboWithEditField<View> viewField = (ComboWithEditField<View>) dialog.components.get(property.getCode());
                    viewField.addItem(view);
                }
            }
        }

        /**
         * The edit button is enabled only for a selected View that is not a system view; the
         * create-view String or no selection disables it.
         */
        private void updateViewEditButton(ComboWithEditField<View> viewField) {
            Object value = viewField.getSelectedItem();
            viewField.setButtonEnabled(value instanceof View && !((View) value).isSystem());
        }


        /**
         * Rebuilds the list from the cached entity model: all its views, then the "_local" view
         * selected. When AppStudioUtils.b() is true and the entity is persistent or embeddable but
         * not a mapped superclass, the create-view entry is inserted at the top; inserting at
         * index 0 leaves the current selection unchanged.
         */
        private void updateViewsForEntity(ComboWithEditField<View> viewField, SGroupEntityCombo<Entity> entityCombo) {
            viewField.removeAllItems();
            Entity entity = getEntity(entityCombo);
            if (entity == null) return;

            entity.getViews().forEach(viewField::addItem);
            viewField.setSelectedItem(entity.getView("_local"));

            if (AppStudioUtils.b()) {
                if (!entity.isMappedSuperclass() && (entity.isPersistentEntity() || entity.isEmbeddable())) {
                    ((ComboWithEditField) viewField).insertItemAt(CREATE_VIEW, 0);
                }
            }
        }
    }
}
