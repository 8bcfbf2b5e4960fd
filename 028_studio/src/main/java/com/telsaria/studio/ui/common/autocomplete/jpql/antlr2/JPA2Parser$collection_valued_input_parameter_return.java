/*
 * Holds the tree built for collection_valued_input_parameter; getTree returns the package-set tree
 * field.
 */
package com.telsaria.studio.ui.common.autocomplete.jpql.antlr2;

import org.antlr.runtime.ParserRuleReturnScope;

public class JPA2Parser$collection_valued_input_parameter_return extends ParserRuleReturnScope {
	Object tree;
	@Override
	public Object getTree() { return tree; }
};
