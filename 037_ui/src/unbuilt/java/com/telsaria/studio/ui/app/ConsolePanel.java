/*
 * Console view made of an HTML label on the left and a control column on the right with a log
 * popup, an auto-refresh checkbox and a clear button. Messages from writeText, writeHtml, the
 * event bus subscriptions and the output stream all go into the in-memory model. The popup can
 * switch the shown source to logSelector, which reads a log file through LogService. refreshLog
 * queues a LogRefreshTask under the UI lock to rebuild the label from the current source. A
 * one-second daemon timer then scrolls to the end whenever a redraw has set scrollPending.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BackendExecutor;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.log.LogService;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.LogLevel;
import com.telsaria.studio.common.LogTarget;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.ExceptionEvent;
import com.telsaria.studio.common.event.LogMessageEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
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
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsolePanel extends Panel implements LogTarget {
    public static final String CONSOLE_PANEL_ID = "consolePanel";
    /**
     * Order matters. Only the first level found in a line is highlighted, so "WARNING" must come
     * before "WARN". Otherwise a WARNING line would get the WARN style with "ING" left outside the
     * span. Spaces are already turned into &nbsp; when matching runs, hence the BUILD texts.
     */
    public static final List<LogLevel<String, String>> LOG_LEVELS = Arrays.asList(new LogLevel[]{
            new LogLevel("DEBUG", "DEBUG"),
            new LogLevel("INFO", "INFO"),
            new LogLevel("ERROR", "ERROR"),
            new LogLevel("WARNING", "WARNING"),
            new LogLevel("WARN", "WARN"),
            new LogLevel("SEVERE", "SEVERE"),
            new LogLevel("TRACE", "TRACE"),
            new LogLevel("FATAL", "FATAL"),
            new LogLevel("BUILD&nbsp;FAILED", "BUILD_FAILED"),
            new LogLevel("BUILD&nbsp;SUCCESSFUL", "BUILD_SUCCESSFUL")
    });

    private ConsoleOutputStream outputStream;
    /**
     * The buffer for everything written to this console. It receives the panel twice, once as its
     * owner and once as the view it asks to redraw.
     */
    final ConsoleLogSource model = new ConsoleLogSource(this, this);
    /**
     * File-backed source used by showLog; AutoRefreshListener passes the checkbox state to it.
     */
    final LogSelector logSelector = new LogSelector(this);
    /**
     * Only visible while a log file is shown: showLog makes it visible and MessagesPopupAction
     * hides it again.
     */
    final CheckBox autoRefreshCheckBox;
    /**
     * The source currently rendered. It starts as model and is replaced only through setSource.
     */
    LogSource source;
    /**
     * Last line seen by hasNewLine, kept to skip redraws when nothing changed.
     */
    private String lastLine;
    private Timer refreshTimer;
    Label contentLabel;
    private EventBus eventBus;
    LogService logService;
    Messages messages;
    final App ui;
    final BackendExecutor backendExecutor;
    /**
     * Volatile because LogRefreshTask sets it under the UI lock, while ScrollTimerTask reads and
     * clears it on the timer thread.
     */
    volatile boolean scrollPending;
    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Handed to LogService.listFiles each time the popup button is clicked.
     */
    final Predicate<File> fileFilter = new LogFileFilter(this);

    public ConsolePanel(final com.telsaria.studio.backend.EventBus eventBus,
                        LogService logService, Messages messages, App ui, BackendExecutor backendExecutor) {
        this.eventBus = eventBus;
        this.logService = logService;
        this.messages = messages;
        this.ui = ui;
        this.backendExecutor = backendExecutor;
        this.outputStream = new ConsoleOutputStream(this);
        HorizontalLayout contentLayout = new HorizontalLayout();
        contentLayout.setSizeFull();

        setContent(contentLayout);

        setSizeFull();

        VerticalLayout buttonsLayout = new VerticalLayout();
        buttonsLayout.setStyleName("console-buttons");
        buttonsLayout.setWidth("-1px");
        buttonsLayout.setHeight("100%");

        PopupButton messagesButton = new PopupButton();
        messagesButton.setCaption(messages.getMessage("ConsolePanel.messages"));
        messagesButton.setStyleName("link");

        buttonsLayout.addComponent(messagesButton);
        buttonsLayout.setComponentAlignment(messagesButton, com.vaadin.ui.Alignment.TOP_LEFT);

        buildPopupContent(messagesButton, messages);

        Button clearButton = new StudioButton(messages.getMessage("ConsolePanel.clear"));
        clearButton.setStyleName("link");
        clearButton.addClickListener(new ClearClickListener(this));

        // The checkbox starts checked but hidden. Its listener is added after setValue(true), so
        // setting the initial value does not trigger a refresh.
        autoRefreshCheckBox = new CheckBox(this.messages.getMessage("ConsolePanel.automaticRefresh"));
        autoRefreshCheckBox.setImmediate(true);
        autoRefreshCheckBox.setValue(true);
        autoRefreshCheckBox.addValueChangeListener(new AutoRefreshListener(this));
        autoRefreshCheckBox.setVisible(false);

        // The spacer takes all free height, which pushes the checkbox and the clear button to the
        // bottom of the column.
        Label spacer = new Label();
        buttonsLayout.addComponent(spacer);
        buttonsLayout.setExpandRatio(spacer, 1.0F);

        buttonsLayout.addComponent(this.autoRefreshCheckBox);
        buttonsLayout.setComponentAlignment(this.autoRefreshCheckBox, com.vaadin.ui.Alignment.BOTTOM_LEFT);

        buttonsLayout.addComponent(clearButton);
        buttonsLayout.setComponentAlignment(clearButton, com.vaadin.ui.Alignment.BOTTOM_LEFT);

        StudioPanel contentPanel = new StudioPanel();
        contentPanel.setStyleName("console-content");
        contentPanel.setSizeFull();
        contentPanel.setImmediate(true);

        this.contentLabel = new Label();
        contentLabel.setSizeFull();
        contentLabel.setContentMode(com.vaadin.shared.ui.label.ContentMode.HTML);
        contentLabel.setStyleName("console-content");

        ((VerticalLayout) contentPanel.getContent()).setMargin(true);
        ((VerticalLayout) contentPanel.getContent()).addComponent(this.contentLabel);

        // The content panel takes all spare width; the button column keeps only the width its
        // content needs.
        contentLayout.addComponent(contentPanel);
        contentLayout.setExpandRatio(contentPanel, 1.0F);
        contentLayout.addComponent(buttonsLayout);

        startScrollTimer();

        // The console starts on its own message buffer.
        source = model;

        // Registration comes last, so events only arrive once the panel and its model are built.
        eventBus.register(this);
    }

    @PreDestroy
    public void dispose() {
        // Cancelling the timer stops further scroll tasks from being queued against a disposed
        // panel.
        this.eventBus.unregister(this);
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }

    }

    /**
     * Fills the messages popup with two links, one for the in-memory messages and one for the
     * studio log. It also adds a 7em panel that PopupButtonClickListener refills with one link per
     * log file on every click.
     */
    private void buildPopupContent(final PopupButton popupButton, Messages messages) {
        VerticalLayout content = new VerticalLayout();
        content.setSizeUndefined();
        content.setWidth(300.0F, com.vaadin.server.Sizeable.Unit.PIXELS);
        popupButton.setContent(content);

        String tomcatLog = messages.getMessage("ConsolePanel.messages");

        HorizontalLayout logsLayout = new HorizontalLayout();
        logsLayout.setStyleName("dark");

        logsLayout.addComponent(createLogLinkButton(messages.getMessage("ConsolePanel.messages"),
                new MessagesPopupAction(this, popupButton, tomcatLog)));

        String studioLog = messages.getMessage("ConsolePanel.studioLog");

        logsLayout.addComponent(createLogLinkButton(studioLog,
                new StudioLogPopupAction(this, popupButton, studioLog)));

        content.addComponent(logsLayout);

        VerticalLayout windowsVerticalLayout = new VerticalLayout();
        windowsVerticalLayout.setStyleName("dark");
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setStyleName("dark");
        horizontalLayout.setWidth(100.0F, com.vaadin.server.Sizeable.Unit.PERCENTAGE);

        Label tomcatLabel = new Label(messages.getMessage("ConsolePanel.tomcat"));

        horizontalLayout.addComponent(tomcatLabel);
        horizontalLayout.setComponentAlignment(tomcatLabel, com.vaadin.ui.Alignment.MIDDLE_LEFT);

        windowsVerticalLayout.addComponent(horizontalLayout);

        StudioPanel logsPanel = new StudioPanel();
        logsPanel.setHeight(7.0F, com.vaadin.server.Sizeable.Unit.EM);
        logsPanel.setWidth(100.0F, com.vaadin.server.Sizeable.Unit.PERCENTAGE);

        windowsVerticalLayout.addComponent(logsPanel);

        content.addComponent(windowsVerticalLayout);

        popupButton.addClickListener(new PopupButtonClickListener(this, logsPanel, popupButton));
    }

    void showLog(PopupButton popupButton, String caption) {
        // Order: hide the popup, select the selector in the service, reset it, then open the named
        // log into it. The caption is cut to 15 characters, so a 20-character name shows its first
        // 12 characters plus "...".
        popupButton.setPopupVisible(false);
        this.logService.select(this.logSelector);
        this.logSelector.reset();
        this.logService.open(caption, this.logSelector);
        popupButton.setCaption(StringUtils.abbreviate(caption, 15));
        // setSource forces a redraw, because the freshly opened selector may not report itself as
        // updated.
        setSource(this.logSelector);
        this.autoRefreshCheckBox.setVisible(true);
    }

    Button createLogLinkButton(String text, Runnable action) {
        Button button = new StudioButton(text);
        button.setStyleName("link");
        // The click listener receives the action; the button itself keeps no reference to it.
        button.addClickListener(new LinkButtonClickListener(this, action));

        return button;
    }

    void setSource(LogSource source) {
        this.source = source;
        // force is true, so the new source is drawn even if it has no pending update.
        refreshLog(true);
    }

    final void reloadLog() {
        // ResetSourceTask resets the current source, forces a redraw and clears any pending
        // scroll.
        this.ui.accessSynchronously(new ResetSourceTask(this));
    }

    final void scrollToEnd() {
        // Called from the timer thread; accessSynchronously runs the scroll while holding the UI
        // lock.
        this.ui.accessSynchronously(new ScrollToEndTask(this));
    }

    private void startScrollTimer() {
        // The daemon flag keeps the timer from holding the JVM open. The first run comes after
        // 1000 ms, then one every 1000 ms.
        this.refreshTimer = new Timer(true);
        this.refreshTimer.schedule(new ScrollTimerTask(this), 1000L, 1000L);
    }

    void refreshLog(boolean force) {
        // With force false, the task redraws only when the source reports an update.
        this.ui.accessSynchronously(new LogRefreshTask(this, force));
    }


    /**
     * Строка лога отличается от последней считаной в логе, сохраняем ей и возвращаем true
     *
     * @param lines Список строк лога
     * @return Вернем true, если есть отличие и можно отображать новую строку в UI
     */
    boolean hasNewLine(List<String> lines) {
        // Only the last line is compared. With lastLine "b", [a, b] returns false, while [b, c]
        // stores "c" and returns true. The first call, with lastLine still null, always returns
        // true.
        if (!lines.isEmpty()) {
            final String newLastLine = lines.get(lines.size() - 1);
            if (lastLine != null && lastLine.equals(newLastLine)) {
                return false;
            }
            lastLine = newLastLine;
        } else {
            // An empty list after non-blank text still returns true, so the view is redrawn empty;
            // lastLine is reset, so the same line logged again counts as new.
            if (StringUtils.isBlank(lastLine)) {
                return false;
            }
            lastLine = null;
        }
        return true;
    }

    final String highlightTimestamps(String line) {
        // Only the first timestamp is wrapped, either bracketed like "[12:34:56.789]" or bare like
        // "12:34:56.789", and any brackets end up inside the span.
        Pattern pattern = Pattern.compile("(\\[\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d\\]|\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d)");
        return pattern.matcher(line)
                .replaceFirst("<span class='studio-log-level studio-log-level-" + "TIMESTAMP" + "'>$1</span>");
    }

    final boolean appendLevelHighlight(StringBuilder stringBuilder, String source, LogLevel<String, String> logLevel) {
        // Every occurrence of the level text in the line is wrapped. On a miss nothing is
        // appended, so the caller adds the plain line itself.
        if (source.contains((CharSequence) logLevel.text)) {
            stringBuilder.append(source.replace((CharSequence) logLevel.text,
                    String.format("<span class='studio-log-level studio-log-level-%1$s'>%2$s</span>",
                            new Object[]{logLevel.cssName, logLevel.text})));
            return true;
        }
        return false;
    }

    public OutputStream getOutputStream() {
        // Text written here appears only after a flush that contains a newline.
        return this.outputStream;
    }

    @Override
    public void writeText(String text) {
        // Plain text is escaped and timestamped by AddLineTask; writeHtml below stores its markup
        // unescaped.
        this.logger.debug(text);
        this.model.addLine(text, false);
    }

    @Override
    public void writeHtml(String html) {
        this.logger.debug(html);
        this.model.addLine(html, true);
    }

    public boolean isLogEmpty() {
        // This checks only the in-memory buffer, even while a log file is the shown source.
        return (Boolean) this.backendExecutor.execute(() -> model.lines.isEmpty());
    }

    @Subscribe
    public void onException(ExceptionEvent event) {
        // Events that are not errors are ignored. Errors produce two entries: a plain header
        // naming the event source, then the formatted exception as HTML.
        if (event.isError()) {
            writeText("Exception has been thrown by " + event.getSource() + ":");
            Throwable e = event.getException();
            if (event.isRootCauseOnly()) {
                e = Throwables.getRootCause(e);
            }
            writeHtml(ExceptionFormatter.format(e, 20, true));
        }
    }

    @Subscribe
    public void onLogMessage(LogMessageEvent event) {
        // Log messages are always treated as plain text and escaped.
        writeText(event.getMessage());
    }
}
