/*
 * Matches a type-87 node whose text equals extName, whose parent's first child reads "ext", whose
 * grandparent has type 124 and whose fifth ancestor's first child reads "allprojects"; null input
 * yields false.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicate;

import javax.annotation.Nullable;

final class AllprojectsExtMatcher implements NodePredicate {
    /**
     * Used only after the type-87 test passes, because the && chain stops at the first false
     * check.
     */
    final String extName;

    AllprojectsExtMatcher(String extName) {
        this.extName = extName;
    }

    @Override
    public boolean apply(@Nullable AstNode node) {
        if (node == null) {
            return false;
        }

        // ext.<name> inside an "allprojects" block
        return node.getType() == 87 && extName.equals(node.getText()) &&
                "ext".equals(node.getParent().getFirstChild().getText()) &&
                node.getParent().getParent().getType() == 124 &&
                "allprojects".equals(node.getParent().getParent().getParent().getParent().getParent().getFirstChild().getText());
    }
}
