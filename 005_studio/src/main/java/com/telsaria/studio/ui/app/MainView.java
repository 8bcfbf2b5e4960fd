/*
 * Component that MainWindow.setView places in its layout, calling open once the component is
 * attached.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Component;

public interface MainView extends Component {

    void open();
}
