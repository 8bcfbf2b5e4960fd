/*
 * Offers a quick fix on a Kotlin name reference that creates a CUBA enumeration and imports it
 * where it was referenced. invoke commits documents and takes the reference text as the initial
 * enum name. It then shows the enumeration dialog outside any write action, because
 * startInWriteAction returns false. Only a confirmed dialog leads to a write command that creates
 * the enum and imports its class. Availability uses the same four project, base-class, metadata
 * and module checks as the entity fix.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.action.creation.enumeration.EnumCreator
import com.telsaria.studio.intellij.action.creation.enumeration.EnumerationCreationDialog
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import org.jetbrains.kotlin.idea.caches.resolve.unsafeResolveToDescriptor
import org.jetbrains.kotlin.idea.quickfix.createFromUsage.CreateFromUsageFixBase
import org.jetbrains.kotlin.idea.util.ImportInsertHelper
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode

class CreateKtEnumFix(element: KtNameReferenceExpression) : CreateFromUsageFixBase<KtNameReferenceExpression>(element) {

    /**
     * The referenced text fills the localized label; without a live element the plain "Create
     * Enum" text is shown.
     */
    override fun getText(): String {
        return element?.text?.let {
            CubaResourceBundle.message("cuba.fixes.createEnum", it)
        } ?: "Create Enum"
    }

    override fun startInWriteAction() = false

    override fun invoke(project: Project, editor: Editor?, file: KtFile) {
        val element = this.element ?: return
        PsiDocumentManager.getInstance(project).commitAllDocuments()
        // Stops here when the file cannot be made writable.
        // 1.4.32's FileModificationService has no preparePsiElementForWrite: the element is written when it is writable
        if (!element.isWritable) return
        // For a reference such as `Status`, the dialog opens with "Status" as the proposed enum
        // name.
        val initialName = element.text

        val directory = file.containingDirectory

        val creationDialog = EnumerationCreationDialog(project, initialName, directory)
        // Null means the user cancelled, so no write command is started.
        val enumerationInfo = creationDialog.showAndGetResult() ?: return

        WriteCommandAction.writeCommandAction(project).withName("Create ${enumerationInfo.name!!}")
            .run<Throwable> {
                // The creator is fetched and run inside the write command, because creating the
                // enum changes PSI.
                val creator = EnumCreator.getInstance(project)
                val enumValues = creator.create(enumerationInfo)
                // The create result is used only when it is a KtFile whose first declaration is a
                // KtClass; otherwise no import is added.
                val enumDescriptor = (enumValues as? KtFile)?.let { ktFile ->
                    (ktFile.declarations[0] as? KtClass)?.let {
                        // PARTIAL resolution of the class declaration is enough to obtain a
                        // descriptor for the import.
                        it.unsafeResolveToDescriptor(BodyResolveMode.PARTIAL)
                    }
                }
                enumDescriptor?.let {
                    ImportInsertHelper.getInstance(project).importDescriptor(file, it)
                }
            }
    }

    override fun isAvailable(project: Project, editor: Editor?, file: KtFile): Boolean {
        // All four conditions must hold; evaluation stops at the first false one.
        return StudioProject.isCubaProjectParsed(project)
                && super.isAvailable(project, editor, file)
                && MetadataUtil.isContainEntity(file)
                && CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL) != null
    }
}
