package com.telsaria.studio.ui;

/**
 * The screen designer's editor panel, whose class's resources hold the designer's icons
 * (/com/telsaria/studio/ui/sd/layout/icons/...): CubaIcons resolves a component's hierarchy icon against it.
 */
public class EditorPanel {
}
