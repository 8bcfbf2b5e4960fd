package com.telsaria.studio.intellij.action.creation.template.cuba;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TableType;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.telsaria.studio.backend.msg.TemplateResourceBundle;
import com.telsaria.studio.backend.template.TemplateApi;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.action.creation.template.BaseTemplateCreationForm;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo;
import com.telsaria.studio.intellij.ui.entity.SGroupEntityCombo;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.HideableDecorator;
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
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile;

public class ScreenCreationForm extends BaseTemplateCreationForm {
    private static final String RECENTS_KEY = "ScreenCreationForm.RecentsKey";
    private static final Pattern DESCRIPTOR_NAME_PATTERN = Pattern.compile("[a-zA-Z]+([a-zA-Z0-9.$\\-_]+[a-zA-Z0-9]+)*");

    private static final String JAVA = "java";
    private static final String GROOVY = "groovy";
    private static final String KOTLIN = "kt";

    private final static List<String> jvmLanguageFiles = Arrays.asList(JAVA, GROOVY, KOTLIN);

    private final ProjectState projectState;
    private JavaDirectoryService javaDirectoryService;
    private TemplateEngine templateEngine;
    private CubaModuleManager cubaModuleManager;
    private StudioProject studioProject;
    private SearchHelper searchHelper;

    private SPackageNameReferenceEditorCombo packageField;
    private Set<String> packageHistory = new LinkedHashSet<>();

    private ComboBox<String> languageCombo;

    private Module module = null;
    private ComboBox<Module> moduleField = null;

    ComboBox<MenuItem> menuItemField = null;
    private JPanel centerPanel;

    private JPanel advancedHolder;

    private ScreenCreationForm.MyHideableDecorator advancedDecorator;

    private ScreenCreationForm.MyHideableDecorator preferencesDecorator;

    ScreenCreationForm(Project project, @Nullable PsiDirectory callDirectory) {
        super(project, callDirectory);
        $$$setupUI$$$();

        javaDirectoryService = JavaDirectoryService.getInstance();
        cubaModuleManager = CubaModuleManager.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        templateEngine = TemplateEngine.getInstance();
        searchHelper = SearchHelper.getInstance(project);
        projectState = PluginProjectConfig.getInstance(project).getState();
    }

    final String calculateProperty(String code) {
        TemplateProperty property = properties.get(code);

        fillProperty(template, property);

        Map<String, Object> paramsMap = new HashMap<>();

        paramsMap.put("api", TemplateApi.getInstance(project));
        paramsMap.put("generationSettings_keepEditorActionsAtBottom", PluginProjectConfig.getInstance(project).getState().keepEditorActionsAtBottom);

        StreamEx.of(property.getDependencyProperties())
                .map(propertyCode -> properties.get(propertyCode))
                .forEach(p -> {
                    fillProperty(template, p);
                    TemplateUtils.prepareProperty(project, paramsMap, template, p);
                });

        try {
            return templateEngine.processString(property.getValueTemplate(), paramsMap);
        } catch (Exception e) {
            return (String) property.getValue();
        }
    }

    @Override
    public void init() {
        super.init();
        centerPanel.add(fieldsPanel, BorderLayout.NORTH);

        Optional<TemplateProperty> screenProperty = StreamEx.of(properties.values())
                .findFirst(property -> property.getPropertyType() == TemplateProperty.PropertyType.ENTITY);

        addModuleFieldIfNeeded();

        initFields(screenProperty.orElse(null));
        initMenuSelect();

        TemplateProperty property = findEntityProperty();

        if (property != null)
            ((ComboBox) components.get(property.getCode()))
                    .addItemListener(e -> updatePackageName());

        initDynamicProperties();

        if (callDirectory != null) {
            trySelectModule(ModuleUtil.findModuleForPsiElement(callDirectory));
        }
    }

    private void initDynamicProperties() {
        for (TemplateProperty property : properties.values()) {
            if (property.isDynamic()) {
                JComponent component = components.get(property.getCode());
                String value = calculateProperty(property.getCode());
                if (component instanceof JTextField) {
                    ((JTextField) component).setText(value);
                }
                if (component instanceof JCheckBox) {
                    ((JCheckBox) component).setSelected(Boolean.parseBoolean(value));
                }
            }
        }
    }

