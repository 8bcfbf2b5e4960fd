/*
 * Generates Java controller code that attaches a renderer to a data-grid column. The tag-based
 * entry reads the column id, finds the grid element two levels up, reads its id and delegates to
 * the id-based entry. That entry finds the screen's XML descriptor and makes sure an injected grid
 * field and a subscribed InitEvent handler exist. It then starts a live template at the handler's
 * closing brace, which creates the renderer, gives it a click listener and sets it on the column.
 * If any of these pieces is missing, the call returns quietly and adds no code.
 */
package com.telsaria.studio.intellij.generator.ui

import com.telsaria.studio.backend.model.renderer.RendererModel
import com.telsaria.studio.intellij.action.inject.DescriptorComponentInjectHelper
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiMethod
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import org.jetbrains.plugins.groovy.intentions.style.inference.resolve

class JavaDataGridRendererInitializer : DataGridRendererInitializer {
    override fun initRenderer(tag: XmlTag, aClass: PsiClass, editor: Editor, rendererModel: RendererModel) {
        // The column tag must sit in an intermediate element whose parent is the grid; a missing
        // ancestor or id ends the call early.
        val tagParent = tag.parentTag?.parentTag ?: return
        val columnId = tag.getAttributeValue("id") ?: return
        val dataGridId = tagParent.getAttributeValue("id") ?: return


        initRenderer(dataGridId, columnId, aClass, editor, rendererModel)
    }

    override fun initRenderer(dataGridId: String,
                              columnId: String,
                              aClass: PsiClass,
                              editor: Editor,
                              rendererModel: RendererModel) {
        val rendererName = getRendererName(dataGridId, columnId)
        val descriptor = WindowDescriptorService.getInstance(aClass.project)
                .findDescriptor(aClass)
                ?: return

        // The grid field's first type argument becomes the renderer's type parameter in the
        // generated declaration.
        val gridClassName = injectDataGridIfNotExist(aClass, descriptor, dataGridId) ?: return
        val initMethod = findOrCreateInitMethod(aClass, editor) ?: return

        // '$' becomes '.' so a nested class's binary name is written in Java source form.
        val rendererFqn = rendererModel.renderer.getFqn().replace('$', '.')
        val template =
                TemplateManager.getInstance(aClass.project).createTemplate("", "").apply {
                    // Example: grid ordersGrid with column status declares
                    // ordersGridStatusRenderer, then calls
                    // ordersGrid.getColumn("status").setRenderer(ordersGridStatusRenderer).
                    addTextSegment("""
            $rendererFqn<$gridClassName> $rendererName = $dataGridId.createRenderer($rendererFqn.class);
            $rendererName.setRendererClickListener(clickableTextRendererClickEvent -> {});
            $dataGridId.getColumn("$columnId").setRenderer($rendererName);
        """.trimIndent())

                    isToIndent = true
                    // Shortening long names lets the template use fully qualified names while the
                    // inserted code gets short names and imports.
                    isToShortenLongNames = true
                    isToReformat = true
                }

        // Moving the caret to the right brace places the template after the handler's last
        // statement; a method with no body gets nothing.
        initMethod.body?.rBrace?.textOffset?.let {
            editor.caretModel.moveToOffset(it)

            TemplateManager.getInstance(aClass.project).startTemplate(editor, template,
                    object : TemplateEditingAdapter() {
                        // Reformatting the whole handler just before the template finishes tidies
                        // the surrounding code along with the new lines.
                        override fun beforeTemplateFinished(state: TemplateState, template: Template?) {
                            CodeStyleManager.getInstance(aClass.project).reformat(initMethod)
                        }
                    })
        }
    }

    private fun injectDataGridIfNotExist(psiClass: PsiClass, xmlFile: XmlFile, dataGridId: String): String? {
        // An existing field counts only if it has the grid's id as its name and carries
        // javax.inject.Inject.
        var field = psiClass.fields.firstOrNull {
            it.name == dataGridId
                    && it.annotations.any { annotation -> annotation.qualifiedName == "javax.inject.Inject" }
        }

        if (field == null) {
            // The lookup after injection drops the annotation check, so any field with that name
            // is accepted.
            DescriptorComponentInjectHelper.inject(xmlFile, dataGridId)
            field = psiClass.fields.firstOrNull { it.name == dataGridId }
        }

        // Example: a field typed Grid<Order> yields Order's qualified name; a raw type or one with
        // no type arguments yields null, and renderer generation stops.
        return (field?.type as? PsiClassType)
                ?.parameters
                ?.firstOrNull()
                ?.resolve()?.qualifiedName
    }

    private fun findOrCreateInitMethod(psiClass: PsiClass, editor: Editor): PsiMethod? {
        var initMethod = findInitMethod(psiClass)

        // generateInitMethod returns nothing, so the class is searched again. If no matching
        // method appears, the result stays null.
        if (initMethod == null) {
            generateInitMethod(psiClass, editor)
            initMethod = findInitMethod(psiClass)
        }

        return initMethod
    }

    private fun findInitMethod(psiClass: PsiClass): PsiMethod? {
        return psiClass.methods.firstOrNull {
            // A match needs exactly one parameter of type Screen.InitEvent and a Subscribe
            // annotation; the first such method wins.
            it.parameterList.parametersCount == 1 &&
                    it.parameterList.parameters[0].type.resolve()
                            ?.qualifiedName == "com.telsaria.cuba.gui.screen.Screen.InitEvent" &&
                    it.annotations.any { annotation ->
                        annotation.hasQualifiedName("com.telsaria.cuba.gui.screen.Subscribe")
                    }
        }
    }
}
