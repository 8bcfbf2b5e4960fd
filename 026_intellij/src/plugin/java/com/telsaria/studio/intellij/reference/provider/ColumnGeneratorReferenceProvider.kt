package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.CubaConstants
import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider
import com.telsaria.studio.intellij.reference.provider.rest.MethodNameReference
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.util.ProcessingContext

class ColumnGeneratorReferenceProvider : SPsiReferenceProvider() {

    /*
     * language=XML
     * <companion id="cards.personCard">
     *     <table/>
     *     <properties/>
     *     <columns>
     *         <column id="name" generator="generateNameColumn"/>
     *                            ^-------------------------------------^
     *     </columns>
     * </companion>
     */
    
    override fun doGetReferencesByElement(attrValue: PsiElement, processingContext: ProcessingContext): Array<PsiReference> {
        val project = attrValue.project
        // Values that are not XML attribute values, and projects that are not CUBA projects, get
        // no references.
        if (attrValue !is XmlAttributeValue || !CubaConstants.isCubaProject(project)) return PsiReference.EMPTY_ARRAY // @todo change to project language check ?

        val attr = attrValue.parent as XmlAttribute? ?: return PsiReference.EMPTY_ARRAY
        val attrTag = attr.parent ?: return PsiReference.EMPTY_ARRAY

        // Only the nesting companion > columns > column is handled; any other tag layout returns
        // no references.
        if (attrTag.localName != "column") return PsiReference.EMPTY_ARRAY

        // we need to get field name from the tag. For column tag, it's in the id attribute
        val fieldName = attrTag.getAttributeValue("id") ?: return PsiReference.EMPTY_ARRAY
        val columnsTag = attrTag.parentTag ?: return PsiReference.EMPTY_ARRAY

        if (columnsTag.localName != "columns") return PsiReference.EMPTY_ARRAY
        val companionTag = columnsTag.parentTag ?: return PsiReference.EMPTY_ARRAY

        // In companion tag, id is the panel name
        val panelId = companionTag.getAttributeValue("id") ?: return PsiReference.EMPTY_ARRAY

        // For example, panel id "cards.personCard" and column id "name" give
        // "cards.personCard.name", which is matched against the @Install target.
        val xmlName = "$panelId.$fieldName"

        // We search for methods, that are referenced in the @Install annotation
        val installedControllers = WindowDescriptorService.getInstance(attrValue.project).getAllControllers(attrTag)

        // A column may be wired in several controllers, and each matching method becomes a
        // separate reference.
        return installedControllers
                .flatMap { controller -> InstalledMethodsUtils.findMethodsByTo(controller, xmlName) }
                .map { MethodNameReference(attrValue, it.containingClass, it.name) }
                .toList()
                .toTypedArray()
    }
}
