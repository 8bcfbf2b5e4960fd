/*
 * A Kotlin quick fix on an unresolved name that creates an entity named after the reference and
 * imports it into the current file. The creation dialog runs with no write lock held. Creating the
 * entity and adding the import then run together in one named write command. The import comes from
 * resolving the first declaration of the generated file. If the result is not a Kotlin file, or
 * that declaration is not a class, no import is added.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.action.creation.entity.EntityCreationDialog
import com.telsaria.studio.intellij.action.creation.entity.EntityCreator
import com.intellij.codeInsight.FileModificationService
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.ThrowableRunnable
import org.jetbrains.kotlin.idea.caches.resolve.ResolutionUtils
import org.jetbrains.kotlin.idea.quickfix.createFromUsage.CreateFromUsageFixBase
import org.jetbrains.kotlin.idea.util.ImportInsertHelper
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode

internal class CreateKtEntityFix(element: KtNameReferenceExpression) : CreateFromUsageFixBase<KtNameReferenceExpression>(element) {
    /**
     * Falls back to a fixed label when the referenced element no longer exists.
     */
    override fun getText() = element?.text?.let {
        CubaResourceBundle.message("cuba.fixes.createEntity", it)
    } ?: "Create Entity"

    /**
     * False because a modal dialog must open first; the writes are wrapped explicitly further
     * down.
     */
    override fun startInWriteAction(): Boolean = false

    override fun invoke(project: Project, editor: Editor?, file: KtFile) {
        element?.let {
            // Commits pending document edits so the PSI matches the editor before the writability
            // check and before the reference text is read.
            PsiDocumentManager.getInstance(project).commitAllDocuments()

            // Ends the fix when the element's file cannot be prepared for writing.
            if (!FileModificationService.getInstance().preparePsiElementForWrite(it)) return

            val dialog = EntityCreationDialog(project, file.containingDirectory, it.text)
            val result = dialog.showAndGetResult()

            // A null result from the dialog ends the fix with nothing written.
            if (result != null) {
                WriteCommandAction.writeCommandAction(project)
                        .withName("Create ${result.name!!}")
                        .run(ThrowableRunnable<RuntimeException> {
                            // The creator receives null as its first argument. Any null step from
                            // here on skips the import, not the creation.
                            val generationInfo = EntityCreator.getInstance(project)
                                    .create(null, result, dialog.generationLanguage)

                            val entity = generationInfo?.entity
                            val entityFile = (entity as? KtFile)
                            val kc = entityFile?.declarations?.get(0) as? KtClass
                            // PARTIAL body resolution is enough to get the class descriptor that
                            // the import needs.
                            val descriptor = kc?.let { ResolutionUtils.unsafeResolveToDescriptor(it, BodyResolveMode.PARTIAL) }
                            descriptor?.let { ImportInsertHelper.getInstance(project).importDescriptor(file, it) }
                         })
            }
        }
    }

    /**
     * Offered only when the project is parsed, the base checks pass, MetadataUtil reports an
     * entity in the file, and the GLOBAL module has a main module.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: KtFile): Boolean {
        return StudioProject.isCubaProjectParsed(project)
                && super.isAvailable(project, editor, file)
                && MetadataUtil.isContainEntity(file)
                && CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL) != null
    }
}