    protected void initFields(@Nullable TemplateProperty screenProperty) {
        boolean showAdvanced = properties.values().stream().anyMatch(TemplateProperty::isAdvanced)
                || isAdditionalLanguageSupport();

        boolean showPreferencesGroup = properties.values().stream().anyMatch(TemplateProperty::isPreferencesProperty);

        JPanel advancedPanel = new JPanel(new GridBagLayout());
        JPanel preferencesPanel = new JPanel(new GridBagLayout());

        if (showAdvanced) {
            advancedDecorator = new ScreenCreationForm.MyHideableDecorator(advancedHolder, "Advanced", false);
            advancedDecorator.setContentComponent(advancedPanel);

            if (isAdditionalLanguageSupport()) {
                addLabel(advancedPanel, new JBLabel("Controller language"));
                addField(advancedPanel, createLanguageField());
            }
        }

        List<JBLabel> captionLabels = new ArrayList<>();

        if (screenProperty == null)
            addPackageField();

        for (TemplateProperty property : properties.values()) {
            if (property.isVisible()) {
                JPanel parent = fieldsPanel;
                if (property.isAdvanced()) {
                    parent = advancedPanel;
                } else if (property.isPreferencesProperty()) {
                    parent = preferencesPanel;
                }
                JBLabel label = new JBLabel(property.getCaption());
                captions.put(property.getCode(), label);
                addLabel(parent, label);

                captionLabels.add(label);

                JComponent component = components.get(property.getCode());
                addField(parent, component);

                label.setVisible(component.isVisible());
            }
            if (screenProperty == property)
                addPackageField();
        }

        alignLabels(captionLabels);

        if (showPreferencesGroup) {
            GridBagConstraints bc = new GridBagConstraints();
            bc.gridwidth = 2;
            bc.anchor = GridBagConstraints.WEST;
            bc.fill = GridBagConstraints.HORIZONTAL;
            bc.gridx = 0;

            JPanel preferencesDecoratorHolder = new JPanel(new BorderLayout());
            fieldsPanel.add(preferencesDecoratorHolder, bc);
            preferencesDecorator = new ScreenCreationForm.MyHideableDecorator(preferencesDecoratorHolder, "Preferences", false);
            preferencesDecorator.setContentComponent(preferencesPanel);
        }
    }

    private boolean isGroovySupport() {
        boolean isGroovyTemplate = StreamEx.of(template.getSourceFileItems())
                .anyMatch(sourceItem -> GROOVY.equals(sourceItem.getFileExt()));
        return studioProject.isGroovySupport() && isGroovyTemplate;
    }

    private boolean isKotlinSupport() {
        return studioProject.isKotlinSupport();
    }

    private boolean isAdditionalLanguageSupport() {
        return isGroovySupport() || isKotlinSupport();
    }

    private JComponent createLanguageField() {
        languageCombo = new ComboBox<>();
        languageCombo.setRenderer(new ColoredListCellRenderer<String>() {
            @Override
            protected void customizeCellRenderer(@NotNull JList<? extends String> list, String value, int index,
                                                 boolean selected, boolean hasFocus) {
                clear();
                if (KOTLIN.equals(value)) {
                    append("Kotlin");
                } else if (value != null)
                    append(StringUtils.capitalize(value));
            }
        });
        if (isKotlinSupport()) {
            languageCombo.addItem(KOTLIN);
        }
        languageCombo.addItem(JAVA);
        if (isGroovySupport()) {
            languageCombo.addItem(GROOVY);
        }
        return languageCombo;
    }

    private void alignLabels(List<JBLabel> labels) {
        int maxLabelLen = 0;
        for (JComponent label : labels) {
            int prefWidth = label.getPreferredSize().width;
            maxLabelLen = Math.max(maxLabelLen, prefWidth);
        }
        for (JComponent label : labels) {
            Dimension prefSize = label.getPreferredSize();
            prefSize.width = maxLabelLen;
            label.setPreferredSize(prefSize);
        }
    }

