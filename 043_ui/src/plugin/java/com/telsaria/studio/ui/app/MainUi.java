/*
 * Vaadin UI that hosts one designer panel per page. init reads the Project from the servlet
 * context attribute "ProjectBean" and parses the designerId request parameter into an editor type.
 * It then builds the matching EditorPanel and registers it in the project's EditorPanelStorage.
 * Any problem on that path is shown as a label instead of being thrown. The other methods let
 * components, found through getCurrentMainUi, open option, confirm and input dialogs on this UI
 * and run code under its session lock.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.exceptions.handling.IllegalConcurrentAccessException;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.ui.EditorPanel;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.ed.attr.AttributeEditorFromSourceLayout;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.ui.sd.layout.PureDesigner;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.vaadin.annotations.PreserveOnRefresh;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.server.IncorrectConcurrentAccessHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * WEBSOCKET_XHR pushes server-to-client updates over a WebSocket while client requests go over
 * XHR. PreserveOnRefresh keeps the same UI instance when the page is reloaded.
 */
@Push(transport = Transport.WEBSOCKET_XHR)
@PreserveOnRefresh
@Theme("studio-light")
public class MainUi extends UI {

    static {
        // Installed once when the class loads. The handler logs a warning carrying the stack trace
        // of a new IllegalConcurrentAccessException; that trace records the call path that reached
        // the handler.
        IncorrectConcurrentAccessHandler.set((IncorrectConcurrentAccessHandler & Serializable)
                () -> Logger.getInstance(MainUi.class).warn(ExceptionUtils.getStackTrace(new IllegalConcurrentAccessException())));
    }

    static Logger log = Logger.getInstance(MainUi.class);

    /**
     * Stays null if init does not find the servlet-context attribute, so getProject and
     * StudioErrorHandler can see null.
     */
    Project project;
    private VerticalLayout mainContent;

    public MainUi() {
        setErrorHandler(new StudioErrorHandler(this));
    }

    @Override
    protected void init(VaadinRequest request) {
        project = (Project) VaadinServlet.getCurrent()
                .getServletContext()
                .getAttribute("ProjectBean");
        // Without a project, the UI is left with no content and no session error handler.
        if (project == null) {
            log.warn("ServerBeans not found in ServletContext");
            return;
        }

        // Falls back to the thread's current session when the UI reports none. If both are null,
        // the session handler is skipped.
        VaadinSession session = getSession();
        if (session == null) {
            session = VaadinSession.getCurrent();
        }
        if (session != null) {
            session.setErrorHandler(new StudioErrorHandler(this));
        }

        VerticalLayout mainContent = new VerticalLayout();
        this.mainContent = mainContent;
        mainContent.setHeight("100%");
        setContent(mainContent);
        setHeight("100%");

        String designerId = request.getParameter("designerId");
        if (StringUtils.isBlank(designerId)) {
            mainContent.addComponent(
                    new Label("designerId parameter is empty"));
            return;
        }

        // Exactly one dash is accepted: "x-7" gives ["x","7"]. Both "a-b-c" (three parts) and "x-"
        // (one part, because String.split drops trailing empty strings) are rejected.
        String[] split = designerId.split("-");
        if (split.length != 2) {
            mainContent.addComponent(
                    new Label("designerId " + designerId + " is incorrect format"));
            return;
        }
        String typeId = split[0];
        EditorType type = EditorType.fromId(typeId);
        if (type == null) {
            mainContent.addComponent(
                    new Label("Designer with '" + typeId + "' id not found"));
            return;
        }

        // Any exception from building or registering the panel becomes a label with its message.
        // This includes the IllegalArgumentException for an unsupported type.
        try {
            EditorPanel editorPanel = createAndRegisterDesigner(designerId, type);
            mainContent.addComponent(editorPanel);
            mainContent.setExpandRatio(editorPanel, 1);

        } catch (Exception e) {
            mainContent.addComponent(
                    new Label(e.getMessage()));
        }
    }

