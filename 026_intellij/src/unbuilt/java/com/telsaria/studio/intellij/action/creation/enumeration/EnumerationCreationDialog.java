/*
 * Dialog that collects the data for a new enumeration: class name, target package, id type (String
 * or Integer) and, where offered, the generation language. doValidate checks the name, then the
 * package, then uniqueness, and stops at the first failure. Uniqueness uses nameIsAvailable, which
 * looks the qualified name up in the GLOBAL module. On confirmation, createResult packs the fields
 * into EnumerationCreationInfo, which CreateEnumerationAction passes to EnumCreator. The
 * constructor assigns the search facade, scope and project before calling init.
 */
package com.telsaria.studio.intellij.action.creation.enumeration;

import com.telsaria.studio.backend.model.SourceLanguage;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.EnumResourceBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.appcomponents.HorizontalLayout;
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo;
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationGridDialog;
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;

import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumerationCreationDialog extends StudioElementCreationGridDialog<EnumerationCreationDialog.EnumerationCreationInfo> {
    /**
     * Key under which the package combo keeps its recently used packages.
     */
    private static final String RECENT_KEY = "EnumerationCreationDialog.RecentsKey";
    private static final String DEFAULT_NAME = "NewEnum";

    private JBTextField nameField;
    private SPackageNameReferenceEditorCombo targetPackageField;

    JBRadioButton idTypeStringRadio;
    JBRadioButton idTypeIntegerRadio;

    /**
     * Base name given to generateName when the name field is filled; the short constructor passes
     * DEFAULT_NAME.
     */
    private String presettedName;

    private JavaPsiFacade psiFacade;
    /**
     * Restricted to the main module of GLOBAL, so a class with the same name in another module
     * does not count as taken.
     */
    private GlobalSearchScope scope;
    private StudioProject studioProject;

    public EnumerationCreationDialog(Project project, PsiDirectory directory) {
        this(project, DEFAULT_NAME, directory);
    }

    public EnumerationCreationDialog(Project project, String presettedName, PsiDirectory directory) {
        super(project, directory, EnumResourceBundle.message("CreationDialog.title"));
        this.presettedName = presettedName;
        psiFacade = JavaPsiFacade.getInstance(project);
        // requireNonNull makes construction throw if the project has no main GLOBAL module.
        scope = GlobalSearchScope.moduleScope(Objects.requireNonNull(CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL)));
        studioProject = StudioProject.getInstance(project);
        // Called last, after presettedName, psiFacade, scope and studioProject are assigned.
        init();
    }

    @Override
    public void setupComponents() {
        nameField = new JBTextField();
        addComponent(EnumResourceBundle.message("CreationDialog.className"), nameField);

        // The initial package is derived from the directory the dialog was opened on, using the
        // ENUM package type.
        targetPackageField = new SPackageNameReferenceEditorCombo(CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory, CubaDefaultPackagesUtil.PackageType.ENUM), project,
                RECENT_KEY, EnumResourceBundle.message("CreationDialog.packageSelector.title"));
        targetPackageField.setText(CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory, CubaDefaultPackagesUtil.PackageType.ENUM));
        addComponent(EnumResourceBundle.message("CreationDialog.packageName"), targetPackageField);

        // String is selected by default. The ButtonGroup below makes the two radios mutually
        // exclusive, so getIdType sees exactly one selected.
        idTypeStringRadio = new JBRadioButton("String", true);
        idTypeIntegerRadio = new JBRadioButton("Integer");
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(idTypeStringRadio);
        buttonGroup.add(idTypeIntegerRadio);

        addComponent(EnumResourceBundle.message("CreationDialog.idTypeName"),
                new JPanel(new HorizontalLayout(JBUI.scale(8))) {{
                    add(idTypeStringRadio);
                    add(idTypeIntegerRadio);
                }});
        // Runs after the package field has text, because the generated name is computed from that
        // package text and presettedName.
        nameField.setText(generateName(targetPackageField.getText(), presettedName));
        // Adds the language choice only when the base dialog decides one is needed;
        // getGenerationLanguage reads it later.
        addLanguageSelectIfNeeded();
    }

    @Override
    public @Nullable JComponent getPreferredFocusedComponent() {
        return nameField;
    }

    @Override
    protected @Nullable ValidationInfo doValidate() {
        // The checks run in this order and the first non-null result is returned. A bad name is
        // therefore reported before a bad package, and uniqueness is checked only once both pass.
        ValidationInfo validationInfo = validateCubaClassName(nameField.getText(), nameField);
        if (validationInfo != null) return validationInfo;
        validationInfo = validatePackage(targetPackageField.getText(), targetPackageField.getChildComponent());
        if (validationInfo != null) return validationInfo;
        validationInfo = validateElementUniqueness(targetPackageField.getText(), nameField.getText(),
                EnumResourceBundle.message("CreationDialog.validation.nameTaken"), nameField);
        return validationInfo;
    }

    @Override
    protected boolean nameIsAvailable(@Nullable String packageName, @NotNull String elementName) {
        // True when no class with the qualified name exists in the GLOBAL scope. For example,
        // package "com.demo" with name "Color" looks up "com.demo.Color".
        return psiFacade.findClass(StringUtil.getQualifiedName(packageName, elementName), scope) == null;
    }

    @Override
    protected @Nullable EnumerationCreationInfo createResult() {
        // Captures the current field values, the id type resolved for the chosen language, and the
        // generation language.
        return new EnumerationCreationInfo(nameField.getText(), getIdType(), targetPackageField.getText(), getGenerationLanguage());
    }

    /**
     * Gives the value written into ID_TYPE. The default is "String". Integer ids become "Int" when
     * Kotlin is the language chosen in the dialog and "Integer" otherwise.
     */
    private String getIdType() {
        if (idTypeIntegerRadio.isSelected()) {
            if (getGenerationLanguage() == SourceLanguage.KOTLIN) {
                return "Int";
            }
            return "Integer";
        }
        return "String";
    }
}
