/*
 * Finds the class name and package name of the first top-level annotated declaration while a tree
 * is visited. It then qualifies them through the imports that its ImportCollector superclass
 * gathers in the same walk. visitDeclaration picks the owner node, and visitClassName reads names
 * only from a node whose parent is that owner, so the owner must be visited before its name node.
 * resetMatch clears only the owner; class and package names found earlier are kept.
 */
package com.telsaria.studio.backend.ast2;

import com.telsaria.studio.backend.ArtifactSourcesLoader;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.Context;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.common.model.Project;

class ClassInfoCollector extends ImportCollector {
    private String className;
    private String packageName;
    /**
     * Stays null until visitDeclaration accepts a declaration; later declarations are ignored
     * until resetMatch runs.
     */
    private AstNode ownerNode;

    final ReservedWords outer2;

    public ClassInfoCollector(ReservedWords outer, Project settings, ArtifactSourcesLoader resolver) {
        super(outer, settings, resolver);
        outer2 = outer;
    }

    @Override
    public void visitNode(AstNode node, Context context) {
        super.visitNode(node, context);
    }

    @Override
    public void resetMatch() {
        ownerNode = null;
    }

    /**
     * Accepts a node only if it has a type-62 child under its type-5 child and its parent has type
     * 0.
     */
    @Override
    public void visitDeclaration(AstNode node, Context context) {
        if (ownerNode == null && hasAnnotationChild(node)) {
            if (node.getParent().getType() == 0) {
                ownerNode = node;
            }
        }
    }

    @Override
    public void visitClassName(AstNode node, Context context) {
        // Contexts other than the opening visit are ignored.
        if (context != Context.OPENING_VISIT) {
            return;
        }

        if (node.getParent() == ownerNode) {
            // found it, now get class name
            AstNode nameNode = node.getFirstChild();
            // A type-58 first child gives the name directly; other shapes are flattened with
            // NameTextBuilder.
            if (nameNode.getType() == 58) {
                className = nameNode.getText();
            } else {
                StringBuilder buf = new StringBuilder();
                ReservedWords.forEachNode(nameNode, new NameTextBuilder(buf));
                className = buf.toString();
            }

            // get package name too
            if (node.getChildren().size() > 1) {
                AstNode packageNode = node.getChildren().get(1).find(NodePredicates.ofType(58));
                if (packageNode != AstNode.NOT_FOUND) {
                    packageName = packageNode.getText();
                }
            }
        }
    }

    /**
     * Qualifies a simple name by the first import ending in '.' plus the name, so "Foo" with the
     * import "x.y.Foo" gives "x.y.Foo". Dotted names and unmatched names come back unchanged, and
     * null stays null.
     */
    public String getClassName() {
        if (className == null) {
            return null;
        }

        if (className.contains(".")) {
            return className;
        }
        
        for (String anImport : getImports()) {
            if (anImport.endsWith("." + className)) {
                return anImport;
            }
        }
        
        return className;
    }

    /**
     * Applies the same import lookup as getClassName, but to the package name.
     */
    public String getPackageName() {
        if (packageName == null) {
            return null;
        }

        if (packageName.contains(".")) {
            return packageName;
        }

        for (String anImport : getImports()) {
            if (anImport.endsWith("." + packageName)) {
                return anImport;
            }
        }

        return packageName;
    }
    
    private boolean hasAnnotationChild(AstNode node) {
        return node.findChild(NodePredicates.ofType(5)).findChild(NodePredicates.ofType(62)) != AstNode.NOT_FOUND;
    }
}
