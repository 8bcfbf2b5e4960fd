package com.telsaria.studio.ui;

import com.vaadin.ui.Component;

/**
 * A designer panel of the embedded designer (the screen layout designer, the attribute editor, ...), which MainUi
 * shows; its type's resources hold the designer's icons (/com/telsaria/studio/ui/sd/layout/icons/...), which
 * CubaIcons resolves a component's hierarchy icon against.
 */
public interface EditorPanel extends Component {
}
