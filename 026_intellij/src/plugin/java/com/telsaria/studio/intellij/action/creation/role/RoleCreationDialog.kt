/*
 * A dialog that gathers a new role's name, class name, security scope and source language into one
 * RoleModel, which it returns wrapped in a RoleCreationInfo. The input components are built
 * lazily. Their listeners write each edit straight into the shared model, so no copying happens
 * when the dialog closes. The class name follows the role name until the user types a class name
 * that differs from the generated one. Validation reports a bad class name, a role name already in
 * use, and a class that already exists.
 */
package com.telsaria.studio.intellij.action.creation.role

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.backend.role.RoleModel
import com.telsaria.studio.backend.role.RolePsi
import com.telsaria.studio.backend.role.RoleSearch
import com.telsaria.studio.backend.util.NamingUtil
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils
import com.telsaria.studio.intellij.documentation.CubaDocumentationManager
import com.telsaria.studio.intellij.ui.DocumentAdapter
import com.telsaria.studio.intellij.ui.SourceLanguageComboBox
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.component.ClassWithPackageBrowser
import com.telsaria.studio.intellij.ui.dialog.StudioElementCreationDialog
import com.telsaria.studio.intellij.ui.getSelectedItemTyped
import com.telsaria.studio.intellij.util.CubaDefaultPackagesUtil
import com.intellij.CommonBundle
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiDirectory
import com.intellij.psi.search.GlobalSearchScopes
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBTextField
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import net.miginfocom.layout.CC

