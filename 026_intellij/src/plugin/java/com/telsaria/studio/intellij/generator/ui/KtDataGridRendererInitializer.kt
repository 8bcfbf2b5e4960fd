/*
 * Generates Kotlin code in a screen controller that attaches a renderer to one column of a data
 * grid. The XmlTag entry point reads the grid and column ids from the descriptor XML and hands
 * them to the id-based entry point. That entry point makes sure an injected grid property exists,
 * then builds three PSI elements: a renderer property, an empty click listener call and a
 * setRenderer call. It appends them to the end of the screen's init event handler, creating the
 * handler first if there is none.
 */
package com.telsaria.studio.intellij.generator.ui

import com.telsaria.studio.backend.kotlin.getFqn
import com.telsaria.studio.backend.model.renderer.RendererModel
import com.telsaria.studio.intellij.action.inject.DescriptorComponentInjectHelper
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiClass
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import org.jetbrains.kotlin.idea.core.ShortenReferences
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.nj2k.postProcessing.type
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.types.KotlinType

class KtDataGridRendererInitializer : DataGridRendererInitializer {
    override fun initRenderer(tag: XmlTag, aClass: PsiClass, editor: Editor, rendererModel: RendererModel) {
        // The tag's grandparent supplies the data grid id and the tag's own id is the column id; a
        // missing grandparent or id ends the call quietly.
        val columnTag = tag.parentTag?.parentTag ?: return
        val columnId = tag.getAttributeValue("id") ?: return
        val dataGridId = columnTag.getAttributeValue("id") ?: return

        initRenderer(dataGridId, columnId, aClass, editor, rendererModel)
    }

    override fun initRenderer(dataGridId: String, columnId: String, aClass: PsiClass, editor: Editor, rendererModel: RendererModel) {
        // The class must be backed by Kotlin source, otherwise this cast throws.
        val ktClass = aClass.navigationElement as KtClass

        val rendererName = getRendererName(dataGridId, columnId)
        val descriptor = WindowDescriptorService.getInstance(ktClass.project).findDescriptor(aClass) ?: return
        // Nothing is generated when the screen has no descriptor or the grid property's type can't
        // be resolved.
        val dataGridType = injectDataGridIfNotExist(ktClass, descriptor, dataGridId) ?: return


        val typeRenderer = IdeDescriptorRenderers.SOURCE_CODE_TYPES_WITH_SHORT_NAMES

        val project = aClass.project
        val factory = KtPsiFactory(project, false)

        // Nested class names use '$', so Outer$Inner becomes Outer.Inner to be valid in Kotlin
        // source.
        val rendererTypeName = rendererModel.renderer.getFqn().replace('$', '.')

        // Fails when the class has no property for the data grid
        ktClass.getProperties().first { it.name == dataGridId }.type()

        val rendererDeclaration = factory.createDeclaration<KtDeclaration>("""
            val $rendererName: $rendererTypeName<*> = $dataGridId.createRenderer($rendererTypeName::class.java)
        """.trimIndent())
        val clickListener = factory.createExpression("""
            $rendererName.setRendererClickListener{}
        """.trimIndent())
        val setRenderer = factory.createExpression("""
                $dataGridId.getColumn("$columnId")?.setRenderer($rendererName)
            """.trimIndent())

        // If no handler can be found even after generating one, nothing is inserted.
        val initMethod = findOrCreateInitMethod(aClass, editor) ?: return
        insertMembersBefore(listOf(rendererDeclaration, clickListener, setRenderer), factory, initMethod)
    }

    private fun findOrCreateInitMethod(aClass: PsiClass, editor: Editor): KtNamedFunction? {
        // Generation does not return the new function, so it is looked up again.
        return findInitMethod(aClass) ?: run {
            generateInitMethod(aClass, editor)
            findInitMethod(aClass)
        }
    }

    private fun findInitMethod(aClass: PsiClass): KtNamedFunction? {
        val ktClass = aClass.navigationElement as KtClass
        // A handler qualifies only with exactly one InitEvent parameter and a Subscribe
        // annotation; the first match wins.
        return ktClass.declarations.filterIsInstance<KtNamedFunction>().firstOrNull { function ->
            function.valueParameters.size == 1 &&
                    function.valueParameters[0].type()?.getFqn() == "com.telsaria.cuba.gui.screen.Screen.InitEvent" &&
                    function.annotationEntries.any { it.getFqn() == "com.telsaria.cuba.gui.screen.Subscribe" }
        }
    }

    private fun insertMembersBefore(members: List<KtElement>, ktPsiFactory: KtPsiFactory, parentMethod: KtNamedFunction) {
        val body = parentMethod.bodyExpression ?: return

        // The last child of the block is its closing brace, so members go in list order at the end
        // of the method.
        val rBrace = body.lastChild ?: return

        for (member in members) {
            val addBefore = body.addBefore(member, rBrace)

            // Without a newline after each element, the generated statements would share one line.
            body.addAfter(ktPsiFactory.createNewLine(), addBefore)
            // Fully qualified renderer names are turned into imports plus short names.
            ShortenReferences.DEFAULT.process(addBefore as KtElement)

        }
    }

    private fun injectDataGridIfNotExist(ktClass: KtClass,
                                         descriptor: XmlFile,
                                         dataGridId: String): KotlinType? {

        // An existing property counts only if it has the grid id and an Inject annotation.
        var property: KtProperty? = ktClass.getProperties().find { property ->
            property.name == dataGridId &&
                    property.annotationEntries.any { it.getFqn() == "javax.inject.Inject" }
        }

        if (property == null) {
            DescriptorComponentInjectHelper.inject(descriptor, dataGridId)
            // After injection the property is looked up by name alone.
            property = ktClass.getProperties().find { it.name == dataGridId }
        }

        // Yields the first type argument, e.g. DataGrid<Order> gives Order, or null when no
        // property or type is found.
        return property?.type()?.arguments?.get(0)?.type
    }
}