    @Override
    public JComponent getComponent() {
        final JBScrollPane scrollPane = new JBScrollPane(centerPanel,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(JBUI.Borders.empty());

        return scrollPane;
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        if (moduleField != null) {
            return moduleField;
        } else {
            for (TemplateProperty property : properties.values()) {
                if (property.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                    return components.get(property.getCode());
                }
            }
            return packageField;
        }
    }

    @Nullable
    private TemplateProperty findEntityProperty() {
        TemplateProperty property = null;
        for (TemplateProperty p : properties.values()) {
            if (p.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                property = p;
                break;
            }
        }
        return property;
    }

    private String getModuleShortName() {
        Module elementModule = this.moduleField != null ? (Module) this.moduleField.getSelectedItem() : this.module;
        if (elementModule != null && cubaModuleManager.checkModuleType(elementModule, CubaModule.GUI))
            return "gui";
        return "web";
    }

    private void addPackageField() {
        packageField = new SPackageNameReferenceEditorCombo(generatePackageName(), project, RECENTS_KEY, "Choose package");
        addLabel(fieldsPanel, new JBLabel(TemplateResourceBundle.message("TemplatePropertiesLayout.packageName")));
        fieldsPanel.add(packageField, getFieldConstraints());
    }

    private String computePackage(String defaultPackageName) {
        if (PlatformVersion.platform_7_0_plus(project) && is_7_0_Template()) {
            List<String> basePackages = StreamEx.of(SearchHelper.getInstance(project)
                    .findXmlConfigFiles(cubaModuleManager.getModuleMain(CubaModule.WEB),
                            "cuba.springContextConfig", false))
                    .map(XmlFile::getRootTag)
                    .nonNull()
                    .flatArray(rootTag -> rootTag.findSubTags("screens", "http://schemas.telsaria.com/cuba/spring/cuba-gui.xsd"))
                    .map(screenTag -> screenTag.getAttributeValue("base-packages"))
                    .nonNull()
                    .flatArray(bp -> bp.split(","))
                    .map(String::trim)
                    .toList();
            if (!basePackages.isEmpty()) {
                for (String basePackage : basePackages) {
                    if (defaultPackageName.equals(basePackage) || defaultPackageName.startsWith(basePackage + "."))
                        return defaultPackageName;
                }

                return basePackages.get(0);
            }
        }
        if (!studioProject.getRootPackage().equals(defaultPackageName))
            return defaultPackageName;

        return NamingUtil.concatPackageNames(studioProject.getRootPackage(), getModuleShortName());
    }

    private void addModuleFieldIfNeeded() {
        Module webModule = cubaModuleManager.getModuleMain(CubaModule.WEB);
        assert webModule != null;

        Module coreModuleCorresponding = cubaModuleManager.getCorrespondingMainModule(webModule);

        Module guiModule = cubaModuleManager.getModuleMain(CubaModule.GUI);
        if (guiModule == null) {
            module = coreModuleCorresponding;
            return;
        }

        Module guiModuleCorresponding = cubaModuleManager.getCorrespondingMainModule(guiModule);

        moduleField = new ComboBox<>();
        moduleField.addItem(coreModuleCorresponding);
        moduleField.addItem(guiModuleCorresponding);
        moduleField.addItemListener(e -> initMenuSelect());
        moduleField.addItemListener(e -> updatePackageName());
        addLabel(fieldsPanel, new JBLabel(TemplateResourceBundle.message("TemplatePropertiesLayout.module")));
        addField(fieldsPanel, moduleField);
    }

    private void updatePackageName() {
        packageHistory.add(packageField.getText());
        packageField.setHistory(packageHistory.toArray(ArrayUtilRt.EMPTY_STRING_ARRAY));
        packageField.setText(generatePackageName());
    }

    private String generatePackageName() {
        Entity entity = getEntity();
        if (entity != null) {
            return generatePackageNameForEntity(entity);
        } else {
            String defaultRootPackage = getDefaultRootPackage();
            if (callDirectory != null) {
                PsiPackage psiPackage = javaDirectoryService.getPackage(callDirectory);
                if (psiPackage != null) {
                    return computePackage(psiPackage.getQualifiedName());
                }
            }
            return defaultRootPackage;
        }
    }

    @NotNull
    private String generatePackageNameForEntity(Entity entity) {
        String defaultRootPackage = getDefaultRootPackage();
        String className = entity.getClassName();
        if (projectState.underscoresPackageNames) {
            className = EntityDesignHelper.toUnderscore(className);
        }
        StringBuilder packageName = new StringBuilder(computePackage(defaultRootPackage));

        if (projectState.repeatEntityPackageScreens) {
            String entityPackageName = entity.getPackageName().trim();
            entityPackageName = entityPackageName
                    .replaceFirst(studioProject.getRootPackage().replace(".", "\\.") + "(\\.)?", "");

            if (StringUtils.isNotBlank(entityPackageName)) {
                Splitter.on('.').omitEmptyStrings().splitToList(entityPackageName)
                        .stream().filter(s -> !s.equals("entity") && !s.equals("entities"))
                        .forEach(s -> packageName.append('.').append(s));
            }
        }
        packageName.append(".").append(className.toLowerCase());
        return packageName.toString();
    }

    @NotNull
    private String getDefaultRootPackage() {
        String packageName = studioProject.getRootPackage() + "." + getModuleShortName();
        String screensParentPackage = projectState.screensParentPackageName;
        if (StringUtils.isNotBlank(screensParentPackage)) {
            packageName += "." + screensParentPackage.replace('\\', '.').replace('/', '.');
        }
        return packageName;
    }

    @Nullable
    private Entity getEntity() {
        TemplateProperty property = findEntityProperty();
        if (property != null) {
            Entity entity = (Entity) getValue(property.getCode());
            if (entity == null) {
                entity = (Entity) property.getValue();
            }
            return entity;
        }
        return null;
    }

    @Override
    public boolean doConfirmations() {
        List<String> screenIds = StreamEx.of(properties.values())
                .filter(p -> TemplateProperty.PropertyType.SCREEN_ID.equals(p.getPropertyType()))
                .map(property -> (String) getValue(property.getCode()))
                .toList();

        for (String screenId : screenIds) {
            if (studioProject.getScreen(screenId) != null) {
                boolean res = ConfirmationDialog.requestForConfirmation(
                        VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION,
                        project,
                        String.format("Project already have screen with id %s. Proceed?", screenId),
                        "Screen Id Conflict",
                        AllIcons.General.QuestionDialog);
                if (!res) {
                    return false;
                }
            }
        }
        return true;
    }

    public String getPackageName() {
        return packageField.getText().trim();
    }

    public Module getModule() {
        if (module != null) {
            return module;
        }
        if (moduleField != null) {
            return (Module) moduleField.getSelectedItem();
        }
        return null;
    }

    public String getLanguage() {
        if (languageCombo != null) {
            return (String) languageCombo.getSelectedItem();
        }
        return JAVA;
    }

    private void initMenuSelect() {
        if (menuItemField == null) {
            return;
        }
        menuItemField.removeAllItems();

        if (getModule() == null) {
            return;
        }

        List<MenuConfig> menus = studioProject.getMenus();
        if (menus.isEmpty()) {
            return;
        }
        MenuConfig main = menus.iterator().next();
        List<MenuItem> subMenus = new ArrayList<>();

        PsiMenuItem.create(main.getRoot().getConfigItem()).traverse(menuItem -> {
            boolean alreadyExist = subMenus.stream().anyMatch(menuItem1 ->
                    Objects.equals(menuItem.getId(), menuItem1.getId()));
            if (!alreadyExist
                    && StringUtils.isNotBlank(menuItem.getId())
                    && menuItem.isSubMenu()) {
                subMenus.add(menuItem);
            }

            return true;
        });

        if (!subMenus.isEmpty()) {
            menuItemField.addItem(null);
            for (MenuItem item : subMenus) {
                menuItemField.addItem(item);
            }

            menuItemField.setSelectedItem(subMenus.get(0));
        }
    }

    private void trySelectModule(Module m) {
        if (moduleField == null) {
            return;
        }
        for (int i = 0; i < moduleField.getItemCount(); i++) {
            Module item = moduleField.getItemAt(i);

            if (CubaModuleManager.getInstance(project).hasSameParents(item, m)
                    || item.equals(m)) {
                moduleField.setSelectedItem(item);
                break;
            }
        }
    }

    @Override
    protected ValidationInfo validateProperty(TemplateProperty property) {
        ValidationInfo invalidInfo = doValidateProperty(property);

        if (preferencesDecorator != null) {
            if (invalidInfo != null
                    && property.isPreferencesProperty()) {
                preferencesDecorator.setOn(true);
                //Prevent from hiding control with invalid value
                preferencesDecorator.canCollapse = false;
            } else {
                //Allow hiding as there is no invalid value
                preferencesDecorator.canCollapse = true;
            }
        }

        if (advancedDecorator != null) {
            if (invalidInfo != null
                    && property.isAdvanced()) {
                advancedDecorator.setOn(true);
                advancedDecorator.canCollapse = false;
            } else {
                advancedDecorator.canCollapse = true;
            }
        }
        return invalidInfo;
    }

    private ValidationInfo doValidateProperty(TemplateProperty property) {
        if (property.isFileNameProperty()) {

            String value = (String) getValue(property.getCode());

            CommonTemplate.SourceFileItem item = StreamEx.of(template.getSourcesByName(property.getSourceName(), property.getGroup()))
                    .filter(sourceFileItem -> "xml".equals(sourceFileItem.getFileExt())
                            || getLanguage().equals(sourceFileItem.getFileExt()))
                    .findFirst()
                    .orElse(null);

            if (item != null) {
                ValidationInfo validationInfo = checkFileExistence(property, value, item);
                if (validationInfo != null) {
                    return validationInfo;
                }
            }
        }

        if (property.getPropertyType().equals(TemplateProperty.PropertyType.CLASS_NAME)) {
            String value = (String) getValue(property.getCode());
            if (!PsiNameHelper.getInstance(project).isQualifiedName(value)
                    || value.contains(".")
                    || !value.matches("[A-Z].*")) {
                return new ValidationInfo("This is not a valid class name", components.get(property.getCode()));
            }
        }
        if (property.getPropertyType().equals(TemplateProperty.PropertyType.DESCRIPTOR_NAME)) {
            String value = (String) getValue(property.getCode());
            if (!DESCRIPTOR_NAME_PATTERN.matcher(value).matches()) {
                return new ValidationInfo("Screen descriptor can contain alphanumerical characters, dashes, " +
                        "underscores and dollar signs.", components.get(property.getCode()));
            }
        }
        return super.validateProperty(property);
    }

    @Nullable
    private ValidationInfo checkFileExistence(TemplateProperty property, String fileName, CommonTemplate.SourceFileItem item) {
        JComponent component = components.get(property.getCode());
        String packageName = getPackageName().replace('.', '/');
        if (!packageName.isEmpty())
            packageName += "/";

        if ("xml".equals(item.getFileExt())) {
            String xmlFileFullName = packageName + fileName + "." + item.getFileExt();
            XmlFile xmlFile = searchHelper.findFile(xmlFileFullName, XmlFile.class, getModule().getModuleScope());
            if (xmlFile != null) {
                return new ValidationInfo(String.format("File %s already exists", xmlFileFullName), component);
            }
        } else if (jvmLanguageFiles.contains(item.getFileExt())) {
            for (String ext : jvmLanguageFiles) {
                String fullFileName = packageName + fileName + "." + ext;
                Class<? extends PsiFile> psiFileClass = getFileType(ext);
                if (psiFileClass != null) {
                    PsiFile psiFile = searchHelper.findFile(fullFileName, psiFileClass, getModule().getModuleScope());

                    if (psiFile != null) {
                        return new ValidationInfo(String.format("Class %s already exists",
                                NamingUtil.convertToPackageName(packageName) + fileName), component);
                    }
                }
            }

            JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
            // findClass expects a dot-separated qualified name
            PsiClass file = javaPsiFacade.findClass(packageName.replace('/', '.') + fileName, GlobalSearchScope.allScope(project));
            if (file != null)
                return new ValidationInfo(String.format("Class %s already exists",
                        NamingUtil.convertToPackageName(packageName) + fileName), component);
        }
        return null;
    }

    private Class<? extends PsiFile> getFileType(String ext) {
        switch (ext) {
            case "xml":
                return XmlFile.class;
            case "java":
                return PsiJavaFile.class;
            case "groovy":
                return GroovyFile.class;
            case "kt":
                try {
                    return (Class<? extends PsiFile>) Class.forName("org.jetbrains.kotlin.psi.KtFile");
                } catch (ClassNotFoundException ignored) {
                }
        }
        return null;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout(0, 0));
        advancedHolder = new JPanel();
        advancedHolder.setLayout(new BorderLayout(0, 0));
        centerPanel.add(advancedHolder, BorderLayout.SOUTH);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }

