/*
 * Processes install points found on an XML tag. It acts only on a column-generator point whose tag
 * sits two levels below a dataGrid element: it asks the user for a renderer type, then rewrites
 * the tag and the controller. All edits run inside one write command, so they form a single
 * undoable step. That step removes the old renderer sub-tag, may add a declarative one, sets the
 * install point's return type and, for non-declarative renderers, generates controller code.
 * Instances come from the project's service manager.
 */
package com.telsaria.studio.intellij.generator.ui

import com.telsaria.studio.intellij.ui.codegeneration.installdelegate.RendererTypeDialog
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.xml.XmlTag

class InstallPointPreprocessor(private val project: Project) {
    fun process(tag: XmlTag, installPoints: List<InstallPoint>, aClass: PsiClass, editor: Editor) {
        installPoints.forEach { installPoint ->
            when {
                // The when has no other branch, so any other install point passes through
                // unchanged.
                installPoint.subject == InstallPointsScanner.COLUMN_GENERATOR && tag.parentTag?.parentTag?.name == "dataGrid" ->
                    processDataGridColumnGenerator(tag, installPoint, aClass, editor)
            }
        }
    }

    private fun processDataGridColumnGenerator(tag: XmlTag, installPoint: InstallPoint, aClass: PsiClass, editor: Editor) {
        // Only the first child whose name ends in "Renderer" is replaced; if there is none,
        // nothing is deleted.
        var tagToDelete = tag.subTags.firstOrNull { it.name.orEmpty().endsWith("Renderer") }
        val dialog = RendererTypeDialog(project)

        // Cancelling the dialog, or confirming with no type chosen, leaves both the tag and the
        // controller untouched.
        if (dialog.showAndGet() && dialog.generatedType != null) {
            WriteCommandAction.writeCommandAction(project).run<Throwable> {
                tagToDelete?.delete()
                tagToDelete = null

                val rendererModel = dialog.rendererModel
                with(rendererModel) {
                    if (declarative) {
                        // A declarative renderer becomes a child tag named after renderer.name
                        // with a lowercase first letter, so ClickableTextRenderer gives
                        // clickableTextRenderer. Every model attribute is copied onto that tag.
                        tagToDelete = tag.createChildTag(renderer.name.decapitalize(), "", null, false).run {
                            val child = tag.addSubTag(this, false)

                            rendererModel.attributes.forEach { (name, value) ->
                                child.setAttribute(name, value)
                            }

                            child
                        }
                    }
                }

                // Nested class names use '$'. Replacing it gives the dotted form the type lookup
                // expects, so Outer$Inner becomes Outer.Inner.
                val fqn = dialog.generatedType!!.fqn.replace('$', '.')
                tag.project.run {
                    PsiType.getTypeByName(fqn, tag.project, GlobalSearchScope.allScope(project)).let {
                        installPoint.setCustomReturnType(it)
                    }
                }

                // A non-declarative renderer gets no XML child; it is wired in controller code
                // instead.
                if (!rendererModel.declarative) {
                    DataGridRendererInitializer.getInstance(aClass)
                            ?.initRenderer(tag, aClass, editor, rendererModel)
                }
            }
        }
    }

    private fun getShortRendererClassName(className: String?) =
            className?.split("\\$")?.toTypedArray()?.run {
                get(size - 1)
            }


    companion object {
        /**
         * A null project makes the !! throw NullPointerException before the service lookup.
         */
        @JvmStatic
        fun getInstance(project: Project?): InstallPointPreprocessor = ServiceManager.getService(project!!, InstallPointPreprocessor::class.java)
    }
}
