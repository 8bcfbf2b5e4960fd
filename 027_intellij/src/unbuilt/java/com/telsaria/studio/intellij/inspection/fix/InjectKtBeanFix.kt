/*
 * Quick fix on a Kotlin name reference that generates an injected member in the containing class.
 * isAvailable allows it only for a screen controller or Spring bean class that is not an
 * interface. invoke asks the inject scanner for the object whose variable name matches the
 * reference and shows an info balloon if none does. Otherwise it passes that single object to the
 * inject generator, with field visibility taken from a stored IDE property.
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

class InjectKtBeanFix(element: KtNameReferenceExpression)
    : CreateFromUsageFixBase<KtNameReferenceExpression>(element) {

    override fun getText() = CubaResourceBundle.message("cuba.fixes.createInject", element?.text)

    /**
     * The platform runs invoke inside a write action, so invoke opens none of its own before
     * generating.
     */
    override fun startInWriteAction() = true

    override fun invoke(project: Project, editor: Editor?, file: KtFile) {
        val injectableObject = resolveInjectableObject(project)
        if (injectableObject == null) {
            PopupUtil.showBalloonForActiveFrame(CubaResourceBundle.message("cuba.actions.injectNotFound"), MessageType.INFO)
            return
        }
        val propertiesComponent = PropertiesComponent.getInstance()
        // Read from the application-wide properties; when unset or not "true", generated fields
        // are not made protected.
        val createProtectedFields = propertiesComponent.isTrueValue("InjectObjectChooser.createProtectedFields")

        // The generator gets the Java view of the containing class and a list holding only the one
        // resolved object.
        InjectGenerator.getInstance(element)
                .doGenerate(project, editor, element!!.containingClass().toJavaPsi(), listOf(injectableObject),
                        createProtectedFields, false)
    }

    override fun isAvailable(project: Project, editor: Editor?, file: KtFile): Boolean {
        val pc = element?.containingClass().toJavaPsi()
        return if (pc != null){
            // Interfaces are excluded even when they are annotated as beans.
            pc.isProperClass() && !pc.isInterface
        } else false
    }

    private fun PsiClass.isProperClass() = CubaWindows.isScreenController(this) || SpringUtils.isAnnotatedAsBean(this)

    // Finds the injectable object whose variable name matches the referenced name
    private fun resolveInjectableObject(project: Project): InjectableObject? {
        val targetClass = element?.containingClass().toJavaPsi()
        if (targetClass != null) {
            val scanner = GenerateInjectsScanner.getInstance(project)
            val initInfo = scanner.getInitInfo(targetClass)
            // A scanner error makes the lookup yield null, so invoke reports "not found" instead
            // of generating.
            if (initInfo.errorMessage != null) return null
            val filteredObjects = initInfo.getFilteredObjects(targetClass)
            // Takes the first filtered object whose variableName equals the referenced name
            // exactly; a reference `dataManager` matches only an object with that variable name.
            return filteredObjects.find { it.variableName == element?.referencedName }
        } else return null
    }
}