    static class MyHideableDecorator extends HideableDecorator {
        boolean canCollapse = true;

        MyHideableDecorator(JPanel holder, String name, boolean startCollapsed) {
            super(holder, name, startCollapsed);
        }

        /**
         * Ignores collapse requests while canCollapse is false, which keeps an invalid field visible.
         */
        @Override
        protected void off() {
            if (canCollapse) {
                super.off();
            }
        }
    }

    public static class Builder extends BaseTemplateCreationForm.Builder<ScreenCreationForm, Builder> {
        public Builder(Project project, String title, @Nullable PsiDirectory callDirectory) {
            super(project, title, callDirectory);
        }

        @Override
        protected ScreenCreationForm createDialog(Project project, @Nullable PsiDirectory callDirectory) {
            return new ScreenCreationForm(project, callDirectory);
        }

        /**
         * The entity is ignored; the form reads it from its entity property.
         */
        @Override
        protected ScreenCreationForm createDialog(Project project, PsiDirectory callDirectory, Entity entity) {
            return createDialog(project, callDirectory);
        }

        @Override
        protected JComponent createField(TemplateProperty property) {
            switch (property.getPropertyType()) {
                case SCREEN_ID:
                case FILE_NAME:
                case CLASS_NAME:
                case DESCRIPTOR_NAME:
                    return createTextField(property);
                case HIERARCHICAL_PROPERTY:
                    return createHierarchicalFieldProperty(property);
                case MENU_ITEM:
                    return createMenuItemField(property);
            }
            return super.createField(property);
        }

