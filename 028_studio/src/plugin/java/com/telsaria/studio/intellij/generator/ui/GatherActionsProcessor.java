/*
 * Walks a PSI tree and picks out action tags that sit inside a component's actions element. For
 * each one it builds an injectable entry and appends it to the list it was given, which the
 * scanner later sorts. The owning scanner supplies the action class lookups and the identifier
 * check, and the processor reads those package-visible members directly.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.NamingUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

class GatherActionsProcessor implements PsiElementProcessor {
    final GenerateInjectsScanner scanner;
    private List<InjectableObject> objects;

    GatherActionsProcessor(GenerateInjectsScanner scanner, List<InjectableObject> objects) {
        this.scanner = scanner;
        this.objects = objects;
    }

    @Override
    public boolean execute(@NotNull PsiElement element) {
        // Returning true for anything that is not an XML tag lets the traversal continue past text
        // and other PSI nodes.
        if (!(element instanceof XmlTag))
            return true;

        // Actions declared inside a component get the path "componentId.actionId"
        // and the variable name componentId + capitalized actionId.

        XmlTag tag = (XmlTag) element;

        String tagName = tag.getName();
        String id = tag.getAttributeValue("id");

        if ("action".equals(tagName) && !StringUtils.isEmpty(id)) {
            XmlTag parentTag = tag.getParentTag();
            if (parentTag != null && "actions".equals(parentTag.getName())) {
                XmlTag componentTag = parentTag.getParentTag();
                // An actions element with no enclosing tag, or an enclosing component without an
                // id, gives no usable path, so the action is skipped while traversal continues.
                if (componentTag == null) {
                    return true;
                }
                String parentId = componentTag.getAttributeValue("id");
                if (StringUtils.isEmpty(parentId)) {
                    return true;
                }

                String actionTypeValue = tag.getAttributeValue("type");

                // For example, component id usersTable and action id create give path
                // usersTable.create and variable usersTableCreate.
                String path = parentId + "." + id;
                String variableName = parentId + StringUtils.capitalize(id);
                String className;
                // When the tag counts as a UI controller descriptor, the class is resolved from
                // the action's type attribute; otherwise it comes from the component tag name and
                // the action id.
                if (CubaWindows.isUiControllerDescriptor(tag)) {
                    className = scanner.determineActionClassByType(actionTypeValue);
                } else {
                    className = scanner.determineActionClass(componentTag.getName(), id);
                }
                String shortClassName = NamingUtil.getShortClassName(className);
                // Concatenated ids may not form a legal Java identifier, so only in that case is
                // the name converted.
                variableName = scanner.nameHelper.isIdentifier(variableName) ? variableName
                        : NamingUtil.convertToJavaIdentifier(variableName, scanner.nameHelper);

                InjectableObject injectableObject = new InjectableObject(path, variableName,
                        className, shortClassName, InjectableObject.Type.ACTION);
                objects.add(injectableObject);
            }
        }

        return true;
    }
}
