/*
 * Empty marker interface with no members, implemented by nothing shown here.
 */
package com.telsaria.studio.ui.sd.layout.model;

public interface SizeProperty {

}
