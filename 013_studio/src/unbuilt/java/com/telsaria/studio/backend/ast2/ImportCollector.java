/*
 * Records import names while a tree is visited and expands wildcard entries on request. Plain
 * imports flatten the node's first child. Wildcard imports flatten its second child and append
 * ".*". Both ignore every context except OPENING_VISIT. Entries build up across visits, are never
 * cleared and keep duplicates.
 */
package com.telsaria.studio.backend.ast2;

import com.telsaria.studio.backend.ArtifactSourcesLoader;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.Context;
import com.telsaria.studio.backend.ast.NullVisitor;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.List;

public class ImportCollector extends NullVisitor {
    final ReservedWords outer;
    private List<String> entries = new ArrayList<>();
    private Project settings;
    private ArtifactSourcesLoader resolver;

    public ImportCollector(ReservedWords outer, Project settings, ArtifactSourcesLoader resolver) {
        this.outer = outer;
        this.settings = settings;
        this.resolver = resolver;
    }

    @Override
    public void collectImport(AstNode node, Context context) {
        if (context != Context.OPENING_VISIT) {
            return;
        }

        AstNode item = node.getFirstChild();
        StringBuilder buf = new StringBuilder();
        ReservedWords.forEachNode(item, new NameTextBuilder(buf));
        entries.add(buf.toString());
    }

    @Override
    public void collectWildcardImport(AstNode node, Context context) {
        if (context != Context.OPENING_VISIT) {
            return;
        }

        AstNode item = node.getFirstChild().getNextSibling();
        StringBuilder buf = new StringBuilder();
        ReservedWords.forEachNode(item, new NameTextBuilder(buf));
        entries.add(buf.toString() + ".*");
    }

    /**
     * Returns a fresh list holding the recorded entries in order, followed by the names
     * findClassesInPackage returns for each entry ending in '*'. An entry "a.b.*" is therefore
     * followed by the classes found for it.
     */
    public List<String> getImports() {
        List<String> result = new ArrayList<>(entries);

        for (String entry : entries) {
            if (entry.endsWith("*")) {
                result.addAll(outer.findClassesInPackage(entry, resolver, settings));
            }
        }

        return result;
    }
}
