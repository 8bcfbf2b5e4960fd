/*
 * Drives one step of a screen-creation wizard. It builds a Swing form from the template's
 * properties, suggests a package name from the chosen entity, module, invoking directory and
 * project settings, and validates names, screen ids and file clashes. On commit it writes the
 * package, module and language into the model. The constructor calls setupUi so the root panel
 * exists before init() lays out the fields, the module combo, the menu combo and their listeners.
 * The nested Builder creates the form and its custom fields and wires listeners so that dependent
 * fields recompute when the fields they depend on change.
 */
package com.telsaria.studio.intellij.action.creation.template.cuba;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.SourceLanguage;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TableType;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.TemplateStep;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.msg.TemplateResourceBundle;
import com.telsaria.studio.backend.template.TemplateApi;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.action.creation.template.BaseTemplateCreationForm;
import com.telsaria.studio.intellij.action.creation.template.TemplateWizardContext;
import com.telsaria.studio.intellij.action.creation.template.front.ComboWithEditField;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.SourceLanguageComboBox;
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.intellij.icons.AllIcons;
import com.intellij.lang.Language;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.EditorComboBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ui.ConfirmationDialog;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile;

public class ScreenCreationForm extends BaseTemplateCreationForm<ScreenCreateModel> {
    /**
     * Key under which the package combo keeps its recent entries.
     */
    private static final String RECENTS_KEY = "ScreenCreationForm.RecentsKey";
    /**
     * One or more letters, then optional groups that must each end in a letter or digit. For
     * example, "user-edit" matches, while "user." (trailing dot) and "1user" (leading digit) do
     * not.
     */
    private static final Pattern DESCRIPTOR_NAME_PATTERN = Pattern.compile("[a-zA-Z]+([a-zA-Z0-9.$\\-_]+[a-zA-Z0-9]+)*");
    /**
     * File extensions of every SourceLanguage. checkFileExistence uses them to recognise a
     * controller source and to probe for a clashing file in each language.
     */
    private static final List<String> jvmLanguageFiles = Arrays.stream(SourceLanguage.values())
            .map(SourceLanguage::getExt).collect(Collectors.toList());

    /**
     * Plugin project settings, read here for underscoresPackageNames, repeatEntityPackageScreens
     * and screensParentPackageName.
     */
    private final ProjectState projectState;
    private JavaDirectoryService javaDirectoryService;
    private TemplateEngine templateEngine;
    private CubaModuleManager cubaModuleManager;
    private StudioProject studioProject;
    private SearchHelper searchHelper;

    /**
     * Created only on the first wizard step by addPackageField, and null otherwise; commit and
     * doValidate check for null before using it.
     */
    private SPackageNameReferenceEditorCombo packageField;
    /**
     * Insertion-ordered set, so a package text shown twice appears once in the combo history, at
     * its first position.
     */
    private Set<String> packageHistory;
    /**
     * Set only when createLanguageField runs; while it is null, getLanguage falls back to the
     * configured default language.
     */
    private SourceLanguageComboBox languageCombo;
    /**
     * Fixed module, used only when the project has no GUI module; in that case moduleField stays
     * null. Otherwise this stays null and the combo supplies the module.
     */
    private Module module;
    private ComboBox<Module> moduleField;
    /**
     * Package-private so the Builder's createMenuItemField can assign it; it stays null when the
     * template has no MENU_ITEM property, and initMenuSelect then does nothing.
     */
    ComboBox<MenuItem> menuItemField;

    private JPanel centerPanel;
    /**
     * Collapsible sections, created by initFields only when the step has advanced or preferences
     * content; validateProperty checks them for null.
     */
    private ScreenHideableDecorator advancedDecorator;
    private ScreenHideableDecorator preferencesDecorator;

    private Logger logger;

    /**
     * setupUi runs first so centerPanel exists before init adds fieldsPanel to it; the
     * project-scoped services are looked up once here and reused for the life of the form.
     */
    ScreenCreationForm(Project project, TemplateWizardContext context, ScreenCreateModel model) {
        super(project, context, model);

        setupUi();

        packageHistory = new LinkedHashSet<>();

        module = null;
        moduleField = null;
        menuItemField = null;

        logger = Logger.getInstance(ScreenCreationForm.class);

        javaDirectoryService = JavaDirectoryService.getInstance();
        cubaModuleManager = CubaModuleManager.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        templateEngine = TemplateEngine.getInstance();
        searchHelper = SearchHelper.getInstance(project);
        projectState = PluginProjectConfig.getInstance(project).getState();
    }

    /**
     * Computes a derived property value: the property and each of its dependency properties are
     * filled, the dependencies are added to a model map alongside the template API and the
     * editor-actions setting, and the property's value template is rendered with that map. Used by
     * getDynamicValue and by the dynamic text-field listeners in the Builder.
     */
    final String calculateProperty(String code) {
        TemplateProperty property = properties.get(code);
        fillProperty(template, property);

        Map<String, Object> map = new HashMap<>();
        map.put("api", TemplateApi.getInstance(project));
        map.put("generationSettings_keepEditorActionsAtBottom", PluginProjectConfig.getInstance(project).getState().keepEditorActionsAtBottom);

        // Each dependency is filled before TemplateUtils.prepareProperty adds it to the map, so
        // the value template can refer to the dependencies' current values.
        StreamEx.of(property.getDependencyProperties()).map(properties::get)
                .forEach(paramProperty -> {
                    fillProperty(template, paramProperty);
                    TemplateUtils.prepareProperty(project, map, template, paramProperty);
                });

        // On any rendering error the failure is logged at debug level and the property's stored
        // value is returned, so the field is not left blank.
        try {
            return templateEngine.processString(property.getValueTemplate(), map);
        } catch (Exception ex) {
            logger.debug(String.format("Property %s calculation error:", code), ex);
            return property.getValue();
        }
    }

