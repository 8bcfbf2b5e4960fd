// Stand-in for IntelliJ's com.intellij.openapi.ui.DialogWrapper (IDE platform, not in
// kotlin-compiler): a plain Swing dialog with the subclass's north, center and south panels and its
// actions as buttons. OK runs doValidateAll, then the subclass's doOKAction; Cancel and closing the
// window run doCancelAction; close(exitCode) ends it and isOK / getExitCode / showAndGet answer from
// the exit code. Without a display the dialog is not shown: it is logged and answers Cancel.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DialogWrapper {
    private static final Logger LOG = Logger.getInstance(DialogWrapper.class);

    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;
    public static final int CLOSE_EXIT_CODE = CANCEL_EXIT_CODE;
    public static final int NEXT_USER_EXIT_CODE = 2;

    /** Action property: the button of this action gets the focus when the dialog opens. */
    public static final String FOCUSED_ACTION = "FocusedAction";
    /** Action property: the button of this action is the dialog's default (Enter) button. */
    public static final String DEFAULT_ACTION = "DefaultAction";

    public static final Color ERROR_FOREGROUND_COLOR = new Color(0xCC0000);

    /** Which windows the dialog blocks: every one, the project's, or none. */
    public enum IdeModalityType {
        IDE, PROJECT, MODELESS
    }

    public enum DialogStyle {
        NO_STYLE, COMPACT
    }

    /** The "do not ask again" check box a dialog may show beside its buttons. */
    public interface DoNotAskOption {
        boolean isToBeShown();

        void setToBeShown(boolean toBeShown, int exitCode);

        boolean canBeHidden();

        boolean shouldSaveOptionsOnCancel();

        @NotNull
        String getDoNotShowMessage();

        abstract class Adapter implements DoNotAskOption {
            /** Called when the dialog closes: isSelected is the box's state ("do not ask"). */
            public abstract void rememberChoice(boolean isSelected, int exitCode);

            @Override
            public boolean isToBeShown() {
                return true;
            }

            @Override
            public void setToBeShown(boolean toBeShown, int exitCode) {
                rememberChoice(!toBeShown, exitCode);
            }

            @Override
            public boolean canBeHidden() {
                return true;
            }

            @Override
            public boolean shouldSaveOptionsOnCancel() {
                return false;
            }

            @NotNull
            @Override
            public String getDoNotShowMessage() {
                return "Do not ask again";
            }
        }
    }

    /** A button's action of this dialog: pressing it runs doAction. */
    public abstract class DialogWrapperAction extends AbstractAction {
        protected DialogWrapperAction(@NotNull String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doAction(e);
        }

        protected abstract void doAction(ActionEvent e);
    }

    /** OK: validates, then runs the dialog's doOKAction. */
    protected class OkAction extends DialogWrapperAction {
        protected OkAction() {
            super("OK");
            putValue(DEFAULT_ACTION, Boolean.TRUE);
        }

        @Override
        protected void doAction(ActionEvent e) {
            List<ValidationInfo> infos = doValidateAll();
            if (!infos.isEmpty()) {
                showValidation(infos);
                return;
            }
            doOKAction();
        }
    }

    /** Cancel: runs the dialog's doCancelAction. */
    protected class CancelAction extends DialogWrapperAction {
        protected CancelAction() {
            super("Cancel");
        }

        @Override
        protected void doAction(ActionEvent e) {
            doCancelAction();
        }
    }

    /** Bounds of the dialogs that name a dimension key, kept while the host runs. */
    private static final Map<String, Rectangle> BOUNDS = new ConcurrentHashMap<>();

    /** The dialog's help; the host has no help topics to show. */
    protected final Action myHelpAction = new AbstractAction("Help") {
        @Override
        public void actionPerformed(ActionEvent e) {
            doHelpAction();
        }
    };
    protected Action myOKAction;
    protected Action myCancelAction;

    private final DialogWrapperPeer peer;
    protected final Disposable myDisposable = Disposer.newDisposable();
    private final Map<Action, JButton> buttons = new IdentityHashMap<>();
    private String title = "";
    private JPanel content;
    private JLabel errorLabel;
    private JCheckBox doNotAskCheckBox;
    private DoNotAskOption doNotAskOption;
    private Timer validationTimer;
    private int exitCode = CANCEL_EXIT_CODE;
    private boolean disposed;

    protected DialogWrapper(@Nullable Project project) {
        this(project, true);
    }

    protected DialogWrapper(@Nullable Project project, boolean canBeParent) {
        this(project, null, canBeParent, IdeModalityType.IDE);
    }

    protected DialogWrapper(@Nullable Project project, boolean canBeParent, @NotNull IdeModalityType ideModalityType) {
        this(project, null, canBeParent, ideModalityType);
    }

    protected DialogWrapper(@Nullable Project project, @Nullable Component parentComponent, boolean canBeParent,
                            @NotNull IdeModalityType ideModalityType) {
        createDefaultActions();
        this.peer = new DialogWrapperPeer(this, parentComponent, ideModalityType != IdeModalityType.MODELESS);
    }

    /** Creates the OK and Cancel actions; a subclass may replace them here. */
    protected void createDefaultActions() {
        myOKAction = new OkAction();
        myCancelAction = new CancelAction();
    }

    public void setTitle(String title) {
        this.title = title;
        peer.setTitle(title);
    }

    public String getTitle() {
        return title;
    }

    /** Builds the dialog's content: the north, center and south panels. */
    protected void init() {
        content = new JPanel(new BorderLayout());
        content.setBorder(createContentPaneBorder());
        errorLabel = new JLabel(" ");
        errorLabel.setForeground(ERROR_FOREGROUND_COLOR);
        JComponent northPanel = createNorthPanel();
        if (northPanel != null) {
            content.add(northPanel, BorderLayout.NORTH);
        }
        JPanel center = new JPanel(new BorderLayout());
        JComponent centerPanel = createCenterPanel();
        if (centerPanel != null) {
            center.add(centerPanel, BorderLayout.CENTER);
        }
        center.add(errorLabel, BorderLayout.SOUTH);
        content.add(center, BorderLayout.CENTER);
        JComponent southPanel = createSouthPanel();
        if (southPanel != null) {
            content.add(southPanel, BorderLayout.SOUTH);
        }
        peer.setContent(content);
    }

    /**
     * The border around the dialog's panels.
     */
    protected Border createContentPaneBorder() {
        return BorderFactory.createEmptyBorder(8, 8, 8, 8);
    }

    @Nullable
    protected JComponent createNorthPanel() {
        return null;
    }

    @Nullable
    protected abstract JComponent createCenterPanel();

    /** The buttons: the left side actions, the do-not-ask box and the actions of createActions. */
    protected JComponent createSouthPanel() {
        JPanel south = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT));
        if (doNotAskOption != null && doNotAskOption.canBeHidden()) {
            doNotAskCheckBox = new JCheckBox(doNotAskOption.getDoNotShowMessage());
            doNotAskCheckBox.setSelected(!doNotAskOption.isToBeShown());
            left.add(doNotAskCheckBox);
        }
        for (Action action : createLeftSideActions()) {
            left.add(createJButtonForAction(action));
        }
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (Action action : createActions()) {
            right.add(createJButtonForAction(action));
        }
        south.add(left, BorderLayout.WEST);
        // the IDE's dialogs show the additional south panel between the left actions and the buttons
        JPanel additional = createSouthAdditionalPanel();
        if (additional != null) {
            south.add(additional, BorderLayout.CENTER);
        }
        south.add(right, BorderLayout.EAST);
        return south;
    }

    @Nullable
    protected JPanel createSouthAdditionalPanel() {
        return null;
    }

    private JButton createJButtonForAction(Action action) {
        JButton button = new JButton(action);
        buttons.put(action, button);
        return button;
    }

    @Nullable
    protected JButton getButton(@NotNull Action action) {
        return buttons.get(action);
    }

    @NotNull
    protected Action[] createActions() {
        return getHelpId() != null
                ? new Action[]{getOKAction(), getCancelAction(), getHelpAction()}
                : new Action[]{getOKAction(), getCancelAction()};
    }

    @NotNull
    protected Action[] createLeftSideActions() {
        return new Action[0];
    }

    @NotNull
    protected Action getOKAction() {
        return myOKAction;
    }

    @NotNull
    protected Action getCancelAction() {
        return myCancelAction;
    }

    @NotNull
    protected Action getHelpAction() {
        return myHelpAction;
    }

    @Nullable
    protected String getHelpId() {
        return null;
    }

    /** The host has no help topics: nothing is shown. */
    protected void doHelpAction() {
    }

    public void setDoNotAskOption(@Nullable DoNotAskOption doNotAskOption) {
        this.doNotAskOption = doNotAskOption;
    }

    protected void setOKButtonText(String text) {
        myOKAction.putValue(Action.NAME, text);
    }

    protected void setOKActionEnabled(boolean enabled) {
        myOKAction.setEnabled(enabled);
    }

    public boolean isOKActionEnabled() {
        return myOKAction.isEnabled();
    }

    /** Key under which the dialog's size and position are remembered between openings; null: none. */
    @Nullable
    protected String getDimensionServiceKey() {
        return null;
    }

    @NotNull
    protected DialogStyle getStyle() {
        return DialogStyle.NO_STYLE;
    }

    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return null;
    }

    @Nullable
    protected ValidationInfo doValidate() {
        return null;
    }

    @NotNull
    protected List<ValidationInfo> doValidateAll() {
        ValidationInfo info = doValidate();
        return info != null ? Collections.singletonList(info) : Collections.emptyList();
    }

    /** Re-validates while the dialog is open and shows the first problem under the center panel. */
    protected void startTrackingValidation() {
        if (validationTimer != null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        validationTimer = new Timer(300, e -> {
            if (errorLabel != null && isShowing()) {
                List<ValidationInfo> infos = doValidateAll();
                setErrorText(infos.isEmpty() ? null : infos.get(0).message);
            }
        });
        validationTimer.start();
    }

    protected void setErrorText(@Nullable String text) {
        if (errorLabel != null) {
            errorLabel.setText(text == null || text.isEmpty() ? " " : text);
        }
    }

    protected void setErrorText(@Nullable String text, @Nullable JComponent component) {
        setErrorText(text);
    }

    private void showValidation(List<ValidationInfo> infos) {
        ValidationInfo first = infos.get(0);
        setErrorText(first.message);
        if (first.component != null) {
            first.component.requestFocusInWindow();
        }
    }

    /** OK's work once the input is valid: closes the dialog with OK_EXIT_CODE. */
    protected void doOKAction() {
        if (getOKAction().isEnabled()) {
            close(OK_EXIT_CODE);
        }
    }

    public void doCancelAction() {
        if (getCancelAction().isEnabled()) {
            close(CANCEL_EXIT_CODE);
        }
    }

    public final void close(int exitCode, boolean isOk) {
        this.exitCode = exitCode;
        if (doNotAskOption != null && doNotAskCheckBox != null
                && (isOk || doNotAskOption.shouldSaveOptionsOnCancel())) {
            doNotAskOption.setToBeShown(!doNotAskCheckBox.isSelected(), exitCode);
        }
        dispose();
    }

    public final void close(int exitCode) {
        close(exitCode, exitCode != CANCEL_EXIT_CODE);
    }

    protected void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        if (validationTimer != null) {
            validationTimer.stop();
        }
        String key = getDimensionServiceKey();
        Window window = peer.getWindow();
        if (key != null && window != null && window.isShowing()) {
            BOUNDS.put(key, window.getBounds());
        }
        peer.dispose();
        Disposer.dispose(myDisposable);
    }

    @NotNull
    public Disposable getDisposable() {
        return myDisposable;
    }

    /** The dialog's content (its panels), made by init. */
    public JComponent getContentPanel() {
        return content;
    }

    /** Shows the dialog; a modal one returns once it is closed. */
    public void show() {
        if (content == null) {
            init();
        }
        exitCode = CANCEL_EXIT_CODE;
        if (peer.getWindow() == null) {
            LOG.info("Dialog \"" + title + "\" not shown (no display); answering Cancel");
            dispose();
            return;
        }
        JDialog dialog = peer.getWindow();
        dialog.setTitle(title);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                JComponent focused = getPreferredFocusedComponent();
                if (focused != null) {
                    focused.requestFocusInWindow();
                }
            }

            @Override
            public void windowClosing(WindowEvent e) {
                doCancelAction();
            }
        });
        for (Map.Entry<Action, JButton> entry : buttons.entrySet()) {
            if (Boolean.TRUE.equals(entry.getKey().getValue(DEFAULT_ACTION))) {
                getRootPane().setDefaultButton(entry.getValue());
            }
        }
        if (dialog.getWidth() == 0 || dialog.getHeight() == 0) {
            // packed, and at least the content's minimum size, as the IDE shows it
            dialog.pack();
            peer.setSize(dialog.getWidth(), dialog.getHeight());
        }
        String key = getDimensionServiceKey();
        Rectangle bounds = key != null ? BOUNDS.get(key) : null;
        if (bounds != null) {
            dialog.setBounds(bounds);
        } else {
            dialog.setLocationRelativeTo(dialog.getOwner());
        }
        dialog.setVisible(true);
    }

    /** Shows the dialog modally; true once the user has pressed OK and the input was accepted. */
    public boolean showAndGet() {
        show();
        return isOK();
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isOK() {
        return exitCode == OK_EXIT_CODE;
    }

    @NotNull
    public DialogWrapperPeer getPeer() {
        return peer;
    }

    /** The dialog window's preferred size (a copy, as Swing gives it). */
    @NotNull
    public Dimension getPreferredSize() {
        Window window = peer.getWindow();
        return window != null ? window.getPreferredSize() : peer.getRootPane().getPreferredSize();
    }

    @Nullable
    public Window getWindow() {
        return peer.getWindow();
    }

    @Nullable
    public JComponent getContentPane() {
        return content;
    }

    @NotNull
    public JRootPane getRootPane() {
        return peer.getRootPane();
    }

    public void setSize(int width, int height) {
        peer.setSize(width, height);
    }

    public Dimension getSize() {
        return peer.getSize();
    }

    public void setResizable(boolean resizable) {
        JDialog dialog = peer.getWindow();
        if (dialog != null) {
            dialog.setResizable(resizable);
        }
    }

    public boolean isResizable() {
        JDialog dialog = peer.getWindow();
        return dialog != null && dialog.isResizable();
    }

    public void setModal(boolean modal) {
        JDialog dialog = peer.getWindow();
        if (dialog != null) {
            dialog.setModal(modal);
        }
    }

    public boolean isModal() {
        JDialog dialog = peer.getWindow();
        return dialog != null && dialog.isModal();
    }

    public boolean isShowing() {
        JDialog dialog = peer.getWindow();
        return dialog != null && dialog.isShowing();
    }

    public boolean isVisible() {
        return isShowing();
    }

    public void pack() {
        peer.pack();
    }

    public void repaint() {
        peer.repaint();
    }

    public void validate() {
        peer.validate();
    }
}
