/*
 * Records import names as a walk meets them. Single imports keep the text under their first child,
 * and wildcard imports keep the text under their second child plus ".*". getImports returns a new
 * list with these names in encounter order, followed by the candidates the owner finds for each
 * name ending in "*". reset empties the list between walks.
 */
package com.telsaria.studio.backend.javaparse;

import com.telsaria.studio.backend.ProjectSourcesManager;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.NodeContext;
import com.telsaria.studio.backend.ast.NodeVisitor;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.List;

public class ImportCollector extends NodeVisitor {

    /**
     * Holds names in encounter order, duplicates included, until reset.
     */
    private List<String> imports = new ArrayList<>();

    private Project context;
    private ProjectSourcesManager typeResolver;
    private final JavaSourceEditor owner;

    public ImportCollector(JavaSourceEditor owner, Project context, ProjectSourcesManager typeResolver) {
        super();
        this.owner = owner;
        this.context = context;
        this.typeResolver = typeResolver;
    }

    @Override
    public void reset() {
        imports.clear();
    }

    @Override
    public void addImport(Node2 node, NodeContext context) {
        // Acting only on the opening visit records each import once per walk.
        if(context!=NodeContext.OPENING_VISIT){
            return;
        }
        Node2 identifier = node.getFirstChild();
        StringBuilder textCollector = new StringBuilder();
        JavaSourceEditor.walkNodes(identifier, new TextCollector(textCollector));
        imports.add(textCollector.toString());
    }

    @Override
    public void addWildcardImport(Node2 node, NodeContext context) {
        if(context!=NodeContext.OPENING_VISIT){
            return;
        }
        // The first child is skipped, and the name is read from the node after it.
        Node2 identifier = node.getFirstChild().getNextSibling();
        StringBuilder textCollector = new StringBuilder();
        JavaSourceEditor.walkNodes(identifier, new TextCollector(textCollector));
        imports.add(textCollector.toString() + ".*");
    }

    public List<String> getImports() {
        // Wildcard expansions go into a copy, so repeated calls never add them to the stored list.
        List<String> allImports = new ArrayList<>(imports);
        for (String anImport : imports) {
            if (anImport.endsWith("*")) {
                allImports.addAll(owner.findCandidateImports(anImport, typeResolver, context));
            }
        }
        return allImports;
    }

}
