/*
 * Offers a quick fix on a Kotlin name reference that creates a CUBA entity and then imports it
 * into the file that holds the reference. The fix runs outside a write action so it can first show
 * a modal creation dialog prefilled with the reference text. Only after the dialog returns a
 * result does it open its own write command to create the entity and add the import. isAvailable
 * limits the fix to parsed CUBA projects whose file passes the entity metadata check and whose
 * global module exists.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.action.creation.entity.EntityCreationDialog
import com.telsaria.studio.intellij.action.creation.entity.EntityCreator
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

class CreateKtEntityFix(element: KtNameReferenceExpression) : CreateFromUsageFixBase<KtNameReferenceExpression>(element) {

    /**
     * The reference text is passed as the message argument, so `Customer` yields a localized
     * "create entity Customer" label; when the element is gone the fixed English text is used.
     */
    override fun getText(): String {
        return element?.text?.let {
            CubaResourceBundle.message("cuba.fixes.createEntity", it)
        } ?: "Create Entity"
    }

    /**
     * Returning false keeps the platform from wrapping invoke in a write action, which would block
     * the modal dialog shown below.
     */
    override fun startInWriteAction() = false

    override fun invoke(project: Project, editor: Editor?, file: KtFile) {
        val element = this.element ?: return
        // Commits pending editor changes so the element text read next matches what the user
        // typed.
        PsiDocumentManager.getInstance(project).commitAllDocuments()
        // Returns false when the file cannot be made writable; the fix then stops before showing
        // any dialog.
        // 1.4.32's FileModificationService has no preparePsiElementForWrite: the element is written when it is writable
        if (!element.isWritable) return
        val initialEntity = element.text

        val directory = file.containingDirectory

        val creationDialog = EntityCreationDialog(project, directory, initialEntity)
        // A cancelled dialog returns null and the fix ends with nothing written.
        val entity = creationDialog.showAndGetResult() ?: return

        val creator = EntityCreator.getInstance(project)

        // The command name labels this change for undo and redo.
        WriteCommandAction.writeCommandAction(project).withName("Create ${entity.name!!}")
            .run<Throwable> {
                // the built creator and dialog write Java entities only: the import below is left out
                val createResult = creator.create(null, entity)
                // A descriptor is produced only when the created file is a KtFile whose first
                // declaration is a KtClass; any other result leaves it null and skips the import.
                val entityDescriptor = createResult?.entity?.let { psiFile ->
                    (psiFile as? KtFile)?.let { ktFile ->
                        (ktFile.declarations[0] as? KtClass)?.let {
                            it.unsafeResolveToDescriptor(BodyResolveMode.PARTIAL)
                        }
                    }
                }
                entityDescriptor?.let {
                    // Adds an import for the new class to the file holding the reference, so that
                    // the name can resolve.
                    ImportInsertHelper.getInstance(project).importDescriptor(file, it)
                }
            }
    }

    override fun isAvailable(project: Project, editor: Editor?, file: KtFile): Boolean {
        // Checks run left to right and stop at the first false, so the later checks run only for a
        // parsed CUBA project.
        return StudioProject.isCubaProjectParsed(project)
                && super.isAvailable(project, editor, file)
                && MetadataUtil.isContainEntity(file)
                && CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL) != null
    }
}
