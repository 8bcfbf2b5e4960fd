/*
 * Lets the user choose a generated type and renderer for dataGrid column generators, then writes
 * those choices back into the XML tag. process acts only on COLUMN_GENERATOR install points whose
 * tag's grandparent is a dataGrid tag. A dialog opens with the current generatedType and the short
 * name of the current renderer type. If the user confirms and both values are set, one write
 * command updates the attributes, adds a renderer subtag when there is none, and sets the install
 * point's customReturnType. getInstance fetches the instance as a project service.
 */
package com.telsaria.studio.intellij.generator.ui

import com.telsaria.studio.intellij.ui.codegeneration.installdelegate.RendererTypeDialog
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiType
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.xml.XmlTag

class InstallPointPreprocessor(val project: Project) {

  fun process(tag: XmlTag, installPoints: List<InstallPoint>) {
    for (installPoint in installPoints) {
      if (installPoint.subject == InstallPointsScanner.COLUMN_GENERATOR) {
        val parentOfParentTag = tag.parentTag?.parentTag
        if (parentOfParentTag != null && parentOfParentTag.name == "dataGrid") {
          processDataGridColumnGenerator(tag, installPoint)
        }
      }
    }
  }

  private fun processDataGridColumnGenerator(tag: XmlTag, installPoint: InstallPoint) {
    val generatedType = tag.getAttributeValue(GENERATED_TYPE)
    val renderer = tag.subTags.asSequence()
      .firstOrNull { it.name == RENDERER }
    // Only the part after the last "$" is shown, e.g. "a.b.Outer$Inner" becomes "Inner". With no
    // renderer subtag this is null.
    val type = getShortRendererClassName(renderer?.getAttributeValue(RENDERER_TYPE))
    val dialog = RendererTypeDialog(project, generatedType, type)
    if (dialog.showAndGet() && dialog.generatedType != null && dialog.renderer != null) {
      // PSI changes must run inside a write command action so that they happen under a write lock
      // and form one undoable step.
      WriteCommandAction.writeCommandAction(project).run<RuntimeException> {
        tag.setAttribute(GENERATED_TYPE, dialog.generatedType!!.fqn)
        // An existing renderer tag is reused. Otherwise an empty renderer child is created and
        // added to the tag.
        val rendererTag: XmlTag = renderer ?: tag.addSubTag(tag.createChildTag(RENDERER, "", null, false), false)!!
        rendererTag.setAttribute(RENDERER_TYPE, dialog.renderer!!.fqn)
        // "$" is replaced with "." so a nested class such as "a.B$C" is resolved as "a.B.C",
        // searched across all scopes of the project.
        installPoint.customReturnType = PsiType.getTypeByName(
          dialog.generatedType!!.fqn.replace("$", "."),
          tag.project,
          GlobalSearchScope.allScope(project)
        )
      }
    }
  }

  private fun getShortRendererClassName(className: String?): String? =
    className?.split("$")?.let { if (it.isNotEmpty()) it[it.size - 1] else null }

  companion object {
    const val RENDERER = "renderer"
    const val GENERATED_TYPE = "generatedType"
    const val RENDERER_TYPE = "type"

    @JvmStatic
    fun getInstance(project: Project?): InstallPointPreprocessor {
      // The project must not be null, because the !! throws NullPointerException before the
      // service lookup.
      return ServiceManager.getService(project!!, InstallPointPreprocessor::class.java)
    }
  }
}
