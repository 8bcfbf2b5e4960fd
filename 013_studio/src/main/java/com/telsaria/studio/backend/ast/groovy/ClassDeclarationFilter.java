/*
 * Accepts an AST node of type 18 whose parent has type 13 and whose grandparent has type 0, and
 * exposes that test through NodePredicate.apply. GroovyTypeResolver.resolveName passes an instance
 * to findFirst and reads the first child of the matched node as the class name.
 */
package com.telsaria.studio.backend.ast.groovy;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

class ClassDeclarationFilter implements NodePredicate {

    final GroovyParser outer;

    ClassDeclarationFilter(GroovyParser outer) {
        this.outer = outer;
    }

    /**
     * A null node gives false before any parent is read.
     */
    public boolean matchesDeclaration(@Nullable AstNode node) {
        return node != null
                && node.getType() == 18
                && node.getParent().getType() == 13
                && node.getNthParent(2).getType() == 0;
    }

    @Override
    public boolean apply(@Nullable AstNode input) {
        return matchesDeclaration(input);
    }

}
