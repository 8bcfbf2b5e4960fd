/*
 * Shows console output as styled HTML, fed by event-bus messages and error events or by a named
 * log picked in the messages popup. appendLine and appendRawLine add to buffer, the starting log
 * source, and showLog swaps in logWriter, attached through the log loader. Every rebuild reads
 * logSource inside a ConsoleContentRefresher run through the application's accessSynchronously,
 * and a daemon timer runs ConsoleRefreshTask each second. Helper listeners and tasks in this
 * package read and write the package-private fields directly, so those fields are shared between
 * them.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BackendAccessor;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.logs.LogLoader;
import com.telsaria.studio.common.DefaultMessages;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.PropertyFile;
import com.telsaria.studio.common.events.ErrorInfo;
import com.telsaria.studio.common.events.MessageEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsolePanel extends Panel implements Notifier {


    public static final String PANEL_ID = "consolePanel";
    /**
     * Level markers, tested in list order: the first key contained in a line wins. Keys are
     * written in the line's escaped form, with &nbsp; for spaces, because matching runs after that
     * conversion. Values become CSS class suffixes. WARNING must stay before WARN, or WARNING
     * lines would be classed as WARN.
     */
    public static final List<PropertyFile<String, String>> LOG_LEVELS = Arrays.asList(
            new PropertyFile<String, String>("DEBUG", "DEBUG"),
            new PropertyFile<String, String>("INFO", "INFO"),
            new PropertyFile<String, String>("ERROR", "ERROR"),
            new PropertyFile<String, String>("WARNING", "WARNING"),
            new PropertyFile<String, String>("WARN", "WARN"),
            new PropertyFile<String, String>("SEVERE", "SEVERE"),
            new PropertyFile<String, String>("TRACE", "TRACE"),
            new PropertyFile<String, String>("FATAL", "FATAL"),
            new PropertyFile<String, String>("BUILD&nbsp;FAILED", "BUILD_FAILED"),
            new PropertyFile<String, String>("BUILD&nbsp;SUCCESSFUL", "BUILD_SUCCESSFUL")
    );

    private ConsoleOutputStream outputStream;
    /**
     * Starting log source and the target of appendLine and appendRawLine; isBufferEmpty reads its
     * lines.
     */
    final ConsoleBuffer buffer = new ConsoleBuffer(this, this);
    /**
     * Holds a named log's lines while showLog keeps it attached to the log loader; it is detached
     * and cleared before each new attach.
     */
    final ConsoleLogWriter logWriter = new ConsoleLogWriter(this);

    /**
     * Starts checked and hidden; showLog makes it visible, so it appears only once a log file is
     * shown.
     */
    final CheckBox autoRefreshBox;

    /**
     * Where ConsoleContentRefresher takes its lines; the constructor sets the buffer and setSource
     * replaces it.
     */
    LogSource logSource;

    /**
     * Last line seen by hasNewLines, or null after an empty list; rebuilds are skipped while the
     * tail still equals it.
     */
    private String lastLine;
    private Timer refreshTimer;

    Label contentLabel;

    private EventBus eventBus;
    LogLoader logLoader;
    Messages messages;
    final App application;
    final BackendAccessor accessor;

    /**
     * Set by ConsoleContentRefresher after it changes the label; volatile so a write on one thread
     * is visible to reads on another.
     */
    volatile boolean contentDirty;

    Logger logger = LoggerFactory.getLogger(getClass());

    final Predicate<File> fileFilter;
    {
        // Instance initializer: runs after the field initializers above and before the constructor
        // body.
        fileFilter = new LogFileFilter(this);
    }

    public ConsolePanel(EventBus eventBus, LogLoader logLoader, Messages messages, App application, BackendAccessor accessor) {
        this.eventBus = eventBus;
        this.logLoader = logLoader;
        this.messages = messages;
        this.application = application;
        this.accessor = accessor;

        outputStream = new ConsoleOutputStream(this);

        HorizontalLayout contentLayout = new HorizontalLayout();
        contentLayout.setSizeFull();
        setContent(contentLayout);
        setSizeFull();

        final VerticalLayout buttonsLayout = new VerticalLayout();
        buttonsLayout.setStyleName("console-buttons");
        // A -1px width is Vaadin's undefined width, so the column is as wide as its buttons and
        // the content panel takes the rest.
        buttonsLayout.setWidth("-1px");
        buttonsLayout.setHeight("100%");

        PopupButton messagesButton = new PopupButton();
        messagesButton.setCaption(messages.getMessage("ConsolePanel.messages"));
        messagesButton.setStyleName("link");
        buttonsLayout.addComponent(messagesButton);
        buttonsLayout.setComponentAlignment(messagesButton, Alignment.TOP_LEFT);
        buildPopup(messagesButton, messages);

        Button clearBtn = new StudioButton(messages.getMessage("ConsolePanel.clear"));
        clearBtn.setStyleName("link");
        clearBtn.addClickListener(new ClearClickListener(this));

        autoRefreshBox = new CheckBox(messages.getMessage("ConsolePanel.automaticRefresh"));
        autoRefreshBox.setImmediate(true);
        autoRefreshBox.setValue(true);
        autoRefreshBox.addValueChangeListener(new AutoRefreshListener(this));
        autoRefreshBox.setVisible(false);

        Label stub = new Label();
        buttonsLayout.addComponent(stub);
        // The empty label takes all spare height, which pushes the auto-refresh box and the clear
        // button to the bottom of the column.
        buttonsLayout.setExpandRatio(stub, 1.0f);
        buttonsLayout.addComponent(autoRefreshBox);
        buttonsLayout.setComponentAlignment(autoRefreshBox, Alignment.BOTTOM_LEFT);
        buttonsLayout.addComponent(clearBtn);
        buttonsLayout.setComponentAlignment(clearBtn, Alignment.BOTTOM_LEFT);

        StudioPanel contentPanel = new StudioPanel();
        contentPanel.setStyleName("console-content");
        contentPanel.setSizeFull();
        contentPanel.setImmediate(true);

        contentLabel = new Label();
        contentLabel.setSizeFull();
        // HTML mode because ConsoleContentRefresher writes span and br tags; it escapes each
        // line's text before adding them.
        contentLabel.setContentMode(ContentMode.HTML);
        contentLabel.setStyleName("console-content");

        ((VerticalLayout)contentPanel.getContent()).setMargin(true);
        ((VerticalLayout)contentPanel.getContent()).addComponent(contentLabel);

        contentLayout.addComponent(contentPanel);
        contentLayout.setExpandRatio(contentPanel, 1.0f);

        contentLayout.addComponent(buttonsLayout);

        startRefreshTimer();

        logSource = buffer;

        // Registered last, so the @Subscribe handlers can only be called on a panel whose layout,
        // timer and logSource are already set.
        this.eventBus.register(this);
    }

    /**
     * Run by the container before the bean is discarded: it stops bus deliveries to this panel and
     * stops the refresh timer.
     */
    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * Builds the popup: a tab row with the Messages and Studio log links, then a logs header and a
     * 7 em panel that TomcatPopupListener receives together with the button.
     */
    private void buildPopup(final PopupButton messagesButton, Messages messages) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeUndefined();
        layout.setWidth(300, Sizeable.Unit.PIXELS);
        messagesButton.setContent(layout);

        String caption = messages.getMessage("ConsolePanel.messages");

        HorizontalLayout tabsLayout = new HorizontalLayout();
        tabsLayout.setStyleName("dark");
        layout.addComponent(tabsLayout);

        Button messagesTab = createPopupLink(messages.getMessage("ConsolePanel.messages"), new ShowMessagesListener(this, messagesButton, caption));
        tabsLayout.addComponent(messagesTab);

        // caption is reassigned for the second tab; the Messages listener already holds the
        // earlier value.
        caption = messages.getMessage("ConsolePanel.studioLog");
        Button studioTab = createPopupLink(caption, new ShowStudioLogListener(this, messagesButton, caption));
        tabsLayout.addComponent(studioTab);

        VerticalLayout logsLayout = new VerticalLayout();
        logsLayout.setStyleName("dark");
        layout.addComponent(logsLayout);

        HorizontalLayout logsHeaderLayout = new HorizontalLayout();
        logsHeaderLayout.setStyleName("dark");
        logsHeaderLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        Label logsLabel = new Label(messages.getMessage("ConsolePanel.tomcat"));
        logsHeaderLayout.addComponent(logsLabel);
        logsHeaderLayout.setComponentAlignment(logsLabel, Alignment.MIDDLE_LEFT);
        logsLayout.addComponent(logsHeaderLayout);

        StudioPanel logsPanel = new StudioPanel();
        logsPanel.setHeight(7, Sizeable.Unit.EM);
        logsPanel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        logsLayout.addComponent(logsPanel);

        messagesButton.addClickListener(new TomcatPopupListener(this, logsPanel, messagesButton));
    }

    /**
     * Points the console at the named log: hides the popup, moves logWriter to logName and makes
     * it the source. The caption is cut to 15 characters, e.g. application-server.log becomes
     * application-...
     */
    private void showLog(PopupButton messagesButton, String logName) {
        messagesButton.setPopupVisible(false);

        // Detach, clear and attach run in this order so lines from the previous log are dropped
        // before the writer is attached to the new one.
        logLoader.detach(logWriter);
        logWriter.clear();
        logLoader.attach(logName, logWriter);

        messagesButton.setCaption(StringUtils.abbreviate(logName, 15));
        setSource(logWriter);
        autoRefreshBox.setVisible(true);
    }

    private Button createPopupLink(String caption, final Runnable runnable) {
        Button button = new StudioButton(caption);
        button.setStyleName("link");
        button.addClickListener(new PopupLinkListener(this, runnable));
        return button;
    }

    /**
     * The forced refresh skips only the hasUpdates check, so the new source is read at once;
     * hasNewLines still decides whether the label changes.
     */
    private void setSource(LogSource source) {
        logSource = source;

        refreshContent(true);
    }

    final void refreshLog() {
        application.accessSynchronously(new RefreshLogTask(this));
    }

    final void reloadLog() {
        application.accessSynchronously(new ReloadLogTask(this));
    }

    private void startRefreshTimer() {
        // true makes the timer thread a daemon, so it does not keep the JVM running; the task
        // first runs after 1000 ms, then every 1000 ms.
        refreshTimer = new Timer(true);
        refreshTimer.schedule(new ConsoleRefreshTask(this),
                1000, 1000);
    }

    /**
     * Private, and setSource is its only caller, always passing true.
     */
    private void refreshContent(final boolean forced) {
        application.accessSynchronously(new ConsoleContentRefresher(this, forced));
    }

    /**
     * Looks only at the last line. With lastLine b, the list [a, b] gives false, and [a, c] gives
     * true and stores c. An empty list gives true once when lastLine had text, clearing it so the
     * label is emptied, then gives false while lines stay empty.
     */
    boolean hasNewLines(List<String> lines) {
        if (!lines.isEmpty()) {
            String lastMessage = lines.get(lines.size() - 1);
            if (lastLine != null && lastLine.equals(lastMessage)) {
                return false;
            }
            lastLine = lastMessage;
        } else {
            if (StringUtils.isBlank(lastLine)) {
                return false;
            }
            lastLine = null;
        }
        return true;
    }

    // Wraps the first timestamp found in the line into a styled span
    final String markTimestamps(String line) {
        // Patterns expect &nbsp; between date and time because spaces are converted before this
        // runs. Only the first match in a line is wrapped.
        Pattern timestampPattern = Pattern.compile("(\\[\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\]|\\d{4}-\\d{2}-\\d{2}&nbsp;\\d{2}:\\d{2}:\\d{2}\\.\\d{3}|\\d{4}-\\d{2}-\\d{2}&nbsp;\\d{2}:\\d{2}:\\d{2},\\d{3}|\\d{2}-\\w{3}-\\d{4}&nbsp;\\d{2}:\\d{2}:\\d{2}\\.\\d{3})");
        Matcher timestampMatcher = timestampPattern.matcher(line);
        // $1 puts the match back, so [12:30:05.123] is kept as text inside the TIMESTAMP span.
        return timestampMatcher.replaceFirst(
                "<span class='studio-log-level studio-log-level-TIMESTAMP'>$1</span>");
    }

    /**
     * Appends the line with every occurrence of the key wrapped, or appends nothing and returns
     * false so the caller tries the next level. Matching is by substring, so a key inside a longer
     * word counts too. E.g. the key BUILD&nbsp;FAILED gives class studio-log-level-BUILD_FAILED
     * around that text.
     */
    final boolean appendLevelSpan(StringBuilder contentBuilder, String line, PropertyFile<String, String> level) {
        if (line.contains(level.key)) {
            contentBuilder.append(line.replace(level.key,
                    String.format("<span class='studio-log-level studio-log-level-%1$s'>%2$s</span>", level.value, level.key)));
            return true;
        }
        return false;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void appendLine(String line) {
        logger.debug(line);
        buffer.add(line, false);

    }

    @Override
    public void appendRawLine(String line) {
        logger.debug(line);
        buffer.add(line, true);
    }

    public boolean isBufferEmpty() {
        return (Boolean) accessor.execute(() -> buffer.lines.isEmpty());
    }

    @Subscribe
    public void onExceptionEvent(ErrorInfo errorInfo) {
        // Unreported errors add nothing. Otherwise a header naming the source is added, then the
        // stack trace, cut to its root cause when asked, rendered by stackTraceToString with 20
        // and true and added through appendRawLine.
        if (errorInfo.shouldReport()) {
            appendLine("Exception has been thrown by " + errorInfo.getSource() +":");
            Throwable throwable = errorInfo.getThrowable();
            if (errorInfo.showRootCauseOnly()) {
                throwable = Throwables.getRootCause(throwable);
            }
            appendRawLine(DefaultMessages.stackTraceToString(throwable, 20, true));
        }
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        appendLine(event.getMessage());
    }

}
