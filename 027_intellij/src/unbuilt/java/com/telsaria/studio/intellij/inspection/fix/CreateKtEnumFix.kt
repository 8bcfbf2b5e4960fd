/*
 * A Kotlin quick fix that turns an unresolved name into a new enumeration and imports it where the
 * name was used. The enumeration dialog opens outside any write action, prefilled with the
 * reference text and the current directory. When the dialog returns a result, EnumCreator builds
 * the file and the import is added, both inside one write command named after the enum. The import
 * is added only when the created file is Kotlin and its first declaration is a class.
 */
package com.telsaria.studio.intellij.inspection.fix

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.action.creation.enumeration.EnumCreator
import com.telsaria.studio.intellij.action.creation.enumeration.EnumerationCreationDialog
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

internal class CreateKtEnumFix(element: KtNameReferenceExpression) : CreateFromUsageFixBase<KtNameReferenceExpression>(element) {
    /**
     * Without a live element, the fixed label is shown in place of the formatted message.
     */
    override fun getText() = element?.text?.let {
        CubaResourceBundle.message("cuba.fixes.createEnum", it)
    } ?: "Create Enum"

    /**
     * Returns false so the dialog is not shown while holding the write lock.
     */
    override fun startInWriteAction(): Boolean = false

    override fun invoke(project: Project, editor: Editor?, file: KtFile) {
        element?.let {
            // Pending document edits are committed first, so the reference text and the PSI agree.
            PsiDocumentManager.getInstance(project).commitAllDocuments()

            // No dialog opens if the element cannot be made writable.
            if (!FileModificationService.getInstance().preparePsiElementForWrite(it)) return

            val info = EnumerationCreationDialog(project, it.text, file.containingDirectory).showAndGetResult()

            // Only a non-null dialog result leads to any write.
            if (info != null) {
                WriteCommandAction.writeCommandAction(project)
                        .withName("Create ${info.name!!}")
                        .run(ThrowableRunnable<RuntimeException> {
                            // A creation result that is not a KtFile, or whose first declaration
                            // is not a class, leaves the enum created but not imported.
                            val createFile = EnumCreator.getInstance(project).create(info)
                            val enumFile = (createFile as? KtFile)
                            val kc = enumFile?.declarations?.get(0) as? KtClass
                            val descriptor = kc?.let { ResolutionUtils.unsafeResolveToDescriptor(it, BodyResolveMode.PARTIAL) }
                            // The import is inserted only once the class has resolved to a
                            // descriptor.
                            if (descriptor != null) {
                                ImportInsertHelper.getInstance(project).importDescriptor(file, descriptor)
                            }
                        })
            }
        }
    }

    /**
     * Uses the same four conditions as the entity fix: a parsed project, the base checks, an
     * entity in the file, and a main GLOBAL module.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: KtFile): Boolean {
        return StudioProject.isCubaProjectParsed(project)
                && super.isAvailable(project, editor, file)
                && MetadataUtil.isContainEntity(file)
                && CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL) != null
    }
}