        /**
         * Gets the table type combo through this property's related code, then the entity combo
         * through that property's own related code. Returns null if either link or component is
         * missing, so both must be created before this one.
         */
        private ComboBox<String> createHierarchicalFieldProperty(TemplateProperty property) {
            TemplateProperty entityProperty = dialog.properties.get(property.getRelatedProperty());
            if (entityProperty == null) {
                return null;
            }
            String tableTypeCode = entityProperty.getRelatedProperty();
            if (tableTypeCode == null) {
                return null;
            }
            ComboBox<TableType> tableType = (ComboBox<TableType>) dialog.components.get(property.getRelatedProperty());
            SGroupEntityCombo<Entity> entityCombo = (SGroupEntityCombo<Entity>) dialog.components.get(tableTypeCode);
            if (tableType == null || entityCombo == null) {
                return null;
            }

            ComboBox<String> field = new ComboBox<>();
            ItemListener listener = e ->
                    initHierarchicalPropertyField(property.getCode(), field, tableType, entityCombo);
            tableType.addItemListener(listener);
            entityCombo.addItemListener(listener);
            // Hidden until the selected table type is hierarchical.
            field.setVisible(false);
            return field;
        }

        private void initHierarchicalPropertyField(String code, ComboBox<String> field, ComboBox<TableType> tableType, SGroupEntityCombo<Entity> entityCombo) {
            TableType selectedItem = (TableType) tableType.getSelectedItem();
            boolean visible = selectedItem != null && selectedItem.isHierarchical();

            // Required follows visibility so a hidden field never fails validation.
            setVisible(code, visible);
            dialog.properties.get(code).setRequired(visible);

            // Always emptied first so a new entity or table type never leaves stale attribute names.
            // With no entity selected, the shown field stays empty.
            field.removeAllItems();

            if (visible) {
                Entity entity = entityCombo.getSelectedObject();
                if (entity == null) return;

                List<String> attrs = StreamEx.of(EntityDesignHelper.getItselfAttributes(entity))
                        .map(EntityAttribute::getName)
                        .toList();

                attrs.forEach(field::addItem);

                if (!attrs.isEmpty()) {
                    field.setSelectedItem(attrs.get(0));
                }
            }
        }

