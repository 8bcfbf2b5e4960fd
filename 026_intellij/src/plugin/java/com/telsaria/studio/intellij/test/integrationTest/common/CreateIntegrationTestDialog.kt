/*
 * Builds a modal dialog that collects the settings for a new integration test: class name,
 * package, test container class, testing library and source language. The fields are created
 * during construction, and then init() makes DialogWrapper lay them out through createCenterPanel.
 * Callers read the choices through the read-only getters after the dialog closes with OK. On OK
 * the package text is recorded with RecentsManager.
 */
package com.telsaria.studio.intellij.test.integrationTest.common

import com.telsaria.studio.backend.StudioRegex
import com.telsaria.studio.backend.model.SourceLanguage
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.MainResourceBundle
import com.telsaria.studio.intellij.test.util.ui.TestContainerChooser
import com.telsaria.studio.intellij.test.util.ui.TestFrameworkChooser
import com.telsaria.studio.intellij.ui.SourceLanguageComboBox
import com.telsaria.studio.intellij.ui.component.SPackageNameReferenceEditorCombo
import com.telsaria.studio.intellij.ui.se.extensions.addLabeled
import com.telsaria.studio.intellij.ui.se.extensions.addSection
import com.telsaria.studio.intellij.ui.se.extensions.buildPanel
import com.telsaria.studio.intellij.ui.se.extensions.defaultLayoutConfig
import com.telsaria.studio.intellij.ui.se.extensions.disabledLabel
import com.telsaria.studio.intellij.ui.se.extensions.CellGrowWidthSetter as growWidthAction
import com.telsaria.studio.intellij.ui.se.extensions.scaledPx
import com.intellij.CommonBundle
import com.intellij.icons.AllIcons.FileTypes
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiPackage
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.testIntegration.TestFramework
import com.intellij.ui.RecentsManager
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.text.nullize
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPanel
import net.miginfocom.layout.CC
import org.jetbrains.kotlin.idea.KotlinIcons

/**
 * testFrameworks and testContainers go straight to their choosers, which decide whether a combo
 * box exists; a non-null documentationLink replaces the default Help action.
 */