    /**
     * Order matters here: the module combo is added before the other fields so it sits at the top
     * and getModule has a value when initMenuSelect fills the menu. The entity listener is
     * attached only after initFields has created the components, and dynamic values are filled
     * last so that every field they read already exists.
     */
    @Override
    public void init() {
        super.init();

        centerPanel.add(fieldsPanel, BorderLayout.NORTH);

        Optional<TemplateProperty> optional = StreamEx.of(properties.values()).findFirst(prop ->
                prop.getPropertyType() == TemplateProperty.PropertyType.ENTITY);

        // When only one module applies, this sets the fixed module instead of adding a combo.
        addModuleFieldIfNeeded();

        initFields(optional.orElse(null));

        initMenuSelect();

        // Changing the entity regenerates the package suggestion; updatePackageName first saves
        // the current text to the history. The cast assumes the entity component is a ComboBox.
        TemplateProperty entityProperty = findEntityProperty();
        if (entityProperty != null) {
            //noinspection unchecked
            ((ComboBox) components.get(entityProperty.getCode())).addItemListener(e -> updatePackageName());
        }

        initDynamicProperties();

        // Preselects the module that matches the directory where the action was invoked. Changing
        // the selection fires the moduleField listeners, which refresh the menu and the package
        // suggestion.
        if (callDirectory != null) {
            trySelectModule(ModuleUtil.findModuleForPsiElement(callDirectory));
        }

        String stepName = step.getStepName();
        if (stepName != null) {
            titleLabel.setText(stepName);
        }
    }

    /**
     * Only dynamic properties of the current step are handled. Text fields receive the value as
     * text; check boxes are selected only when the value parses as "true", ignoring case, and any
     * other text clears them.
     */
    private void initDynamicProperties() {
        for (TemplateProperty property : properties.values()) {
            if (property.isDynamic() && stepFilter.test(property)) {
                JComponent component = components.get(property.getCode());

                if (component instanceof JTextField) {
                    String dynamicValue = getDynamicValue(property);
                    ((JTextField) component).setText(dynamicValue);
                }

                if (component instanceof JCheckBox) {
                    boolean parseBoolean = Boolean.parseBoolean(getDynamicValue(property));
                    ((JCheckBox) component).setSelected(parseBoolean);
                }
            }
        }
    }

    /**
     * Uses the stored value when it is a non-blank String or a Boolean, converted to text
     * (Boolean.TRUE becomes "true"); a null or blank value is computed through calculateProperty
     * instead. The unchecked cast returns a String to callers.
     */
    private <T> T getDynamicValue(TemplateProperty property) {
        Object value = Optional.ofNullable(property.getValue())
                .filter(val -> val instanceof String && StringUtils.isNotBlank((CharSequence) val) ||
                        val instanceof Boolean)
                .map(Object::toString)
                .orElseGet(() -> calculateProperty(property.getCode()));

        //noinspection unchecked
        return (T) value;
    }

