/*
 * Declares an abstract Vaadin Panel subclass with no members of its own, so subclasses define all
 * added behavior.
 */
package com.telsaria.studio.ui.sd.layout.components

import com.vaadin.ui.Panel

abstract class ScrollBoxPanelComponent : Panel()
