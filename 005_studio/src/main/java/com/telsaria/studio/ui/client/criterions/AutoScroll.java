package com.telsaria.studio.ui.client.criterions;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.user.client.Window;
import com.vaadin.client.ComputedStyle;
import com.vaadin.client.UIDL;
import com.vaadin.client.WidgetUtil;
import com.vaadin.client.ui.dd.VAcceptCriterion;
import com.vaadin.client.ui.dd.VDragEvent;

/**
 * The scroll of the auto-scroll criteria: a drag whose pointer is near the top or bottom edge of an element that
 * scrolls (overflow auto or scroll) scrolls it one step that way, each time the drop target checks its criterion.
 * Both criteria ask the server only when needsServerSideCheck is painted (a server criterion is set); with none they
 * accept, as their server halves do.
 */
abstract class AutoScroll extends VAcceptCriterion {

    private static final int EDGE = 24;
    private static final int STEP = 24;

    /**
     * Returns whether the element scrolled.
     */
    static boolean scrollNearEdge(Element scrolled, VDragEvent drag) {
        NativeEvent event = drag.getCurrentGwtEvent();
        String overflow = new ComputedStyle(scrolled).getProperty("overflowY");
        if (event == null || !("auto".equals(overflow) || "scroll".equals(overflow))) {
            return false;
        }
        int y = WidgetUtil.getTouchOrMouseClientY(event) + Window.getScrollTop() - scrolled.getAbsoluteTop();
        int step = y < EDGE ? -STEP : (y > scrolled.getClientHeight() - EDGE ? STEP : 0);
        int top = scrolled.getScrollTop();
        if (step != 0) {
            scrolled.setScrollTop(top + step);
        }
        return scrolled.getScrollTop() != top;
    }

    @Override
    protected boolean accept(VDragEvent drag, UIDL configuration) {
        return true;
    }

    @Override
    public boolean needsServerSideCheck(VDragEvent drag, UIDL configuration) {
        return configuration.getBooleanAttribute("needsServerSideCheck");
    }
}
