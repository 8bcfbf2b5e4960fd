package com.telsaria.studio.ui.client.placeholder;

import com.google.gwt.dom.client.Document;
import com.google.gwt.user.client.ui.Widget;

/**
 * The widget of LayoutPlaceHolder: an empty box, which its connector gives the component's size and style name.
 * The drop handlers name this class as the widget a drop is over.
 */
public class LayoutPlaceHolderWidget extends Widget {

    public LayoutPlaceHolderWidget() {
        setElement(Document.get().createDivElement());
    }
}