    /**
     * Returns early when no property belongs to this step. Otherwise each visible step property
     * goes into the main, advanced or preferences panel; advanced takes precedence when both flags
     * are set. The package field goes right after the entity property, or first when there is
     * none, and the collapsible sections are appended at the end.
     */
    protected void initFields(@Nullable TemplateProperty entityProperty) {
        if (properties.values().stream().noneMatch(stepFilter)) {
            return;
        }

        boolean hasAdvanced = properties.values().stream()
                .filter(stepFilter)
                .anyMatch(TemplateProperty::isAdvanced);

        // The advanced section is also needed on the first step when a controller language can be
        // chosen, even if no property is marked advanced.
        boolean advancedPropExists = hasAdvanced
                || isAdditionalLanguageSupport() && step.isFirstStep();
        boolean hasPreferences = properties.values().stream()
                .filter(stepFilter)
                .anyMatch(TemplateProperty::isPreferencesProperty);

        JPanel advancedPanel = new JPanel(new GridBagLayout());
        JPanel preferencesPanel = new JPanel(new GridBagLayout());
        List<JBLabel> labels = new ArrayList<>();

        // Without an entity property, the package field is the first row of the main panel.
        if (entityProperty == null) {
            addPackageField();
        }
        for (TemplateProperty prop : properties.values()) {
            if (prop.isVisible() && stepFilter.test(prop)) {
                JPanel workPanel = fieldsPanel;
                if (prop.isAdvanced()) {
                    workPanel = advancedPanel;
                } else if (prop.isPreferencesProperty()) {
                    workPanel = preferencesPanel;
                }

                // A view component spans both grid columns: its caption takes one row, and the
                // component stretches with weightx and weighty of 1.
                if (prop.getPropertyType() == TemplateProperty.PropertyType.VIEW_COMPONENT) {
                    StudioViewComponent vc = (StudioViewComponent) components.get(prop.getCode());

                    StudioViewComponent.ViewCode viewCode = StudioViewComponent.ViewCode.viewCodeFromPropertyCode(prop.getCode());
                    boolean isBrowse = viewCode == StudioViewComponent.ViewCode.VIEW;
                    String messageKey = isBrowse ? "StudioViewComponentCurrentStep.browser" : "StudioViewComponentCurrentStep.editor";
                    JBLabel componentLabel = new JBLabel(PmResourceBundle.message(messageKey));

                    GridBagConstraints labelConstraints = new GridBagConstraints();
                    labelConstraints.anchor = GridBagConstraints.LINE_START;
                    labelConstraints.fill = GridBagConstraints.BOTH;
                    labelConstraints.gridx = 0;
                    labelConstraints.gridwidth = 2;
                    workPanel.add(componentLabel, labelConstraints);

                    GridBagConstraints componentConstraints = new GridBagConstraints();
                    componentConstraints.anchor = GridBagConstraints.LINE_START;
                    componentConstraints.fill = GridBagConstraints.BOTH;
                    componentConstraints.gridx = 0;
                    componentConstraints.gridwidth = 2;
                    componentConstraints.weightx = 1;
                    componentConstraints.weighty = 1;
                    workPanel.add(vc, componentConstraints);
                } else {
                    JBLabel label = new JBLabel(prop.getCaption());
                    captions.put(prop.getCode(), label);
                    addLabel(workPanel, label);
                    labels.add(label);

                    JComponent component = components.get(prop.getCode());
                    addField(workPanel, component);

                    // The caption follows the field's own visibility, because the Builder may
                    // create fields hidden, as it does for hierarchical ones.
                    label.setVisible(component.isVisible());

                    // A hierarchical field is shown only when the related table-type combo has a
                    // hierarchical type selected; a null selection hides it. The cast assumes the
                    // related component is a ComboBox.
                    if (prop.getPropertyType() == TemplateProperty.PropertyType.HIERARCHICAL_PROPERTY) {
                        //noinspection unchecked
                        ComboBox<TableType> tt = (ComboBox) components.get(prop.getRelatedProperty());
                        TableType selectedItem = (TableType) tt.getSelectedItem();
                        boolean visibility = selectedItem != null && selectedItem.isHierarchical();
                        components.get(prop.getCode()).setVisible(visibility);
                        captions.get(prop.getCode()).setVisible(visibility);
                    }
                }
            }

            // This check runs for every property, not only the visible ones of this step, so the
            // package row follows the entity property's position in iteration order.
            if (entityProperty == prop) {
                addPackageField();
            }
        }

        // Labels from the main, advanced and preferences panels share one width, so the field
        // columns line up across the sections.
        alignLabels(labels);

        // Both sections start expanded (setOn(true)); each is wrapped in its own BorderLayout
        // panel added to the main panel.
        if (hasPreferences) {
            JPanel decoratedPanel = new JPanel(new BorderLayout());
            addPanel(fieldsPanel, decoratedPanel);

            preferencesDecorator = new ScreenHideableDecorator(decoratedPanel, "Preferences", false);
            preferencesDecorator.setContentComponent(preferencesPanel);
            preferencesDecorator.setOn(true);
        }

        if (advancedPropExists) {
            JPanel decoratedPanel = new JPanel(new BorderLayout());
            addPanel(fieldsPanel, decoratedPanel);

            advancedDecorator = new ScreenHideableDecorator(decoratedPanel, "Advanced", false);
            advancedDecorator.setContentComponent(advancedPanel);
            advancedDecorator.setOn(true);

            // The controller language row is added only when an entity property exists on the
            // first step and a language choice is available.
            if (isAdditionalLanguageSupport() && (entityProperty != null) && step.isFirstStep()) {
                JBLabel label = new JBLabel("Controller language");
                addLabel(advancedPanel, label);
                JComponent editor = createLanguageField();
                addField(advancedPanel, editor);
            }
        }
    }

    /**
     * True only when the project enables Groovy and the template ships at least one source item
     * with the Groovy extension.
     */
    private boolean isGroovySupport() {
        boolean isGroovyTemplate = StreamEx.of(template.getSourceFileItems())
                .anyMatch(item -> SourceLanguage.GROOVY.getExt().equals(item.getFileExt()));

        return studioProject.isGroovySupport() && isGroovyTemplate;
    }

    private boolean isKotlinSupport() {
        return studioProject.isKotlinSupport();
    }

    /**
     * A language choice exists when Groovy applies, or when Kotlin is enabled and no default
     * source language is configured.
     */
    private boolean isAdditionalLanguageSupport() {
        return isGroovySupport()
                || isKotlinSupport() && PluginProjectConfig.getInstance(project).getDefaultSourceLanguage() == null;
    }

    /**
     * Starts from the combo's own items, removes Kotlin when the project lacks Kotlin support, and
     * adds Groovy when both the project and the template support it; the combo is kept in
     * languageCombo for getLanguage.
     */
    private JComponent createLanguageField() {
        languageCombo = new SourceLanguageComboBox(project);
        if (!isKotlinSupport()) {
            languageCombo.removeItem(SourceLanguage.KOTLIN);
        }
        if (isGroovySupport()) {
            languageCombo.addItem(SourceLanguage.GROOVY);
        }
        return languageCombo;
    }

    /**
     * Two passes: the first finds the widest preferred width and the second gives every label that
     * width while keeping its own height. For example, widths of 60, 95 and 80 all become 95.
     */
    private void alignLabels(List<JBLabel> labels) {
        int maxWidth = 0;
        for (JComponent label : labels) {
            maxWidth = Math.max(maxWidth, label.getPreferredSize().width);
        }

        for (JComponent label : labels) {
            label.setPreferredSize(new Dimension(maxWidth, label.getPreferredSize().height));
        }
    }

