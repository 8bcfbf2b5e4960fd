/*
 * Defines a contract for a split container that holds its split position, minimum and maximum as
 * strings, plus a flag to reverse the position. It extends AlignNotSupported and
 * MarginNotSupported.
 */
package com.telsaria.studio.ui.sd.layout.gui;

public interface Split extends AlignNotSupported, Container, GuiComponent, Initializable, MarginNotSupported {

    String getComponentSplitPosition();
    void setComponentSplitPosition(String splitPosition);

    String getComponentMaxSplitPosition();
    void setComponentMaxSplitPosition(String splitPosition);

    String getComponentMinSplitPosition();
    void setComponentMinSplitPosition(String splitPosition);

    boolean isReversePosition();
    void setReversePosition(boolean isReversePosition);
}
