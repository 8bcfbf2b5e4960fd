/*
 * Offers a Kotlin quick fix that, for a name reference inside a class, generates an injected field
 * whose variable name matches that reference. isAvailable enables the fix only when the containing
 * class, converted to Java PSI, is not an interface and is accepted by
 * CubaWindows.isScreenController or SpringUtils.isAnnotatedAsBean. invoke asks
 * resolveInjectableObject for the matching injectable object and passes it to InjectGenerator. If
 * nothing matches, it shows an info balloon and changes no code.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.action.inject.InjectGenerator
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.spring.SpringUtils
import com.telsaria.studio.intellij.util.toJavaPsi
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.util.PopupUtil
import com.intellij.psi.PsiClass
import org.jetbrains.kotlin.idea.quickfix.createFromUsage.CreateFromUsageFixBase
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.psiUtil.containingClass

class InjectKtBeanFix(element: KtNameReferenceExpression) : CreateFromUsageFixBase<KtNameReferenceExpression>(element) {
    override fun getText(): String {

        // The reference's source text fills the placeholder of the fix's menu text.
        return CubaResourceBundle.message("cuba.fixes.createInject", element?.text)
    }

    /**
     * Returning true makes the platform call invoke inside a write action, so the generator can
     * edit PSI directly.
     */
    override fun startInWriteAction(): Boolean {
        return true
    }

    override fun invoke(project: Project, editor: Editor?, file: KtFile) {
        val resolveInjectableObjects = resolveInjectableObject(project)
        if (resolveInjectableObjects == null) {
            PopupUtil.showBalloonForActiveFrame(CubaResourceBundle.message("cuba.actions.injectNotFound"), MessageType.INFO)
            return
        }

        // The setting is read from the application-level key used by the inject chooser;
        // isTrueValue gives false when the key is unset.
        val createProtectedFields = PropertiesComponent.getInstance()
                .isTrueValue("InjectObjectChooser.createProtectedFields")
        InjectGenerator.getInstance(element).doGenerate(project, editor, element!!.containingClass().toJavaPsi(), listOf(resolveInjectableObjects), createProtectedFields, false)
    }

    override fun isAvailable(project: Project, editor: Editor?, file: KtFile): Boolean {
        val targetClass = element?.containingClass().toJavaPsi() ?: return false
        isProperClass(targetClass)
        return !targetClass.isInterface && isProperClass(targetClass)
    }

    private fun isProperClass(targetClass: PsiClass): Boolean {
        return CubaWindows.isScreenController(targetClass) || SpringUtils.isAnnotatedAsBean(targetClass)
    }

    /**
     * Returns null when the class cannot be converted, when the scanner reports an errorMessage,
     * or when no filtered object's variableName equals the referenced name. Otherwise the first
     * match in scan order wins, so a reference `dataManager` picks the object whose variableName
     * is "dataManager".
     */
    private fun resolveInjectableObject(project: Project): InjectableObject? {
        val targetClass = element?.containingClass().toJavaPsi() ?: return null
        val info = GenerateInjectsScanner.getInstance(project).getInitInfo(targetClass)
        if (info.errorMessage != null) {
            return null
        }
        val filteredObjects = info.getFilteredObjects(targetClass)
        filteredObjects.forEach {
            if (it.variableName == element?.getReferencedName())
                return it
        }
        return null
    }

}
