/*
 * Serves as the browser-side Vaadin UI that hosts one designer panel per page. On init it takes
 * the Project from the servlet context and fills the window with a vertical layout. It reads a
 * "designerId" request parameter shaped as "<type>-<suffix>" and builds the matching editor panel,
 * which it registers in EditorPanelStorage under the full parameter. Bad input or a failed build
 * shows a text label instead of throwing. The remaining methods let panels open dialogs and
 * windows, run code under the session lock and get a value back, and find the current MainUi.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.exceptions.handling.IllegalConcurrentAccessException;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle.Common;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.ui.EditorPanel;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.ed.attr.AttributeEditorFromSourceLayout;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.ui.ed.view.ViewPropertiesPanel;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.vaadin.annotations.PreserveOnRefresh;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.server.AbstractClientConnector;
import com.vaadin.server.IncorrectConcurrentAccessHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

@Push(transport = Transport.WEBSOCKET_XHR)
@Theme("studio")
@PreserveOnRefresh
public class MainUi extends UI {

    static {
        // The intersection cast makes the lambda serializable, which the handler needs because
        // Vaadin state may be serialized. Each incorrect concurrent access is logged with the
        // stack trace of a fresh IllegalConcurrentAccessException, so the log shows the offending
        // call path.
        IncorrectConcurrentAccessHandler.set((IncorrectConcurrentAccessHandler & Serializable) () -> {
            LoggerFactory.getLogger(MainUi.class).error(ExceptionUtils.getStackTrace(new IllegalConcurrentAccessException()));
        });
    }

    static Logger log = Logger.getInstance(MainUi.class);

    /**
     * Set only by init, and only when the servlet context holds the attribute; it stays null
     * otherwise.
     */
    Project project;

    private VerticalLayout mainContent;

    public MainUi() {
        // Covers errors raised on this UI; init also sets a handler on the session once one is
        // available.
        setErrorHandler(new StudioErrorHandler(this));
    }

    @Override
    protected void init(VaadinRequest vaadinRequest) {
        // The attribute must hold a Project: the cast below throws ClassCastException for any
        // other type.
        Object o = VaadinServlet.getCurrent().getServletContext().getAttribute("ProjectBean");
        if (o == null) {
            log.error("ServerBeans not found in ServletContext");
            // Returning here leaves mainContent null and sets no content, so getMainContent then
            // returns null.
            return;
        }

        project = (Project) o;

        // getSession can still be null during init, so the thread's current session is the
        // fallback; with neither, no session handler is set.
        VaadinSession session = getSession();
        if (session == null)
            session = VaadinSession.getCurrent();
        if (session != null)
            session.setErrorHandler(new StudioErrorHandler(this));

        mainContent = new VerticalLayout();
        mainContent.setHeight("100%");
        setContent(mainContent);
        // Full height on both the UI and the layout, plus the expand ratio below, lets the
        // designer fill the window.
        setHeight("100%");

        String designerIdParam = vaadinRequest.getParameter("designerId");
        if (StringUtils.isBlank(designerIdParam)) {
            mainContent.addComponent(new Label("designerId parameter is empty"));
            return;
        }

        // "abc-1" gives ["abc", "1"] and passes. "abc" gives one part and "a-b-c" gives three, so
        // both fail. Java's split drops trailing empty strings, so "abc-" also yields one part and
        // is rejected.
        String[] split = designerIdParam.split("-");
        if (split.length != 2) {
            mainContent.addComponent(new Label("designerId " + designerIdParam + " is incorrect format"));
            return;
        }
        String designerId = split[0];
        EditorType editorType = EditorType.fromId(designerId);
        if (editorType == null) {
            mainContent.addComponent(new Label("Designer with '" + designerId + "' id not found"));
            return;
        }

        try {
            // The key passed is the whole parameter, suffix included, not just the type part. Any
            // exception from building or registering is caught below and its message shown as a
            // label.
            EditorPanel designer = createAndRegisterDesigner(designerIdParam, editorType);
            mainContent.addComponent(designer);
            mainContent.setExpandRatio(designer, 1f);
        } catch (Exception e) {
            mainContent.addComponent(new Label(e.getMessage()));
            return;
        }
    }

    public VerticalLayout getMainContent() {
        return mainContent;
    }

    /**
     * Four editor types are mapped, and any other type throws IllegalArgumentException. The final
     * cast requires each of these panel classes to be an EditorPanel.
     */
    private EditorPanel createAndRegisterDesigner(String designerId, EditorType type) {
        EditorPanelStorage storage = EditorPanelStorage.getInstance(project);

        AbstractOrderedLayout toRegister = null;
        if (type == EditorType.ENTITY_PROPERTIES) {
            toRegister = new EntityPropertiesPanel(project, this);
        } else if (type == EditorType.SCREEN_DESIGNER) {
            toRegister = new ScreenLayoutDesigner(project, this);
        } else if (type == EditorType.VIEW_PROPERTIES) {
            toRegister = new ViewPropertiesPanel(project, this);
        } else if (type == EditorType.ATTRIBUTE_PROPERTIES) {
            toRegister = new AttributeEditorFromSourceLayout(project, this);
        }

        if (toRegister != null) {
            storage.register(designerId, toRegister);
        } else {
            throw new IllegalArgumentException("Unknown editor type: " + type.getId());
        }
        return (EditorPanel) toRegister;
    }

    public OptionsDialog showConfirmDialog(String message,
                                           ConfirmListener listener) {
        return showConfirmDialog(message, MainResourceBundle.message(Common.OK), MainResourceBundle.message(Common.CANCEL), listener);
    }

    public OptionsDialog showConfirmDialog(String message, String okCaption, String cancelCaption,
                                           ConfirmListener listener) {
        // Options are ordered OK then Cancel, so the listener gets true only for index 0 and false
        // for any other index. A null listener makes closing a no-op.
        return showOptionsDialog(
                AppResourceBundle.message("ConfirmDialog.title"),
                message,
                new String[] {okCaption, cancelCaption},
                selectedOption -> {
                    if (listener == null) return;
                    listener.onClose(selectedOption == 0);
                });
    }

    public OptionsDialog showOptionsDialog(String title, String message, String[] options, @Nullable OptionsDialog.Listener listener) {
        return OptionsDialog.show(this, title, message, options, listener);
    }

    public OptionsDialog showOptionsDialog(String title, String message, String[] options,
                                           @Nullable Map<String, Boolean> hideLaterOptions, OptionsDialog.Listener listener) {
        return OptionsDialog.show(this, title, message, options, hideLaterOptions, listener);
    }

    public void showWindow(Window window) {
        addWindow(window);
        // The window is attached first so that focus applies to a window that is already in the
        // UI.
        window.focus();
    }

    public InputDialog showInputDialog(String title, String message, String initialValue,
                                       InputDialog.Listener listener) {
        return InputDialog.show(this, title, message, initialValue, listener);
    }

    /**
     * Runs the callable through UI.accessSynchronously, which holds the session lock. The
     * one-element array carries the result out, since the lambda can only capture effectively
     * final variables. Checked exceptions are wrapped in a RuntimeException with the original as
     * cause. The unchecked cast means a wrong T fails at the caller with ClassCastException.
     */
    public <T> T accessSynchronously(Callable<T> callable) {
        Object[] resultHolder = new Object[1];
        accessSynchronously(() -> {
            try {
                resultHolder[0] = callable.call();
            } catch (Exception e) {
                throw new RuntimeException("Callable thrown exception from app synchronization", e);
            }
        });
        return (T) resultHolder[0];
    }

    public Project getProject() {
        return project;
    }

    @NotNull
    public static MainUi getCurrentMainUi() {
        // Throws IllegalStateException both when no UI is bound to the thread and when the current
        // UI is another class.
        UI ui = UI.getCurrent();
        if (ui instanceof MainUi) {
            return (MainUi) ui;
        } else {
            throw new IllegalStateException("Vaadin UI not found");
        }
    }
}
