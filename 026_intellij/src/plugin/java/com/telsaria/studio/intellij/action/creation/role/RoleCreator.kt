/*
 * Creates a role class from a file template inside one undoable write command, then writes the
 * role model into the new class and makes sure its package carries the NonNullApi annotation.
 * createRole only wraps doCreateRole. doCreateRole derives package and class names from the
 * model's fqn and finds or creates the package directory in the core module. It then renders the
 * template, commits the model through the class found in the result, and finally edits or creates
 * package-info.java.
 */
package com.telsaria.studio.intellij.action.creation.role

import com.telsaria.studio.backend.role.Role
import com.telsaria.studio.backend.role.RoleModel
import com.telsaria.studio.backend.role.RoleWriter
import com.telsaria.studio.backend.util.NamingUtil
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.DirectoryUtil
import com.telsaria.studio.backend.di.ServiceProvider
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiJavaFile

class RoleCreator(private val project: Project) {

    fun createRole(info: RoleCreationInfo): PsiElement? {
        // The write command has global undo, so the new file and the package-info change are
        // undone together; a RuntimeException passes out to the caller.
        return WriteCommandAction.writeCommandAction(project)
                .withName("Create Role")
                .withGlobalUndo()
                .compute<PsiElement?, RuntimeException> {
                    doCreateRole(info)
                }
    }

    private fun doCreateRole(info: RoleCreationInfo): PsiElement? {
        val roleModel = info.roleModel

        val packageName = NamingUtil.getPackageName(roleModel.fqn)
        val className = NamingUtil.getShortClassName(roleModel.fqn)

        // Returns null before any file is created when no package directory can be found or made.
        val packageDirectory = DirectoryUtil.findOrCreatePackageDirectory(project, CubaModule.CORE, packageName)
                ?: return null

        val fileTemplateManager = FileTemplateManager.getInstance(project)
        // NAME, PACKAGE_NAME and ROLE_NAME are filled into the template on top of the manager's
        // default properties.
        val properties = fileTemplateManager.defaultProperties
        properties.setProperty("NAME", className)
        properties.setProperty("PACKAGE_NAME", packageName)
        properties.setProperty("ROLE_NAME", roleModel.name)

        val template = fileTemplateManager.getJ2eeTemplate(info.selectTemplate("Role.java", "KtRole.kt"))
        val result = FileTemplateUtil.createFromTemplate(template, className, properties, packageDirectory)

        commitModel(result, roleModel)

        var packageInfoFile = packageDirectory.findFile(packageInfoJava)

        if (packageInfoFile is PsiJavaFile) {

            val packageStatement = packageInfoFile.packageStatement
            if (packageStatement != null) {
                val modifierList = packageStatement.annotationList
                // The annotation is added only when the package statement lacks it; a null
                // annotation list also counts as lacking it, because null != true.
                if (modifierList?.hasAnnotation(nonNullApi) != true) {
                    val stub = PsiElementFactory.getInstance(project).createAnnotationFromText("@${nonNullApi}", packageInfoFile)
                    packageInfoFile.addBefore(stub, packageStatement)
                }
            }
        }
        else {
            // With no Java package-info present, a new one holding the annotation, package
            // statement and import is built from text and added to the directory.
            val file = PsiFileFactory.getInstance(project).createFileFromText(packageInfoJava, JavaLanguage.INSTANCE,
                    """
                @NonNullApi
                package ${packageName};

                import $nonNullApi;
            """.trimIndent())
            packageDirectory.add(file)
        }

        return result
    }

    private fun commitModel(psiElement: PsiElement, model: RoleModel) {
        getClass(psiElement)?.run {
            RoleWriter.getInstance(this)?.commitRoleToPsi(model as Role, this)
        }
    }

    private fun getClass(psiElement: PsiElement): PsiClass? {
        // Takes the element itself if it is a class, otherwise the first class of a class-owning
        // file; returns null for other elements or a file with no classes.
        return (psiElement as? PsiClass) ?: (psiElement as? PsiClassOwner)?.classes?.firstOrNull()
    }

    companion object : ServiceProvider<RoleCreator>(RoleCreator::class) {
        private val nonNullApi = "org.springframework.lang.NonNullApi"
        private val packageInfoJava = "package-info.java"
    }
}