class CreateIntegrationTestDialog(dialogTitle: String,
                                  private val project: Project,
                                  targetPackage: PsiPackage,
                                  testFrameworks: Array<TestFramework>,
                                  testContainers: Array<PsiClass>,
                                  private val documentationLink: String?) : DialogWrapper(project) {
    companion object {
        const val TEST_CONTAINER_LABEL = "Test container class:"
        const val DEFAULT_TEST_CLASS_NAME = "MyIntegrationTest"
        val smallDropbox: (CC) -> Unit = { it.width(scaledPx(120)) }
    }

    private val classNameField = JBTextField(initClassName(targetPackage))
    private val targetPackageField = SPackageNameReferenceEditorCombo(targetPackage.qualifiedName, project, CreateIntegrationTestDialog::class.simpleName + ".recentPackages", "Choose Test Package")
    private val testMethodNameField = JBTextField("myTestMethod")
    private val testContainerChooser = TestContainerChooser(testContainers)
    private val testFrameworkChooser = TestFrameworkChooser(testFrameworks)
    private val languageComboBox = SourceLanguageComboBox(project).also {
        it.renderer = SimpleListCellRenderer.create { label, value, _ ->
            updateLanguageLabel(label, value)
        }
    }

    /**
     * init() builds the content by calling createCenterPanel, which reads the fields above;
     * because they are declared earlier, they are already set when this block runs.
     */
    init {
        init()
        title = dialogTitle
    }

    val language: SourceLanguage
        get() = this.languageComboBox.sourceLanguage
    val className: String
        get() = classNameField.text
    val targetPackageName: String
        get() = targetPackageField.text
    /**
     * nullize(true) turns empty or whitespace-only text into null, so a blank field reads as no
     * method name; any other text is returned as typed.
     */
    val testMethodName: String?
        get() = testMethodNameField.text.nullize(true)
    val testContainerImplClass: PsiClass?
        get() = testContainerChooser.getSelectedItem()
    val testFramework: TestFramework
        get() = testFrameworkChooser.getSelectedItem()

    override fun createCenterPanel(): JPanel {
        val lc = defaultLayoutConfig().gridGap(scaledPx(5), scaledPx(10))
        val panel = buildPanel(lc) {
            addLabeled("Class Name:", classNameField, constraints = growWidthAction)
            addLabeled("Package:", targetPackageField, constraints = growWidthAction)
            addSection()
            val comboBox = testContainerChooser.comboBox
            // Without a combo box the container row still appears, holding a disabled "Not found"
            // label instead of a chooser.
            if (comboBox != null) {
                addLabeled(TEST_CONTAINER_LABEL, comboBox, constraints = growWidthAction)
            } else {
                addLabeled(TEST_CONTAINER_LABEL, disabledLabel("Not found"))
            }
            val frameworkComboBox = testFrameworkChooser.comboBox
            // Unlike the container row, the library row is left out entirely when the chooser
            // gives no combo box.
            if (frameworkComboBox != null) {
                addLabeled("Testing library:", frameworkComboBox, constraints = smallDropbox)
            }

            // The language row is shown only for projects with Kotlin support; otherwise the combo
            // box is never added, but language still returns its current value.
            if (StudioProject.getInstance(project).isKotlinSupport) {
                addLabeled("Language:", this@CreateIntegrationTestDialog.languageComboBox, constraints = smallDropbox)
            }
        }
        return panel
    }

    // picks the first free "MyIntegrationTest[_N]" name in the package, falling back to the plain prefix
    private fun initClassName(targetPackage: PsiPackage) = object {
        val prefix = DEFAULT_TEST_CLASS_NAME
        var postfixNumber = 0
        val name get() = if (postfixNumber < 1) "$prefix" else "${prefix}_${postfixNumber}"

        fun isInPackage(psiPackage: PsiPackage) = psiPackage.findClassByShortName(name, GlobalSearchScope.projectScope(project)).isNotEmpty()
    }.run {
        // Tries the plain prefix, then _1, _2 and so on up to _101; if _101 is also taken, the
        // post-increment check sees 101 > 100, resets the counter and breaks, so name yields plain
        // MyIntegrationTest.
        while (isInPackage(targetPackage)) {
            if (postfixNumber++ > 100) {
                postfixNumber = 0; break
            }
        }
        name
    }

    override fun getPreferredFocusedComponent(): JBTextField {
        return classNameField
    }

    override fun doOKAction() {
        // The key comes from the current class name text, e.g.
        // MyIntegrationTest_RecentTargetPackage, and it is recorded before super.doOKAction closes
        // the dialog.
        RecentsManager.getInstance(project).registerRecentEntry(packageRecentKey, targetPackageField.text)
        super.doOKAction()
    }

    override fun getHelpAction(): Action {
        return if (documentationLink != null) object : AbstractAction(CommonBundle.getHelpButtonText()) {
            override fun actionPerformed(e: ActionEvent) = BrowserUtil.browse(documentationLink)
        } else super.getHelpAction()
    }

    override fun doValidate(): ValidationInfo? {
        // Only the package field is validated; a non-null result marks that field and keeps OK
        // from completing.
        return validatePackage(targetPackageName, targetPackageField)
    }

    private fun validatePackage(pack: String, component : JComponent) : ValidationInfo? {
        // Blank text, including text of spaces only, gives the empty-package message first;
        // anything not matching PACKAGE_PATTERN then gives the invalid message; null means the
        // package is accepted.
        return when {
            StringUtil.isEmptyOrSpaces(pack) -> ValidationInfo(MainResourceBundle.message("Validation.cuba.package.empty"), component)
            !StudioRegex.PACKAGE_PATTERN.matcher(pack).matches() -> ValidationInfo(MainResourceBundle.message("Validation.cuba.package.invalid"), component)
            else -> null
        }
    }

    /**
     * Computed on each access, so it follows edits to the class name field.
     */
    private val packageRecentKey get() = "${className}_RecentTargetPackage"
}

/**
 * Java and Kotlin get their file icons; any other language is shown by name alone, because the
 * icon is set to null.
 */
private fun updateLanguageLabel(label: JBLabel, language: SourceLanguage) {
    val icon = when (language) {
        SourceLanguage.JAVA -> FileTypes.Java
        SourceLanguage.KOTLIN -> KotlinIcons.FILE
        else -> null
    }

    label.icon = icon
    label.text = language.getName()
}
