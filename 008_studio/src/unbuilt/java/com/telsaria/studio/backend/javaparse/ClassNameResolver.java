/*
 * Finds the name of the first annotated top-level type and the first name under its header's
 * second child. It then resolves both against the collected imports. During a walk, visitTopLevel
 * must pick topLevelNode before visitClassHeader meets a header whose parent is that node. reset
 * clears all state so one instance can serve several walks.
 */
package com.telsaria.studio.backend.javaparse;

import com.telsaria.studio.backend.ProjectSourcesManager;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.NodeContext;
import com.telsaria.studio.backend.ast.NodeFilters;
import com.telsaria.studio.common.model.Project;

class ClassNameResolver extends ImportCollector {

    private String typeName;

    private String superName;

    private Node2 topLevelNode;

    public ClassNameResolver(JavaSourceEditor owner, Project context, ProjectSourcesManager typeResolver) {
        super(owner, context, typeResolver);
    }

    @Override
    public void visitNode(Node2 node, NodeContext context) {
        super.visitNode(node, context);
    }

    @Override
    public void reset() {
        // Clears the recorded names, the top-level node and the collected imports before a new walk.
        super.reset();
        topLevelNode = null;
        typeName = null;
        superName = null;
    }

    @Override
    public void visitTopLevel(Node2 node, NodeContext context) {
        // Keeps only the first node whose parent has type 0 and which has a type-5 descendant
        // holding a type-62 descendant; later matches are ignored until reset.
        if (topLevelNode == null && isAnnotated(node) && node.getParent().getType() == 0) {
            this.topLevelNode = node;
        }
    }

    @Override
    public void visitClassHeader(Node2 node, NodeContext context) {
        // Headers are read once, on the opening visit, so visits in other contexts do not repeat
        // the work.
        if(context!= NodeContext.OPENING_VISIT){
            return;
        }
        if (node.getParent() == topLevelNode) {
            Node2 typeNode = node.getFirstChild();
            // A type-58 first child gives the name directly; otherwise the name is the text
            // gathered by walking a TextCollector over that child.
            if (typeNode.getType() == 58) {
                this.typeName = typeNode.getText();
            } else {
                StringBuilder textCollector = new StringBuilder();
                JavaSourceEditor.walkNodes(typeNode, new TextCollector(textCollector));
                this.typeName = textCollector.toString();
            }
            if (node.getChildren().size() > 1) {
                Node2 superTypeNode = node.getChildren().get(1);
                Node2 superNode = superTypeNode.findChild(NodeFilters.ofType(58));
                if (superNode != Node2.NULL_NODE) this.superName = superNode.getText();
            }
        }
    }

    public String getTypeName() {
        if (typeName == null) return null;

        // A dotted name is returned unchanged; a simple name becomes the first import ending in
        // "." plus that name, e.g. "Foo" with import "a.b.Foo" gives "a.b.Foo", else it stays
        // "Foo".
        if (typeName.contains(".")) return typeName;

        for (String anImport : getImports()) {
            if (anImport.endsWith("." + typeName)) return anImport;
        }

        return typeName;
    }

    public String getSuperName() {
        if (superName == null) return null;

        if (superName.contains(".")) return superName;

        for (String anImport : getImports()) {
            if (anImport.endsWith("." + superName)) return anImport;
        }

        return superName;
    }

    private boolean isAnnotated(Node2 node) {
        return node.findDescendant(NodeFilters.ofType(5))
                .findDescendant(NodeFilters.ofType(62))
                != Node2.NULL_NODE;
    }

}