    /**
     * Only vertical scrolling is allowed; with horizontal scrolling turned off, the content is
     * laid out to the viewport width instead of overflowing it.
     */
    @Override
    public JComponent getComponent() {
        JBScrollPane scrollPane = new JBScrollPane(centerPanel, JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(JBUI.Borders.empty());
        return scrollPane;
    }

    /**
     * Focus priority: the module combo if one exists, then a visible entity field, then the
     * package field.
     */
    @Override
    public JComponent getPreferredFocusedComponent() {
        if (moduleField != null) {
            return moduleField;
        }

        TemplateProperty entityProperty = findEntityProperty();
        if (entityProperty != null && entityProperty.isVisible()) {
            return components.get(entityProperty.getCode());
        } else {
            return packageField;
        }
    }

    /**
     * Returns the first ENTITY property in the map's iteration order, whatever its step or
     * visibility, or null if there is none.
     */
    @Nullable
    private TemplateProperty findEntityProperty() {
        TemplateProperty entityProperty = null;
        for (TemplateProperty property : properties.values()) {
            if (property.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                entityProperty = property;
                break;
            }
        }
        return entityProperty;
    }

    /**
     * Returns "gui" when the selected module (from the combo, or else the fixed module) is of GUI
     * type, and "web" otherwise, including when no module is known yet.
     */
    private String getModuleShortName() {
        Module selectedModule = moduleField != null ? (Module) moduleField.getSelectedItem() : module;
        if (selectedModule != null && cubaModuleManager.checkModuleType(selectedModule, CubaModule.GUI)) {
            return "gui";
        }
        return "web";
    }

    /**
     * Only the first step gets a package field; its initial text comes from generatePackageName
     * and its recents are stored under RECENTS_KEY.
     */
    private void addPackageField() {
        if (!step.isFirstStep()) {
            return;
        }
        packageField = new SPackageNameReferenceEditorCombo(generatePackageName(), project, RECENTS_KEY, "Choose package");

        addLabel(fieldsPanel, new JBLabel(TemplateResourceBundle.message("TemplatePropertiesLayout.packageName")));
        fieldsPanel.add(packageField, getFieldConstraints());
    }

    /**
     * On platform 7.0+ with a 7.0 template, the base-packages attributes of the screens tags in
     * the web module's Spring config files are split on commas and trimmed. A package equal to, or
     * nested under, any base package is kept; any other package maps to the first base package.
     * Example: with base "com.example.web.screens", "com.example.web.screens.user" is kept but
     * "com.example.core" becomes "com.example.web.screens".
     */
    private String computePackage(String originalPackage) {
        if (PlatformVersion.platform_7_0_plus(project) && is_7_0_Template()) {
            List<String> basePackages = StreamEx.of(SearchHelper.getInstance(project)
                    .findXmlConfigFiles(cubaModuleManager.getModuleMain(CubaModule.WEB),
                            "cuba.springContextConfig", false))
                    .map(XmlFile::getRootTag)
                    .nonNull()
                    .flatArray(rootTag -> rootTag.findSubTags("screens", "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd"))
                    .map(tag -> tag.getAttributeValue("base-packages"))
                    .nonNull()
                    .flatArray(basePackageProperty -> basePackageProperty.split(","))
                    .map(String::trim)
                    .toList();

            // When no base packages are declared, the check falls through to the root-package rule
            // below.
            if (!basePackages.isEmpty()) {
                for (String basePackage : basePackages) {
                    // The "." suffix keeps "com.example.web.screensx" from counting as nested
                    // under "com.example.web.screens".
                    if (!originalPackage.equals(basePackage) && !originalPackage.startsWith(basePackage + ".")) {
                        continue;
                    }
                    return originalPackage;
                }
                return basePackages.get(0);
            }
        }

        // The bare root package gets the module short name appended, so "com.example" becomes
        // "com.example.web"; any other package is returned unchanged.
        if (studioProject.getRootPackage().equals(originalPackage)) {
            return NamingUtil.concatPackageNames(studioProject.getRootPackage(), getModuleShortName());
        }
        return originalPackage;
    }

    /**
     * Requires a web module (asserted). Without a GUI module, the main module of the web module
     * becomes the fixed module and no combo is shown. Otherwise a combo holds both main modules,
     * with web first, so web is the default selection.
     */
    private void addModuleFieldIfNeeded() {
        Module webModule = cubaModuleManager.getModuleMain(CubaModule.WEB);
        assert webModule != null;
        Module rootModule = cubaModuleManager.getCorrespondingMainModule(webModule);

        Module guiModule = cubaModuleManager.getModuleMain(CubaModule.GUI);
        if (guiModule == null) {
            module = rootModule;
            return;
        }

        Module guiRootModule = cubaModuleManager.getCorrespondingMainModule(guiModule);
        moduleField = new ComboBox<>();
        moduleField.addItem(rootModule);
        moduleField.addItem(guiRootModule);

        // Both listeners fire on every item event, including deselection, so the menu and the
        // package suggestion are rebuilt each time.
        moduleField.addItemListener(event -> initMenuSelect());
        moduleField.addItemListener(event -> updatePackageName());
        addLabel(fieldsPanel, new JBLabel(TemplateResourceBundle.message("TemplatePropertiesLayout.module")));
        addField(fieldsPanel, moduleField);
    }

    /**
     * The current text is saved to the history before it is replaced, so a user's edit can still
     * be picked from the drop-down; the set drops repeated entries.
     */
    private void updatePackageName() {
        packageHistory.add(packageField.getText());
        packageField.setHistory(packageHistory.toArray(ArrayUtilRt.EMPTY_STRING_ARRAY));
        packageField.setText(generatePackageName());
    }

    /**
     * The package is written back to the editor combo and to the model; the module and language
     * are set only on the first step, before the base commit runs.
     */
    @Override
    public void commit() {
        if (packageField != null) {
            ((EditorComboBox) packageField.getChildComponent()).setSelectedItem(getPackageName());
            model.setPackageName(getPackageName());
        }
        if (step.isFirstStep()) {
            model.setModule(getModule());
            model.setLanguage(getLanguage());
        }
        super.commit();
    }

    /**
     * Priority: a package derived from the selected entity; otherwise the package of the invoking
     * directory, passed through computePackage; otherwise the default root package.
     */
    private String generatePackageName() {
        Entity entity = getEntity();
        if (entity != null) {
            return generatePackageNameForEntity(entity);
        }

        String defaultPackage = getDefaultRootPackage();

        if (callDirectory != null) {
            PsiPackage pp = javaDirectoryService.getPackage(callDirectory);
            if (pp != null) {
                return computePackage(pp.getQualifiedName());
            }
        }

        return defaultPackage;
    }

    /**
     * Example: root "com.example", module web, parent setting "screens", entity "Order" in
     * "com.example.entity.sales", with repeatEntityPackageScreens on. The base is
     * computePackage("com.example.web.screens"), then ".sales" is added ("entity" is dropped) and
     * then ".order", giving "com.example.web.screens.sales.order" when computePackage returns its
     * input unchanged.
     */
    @NotNull
    private String generatePackageNameForEntity(Entity entity) {
        String defaultRootPackage = getDefaultRootPackage();

        String className = entity.getClassName();
        if (projectState.underscoresPackageNames) {
            className = EntityDesignHelper.toUnderscore(className);
        }

        StringBuilder packageNameBuilder = new StringBuilder(computePackage(defaultRootPackage));
        if (projectState.repeatEntityPackageScreens) {
            // find entity screen custom subpackage
            String entityPackage = entity.getPackageName().trim().replaceFirst(
                    studioProject.getRootPackage().replace(".", "\\.") + "(\\.)?", "");

            if (StringUtils.isNotBlank(entityPackage)) {
                // split entity package and attach it to screen package
                Splitter.on('.').omitEmptyStrings().splitToList(entityPackage).stream()
                        .filter(name -> !name.equals("entity") && !name.equals("entities"))
                        .forEach(name -> packageNameBuilder.append('.').append(name));
            }
        }
        // The class name, converted to underscores first when that setting is on, is lowercased to
        // form the last package segment.
        packageNameBuilder.append(".").append(className.toLowerCase());
        return packageNameBuilder.toString();
    }

    /**
     * Joins the root package, the module short name and the optional parent-package setting, with
     * slashes and backslashes turned into dots; "screens/admin" becomes ".screens.admin", giving
     * "com.example.web.screens.admin".
     */
    @NotNull
    private String getDefaultRootPackage() {
        String defaultPackage = studioProject.getRootPackage() + "." + getModuleShortName();
        String additionalPackageName = projectState.screensParentPackageName;
        if (StringUtils.isNotBlank(additionalPackageName)) {
            defaultPackage += "." + additionalPackageName.replace('\\', '.').replace('/', '.');
        }
        return defaultPackage;
    }

    /**
     * Prefers the value currently chosen in the entity field, falling back to the property's
     * stored value when the field yields null; returns null when there is no entity property at
     * all.
     */
    @Nullable
    private Entity getEntity() {
        TemplateProperty entityProperty = findEntityProperty();
        if (entityProperty != null) {
            Entity entity = getValue(entityProperty.getCode());
            if (entity == null) {
                entity = entityProperty.getValue();
            }
            return entity;
        }
        return null;
    }

    /**
     * For each SCREEN_ID property of this step whose id already exists in the project, asks the
     * user whether to proceed. The first refusal returns false; otherwise it returns true,
     * including when nothing conflicts.
     */
    @Override
    public boolean doConfirmations() {
        StreamEx<String> screenIdStream = StreamEx.of(properties.values())
                .filter(p -> TemplateProperty.PropertyType.SCREEN_ID.equals(p.getPropertyType()) && p.getStep().equals(step))
                .map(p -> getValue(p.getCode()));

        for (String id : screenIdStream.toList()) {
            Screen screen = studioProject.getScreen(id);
            if (screen != null) {
                String message = String.format("Project already have screen with id %s. Proceed?", id);
                boolean res = ConfirmationDialog.requestForConfirmation(VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION,
                        project, message, "Screen Id Conflict", AllIcons.General.QuestionDialog);
                if (!res) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Requires packageField; the text is trimmed, so surrounding spaces never reach the model or
     * the file paths.
     */
    public String getPackageName() {
        return packageField.getText().trim();
    }

    /**
     * Returns the fixed module if set, else the combo selection, and null before
     * addModuleFieldIfNeeded has run.
     */
    public Module getModule() {
        if (module != null) {
            return module;
        } else if (moduleField != null) {
            return (Module) moduleField.getSelectedItem();
        } else {
            return null;
        }
    }

    /**
     * Returns a file extension rather than a language object: the combo's choice, else the
     * configured default language's extension, else Java's.
     */
    public String getLanguage() {
        if (languageCombo != null) {
            return languageCombo.getSourceLanguage().getExt();
        } else {
            SourceLanguage defaultSourceLanguage = PluginProjectConfig.getInstance(project).getDefaultSourceLanguage();
            if (defaultSourceLanguage == null) {
                return SourceLanguage.JAVA.getExt();
            } else {
                return defaultSourceLanguage.getExt();
            }
        }
    }

    /**
     * Rebuilds the menu combo from the first menu config only. It collects sub-menu items with
     * non-blank ids, keeping only the first item for each id, in traversal order. The combo is
     * cleared first and left empty when there is no module, no menu config or no sub-menu.
     */
    private void initMenuSelect() {
        if (menuItemField == null) {
            return;
        }

        menuItemField.removeAllItems();

        Module module = getModule();
        if (module == null) {
            return;
        }

        List<MenuConfig> menus = studioProject.getMenus();
        if (menus.isEmpty()) {
            return;
        }

        // Only the first menu config is used; any further configs are ignored.
        MenuConfig config = menus.iterator().next();
        List<MenuItem> menuItems = new ArrayList<>();
        // The visitor returns true for every node, whether or not the node is collected.
        config.getRoot().traverse((MenuItem menuItem) -> {
                    boolean containsInItems = menuItem != null && menuItems.stream()
                            .filter(Objects::nonNull)
                            .anyMatch(item -> Objects.equals(menuItem.getId(), item.getId()));
                    if (!containsInItems && menuItem != null
                            && StringUtils.isNotBlank(menuItem.getId())
                            && menuItem.isSubMenu()) {
                        menuItems.add(menuItem);
                    }
                    return true;
                }
        );

        // A leading null entry lets the user choose no parent menu, but the first sub-menu is
        // preselected.
        if (!menuItems.isEmpty()) {
            menuItemField.addItem(null);
            for (MenuItem item : menuItems) {
                menuItemField.addItem(item);
            }
            menuItemField.setSelectedItem(menuItems.get(0));
        }
    }

    /**
     * Does nothing without a module combo; otherwise selects the first item that equals the given
     * module or shares its parents, and stops there.
     */
    private void trySelectModule(Module module) {
        if (moduleField == null) {
            return;
        }

        for (int i = 0; i < moduleField.getItemCount(); i++) {
            Module item = moduleField.getItemAt(i);
            if (CubaModuleManager.getInstance(project)
                    .hasSameParents(item, module)
                    || item.equals(module)) {
                moduleField.setSelectedItem(item);
                break;
            }
        }
    }

    /**
     * Package checks run before the base validation: empty or whitespace-only text fails first,
     * then any text that does not match StudioRegex.PACKAGE_PATTERN. Both errors point at the
     * package text field.
     */
    @Override
    @Nullable
    public ValidationInfo doValidate() {
        if (packageField != null) {
            if (StringUtil.isEmptyOrSpaces(packageField.getText())) {
                return new ValidationInfo(PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.rootPackage.empty"), packageField.getTextField());
            }

            Matcher matcher = StudioRegex.PACKAGE_PATTERN.matcher(packageField.getText());
            if (!matcher.matches()) {
                return new ValidationInfo(PmResourceBundle.message("CubaModuleWizard.settingsStep.validation.rootPackage.invalid"), packageField.getTextField());
            }
        }

        return super.doValidate();
    }

    /**
     * When a property inside a collapsible section fails, that section is expanded and locked open
     * so the error stays visible; when it passes, collapsing is allowed again.
     */
    @Override
    protected ValidationInfo validateProperty(TemplateProperty property) {
        ValidationInfo validationInfo = doValidateProperty(property);
        if (preferencesDecorator != null) {
            if (validationInfo != null && property.isPreferencesProperty()) {
                preferencesDecorator.setOn(true);
                preferencesDecorator.canCollapse = false;
            } else {
                preferencesDecorator.canCollapse = true;
            }
        }

        if (advancedDecorator != null) {
            if (validationInfo != null && property.isAdvanced()) {
                advancedDecorator.setOn(true);
                advancedDecorator.canCollapse = false;
            } else {
                advancedDecorator.canCollapse = true;
            }
        }

        return validationInfo;
    }

    /**
     * Checks run in order and the first failure is returned; if none fails, the base validation
     * decides. For a file-name property, the first template source with the same name and group
     * whose extension is xml or the current language is the one checked for clashes.
     */
    private ValidationInfo doValidateProperty(TemplateProperty property) {
        if (property.isFileNameProperty()) {
            String fileName = getValue(property.getCode());

            // getLanguage is read at validation time, so changing the language combo changes which
            // controller source is checked.
            CommonTemplate.SourceFileItem sourceItem = StreamEx.of(template.getSourcesByName(property.getSourceName(), property.getGroup()))
                    .filter(item -> "xml".equals(item.getFileExt()) || getLanguage().equals(item.getFileExt()))
                    .findFirst().orElse(null);
            if (sourceItem != null) {
                ValidationInfo validationInfo = checkFileExistence(property, fileName, sourceItem);
                if (validationInfo != null) {
                    return validationInfo;
                }
            }
        }

        // A class name must be a valid Java identifier without dots that starts with an upper-case
        // letter: "UserBrowse" passes, while "userBrowse" and "a.B" fail.
        if (property.getPropertyType().equals(TemplateProperty.PropertyType.CLASS_NAME)) {
            String className = getValue(property.getCode());

            boolean isValidClassName = PsiNameHelper.getInstance(project).isQualifiedName(className)
                    && !className.contains(".")
                    && className.matches("[A-Z][\\w$_]*");
            if (!isValidClassName) {
                return new ValidationInfo(
                        TemplateResourceBundle.message("TemplatePropertiesLayout.validation.invalidControllerNam"),
                        components.get(property.getCode()));
            }
        }

        if (property.getPropertyType().equals(TemplateProperty.PropertyType.DESCRIPTOR_NAME)) {
            String descriptorName = getValue(property.getCode());

            boolean isValidDescriptorName = DESCRIPTOR_NAME_PATTERN.matcher(descriptorName).matches();

            if (!isValidDescriptorName) {
                return new ValidationInfo(
                        TemplateResourceBundle.message("TemplatePropertiesLayout.validation.invalidDescriptorNam"),
                        components.get(property.getCode()));
            }
        }

        // The id fails if a screen in this project already uses it.
        if (property.getPropertyType().equals(TemplateProperty.PropertyType.SCREEN_ID)) {
            String screenId = getValue(property.getCode());
            Set<String> ownIds = StreamEx.of(studioProject.getScreens()).map(Screen::getId).toSet();
            if (ownIds.contains(screenId)) {
                return new ValidationInfo(
                        TemplateResourceBundle.message("TemplatePropertiesLayout.validation.screenExists"),
                        components.get(property.getCode()));
            }

            Set<String> baseIds = StreamEx.of(studioProject.allBaseProjects())
                    .flatCollection(BaseProject::getScreens)
                    .map(Screen::getId)
                    .toSet();
            // An id from a base project is also rejected, except for the "Extend an existing
            // screen" template when it is not a new-screens template.
            if (baseIds.contains(screenId) && (!template.getName().equals("Extend an existing screen")
                    || TemplateUtils.isNewScreensTemplate(template))) {
                return new ValidationInfo(
                        TemplateResourceBundle.message("TemplatePropertiesLayout.validation.baseScreenExists"),
                        components.get(property.getCode()));
            }
        }

        // The browseView and editView properties must hold a view with at least one property; the
        // error is attached to the inner combo of the ComboWithEditField.
        if (property.getPropertyType().equals(TemplateProperty.PropertyType.VIEW) &&
                (property.getCode().equals("browseView") || property.getCode().equals("editView"))) {
            if (((View) getValue(property.getCode())).getProperties().isEmpty()) {
                //noinspection unchecked
                ComboBox<String> comboBox = ((ComboWithEditField) components.get(property.getCode())).getComboBox();
                return new ValidationInfo(
                        TemplateResourceBundle.message("TemplatePropertiesLayout.validation.emptyView"),
                        comboBox);
            }
        }

        return super.validateProperty(property);
    }

    /**
     * Builds the file path from the package turned into folders. For an xml source, it looks for
     * the descriptor in the module scope. For a controller source, it probes the path with every
     * JVM extension in the module scope and then looks the class up by qualified name across the
     * whole project. Example: package "com.example.web.order" with name "OrderBrowse" gives
     * "com/example/web/order/OrderBrowse.xml".
     */
    @Nullable
    private ValidationInfo checkFileExistence(TemplateProperty property, String fileName, CommonTemplate.SourceFileItem sourceItem) {
        JComponent component = components.get(property.getCode());

        // With an empty package no slash is added, so the path is just the file name.
        String packageName = getPackageName().replace('.', '/');
        if (!packageName.isEmpty()) {
            packageName += "/";
        }

        if ("xml".equals(sourceItem.getFileExt())) {
            String filePath = packageName + fileName + "." + sourceItem.getFileExt();
            PsiFile resourceFile = searchHelper.findFile(filePath, XmlFile.class, getModule().getModuleScope());
            if (resourceFile != null) {
                return new ValidationInfo(String.format("File %s already exists", filePath), component);
            }
        } else if (jvmLanguageFiles.contains(sourceItem.getFileExt())) {
            for (String ext : jvmLanguageFiles) {
                String filePath = packageName + fileName + "." + ext;

                Class<? extends PsiFile> targetType = getFileType(ext);
                if (targetType == null) {
                    continue;
                }

                PsiFile controllerFile = searchHelper.findFile(filePath,
                        targetType,
                        getModule().getModuleScope());
                if (controllerFile != null) {
                    return new ValidationInfo(String.format("Class %s already exists", NamingUtil.convertToPackageName(packageName) + fileName), component);
                }
            }

            // The class lookup uses allScope, so it also finds classes outside the selected
            // module, such as those in other modules or libraries.
            String qualifiedJavaName = getPackageName().isEmpty() ? fileName : getPackageName() + "." + fileName;
            PsiClass controllerClass = JavaPsiFacade.getInstance(project)
                    .findClass(qualifiedJavaName, GlobalSearchScope.allScope(project));
            if (controllerClass != null) {
                return new ValidationInfo(String.format("Class %s already exists", NamingUtil.convertToPackageName(packageName) + fileName), component);
            }
        }
        return null;
    }

    /**
     * Maps an extension to the PSI file class used for lookup; null means the extension is
     * skipped.
     */
    private Class<? extends PsiFile> getFileType(String ext) {
        switch (ext) {
            case "java":
                return PsiJavaFile.class;
            case "groovy":
                return GroovyFile.class;
            case "kt":
                // The Kotlin file class is loaded by reflection, and only when a "kotlin" language
                // is registered, so the check does not require Kotlin classes to be present; if
                // loading fails, Kotlin files are skipped.
                if (Language.findLanguageByID("kotlin") != null) {
                    try {
                        //noinspection unchecked
                        return (Class<? extends PsiFile>) Class.forName("org.jetbrains.kotlin.psi.KtFile");
                    } catch (ClassNotFoundException ignore) {
                        return null;
                    }
                }
                break;
            case "xml":
                return XmlFile.class;
        }
        return null;
    }

    // Generated source code

    private void setupUi() {
        // Creates the root BorderLayout panel; init later places fieldsPanel in its NORTH area.
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(0, 0));
        centerPanel = mainPanel;
    }

    /**
     * @noinspection ALL
     */
    public JComponent rootComponent() {
        // Returns the bare root panel, while getComponent wraps that same panel in a scroll pane.
        return centerPanel;
    }

    /**
     * Creates the form through createDialog and builds the form's custom fields, reaching the
     * form's components, captions and properties through the inherited dialog field.
     */
    public static class Builder extends BaseTemplateCreationForm.Builder<ScreenCreationForm, ScreenCreateModel> {

        public Builder(Project project,
                       TemplateWizardContext context,
                       ScreenCreateModel model,
                       TemplateStep step) {
            super(project, step, context, model);
        }

        @Override
        protected ScreenCreationForm createDialog(Project project, TemplateWizardContext context,
                                                  ScreenCreateModel model) {
            return new ScreenCreationForm(project, context, model);
        }

        /**
         * Hierarchical, text-like (screen id, file, class and descriptor names) and menu-item
         * properties get custom fields; every other type falls through to the base builder.
         */
        @Override
        protected JComponent createField(TemplateProperty property) {
            TemplateProperty.PropertyType propertyType = property.getPropertyType();
            if (propertyType == TemplateProperty.PropertyType.HIERARCHICAL_PROPERTY) {
                return createHierarchicalFieldProperty(property);
            } else if (propertyType == TemplateProperty.PropertyType.SCREEN_ID
                    || propertyType == TemplateProperty.PropertyType.FILE_NAME
                    || propertyType == TemplateProperty.PropertyType.CLASS_NAME
                    || propertyType == TemplateProperty.PropertyType.DESCRIPTOR_NAME) {
                return createTextField(property);
            } else if (propertyType == TemplateProperty.PropertyType.MENU_ITEM) {
                return createMenuItemField(property);
            }

            return super.createField(property);
        }

        /**
         * Follows a chain of properties: the hierarchical property, its related table-type
         * property, and that property's related entity property. Returns null when either link is
         * missing. Listeners on the table-type and entity fields refresh the combo, and its
         * initial visibility comes from the table type's default value.
         */
        private ComboBox<String> createHierarchicalFieldProperty(TemplateProperty property) {
            CommonTemplate template = property.getTemplate();

            TemplateProperty tableTypeProp = template.getPropertyOrNull(property.getRelatedProperty());
            if (tableTypeProp == null) {
                return null;
            }

            String relatedEntityPropCode = tableTypeProp.getRelatedProperty();
            if (relatedEntityPropCode == null) {
                return null;
            }
            TemplateProperty relatedEntityProp = template.getPropertyOrNull(relatedEntityPropCode);

            //noinspection unchecked
            ComboBox<TableType> tableTypeField = (ComboBox) dialog.components.get(property.getRelatedProperty());
            //noinspection unchecked
            SGroupEntityCombo<Entity> entityCombo = (SGroupEntityCombo) dialog.components.get(relatedEntityPropCode);

            ComboBox<String> result = new ComboBox<>();

            //noinspection unchecked
            ItemListener itemListener = event -> initHierarchicalPropertyField(property.getCode(), result, tableTypeField,
                    entityCombo, tableTypeProp, relatedEntityProp);
            if (tableTypeField != null) {
                tableTypeField.addItemListener(itemListener);
            }
            if (entityCombo != null) {
                entityCombo.addItemListener(itemListener);
            }

            TableType selectedItem = tableTypeProp.getValue();

            result.setVisible(selectedItem != null && selectedItem.isHierarchical());
            return result;
        }

        /**
         * Visibility and the required flag follow whether the selected table type is hierarchical;
         * a null selection hides the field. Items are the names of the entity's own attributes,
         * with the first one selected; when no entity is chosen, the combo stays empty.
         */
        private void initHierarchicalPropertyField(String code, ComboBox<String> field,
                                                   @Nullable ComboBox<TableType> tableTypeField,
                                                   @Nullable SGroupEntityCombo<Entity> entityCombo,
                                                   TemplateProperty tableTypeProp,
                                                   TemplateProperty entityProp) {
            TableType selectedItem = tableTypeField != null ? (TableType) tableTypeField.getSelectedItem() : tableTypeProp.getValue();
            boolean visibleField = selectedItem != null && selectedItem.isHierarchical();

            setVisible(code, visibleField);

            // Marking the field as not required while it is hidden keeps validation from demanding
            // a value the user cannot enter.
            dialog.properties.get(code).setRequired(visibleField);

            // update items
            field.removeAllItems();
            // Old items are always cleared, so a hidden field keeps no stale attribute names.
            if (visibleField) {
                Entity selectedEntity = entityCombo != null ? entityCombo.getSelectedObject() : entityProp.getValue();
                if (selectedEntity == null) {
                    return;
                }
                List<String> fields = StreamEx.of(EntityDesignHelper.getItselfAttributes(selectedEntity))
                        .map(EntityAttribute::getName).toList();
                fields.forEach(field::addItem);

                if (!fields.isEmpty()) {
                    field.setSelectedItem(fields.get(0));
                }
            }
        }

        /**
         * Hides or shows both the field and its caption; either one may be missing, and a missing
         * one is skipped.
         */
        private void setVisible(String propertyCode, boolean visible) {
            Optional.ofNullable((JComponent) dialog.components.get(propertyCode))
                    .ifPresent(component -> component.setVisible(visible));

            Optional.ofNullable((JComponent) dialog.captions.get(propertyCode))
                    .ifPresent(component -> component.setVisible(visible));
        }

        /**
         * Stores the combo on the form so initMenuSelect can fill it once the module is known.
         */
        private ComboBox<MenuItem> createMenuItemField(TemplateProperty property) {
            dialog.menuItemField = new ComboBox<>();
            return dialog.menuItemField;
        }

        /**
         * A dynamic field recomputes its text whenever a dependency text field's document changes
         * or a dependency combo fires an item event. Dependencies not yet in the components map,
         * or of other component types, get no listener.
         */
        @Override
        @NotNull
        protected JBTextField createTextField(TemplateProperty property) {
            JBTextField result = super.createTextField(property);
            if (property.isDynamic()) {
                //noinspection unchecked
                for (String code : (Set<String>) (Set) property.getDependencyProperties()) {
                    JComponent component = dialog.components.get(code);

                    if (component instanceof JBTextField) {
                        ((JBTextField) component).getDocument().addDocumentListener((DocumentAdapter) event -> {
                            result.setText(dialog.calculateProperty(property.getCode()));
                        });
                    } else if (component instanceof ComboBox) {
                        ((ComboBox) component).addItemListener(event -> {
                            result.setText(dialog.calculateProperty(property.getCode()));
                        });
                    }
                }
            }

            // A screen-id field starts from the property's default, made unique against the
            // project's own screens.
            if (property.getPropertyType().equals(TemplateProperty.PropertyType.SCREEN_ID)) {
                result.setText(getDefaultNonExistingScreenIdValue(property.getValue()));
            }

            return result;
        }

        /**
         * Appends an increasing counter to the original default until the id is free: if
         * "order.browse" and "order.browse1" exist, the result is "order.browse2".
         */
        private String getDefaultNonExistingScreenIdValue(String defaultScreenID) {
            List<String> screenIDs = StreamEx.of(studioProject.getScreens()).map(Screen::getId).toList();
            String value = defaultScreenID;
            int valueIndex = 0;
            // Each candidate is built from the original default, not the previous candidate, so
            // the suffixes do not pile up.
            while (screenIDs.contains(value)) {
                value = defaultScreenID + ++valueIndex;
            }
            return value;
        }
    }
}
