/*
 * Checks each injected field of a screen controller against the screen's XML descriptor. The base
 * class calls inspectField for each field, passing the descriptor file. The field's id is looked
 * up among component, action, data container, data loader and datasource elements. A required
 * field with no matching element is reported. A matched action needs a field type that inherits
 * Action. Any other non-datasource element needs a field type assignable from the element's
 * resolved type. Wrong-type problems are anchored on the field's type element and may offer a
 * change-type quick fix.
 */
package com.telsaria.studio.intellij.inspection

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.XmlHelper
import com.telsaria.studio.intellij.CubaResourceBundle.messageWithCubaPrefix
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary
import com.telsaria.studio.intellij.generator.ui.ComponentTypeResolver
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.inspection.fix.changetype.ChangeTypeFixFactory
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.util.ControllerUtil
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiType
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.PsiUtil
import com.intellij.psi.xml.XmlDocument
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import org.jetbrains.uast.UField

class ScreenControllerInjectsInspection: InjectedComponentInspectionBase() {

    /**
     * The order is significant, because the first type whose search finds an element decides which
     * tag is used when one id matches several kinds.
     */
    private val typesToCheck = listOf(InjectableObject.Type.COMPONENT, InjectableObject.Type.ACTION,
            InjectableObject.Type.DATA_CONTAINER, InjectableObject.Type.DATA_LOADER, InjectableObject.Type.DATASOURCE)