class RoleCreationDialog(
        project:Project,
        directory:PsiDirectory
):StudioElementCreationDialog<RoleCreationInfo>(project, directory, CubaTreeBundle.message("Actions.new.role.dialog.title")) {
    // Class name follows the role name until the user edits the class name manually
    private var nameBasedClassName = true
    /**
     * Filled once when the dialog is built from the names of the project's role classes, so roles
     * created later are not seen; used for the default name and the duplicate-name check.
     */
    private val currentRoleNames: List<String> = ArrayList<String>().apply {
        RoleSearch.getInstance(project).walkProjectRoleClasses { pc ->
            add(RolePsi(pc!!).name)
            true
        }
    }
    private val defaultPkgName: String = CubaDefaultPackagesUtil.getAppropriatePackageForDirectory(directory,
            CubaDefaultPackagesUtil.PackageType.ROLE)
    private val defaultName: String = CodeGenerationUtils.getOrderedName(currentRoleNames, "New")
    /**
     * For example, the default name "New" gives "NewRole" inside the default role package.
     */
    private val defaultClassName = NamingUtil.concatPackageWithClass(defaultPkgName, "${defaultName}Role")

    /**
     * Setting the class and package name here fires the listener below. After that, roleModel.fqn
     * is kept equal to the field's full text.
     */
    private val classField: ClassWithPackageBrowser by lazy {
        val corePackage = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.CORE)
        val browser = ClassWithPackageBrowser(project, corePackage, CubaTreeBundle.message("Actions.new.role.dialog.className"))
        browser.className = defaultClassName
        browser.packageName = defaultPkgName

        roleModel.fqn = browser.text
        browser.addDocumentListener(DocumentAdapter {
            roleModel.fqn = browser.text
            // Removals are skipped so the brief partial text during a replace does not switch off
            // syncing; the insert that follows is checked instead.
            if (it.type != DocumentEvent.EventType.REMOVE) {
                val currentGeneratedClassName = createClassNameFromRoleName(roleNameField.text)
                if (!browser.text.endsWith(".${currentGeneratedClassName}")
                        && browser.text != currentGeneratedClassName) {
                    // Once the text no longer matches the name generated from the role name,
                    // syncing stays off; nothing sets the flag back to true.
                    nameBasedClassName = false
                }
            }
        })
        browser
    }

    private val roleNameField by lazy {
        val field = JBTextField(defaultName)
        roleModel.name = field.text
        // All three events do the same thing: copy the text into the model and, while syncing is
        // on, regenerate the class name.
        field.document.addDocumentListener(object: DocumentListener {
            override fun insertUpdate(e: DocumentEvent) {
                roleModel.name = field.text
                if (nameBasedClassName) {
                    classField.className = createClassNameFromRoleName(field.text)
                }
            }

            override fun changedUpdate(e: DocumentEvent) {
                roleModel.name = field.text
                if (nameBasedClassName) {
                    classField.className = createClassNameFromRoleName(field.text)
                }
            }

            override fun removeUpdate(e: DocumentEvent) {
                roleModel.name = field.text
                if (nameBasedClassName) {
                    classField.className = createClassNameFromRoleName(field.text)
                }
            }
        })
        field
    }

    /**
     * Seeds the language from the combo's first choice. Reading shouldBeAdded in createCenterPanel
     * forces this to run even when the combo is not shown.
     */
    private val languageCombo by lazy {
        val combo = SourceLanguageComboBox(project)
        creationInfo.sourceLanguage = combo.sourceLanguage
        combo.addItemListener {
            creationInfo.sourceLanguage = combo.sourceLanguage
        }
        combo
    }

    private val roleModel = RoleModel()
    private val creationInfo: RoleCreationInfo = RoleCreationInfo(roleModel)

    /**
     * Must stay below the roleModel and creationInfo declarations: Kotlin runs initializers in
     * order, and the lazy fields that init() may reach write into both.
     */
    init {
        init()
    }

    /**
     * Non-alphanumeric characters split words, each capitalised. "my role-2" gives "MyRole2Role",
     * "2nd admin" gives "A2ndAdminRole", and "user role" stays "UserRole" because the suffix check
     * ignores case.
     */
    private fun createClassNameFromRoleName(text:String):String {
        val camelCased = text.split("[^\\p{Alnum}]".toRegex()).joinToString("") {
            it.capitalize()
        }
        val baseName = camelCased.firstOrNull()?.let { firstSymbol->
            if (firstSymbol.isDigit()) { "A$camelCased" } else null
        } ?: camelCased

        return if (baseName.endsWith("Role", true)) baseName else baseName + "Role"
    }

    override fun getPreferredFocusedComponent(): JBTextField {
        return roleNameField
    }

    override fun createResult(): RoleCreationInfo {
        return creationInfo
    }

    override fun createCenterPanel(): JComponent {
        val panel = JBPanel<JBPanel<*>>(StudioMigLayout())
        panel.label("Role Name:")
        panel.add(roleNameField, CC().setSize().wrap())
        panel.label("Class:")
        panel.add(classField, CC().setSize().wrap())
        panel.label("Security Scope:")
        val securityScopes = loadSecurityScope()
        val scopeCombo = ComboBox(DefaultComboBoxModel<String>(securityScopes))
        // The listener fires only on a change of selection, so roleModel.securityScope keeps its
        // RoleModel default until the user picks an item.
        scopeCombo.addItemListener {
            val selectedScope = scopeCombo.getSelectedItemTyped() as String?
            val securityScope = if (selectedScope == null || selectedScope == "GENERIC_UI") null else selectedScope
            roleModel.securityScope = securityScope
        }
        panel.add(scopeCombo, CC().wrap().setSize())
        if (languageCombo.shouldBeAdded) {
            panel.label("Language:")
            panel.add(languageCombo, CC().wrap().setSize())
        }
        return panel
    }

    private fun JBPanel<JBPanel<*>>.label(s: String) {
        this.add(JBLabel(s))
    }

    /**
     * Combo items are the values of the core module's "cuba.securityScopes" property, in the order
     * returned.
     */
    private fun loadSecurityScope(): Array<String> {
        val properties = AppPropertiesFacade.getInstance(project)
                .getProperties(CubaModule.CORE, "cuba.securityScopes")
        return properties.toTypedArray()
    }

    /**
     * A name is free when no class with that qualified name exists in the project's production
     * scope.
     */
    override fun nameIsAvailable(packageFqn: String?, elementName: String): Boolean {
        return JavaPsiFacade.getInstance(project)
                .findClass(StringUtil.getQualifiedName(packageFqn, elementName), GlobalSearchScopes.projectProductionScope(project)) == null
    }

    override fun doValidateAll(): MutableList<ValidationInfo> {
        // Each check yields either a ValidationInfo or null, and the nulls are dropped. The
        // role-name match is exact and case-sensitive.
        return sequence{
            yield(validateCubaClassName(classField.classFqn, classField.childComponent))
            if (this@RoleCreationDialog.currentRoleNames.contains(roleNameField.text))
                yield(ValidationInfo("Name ${roleNameField.text} is already used.", roleNameField))

            yield(validateElementUniqueness(classField.packageName, classField.className,
                    "Class ${classField.classFqn} is already exists.",
                    classField.childComponent))
        }.filterNotNull().toMutableList()
    }

    override fun getHelpAction(): Action {
        val helpAction = object: AbstractAction(CommonBundle.getHelpButtonText()) {
            override fun actionPerformed(event: ActionEvent) {
                BrowserUtil.browse(CubaDocumentationManager.getInstance(project).baseDocumentationUrl + "roles.html")
            }
        }
        return helpAction
    }

    private fun CC.setSize():CC {
        // MigLayout min:preferred:max bounds, so fields stay between 320 and 420 pixels wide.
        return width("320px:100%:420px")
    }
}
