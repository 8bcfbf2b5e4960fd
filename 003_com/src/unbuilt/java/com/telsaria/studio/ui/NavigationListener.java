/*
 * Contract for handlers that act on a NavigationContext; AceCodeNavigator is one of them.
 */
package com.telsaria.studio.ui;

public interface NavigationListener {
    void navigate(NavigationContext context);
}
