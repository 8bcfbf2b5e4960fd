/*
 * Callback the properties panel uses to request a refresh or to set a controller name.
 */
package com.telsaria.studio.ui.sd.props;

public interface PropsPanelCallback {
    void refresh();

    void setController(String controller);
}
