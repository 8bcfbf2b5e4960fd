/*
 * Folds a properties file value that contains a placeholder whose name is set as an environment
 * variable, and shows that variable's value in place of the text. buildFoldRegions reads the
 * direct children of the file's properties list. It matches each value against
 * ApplicationContextService.PLACEHOLDER_PATTERN and looks up the captured name with System.getenv.
 * The placeholder text is carried by each descriptor, and every region starts collapsed.
 */
package com.telsaria.studio.intellij.folding

import com.telsaria.studio.backend.metadata.context.ApplicationContextService
import com.intellij.lang.ASTNode
import com.intellij.lang.folding.FoldingBuilderEx
import com.intellij.lang.folding.FoldingDescriptor
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.lang.properties.psi.PropertiesList
import com.intellij.lang.properties.psi.impl.PropertyImpl
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

class AppPropertiesFoldingBuilder : FoldingBuilderEx() {

    fun getPlaceholderText(node: ASTNode): String? {
        return null
    }

    fun buildFoldRegions(root: PsiElement, document: Document, quick: Boolean): Array<FoldingDescriptor> {
        if (root is PropertiesFile) {
            val descriptors = mutableListOf<FoldingDescriptor>()

            val properties = getProperties(root)

            for (property in properties) {

                // Properties without a value node have nothing to fold.
                val node = property.valueNode ?: continue
                val matcher = ApplicationContextService.PLACEHOLDER_PATTERN.matcher(node.text)
                // find() takes only the first match, so a value with two placeholders is folded
                // into the environment value of the first one alone.
                if (matcher.find()) {
                    val placeholder = matcher.group(1)
                    // An unset variable yields no region, and the value stays visible as written.
                    val envValue = System.getenv(placeholder)
                    if (envValue != null)  {
                        // The whole value range is folded; with HOME=/home/u, a value referring to
                        // HOME shows "/home/u (environment variable)". The true argument is
                        // neverExpands.
                        descriptors.add(FoldingDescriptor(node, node.textRange, null, "$envValue (environment variable)", true, emptySet()))
                    }
                }
            }

            return descriptors.toTypedArray()
        }

        // A root that is not a properties file yields no regions.
        return FoldingDescriptor.EMPTY
    }

    private fun getProperties(root: PsiElement): List<PropertyImpl> {
        // Only the first PropertiesList found under the root is used, and only its direct
        // PropertyImpl children are returned.
        val propertyList = PsiTreeUtil.findChildOfType(root, PropertiesList::class.java)
        return PsiTreeUtil.getChildrenOfTypeAsList(propertyList, PropertyImpl::class.java)
    }

    fun isCollapsedByDefault(node: ASTNode): Boolean {
        return true
    }
}
