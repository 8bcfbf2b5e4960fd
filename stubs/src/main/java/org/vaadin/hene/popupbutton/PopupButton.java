// Stand-in for org.vaadin.hene.popupbutton.PopupButton of the PopupButton Vaadin add-on (not served
// on Maven Central). Built on Vaadin's Button and Window so that it renders with the default
// widgetset: a click toggles the popup, which is shown as a small undecorated window holding the
// content.
package org.vaadin.hene.popupbutton;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.lang.reflect.Method;

public class PopupButton extends Button {

    private static final Method POPUP_VISIBILITY_METHOD;

    static {
        try {
            POPUP_VISIBILITY_METHOD = PopupVisibilityListener.class.getDeclaredMethod(
                    "popupVisibilityChange", PopupVisibilityEvent.class);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Component content;
    private Window popupWindow;

    public PopupButton() {
        this(null);
    }

    public PopupButton(String caption) {
        super(caption);
        addClickListener(event -> setPopupVisible(!isPopupVisible()));
    }

    public void setContent(Component content) {
        this.content = content;
        if (popupWindow != null) {
            popupWindow.setContent(content);
        }
    }

    public Component getContent() {
        return content;
    }

    public boolean isPopupVisible() {
        return popupWindow != null && popupWindow.getParent() != null;
    }

    public void setPopupVisible(boolean popupVisible) {
        if (popupVisible == isPopupVisible()) {
            return;
        }
        UI ui = getUI() != null ? getUI() : UI.getCurrent();
        if (popupVisible) {
            if (ui == null || content == null) {
                return;
            }
            if (popupWindow == null) {
                popupWindow = new Window();
                popupWindow.setResizable(false);
                popupWindow.setDraggable(false);
                popupWindow.setClosable(false);
                popupWindow.addStyleName("popupbutton-popup");
                popupWindow.addCloseListener(e -> fireEvent(new PopupVisibilityEvent(this, false)));
            }
            popupWindow.setContent(content);
            ui.addWindow(popupWindow);
            fireEvent(new PopupVisibilityEvent(this, true));
        } else {
            popupWindow.close();
        }
    }

    public void addPopupVisibilityListener(PopupVisibilityListener listener) {
        addListener(PopupVisibilityEvent.class, listener, POPUP_VISIBILITY_METHOD);
    }

    public void removePopupVisibilityListener(PopupVisibilityListener listener) {
        removeListener(PopupVisibilityEvent.class, listener, POPUP_VISIBILITY_METHOD);
    }

    public static class PopupVisibilityEvent extends Component.Event {

        private final boolean popupVisible;

        public PopupVisibilityEvent(PopupButton source, boolean popupVisible) {
            super(source);
            this.popupVisible = popupVisible;
        }

        public PopupButton getPopupButton() {
            return (PopupButton) getSource();
        }

        public boolean isPopupVisible() {
            return popupVisible;
        }
    }

    public interface PopupVisibilityListener extends Serializable {
        void popupVisibilityChange(PopupVisibilityEvent event);
    }
}
