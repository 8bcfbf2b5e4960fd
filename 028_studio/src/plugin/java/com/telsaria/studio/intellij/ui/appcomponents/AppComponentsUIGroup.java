/*
 * Pairs a group's displayed Swing component with the cells it shows, in display order.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class AppComponentsUIGroup {
    public Component panel;

    public List<AppComponentCell> appComponents = new ArrayList<>();
}
