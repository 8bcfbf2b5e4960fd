/*
 * Guava predicate over AstNode, taken by the AstNode search methods.
 */
package com.telsaria.studio.backend.ast;

import com.google.common.base.Predicate;

public interface AstNodePredicate extends Predicate<AstNode> {
}