        /**
         * Expects both a component and a caption under this code; the form fills captions only for
         * visible properties.
         */
        private void setVisible(String code, boolean visible) {
            JComponent field = dialog.components.get(code);
            field.setVisible(visible);
            dialog.captions.get(code).setVisible(visible);
        }

        /**
         * Kept on the form so it can refill the items from the project's first menu whenever the
         * module changes.
         */
        private ComboBox<MenuItem> createMenuItemField(TemplateProperty property) {
            dialog.menuItemField = new ComboBox<>();
            return dialog.menuItemField;
        }

        @NotNull
        @Override
        protected JBTextField createTextField(TemplateProperty property) {
            JBTextField textField = super.createTextField(property);

            if (property.isDynamic()) {
                // Each dependency change recomputes the value from its template. A dependency created
                // after this field is not found here and gets no listener.
                for (String dependencyCode : property.getDependencyProperties()) {
                    JComponent component = dialog.components.get(dependencyCode);
                    // Only text fields and combos trigger recomputation; other component types are
                    // skipped.
                    if (component instanceof JBTextField) {
                        ((JBTextField) component).getDocument().addDocumentListener((DocumentAdapter) e ->
                            textField.setText(dialog.calculateProperty(property.getCode())));
                    } else if (component instanceof ComboBox) {
                        ((ComboBox) component).addItemListener(e ->
                                textField.setText(dialog.calculateProperty(property.getCode())));
                    }
                }
            }
            return textField;
        }
    }
}
