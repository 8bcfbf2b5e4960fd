/*
 * Walks an XML PSI tree and, for each tag whose id attribute is a key in the map, adds a line
 * marker to the result collection for every mapped literal expression's Java token.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.composite.uast

import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker
import com.telsaria.studio.intellij.codeinsight.markerprovider.composite.Type
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiJavaToken
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.XmlRecursiveElementVisitor
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlTag

class InnerComponentsVisitor(
        private val innerComponents: Map<String, List<PsiLiteralExpression>>,
        private val result: MutableCollection<in LineMarkerInfo<PsiElement>>
) : XmlRecursiveElementVisitor() {

    override fun visitXmlTag(tag: XmlTag) {
        // Tags with no id, or an id absent from the map, add no markers.
        tag.getAttributeValue("id")
                ?.let { innerComponents[it] }
                ?.let {
                    val tokens = mutableListOf<PsiJavaToken>()
                    for (expression in it) {
                        // A literal expression with no Java token child is skipped, so it gets no
                        // marker.
                        PsiTreeUtil.findChildOfType(expression, PsiJavaToken::class.java)?.let { token -> tokens.add(token) }
                    }
                    tokens
                }?.forEach { psiJavaToken ->
                    val marker = SimpleLineMarker.create(psiJavaToken, tag, Type.LINK.icon, Type.LINK.title)
                    result.add(marker)
                }

        // Recurses into child tags; without this, nested tags would never be checked.
        super.visitXmlTag(tag)
    }
}