    /**
     * Null if init returned before building the layout, that is when the project attribute was
     * missing.
     */
    public VerticalLayout getMainContent() {
        return mainContent;
    }

    /**
     * Runs the supplier while holding this UI's session lock and returns what it gives.
     */
    public <T> T accessSynchronously(Supplier<T> supplier) {
        // The Runnable overload of accessSynchronously returns nothing, so the value is carried
        // out through this reference. Once that call returns, the supplier has run and get() sees
        // its result.
        AtomicReference<T> result = new AtomicReference<>();
        accessSynchronously(() -> result.set(supplier.get()));
        return result.get();
    }

    /**
     * PURE_DESIGNER, ENTITY_PROPERTIES, SCREEN_DESIGNER and ATTRIBUTE_PROPERTIES are built (as 044's
     * copy of this UI does for the entity, screen and attribute editors); any other known type
     * throws. The panel is registered under the full designerId, not just the type part.
     */
    private EditorPanel createAndRegisterDesigner(String designerId, EditorType type) {
        EditorPanelStorage editorPanelStorage = EditorPanelStorage.getInstance(project);
        EditorPanel editorPanel = null;
        if (type == EditorType.PURE_DESIGNER) {
            editorPanel = new PureDesigner(this);
        } else if (type == EditorType.ENTITY_PROPERTIES) {
            editorPanel = new EntityPropertiesPanel(project, this);
        } else if (type == EditorType.SCREEN_DESIGNER) {
            editorPanel = new ScreenLayoutDesigner(project, this);
        } else if (type == EditorType.ATTRIBUTE_PROPERTIES) {
            editorPanel = new AttributeEditorFromSourceLayout(project, this);
        }
        if (editorPanel == null) {
            throw new IllegalArgumentException("Unknown editor type: " + type.getId());
        }
        editorPanelStorage.register(designerId, editorPanel);
        return editorPanel;
    }

    public OptionsDialog showConfirmDialog(String message, ConfirmListener listener) {
        return showConfirmDialog(
                message,
                MainResourceBundle.message(MainResourceBundle.Common.OK),
                MainResourceBundle.message(MainResourceBundle.Common.CANCEL),
                listener
        );
    }

    public OptionsDialog showConfirmDialog(String message, String okCaption, String cancelCaption,
                                                  ConfirmListener listener) {
        // Maps the result to a boolean: index 0 (OK) gives true, while Cancel (1) and closing
        // without a choice (-1) give false.
        return showOptionsDialog(AppResourceBundle.message("ConfirmDialog.title"),
                message, new String[]{okCaption, cancelCaption}, i -> {
                    if (listener == null) {
                        return;
                    }
                    listener.onClose(i == 0);
                });
    }

    public OptionsDialog showOptionsDialog(
            String caption,
            String message,
            String[] answers,
            @Nullable OptionsDialog.Listener listener
    ) {
        return OptionsDialog.show(this, caption, message, answers, listener);
    }

    public OptionsDialog showOptionsDialog(
            String caption,
            String message,
            String[] answers,
            @Nullable Map<String, Boolean> options,
            OptionsDialog.Listener listener
    ) {
        return OptionsDialog.show(this, caption, message, answers, options, listener);
    }

    public void showWindow(Window window) {
        addWindow(window);
        window.focus();
    }

    public InputDialog showInputDialog(String title, String message, String value, InputDialog.Listener listener) {
        return InputDialog.show(this, title, message, value, listener);
    }

    public Project getProject() {
        return project;
    }

    /**
     * Works only on a thread where Vaadin has set the current UI to a MainUi. Otherwise it throws
     * instead of returning null.
     */
    @NotNull
    public static MainUi getCurrentMainUi() {
        UI current = UI.getCurrent();
        if (current instanceof MainUi) {
            return (MainUi) current;
        }
        throw new IllegalStateException("Vaadin UI not found");
    }

}
