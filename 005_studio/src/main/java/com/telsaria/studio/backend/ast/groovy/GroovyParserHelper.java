/*
 * Makes the package declaration in Groovy source text match packageName, using the type-16 node
 * found in rootNode, which must come from the same text.
 */
package com.telsaria.studio.backend.ast.groovy;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.common.Location;

public class GroovyParserHelper {


    public static void packageToSource(StringBuilder source, String packageName, AstNode rootNode) {
        AstNode packageNode = rootNode.find(AstNodePredicates.type(16));
        if (packageNode == AstNode.NOT_FOUND) {
            // With no package node, a non-empty name is inserted at the very start followed by a
            // blank line; a null or empty name leaves the text unchanged.
            if (!Strings.isNullOrEmpty(packageName)) {
                source.insert(0, "package " + packageName + "\n\n");
            }
        } else {
            Location loc = packageNode.getLocationIn(source);
            // An existing declaration is replaced over its span, or deleted when the name is null
            // or empty.
            if (Strings.isNullOrEmpty(packageName)) {
                source.replace(loc.getStart(), loc.getEnd(), "");
            } else {
                source.replace(loc.getStart(), loc.getEnd(), "package " + packageName);
            }
        }
    }
}
