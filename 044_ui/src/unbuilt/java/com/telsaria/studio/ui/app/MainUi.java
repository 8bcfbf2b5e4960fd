/*
 * Vaadin UI with server push enabled and preserved on refresh that hosts one studio designer per
 * page. On init it reads the Project from the servlet context attribute "ProjectBean", installs an
 * error handler on the session and builds a full-height vertical layout. The designerId request
 * parameter then picks the editor type, and the created panel is registered under that id in the
 * project's EditorPanelStorage. Problems with the parameter or with creating the designer are
 * shown as a label rather than thrown. It also offers helpers that open options, confirm and input
 * dialogs on this UI, and that run code under the session lock.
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
@PreserveOnRefresh
@Theme("studio")
public class MainUi extends UI {

    static Logger log = Logger.getInstance(MainUi.class);

    Project project;

    private VerticalLayout mainContent;

    static {
        // Registers a handler once, when the class loads, that logs the stack trace of a new
        // IllegalConcurrentAccessException; the intersection cast makes the lambda Serializable
        // too.
        IncorrectConcurrentAccessHandler.set((IncorrectConcurrentAccessHandler & Serializable) () ->
                LoggerFactory.getLogger(MainUi.class)
                .error(ExceptionUtils.getStackTrace(new IllegalConcurrentAccessException()))
        );
    }

    public MainUi() {
        super();
        // The UI gets its own StudioErrorHandler here, and init installs a second one on the
        // session.
        setErrorHandler(new StudioErrorHandler(this));
    }

    @Override
    protected void init(VaadinRequest vaadinRequest) {

        this.project = (Project) VaadinServlet.getCurrent().getServletContext().getAttribute("ProjectBean");
        // Without the project attribute the UI stays blank, because init returns before any
        // content is set.
        if (project == null) {
            log.error("ServerBeans not found in ServletContext");
            return;
        }
        VaadinSession session = getSession();
        // getSession can still be null at this point, so the current session is used instead; if
        // both are null, no session handler is installed.
        if (session == null){
            session = VaadinSession.getCurrent();
        }

        if (session != null) {
            session.setErrorHandler(new StudioErrorHandler(this));
        }

        mainContent = new VerticalLayout();
        mainContent.setHeight("100%");
        setContent(mainContent);
        setHeight("100%");
        String data = vaadinRequest.getParameter("designerId");
        if (StringUtils.isBlank(data)) {
            mainContent.addComponent(new Label("designerId parameter is empty"));
            return;
        }

        // expected format: "<editor type id>-<designer id>"
        String[] ids = data.split("-");
        // For example, "abc-42" splits into type "abc" and id "42". "a-b-c" gives three parts and
        // is rejected, and "abc-" gives one part because split drops trailing empty strings.
        if (ids.length != 2) {
            mainContent.addComponent(new Label("designerId " + data + " is incorrect format"));
        } else {
            String typeId = ids[0];
            EditorType type = EditorType.fromId(typeId);
            if (type == null) {
                mainContent.addComponent(new Label("Designer with '" + typeId + "' id not found"));
                return;
            }
            try {
                // The whole parameter, not only the part after the dash, is the key the panel is
                // registered under.
                EditorPanel includedLayout = createAndRegisterDesigner(data, type);
                mainContent.addComponent(includedLayout);
                mainContent.setExpandRatio(includedLayout, 1.0f);
            } catch (Exception ex) {
                mainContent.addComponent(new Label(ex.getMessage()));
            }
        }

    }

    public VerticalLayout getMainContent() {
        return mainContent;
    }

    /**
     * Maps each of three editor types to its panel. Any other type throws
     * IllegalArgumentException, which init turns into a label. Every panel is cast to EditorPanel,
     * so each of these layouts must implement it.
     */
    private EditorPanel createAndRegisterDesigner(String designerId, EditorType type) {
        EditorPanelStorage editorPanelStorage = EditorPanelStorage.getInstance(project);
        AbstractOrderedLayout includedLayout = null;
        if (type == EditorType.ENTITY_PROPERTIES) {
            includedLayout = new EntityPropertiesPanel(project, this);
        } else if (type == EditorType.SCREEN_DESIGNER) {
            includedLayout = new ScreenLayoutDesigner(project, this);
        } else if (type == EditorType.ATTRIBUTE_PROPERTIES) {
            includedLayout = new AttributeEditorFromSourceLayout(project, this);
        }

        if (includedLayout == null) {
            throw new IllegalArgumentException("Unknown editor type: " + type.getId());
        }
        // The panel is registered before init adds it to the layout.
        editorPanelStorage.register(designerId, (EditorPanel) includedLayout);
        return (EditorPanel) includedLayout;
    }


    // region dialogs

    public OptionsDialog showConfirmDialog(String title, ConfirmListener listener) {
        // Uses the localized OK and Cancel texts as the two choices.
        return showConfirmDialog(title, MainResourceBundle.message(MainResourceBundle.Common.OK),
                MainResourceBundle.message(MainResourceBundle.Common.CANCEL), listener);
    }

    public OptionsDialog showConfirmDialog(String title, String yes, String no, final ConfirmListener listener) {
        // The caller's title becomes the dialog message, under a fixed localized dialog title.
        return showOptionsDialog(AppResourceBundle.message("ConfirmDialog.title"),
                title,
                new String[]{yes, no},
                response -> {
                    if (listener == null)
                        return;
                    // Only choice 0, the yes button, maps to true; choice 1 and any other
                    // response, such as -1 from OptionsDialogCloseListener, map to false.
                    listener.onClose(response == 0);
                });
    }

    public OptionsDialog showOptionsDialog(String title, String message, String[] choices,
                                           @Nullable OptionsDialog.Listener listener) {
        return OptionsDialog.show(this, title, message, choices, listener);
    }

    public OptionsDialog showOptionsDialog(String title, String message, String[] choices,
                                           @Nullable Map<String, Boolean> booleanValues,
                                           OptionsDialog.Listener listener) {
        return OptionsDialog.show(this, title, message, choices, booleanValues, listener);
    }

    public void showWindow(Window window) {
        addWindow(window);
        // Focus is requested only after the window has been attached to this UI.
        window.focus();
    }

    public InputDialog showInputDialog(String title, String message, String value, InputDialog.Listener listener) {
        return InputDialog.show(this, title, message, value, listener);
    }
    // endregion


    public <T> T accessSynchronously(Callable<T> callable) {
        // The one-element array carries the result out of the lambda, which runs while the session
        // is locked. Any exception from the callable, including an unchecked one, is rethrown
        // wrapped in a RuntimeException.
        Object[] result = new Object[1];
        accessSynchronously(() -> {
            try {
                result[0] = callable.call();
            } catch (Exception e) {
                throw new RuntimeException("Callable thrown exception from app synchronization", e);
            }
        });
        //noinspection unchecked
        return (T) result[0];
    }

    @NotNull
    public static MainUi getCurrentMainUi() {
        UI ui = UI.getCurrent();
        // Throws rather than returning null when there is no current UI or it is not a MainUi, so
        // callers always get a MainUi back.
        if (ui instanceof MainUi) {
            return (MainUi) ui;
        }
        throw new IllegalStateException("Vaadin UI not found");
    }

    public Project getProject() {
        return this.project;
    }

}
