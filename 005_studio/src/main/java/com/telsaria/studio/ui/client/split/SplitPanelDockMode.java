/*
 * The two sides, left or right, that a split panel can dock to.
 */
package com.telsaria.studio.ui.client.split;

public enum  SplitPanelDockMode {
	LEFT, RIGHT;
}
