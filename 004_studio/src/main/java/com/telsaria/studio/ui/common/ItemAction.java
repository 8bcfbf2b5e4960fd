/*
 * Four constants naming the actions that can be applied to a list item.
 */
package com.telsaria.studio.ui.common;

public enum ItemAction {
	TRANSFER, REMOVE, UP, DOWN;

}
