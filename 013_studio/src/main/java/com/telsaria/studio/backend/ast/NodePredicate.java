/*
 * Shared predicate type accepted by AstNode's search methods; it declares nothing new.
 */
package com.telsaria.studio.backend.ast;

import com.google.common.base.Predicate;

public interface NodePredicate extends AstNodePredicate {
}