    override fun inspectField(project: Project, descriptor: XmlFile, uField: UField,
                              manager: InspectionManager, components: List<InjectableObject>): ProblemDescriptor? {
        // Only fields backed by a Java PSI field are checked, since isInjectedFieldRequired below
        // needs a PsiField.
        val field = uField.javaPsi as? PsiField ?: return null

        val anchor = uField.uastAnchor ?: return null
        val element = anchor.sourcePsi ?: return null
        val injectionId = ControllerUtil.getComponentId(uField) ?: return null
        val injectableType = ControllerUtil.getInjectableType(uField)

        // The sequence is lazy, so later kinds are searched only while earlier ones found nothing.
        val xmlTag = typesToCheck.asSequence().mapNotNull {
            descriptorElementSearch.findReferencedElement(injectionId, it, descriptor)
        }.firstOrNull()

        if (xmlTag == null) {
            // A missing element is reported only when the field's injectable type is one of the
            // checked kinds and the field is marked required, so an optional injection with no
            // element passes silently.
            return if (!typesToCheck.contains(injectableType) || !ControllerUtil.isInjectedFieldRequired(field)) {
                null
            } else {
                manager.createProblemDescriptor(element,
                        messageWithCubaPrefix("cuba.inspections.screenControllerInjects.componentNotFound"),
                        false,
                        LocalQuickFix.EMPTY_ARRAY,
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
            }
        } else if ("action" == xmlTag.name) {
            // Action tags are recognised by tag name alone, before the datasource test below.
            return checkAction(uField, manager)
        } else if (!CubaWindows.isDatasourceTag(xmlTag)) {
            // Datasource tags fall through to null, so their field types are never checked.
            return checkComponent(uField, manager, uField.type, xmlTag)
        }
        return null
    }

    private fun checkAction(psiField: UField, manager: InspectionManager): ProblemDescriptor? {
        // A field type that is not a resolvable class type, such as a primitive, skips the check.
        val pc = PsiUtil.resolveClassInClassTypeOnly(psiField.type) ?: return null
        val project = pc.project

        return if (!MetadataUtil.isDeepInheritor(pc, "com.telsaria.cuba.gui.components.Action", false)) {
            // The expected type is Action itself, so both the message and the quick fix suggest
            // it.
            val actionType = PsiType.getTypeByName("com.telsaria.cuba.gui.components.Action", project,
                    GlobalSearchScope.allScope(project))
            raiseWrongInjectClass(psiField, actionType, manager)
        } else {
            null
        }
    }

    private fun checkComponent(uField: UField, manager: InspectionManager, fieldType: PsiType, tag: XmlTag): ProblemDescriptor? {
        // Check field in "lazy" tab
        val lazyTab = XmlHelper.getParentLazyTab(tag)
        // This returns before any type comparison, so a component inside a lazy tab is reported
        // even when its field type is correct.
        if (lazyTab != null) {
            val message = messageWithCubaPrefix("cuba.inspections.screenControllerInjects.lazyTab",
                    lazyTab.getAttributeValue("id"))
            val element = uField.uastAnchor?.sourcePsi ?: return null
            return manager.createProblemDescriptor(element, message, false,
                    LocalQuickFix.EMPTY_ARRAY, ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
        }

        val project = manager.project
        val objType = getObjectType(project, tag) ?: return null
        // The field type must be a supertype of the element's type. A field declared with exactly
        // the resolved type, or with one of its supertypes, passes. A field declared with a
        // subtype of it is reported.
        return if (!fieldType.isAssignableFrom(objType)) {
            raiseWrongInjectClass(uField, objType, manager)
        } else {
            null
        }
    }

    private fun getObjectType(project: Project, tag: XmlTag): PsiClassType? {
        val componentLibrary = ComponentLibrary.getInstance(project)
        val componentTypeResolver = ComponentTypeResolver.getInstance(project)
        val windowDescriptorService = WindowDescriptorService.getInstance(project)
        val tagName = tag.name
        val parentTag = tag.parentTag
        // A field tag is typed through its fieldGroup. The fieldGroup is either the direct parent
        // or reached through a column parent. Any other nesting returns null, so no check is made.
        return if ("field" == tagName && parentTag != null) {
            var fgTag: XmlTag?
            fgTag = if ("fieldGroup" == parentTag.localName) {
                parentTag
            } else {
                if ("column" == parentTag.localName && parentTag.parentTag != null) {
                    val gTag = parentTag.parentTag
                    if ("fieldGroup" == gTag?.localName) {
                        parentTag.parentTag
                    } else {
                        return null
                    }
                } else {
                    return null
                }
            }
            // The fieldGroup's datasource attribute may be absent, in which case null is passed to
            // the resolver.
            val dsName = fgTag?.getAttributeValue("datasource")
            // If the resolved field type is not a class type, the cast yields null and the check
            // is skipped.
            componentTypeResolver.getFieldType(tag,
                    PsiTreeUtil.getParentOfType(tag, XmlDocument::class.java, true), dsName) as? PsiClassType
        } else if (componentLibrary.knownComponent(tagName)) {
            componentTypeResolver.getComponentType(tag,
                    PsiTreeUtil.getParentOfType(tag, XmlDocument::class.java, true))
        } else if (CubaWindows.isDataContainerTag(tag)) {
            windowDescriptorService.resolveDataContainerType(tag)
        } else if (CubaWindows.isDataLoaderTag(tag)) {
            windowDescriptorService.resolveDataLoaderType(tag)
        } else {
            null
        }
    }

    private fun raiseWrongInjectClass(uField: UField, rightType: PsiClassType, manager: InspectionManager): ProblemDescriptor? {
        val sourcePsi = uField.sourcePsi ?: return null
        val renderProvider = UFieldTypeElementProvider.getInstance(sourcePsi)
        // Without a provider for the field's source language, or without rendered type text, no
        // problem is reported at all.
        val typeText = renderProvider?.renderType(uField.sourcePsi, rightType) ?: return null
        val message = messageWithCubaPrefix("cuba.inspections.screenControllerInjects.wrongClass", typeText)
        // The rendered type text is reused by the fix so it shows the same type as the message.
        val fixes = createFixes(uField, rightType, typeText)
        val typeElement = getTypeElement(uField) ?: return null

        return manager.createProblemDescriptor(typeElement, message, false,
                fixes, ProblemHighlightType.GENERIC_ERROR_OR_WARNING)
    }

    private fun createFixes(uField: UField, rightType: PsiClassType, typeText: String): Array<LocalQuickFix> {
        val sourcePsi = uField.sourcePsi ?: return LocalQuickFix.EMPTY_ARRAY
        val fixFactory = ChangeTypeFixFactory.getInstance(sourcePsi)
        return if (fixFactory != null) {
            val fix = fixFactory.createFix(rightType, uField, typeText)
            // At most one quick fix is offered. The array is empty when the factory cannot build
            // one.
            if (fix != null) arrayOf(fix) else LocalQuickFix.EMPTY_ARRAY

        } else LocalQuickFix.EMPTY_ARRAY
    }

    private fun getTypeElement(field: UField): PsiElement? {
        val sourcePsi = field.sourcePsi ?: return null
        val provider = UFieldTypeElementProvider.getInstance(sourcePsi)
        if (provider != null) {
            // The language provider's type element is preferred, so the highlight covers the
            // declared type.
            val typeElem = provider.getTypeElement(field)
            if (typeElem != null) {
                return typeElem
            }
        }
        // If no type element is found, the problem falls back to the field's name anchor rather
        // than being dropped.
        return field.uastAnchor?.let { it.sourcePsi }
    }
}
