/*
 * Holds the tree built for aggregate_expression_function_name; the parser sets tree and getTree
 * returns it.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr2;

import org.antlr.runtime.ParserRuleReturnScope;

public class JPA2Parser$aggregate_expression_function_name_return extends ParserRuleReturnScope {
	Object tree;
	@Override
	public Object getTree() { return tree; }
};
