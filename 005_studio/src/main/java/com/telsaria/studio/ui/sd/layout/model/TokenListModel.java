/*
 * Registers the TokenList component as "tokenList" with plain ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;

@ForComponent(classes = TokenList.class, name = "tokenList")
public class TokenListModel extends ComponentModel {

}
