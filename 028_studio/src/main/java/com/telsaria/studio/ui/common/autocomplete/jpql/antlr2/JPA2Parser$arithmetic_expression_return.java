/*
 * Keeps the tree produced by arithmetic_expression, returned unchanged by getTree after the parser
 * assigns it.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr2;

import org.antlr.runtime.ParserRuleReturnScope;

public class JPA2Parser$arithmetic_expression_return extends ParserRuleReturnScope {
	Object tree;
	@Override
	public Object getTree() { return tree; }
};
