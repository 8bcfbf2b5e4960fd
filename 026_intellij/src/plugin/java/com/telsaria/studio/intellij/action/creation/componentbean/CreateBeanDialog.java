/*
 * Dialog that collects the package, class name, bean name, module and language for a new
 * Spring-style bean class. The module list holds only main CORE, PORTAL, WEB and GLOBAL modules.
 * The initial package comes from the invoking directory, or from a per-module default under the
 * project root package. The bean name field, written as namespace + "_" + class name, is kept in
 * sync with the class field by two document listeners. Changing the module regenerates both
 * fields. Validation checks the bean name and package first. It then checks that neither the
 * qualified class nor a bean of that name already exists. The result carries the class field's
 * package and name.
 */
package com.telsaria.studio.intellij.action.creation.componentbean;

import com.telsaria.studio.backend.model.SourceLanguage;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.StudioPsiUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.telsaria.studio.intellij.indexing.bean.BeanSearch;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.component.ClassWithPackageBrowser;
import com.telsaria.studio.intellij.ui.dialog.SourceLanguageOwner;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationGridDialog;
import com.intellij.application.options.ModulesComboBox;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.ui.components.JBTextField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateBeanDialog extends StudioElementCreationGridDialog<CreateBeanDialog.ComponentBeanCreationInfo> {
    /**
     * Modules a bean may be created in. isPermittedModule also requires the module to be a main
     * module.
     */
    private static final List<CubaModule> PERMITTED_MODULES = Arrays.asList(CubaModule.CORE, CubaModule.PORTAL, CubaModule.WEB, CubaModule.GLOBAL);
    private static final String DEFAULT_BEAN_NAME = "NewBean";
    /**
     * Separates the project namespace from the class name in a bean name. Only the first
     * occurrence is used when the class name is read back.
     */
    private static final String BEAN_NAME_SEPARATOR = "_";

    private StudioProject studioProject;
    private JavaPsiFacade psiFacade;
    private JavaDirectoryService javaDirectoryService;

    private ModulesComboBox moduleField;
    private ClassWithPackageBrowser classField;
    private JBTextField beanNameField;
    private BeanSearch beanSearch;
    private ProjectFileIndex projectFileIndex;

    /**
     * Keep init() after these assignments, because the component setup code reads these service
     * fields.
     */
    CreateBeanDialog(@NotNull Project project, @NotNull PsiDirectory callDirectory) {
        super(project, callDirectory, CubaTreeBundle.message("Actions.new.bean.dialog.title"));
        studioProject = StudioProject.getInstance(project);
        psiFacade = JavaPsiFacade.getInstance(project);
        javaDirectoryService = JavaDirectoryService.getInstance();
        beanSearch = BeanSearch.getInstance(project);
        projectFileIndex = ProjectFileIndex.getInstance(project);
        init();
    }

    @Override
    public void setupComponents() {
        moduleField = new ModulesComboBox();
        moduleField.setModules(CubaModuleManager.getModules(project, this::isPermittedModule));
        addComponent(CubaTreeBundle.message("Actions.new.bean.dialog.module"), moduleField);

        // Preselects the module that owns the invoking directory; initClassFieldValue then selects
        // a module again using StudioPsiUtil.
        Module moduleForFile = projectFileIndex.getModuleForFile(directory.getVirtualFile());
        if (moduleForFile != null) {
            moduleField.setSelectedModule(moduleForFile);
        }

        classField = new ClassWithPackageBrowser(
                project,
                CubaModuleManager.getInstance(project).getModuleMain(CubaModule.CORE),
                CubaTreeBundle.message("Actions.new.bean.dialog.beanClassPackage")
        );
        addComponent(CubaTreeBundle.message("Actions.new.bean.dialog.class"), classField);

        beanNameField = new JBTextField();
        addComponent(CubaTreeBundle.message("Actions.new.bean.dialog.name"), beanNameField);

        // Runs before any listener is registered, so filling the fields here does not fire
        // moduleFieldChanged or the name-sync handlers.
        initClassFieldValue();

        moduleField.addActionListener(e -> moduleFieldChanged());
        classField.addDocumentListener((DocumentAdapter) e -> beanQualifiedNameChanged());
        beanNameField.getDocument().addDocumentListener((DocumentAdapter) e -> beanNameChanged());

        addLanguageSelectIfNeeded();
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return classField;
    }

    @NotNull
    @Override
    protected ComponentBeanCreationInfo createResult() {
        return new ComponentBeanCreationInfo(
                classField.getPackageName(),
                classField.getClassName(),
                getGenerationLanguage(),
                moduleField.getSelectedModule()
        );
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String packageName, @NotNull String elementName) {
        return !isClassAlreadyExists(packageName, elementName)
                && !isBeanAlreadyExists(elementName);
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        ValidationInfo nameInfo = validateName(beanNameField.getText(), beanNameField);
        if (nameInfo != null) {
            return Collections.singletonList(nameInfo);
        }

        ValidationInfo classNameInfo = validateCubaClassName(getClassNameFromBeanName(), classField.getChildComponent());
        if (classNameInfo != null) {
            return Collections.singletonList(classNameInfo);
        }

        ValidationInfo packageInfo = validatePackage(classField.getPackageName(), classField.getChildComponent());
        if (packageInfo != null) {
            return Collections.singletonList(packageInfo);
        }

        return StreamEx.of(validateBeanUnique(), validateClassUnique())
                .nonNull()
                .toImmutableList();
    }

    private boolean isClassAlreadyExists(@Nullable String packageName, @NotNull String elementName) {
        return psiFacade
                .findClass(
                        StringUtil.getQualifiedName(packageName, elementName),
                        GlobalSearchScopes.projectProductionScope(project)
                ) != null;
    }

    /**
     * Asserts that a module is selected, then searches beans named namespace_className in that
     * module, its dependencies and its libraries. It returns true only if one of them has the same
     * simple class name.
     */
    private boolean isBeanAlreadyExists(String className) {
        Module selectedModule = moduleField.getSelectedModule();
        assert selectedModule != null;
        GlobalSearchScope scope = GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(selectedModule);

        // A one-element array lets the lambda record the match, since a captured local must be
        // effectively final.
        boolean[] result = new boolean[]{false};
        // stops walking at the first bean class with the same simple name
        beanSearch.walkBeanClassesWithName(scope, getBeanNameFromClassName(className), beanClass -> {
            if (Objects.equals(className, beanClass.getName())) {
                result[0] = true;
                return false;
            }

            return true;
        });

        return result[0];
    }

    @Nullable
    private ValidationInfo validateClassUnique() {
        // The error is attached to the class field.
        return isClassAlreadyExists(classField.getPackageName(), classField.getClassName())
                ? new ValidationInfo(CubaTreeBundle.message("Actions.new.bean.dialog.validation.classAlreadyExists"), classField)
                : null;
    }

    @Nullable
    private ValidationInfo validateBeanUnique() {
        // The error is attached to the bean name field, though the lookup uses the class field's
        // name.
        return isBeanAlreadyExists(classField.getClassName())
                ? new ValidationInfo(CubaTreeBundle.message("Actions.new.bean.dialog.validation.beanAlreadyExists"), beanNameField)
                : null;
    }

    private void initClassFieldValue() {
        // Example: with root package "com.demo", a directory in package "com.demo.core.service"
        // keeps that package. A directory in "com.demo" itself, or with no package, falls back to
        // the module default instead.
        Module module = StudioPsiUtil.getModule(directory.getVirtualFile(), project);
        moduleField.setSelectedModule(module);

        PsiPackage directoryPackage = javaDirectoryService.getPackage(directory);
        if (directoryPackage != null) {
            String packageName = directoryPackage.getQualifiedName();
            if (!StringUtil.isEmptyOrSpaces(packageName) && !studioProject.getRootPackage().equals(packageName)) {
                updateClassField(packageName, module);
                return;
            }
        }

        //noinspection ConstantConditions
        updateClassField(getDefaultPackageName(module), module);
    }

    private void updateClassField(@NotNull String defaultPackageName, @Nullable Module module) {
        if (module != null) {
            classField.setModule(module);
        }

        // generateName starts from DEFAULT_BEAN_NAME within the chosen package.
        String className = generateName(defaultPackageName, DEFAULT_BEAN_NAME);
        // The bean name is written first, which can fire beanNameChanged. The class field is then
        // set explicitly, so it ends up holding the generated name either way.
        setClassNameInBeanName(className);
        classField.setClassName(className);
        classField.setPackageName(defaultPackageName);
        classField.selectClassName();
    }

    private String getClassNameFromBeanName() {
        // Takes the text after the first "_". For example, "demo_NewBean" gives "NewBean". Text
        // without "_" gives an empty string.
        // StringUtils.substringAfter for StringUtil.substringAfter, which kotlin-compiler's StringUtil lacks
        return StringUtil.notNullize(StringUtils.substringAfter(beanNameField.getText(), BEAN_NAME_SEPARATOR));
    }

    private void setClassNameInBeanName(String className) {
        beanNameField.setText(getBeanNameFromClassName(className));
    }

    private String getBeanNameFromClassName(String className) {
        // Example: namespace "demo" and class "NewBean" give "demo_NewBean".
        return studioProject.getNamespace() + BEAN_NAME_SEPARATOR + className;
    }


    /**
     * Does nothing when the selection is cleared. Otherwise it resets the package to the module
     * default and regenerates the class and bean names, discarding what was typed.
     */
    private void moduleFieldChanged() {
        Module selectedModule = moduleField.getSelectedModule();
        if (selectedModule != null) {
            updateClassField(getDefaultPackageName(selectedModule), selectedModule);
        }
    }

    /**
     * Rewrites the bean name only when both fields are non-empty and the class part of the bean
     * name differs. Once the fields agree, the equality check stops this handler and
     * beanNameChanged from re-triggering each other.
     */
    private void beanQualifiedNameChanged() {
        if (StringUtil.isNotEmpty(classField.getClassName())
                && StringUtil.isNotEmpty(beanNameField.getText())
                && !getClassNameFromBeanName().equals(classField.getClassName()))
            setClassNameInBeanName(classField.getClassName());
    }

    /**
     * An empty class part, for example bean text with no "_", leaves the class field untouched.
     */
    private void beanNameChanged() {
        String className = getClassNameFromBeanName();
        if (StringUtil.isNotEmpty(className) && !classField.getClassName().equals(className)) {
            classField.setClassName(className);
            classField.selectClassName();
        }
    }

    private boolean isPermittedModule(Module module) {
        return PERMITTED_MODULES.contains(CubaModule.fromModule(module))
                && ModuleType.MAIN.accepts(module);
    }

    @NotNull
    private String getDefaultPackageName(Module module) {
        String rootPackage = studioProject.getRootPackage();
        CubaModule cubaModule = CubaModule.fromModule(module);

        if (CubaModule.PORTAL.equals(cubaModule)) {
            return rootPackage + '.' + cubaModule.getModuleName() + ".app";
        } else {
            return cubaModule != null ? rootPackage + '.' + cubaModule.getModuleName() : rootPackage;
        }
    }

    /**
     * Immutable holder for the dialog's result. beanName holds the class field's simple name, not
     * the namespaced bean name, and module is whatever the combo box has selected.
     */
    public static class ComponentBeanCreationInfo implements SourceLanguageOwner {

        public final String beanPackage;
        public final String beanName;
        public final SourceLanguage sourceLanguage;
        public final Module module;

        ComponentBeanCreationInfo(String beanPackage, String beanName, SourceLanguage sourceLanguage, Module module) {
            this.beanPackage = beanPackage;
            this.beanName = beanName;
            this.sourceLanguage = sourceLanguage;
            this.module = module;
        }

        @NotNull
        @Override
        public SourceLanguage getSourceLanguage() {
            return sourceLanguage;
        }
    }
}
