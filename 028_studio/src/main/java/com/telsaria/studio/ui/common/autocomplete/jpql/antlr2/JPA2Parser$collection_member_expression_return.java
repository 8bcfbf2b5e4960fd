/*
 * Result of collection_member_expression, keeping its tree for retrieval through getTree.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr2;

import org.antlr.runtime.ParserRuleReturnScope;

public class JPA2Parser$collection_member_expression_return extends ParserRuleReturnScope {
	Object tree;
	@Override
	public Object getTree() { return tree; }
};
