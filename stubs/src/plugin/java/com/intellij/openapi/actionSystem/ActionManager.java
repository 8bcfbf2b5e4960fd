// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ActionManager (IDE platform, not in
// kotlin-compiler): hands out actions and groups by id as registered: the <action> and <group>
// elements of the plug-in's META-INF/plugin.xml (read on first look-up, as the IDE reads them) and
// the callers' registerAction calls. It makes toolbars (a panel of ActionButtons) and popup menus (a
// JPopupMenu) of a group's actions, and performs an action with a component's data context.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.util.ActionCallback;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.InputEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActionManager {
    private static final Logger LOG = Logger.getInstance(ActionManager.class);
    private static final ActionManager INSTANCE = new ActionManager();

    private final Map<String, AnAction> actions = new LinkedHashMap<>();
    private boolean descriptorRead;

    /**
     * One static instance is returned here, where IntelliJ looks up the application service, so no
     * running Application is needed.
     */
    public static ActionManager getInstance() {
        return INSTANCE;
    }

    @Nullable
    public AnAction getAction(@NotNull String actionId) {
        readDescriptor();
        synchronized (actions) {
            return actions.get(actionId);
        }
    }

    public void registerAction(@NotNull String actionId, @NotNull AnAction action) {
        synchronized (actions) {
            // An id that is already taken is silently replaced here; IntelliJ reports the clash as
            // an error and keeps the first action.
            actions.put(actionId, action);
        }
    }

    @NotNull
    public ActionToolbar createActionToolbar(@NotNull String place, @NotNull ActionGroup group, boolean horizontal) {
        return new Toolbar(place, group, horizontal);
    }

    @NotNull
    public ActionPopupMenu createActionPopupMenu(@NotNull String place, @NotNull ActionGroup group) {
        return new PopupMenu(place, group);
    }

    /** Updates the action with an event of the component's data context and performs it when enabled. */
    @NotNull
    public ActionCallback tryToExecute(@NotNull AnAction action, @Nullable InputEvent inputEvent,
                                       @Nullable Component contextComponent, @Nullable String place, boolean now) {
        // The now flag is ignored: the action is updated and performed at once on the calling
        // thread, whereas IntelliJ defers it when now is false.
        DataContext context = DataManager.getInstance().getDataContext(contextComponent);
        AnActionEvent event = AnActionEvent.createFromAnAction(action, inputEvent,
                place != null ? place : ActionPlaces.UNKNOWN, context);
        return performIfEnabled(action, event) ? ActionCallback.DONE : ActionCallback.REJECTED;
    }

    /** Updates the action and, when enabled, performs it, telling AnActionListener.TOPIC before and after. */
    public static boolean performIfEnabled(@NotNull AnAction action, @NotNull AnActionEvent event) {
        action.beforeActionPerformedUpdate(event);
        if (!event.getPresentation().isEnabled()) {
            return false;
        }
        Application application = ApplicationManager.getApplication();
        AnActionListener listeners = application == null ? null
                : application.getMessageBus().syncPublisher(AnActionListener.TOPIC);
        if (listeners != null) {
            listeners.beforeActionPerformed(action, event.getDataContext(), event);
        }
        action.actionPerformed(event);
        if (listeners != null) {
            listeners.afterActionPerformed(action, event.getDataContext(), event);
        }
        return true;
    }

    /** The group's children after each one's update, with non-popup child groups spread inline. */
    static List<AnAction> visibleChildren(@NotNull ActionGroup group, @NotNull String place, @NotNull DataContext context) {
        List<AnAction> result = new ArrayList<>();
        for (AnAction child : group.getChildren(AnActionEvent.createFromAnAction(group, null, place, context))) {
            if (child == null) {
                continue;
            }
            if (child instanceof Separator) {
                result.add(child);
                continue;
            }
            AnActionEvent event = AnActionEvent.createFromAnAction(child, null, place, context);
            child.update(event);
            if (!event.getPresentation().isVisible()) {
                continue;
            }
            if (child instanceof ActionGroup && !((ActionGroup) child).isPopup()) {
                result.addAll(visibleChildren((ActionGroup) child, place, context));
            } else {
                result.add(child);
            }
        }
        return result;
    }

    private void readDescriptor() {
        synchronized (actions) {
            if (descriptorRead) {
                return;
            }
            descriptorRead = true;
        }
        try {
            Enumeration<URL> descriptors = ActionManager.class.getClassLoader().getResources("META-INF/plugin.xml");
            while (descriptors.hasMoreElements()) {
                try (InputStream in = descriptors.nextElement().openStream()) {
                    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                    NodeList lists = root.getElementsByTagName("actions");
                    for (int i = 0; i < lists.getLength(); i++) {
                        registerChildren((Element) lists.item(i), null);
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("cannot read the actions of META-INF/plugin.xml", e);
        }
    }

    /** Registers the <action> and <group> elements under parent, adding them to the group when there is one. */
    private void registerChildren(@NotNull Element parent, @Nullable DefaultActionGroup group) throws Exception {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            AnAction action;
            switch (e.getTagName()) {
                case "action":
                    // Only the class attribute is used: add-to-group and keyboard-shortcut
                    // children are never read, so unlike IntelliJ the action joins no group it is
                    // not nested in and gets no shortcut.
                    action = (AnAction) Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance();
                    break;
                case "group":
                    String cls = e.getAttribute("class");
                    action = cls.isEmpty() ? new DefaultActionGroup()
                            : (AnAction) Class.forName(cls).getDeclaredConstructor().newInstance();
                    if (action instanceof ActionGroup && "true".equals(e.getAttribute("popup"))) {
                        ((ActionGroup) action).setPopup(true);
                    }
                    if (action instanceof DefaultActionGroup) {
                        registerChildren(e, (DefaultActionGroup) action);
                    }
                    break;
                case "separator":
                    action = Separator.getInstance();
                    break;
                case "reference":
                    action = getAction(e.getAttribute("ref").isEmpty() ? e.getAttribute("id") : e.getAttribute("ref"));
                    break;
                default:
                    continue;
            }
            if (action == null) {
                continue;
            }
            if (!e.getAttribute("text").isEmpty() && action.getTemplatePresentation().getText() == null) {
                action.getTemplatePresentation().setText(e.getAttribute("text"));
            }
            if (!e.getAttribute("description").isEmpty() && action.getTemplatePresentation().getDescription() == null) {
                action.getTemplatePresentation().setDescription(e.getAttribute("description"));
            }
            if (!e.getAttribute("id").isEmpty() && !"reference".equals(e.getTagName())) {
                registerAction(e.getAttribute("id"), action);
            }
            if (group != null) {
                group.add(action);
            }
        }
    }

    private static final class Toolbar implements ActionToolbar {
        private final String place;
        private final ActionGroup group;
        /** The buttons are made (the actions updated) when the toolbar is shown, and again for a new target. */
        private final JPanel panel = new JPanel() {
            @Override
            public void addNotify() {
                super.addNotify();
                updateActionsImmediately();
            }
        };
        private JComponent target;
        private final Dimension minimumButtonSize = DEFAULT_MINIMUM_BUTTON_SIZE;
        private int orientation;

        Toolbar(String place, ActionGroup group, boolean horizontal) {
            this.place = place;
            this.group = group;
            setOrientation(horizontal ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL);
        }

        @NotNull
        @Override
        public JComponent getComponent() {
            return panel;
        }

        @Override
        public void setTargetComponent(@Nullable JComponent component) {
            target = component;
            if (panel.isDisplayable()) {
                updateActionsImmediately();
            }
        }

        @Override
        public void updateActionsImmediately() {
            panel.removeAll();
            DataContext context = DataManager.getInstance().getDataContext(target != null ? target : panel);
            for (AnAction action : visibleChildren(group, place, context)) {
                if (action instanceof Separator) {
                    panel.add(new JSeparator(orientation == SwingConstants.HORIZONTAL
                            ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL));
                    continue;
                }
                AnActionEvent event = AnActionEvent.createFromAnAction(action, null, place, context);
                action.update(event);
                ActionButton button = new ActionButton(action, event.getPresentation(), place, minimumButtonSize);
                button.setContextComponent(target);
                panel.add(button);
            }
            panel.revalidate();
            panel.repaint();
        }

        @Override
        public void setLayoutPolicy(int layoutPolicy) {
            // the host's toolbar lays its buttons out in one row or column, without wrapping
        }

        @Override
        public void setReservePlaceAutoPopupIcon(boolean reserve) {
        }

        @Override
        public void setOrientation(int orientation) {
            this.orientation = orientation;
            panel.setLayout(orientation == SwingConstants.HORIZONTAL
                    ? new FlowLayout(FlowLayout.LEFT, 0, 0) : new BoxLayout(panel, BoxLayout.Y_AXIS));
        }

        @NotNull
        @Override
        public ActionGroup getActionGroup() {
            return group;
        }

        @NotNull
        @Override
        public List<AnAction> getActions() {
            return visibleChildren(group, place, DataManager.getInstance().getDataContext(target != null ? target : panel));
        }
    }

    private static final class PopupMenu implements ActionPopupMenu {
        private final String place;
        private final ActionGroup group;
        private final JPopupMenu menu = new JPopupMenu() {
            @Override
            public void show(Component invoker, int x, int y) {
                // Items are rebuilt on every show, so each update runs against the current
                // target's data context.
                removeAll();
                Component contextComponent = target != null ? target : invoker;
                fill(this, group, DataManager.getInstance().getDataContext(contextComponent), contextComponent);
                super.show(invoker, x, y);
            }
        };
        private JComponent target;

        PopupMenu(String place, ActionGroup group) {
            this.place = place;
            this.group = group;
        }

        private void fill(JComponent menu, ActionGroup group, DataContext context, Component contextComponent) {
            for (AnAction action : visibleChildren(group, place, context)) {
                if (action instanceof Separator) {
                    menu.add(new JPopupMenu.Separator());
                    continue;
                }
                AnActionEvent event = AnActionEvent.createFromAnAction(action, null, place, context);
                action.update(event);
                Presentation p = event.getPresentation();
                JMenuItem item;
                if (action instanceof ActionGroup) {
                    JMenu sub = new JMenu(p.getText());
                    fill(sub, (ActionGroup) action, context, contextComponent);
                    item = sub;
                } else {
                    item = action instanceof ToggleAction
                            ? new JCheckBoxMenuItem(p.getText(), p.getIcon(), ((ToggleAction) action).isSelected(event))
                            : new JMenuItem(p.getText(), p.getIcon());
                    item.addActionListener(ev -> performIfEnabled(action, AnActionEvent.createFromAnAction(action, null, place,
                            DataManager.getInstance().getDataContext(contextComponent))));
                }
                item.setToolTipText(p.getDescription());
                item.setEnabled(p.isEnabled());
                menu.add(item);
            }
        }

        @NotNull
        @Override
        public JPopupMenu getComponent() {
            return menu;
        }

        @NotNull
        @Override
        public String getPlace() {
            return place;
        }

        @NotNull
        @Override
        public ActionGroup getActionGroup() {
            return group;
        }

        @Override
        public void setTargetComponent(@Nullable JComponent component) {
            target = component;
        }

        @Nullable
        @Override
        public JComponent getTargetComponent() {
            return target;
        }
    }
}
