/*
 * Result holder for count_argument; getTree returns the tree the parser stored here.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr2;

import org.antlr.runtime.ParserRuleReturnScope;

public class JPA2Parser$count_argument_return extends ParserRuleReturnScope {
	Object tree;
	@Override
	public Object getTree() { return tree; }
};
