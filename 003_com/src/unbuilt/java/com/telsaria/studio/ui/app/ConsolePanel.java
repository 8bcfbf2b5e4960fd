/*
 * Shows console output as HTML in a label, taken from one of two buffers: the in-memory model,
 * which log, logHtml and bus events append to, or the cache, which LogService fills from a chosen
 * log file. The popup menu and the page's JavaScript link switch which buffer is the current
 * source. A daemon timer runs ConsoleRefreshTask every second. refreshContent sets contentChanged
 * when the newest message differs, and renderContent rebuilds the whole HTML from the current
 * source, escaping plain text and wrapping timestamps and level words in styled spans. The
 * PostConstruct registration and the PreDestroy teardown bracket the panel's life.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.UiAccessor;
import com.telsaria.studio.backend.pm.LogService;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.MessageEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsolePanel extends Panel implements ConfigurationStore {

    public static final String PANEL_ID = "consolePanel";

    /**
     * Global JavaScript function name that the link written by onExceptionEvent calls to open the
     * studio log.
     */
    public static final String OPEN_LOG_FUNCTION = "openStudioLog";

    /**
     * Each pair holds the text searched for in a line and the CSS class suffix for its span. Order
     * matters, because renderContent highlights only the first option a line contains. WARNING
     * precedes WARN, so a WARNING line gets the whole word wrapped. The &nbsp; variants match
     * escaped plain messages, whose spaces formatMessage has replaced; the space variants match
     * HTML messages.
     */
    public static final List<Pair<String, String>> LEVEL_OPTIONS = Arrays.asList(
            new Pair<String, String>("DEBUG", "DEBUG"),
            new Pair<String, String>("INFO", "INFO"),
            new Pair<String, String>("ERROR", "ERROR"),
            new Pair<String, String>("WARNING", "WARNING"),
            new Pair<String, String>("WARN", "WARN"),
            new Pair<String, String>("SEVERE", "SEVERE"),
            new Pair<String, String>("TRACE", "TRACE"),
            new Pair<String, String>("FATAL", "FATAL"),
            new Pair<String, String>("BUILD&nbsp;FAILED", "BUILD_FAILED"),
            new Pair<String, String>("BUILD&nbsp;SUCCESSFUL", "BUILD_SUCCESSFUL"),
            new Pair<String, String>("BUILD FAILED", "BUILD_FAILED"),
            new Pair<String, String>("BUILD SUCCESSFUL", "BUILD_SUCCESSFUL")
    );

    final App app;

    private final CheckBox automaticRefresh;

    /**
     * Volatile so that a value set by refreshContent is seen by whichever thread reads it.
     */
    volatile boolean contentChanged;

    private Timer refreshTimer;

    Messages messages;

    /**
     * Buffer for messages logged through this panel, and the default source.
     */
    final SynchronizedConsoleBuffer model = new SynchronizedConsoleBuffer(this, this);

    /**
     * Buffer that LogService fills when a log file is shown.
     */
    private final ConsoleBuffer2 cache = new ConsoleBuffer2(this);

    /**
     * Buffer now shown: model or cache. renderContent, clearLog and refreshContent all read it.
     */
    private ConsoleBuffer source;

    private ConsoleOutputStream logStream;

    /**
     * Text of the newest message when checkChanged last ran, or null after an empty list; used
     * only to detect changes.
     */
    private volatile String lastMessage;

    private Label contentLabel;

    private LogService logService;

    final UiAccessor uiAccessor;

    private EventBus eventBus;

    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Filter deciding which files the app-server list in the popup offers.
     */
    private final Predicate<File> logFileFilter = new RecentFileFilter(this);

    private final PopupButton messagesButton;

    public ConsolePanel(EventBus eventBus, LogService logService, Messages messages, App app, UiAccessor uiAccessor) {
        this.eventBus = eventBus;
        this.logService = logService;
        this.messages = messages;
        this.app = app;
        this.uiAccessor = uiAccessor;

        logStream = new ConsoleOutputStream(this);

        final HorizontalLayout layout = new HorizontalLayout();
        layout.setSizeFull();
        setContent(layout);

        setSizeFull();

        final VerticalLayout leftPanel = new VerticalLayout();
        leftPanel.setStyleName("console-buttons");
        leftPanel.setWidth("-1px");
        leftPanel.setHeight("100%");

        messagesButton = new PopupButton();
        messagesButton.setCaption(messages.getMessage("ConsolePanel.messages"));
        messagesButton.setStyleName("link");
        leftPanel.addComponent(messagesButton);
        leftPanel.setComponentAlignment(messagesButton, Alignment.TOP_LEFT);

        initPopupMenu(messagesButton, messages);

        final Button clear = new StudioButton(messages.getMessage("ConsolePanel.clear"));
        clear.setStyleName("link");
        // Clears whichever buffer is the current source, not always the model.
        clear.addClickListener((Button.ClickListener & Serializable) event -> clearLog());

        automaticRefresh = new CheckBox(messages.getMessage("ConsolePanel.automaticRefresh"));
        automaticRefresh.setImmediate(true);
        automaticRefresh.setValue(true);
        // Only the cache follows this flag through setUpdateUi. A non-forced refresh then runs
        // only if the source reports changes.
        automaticRefresh.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            boolean value = BooleanUtils.isTrue((Boolean) event.getProperty().getValue());
            cache.setUpdateUi(value);

            refreshContent(false);
        });
        // Hidden while messages are shown; showLog makes it visible for log files.
        automaticRefresh.setVisible(false);

        final Label labelSpace = new Label();
        leftPanel.addComponent(labelSpace);
        leftPanel.setExpandRatio(labelSpace, 1);

        leftPanel.addComponent(automaticRefresh);
        leftPanel.setComponentAlignment(automaticRefresh, Alignment.BOTTOM_LEFT);

        leftPanel.addComponent(clear);
        leftPanel.setComponentAlignment(clear, Alignment.BOTTOM_LEFT);

        StudioPanel sourcePanel = new StudioPanel();
        sourcePanel.setStyleName("console-content");
        sourcePanel.setSizeFull();
        sourcePanel.setImmediate(true);

        contentLabel = new Label();
        contentLabel.setSizeFull();
        contentLabel.setContentMode(ContentMode.HTML);
        contentLabel.setStyleName("console-content");

        ((VerticalLayout) sourcePanel.getContent()).setMargin(true);
        ((VerticalLayout) sourcePanel.getContent()).addComponent(contentLabel);

        layout.addComponent(sourcePanel);
        layout.setExpandRatio(sourcePanel, 1.0f);
        layout.addComponent(leftPanel);

        // The timer first fires after a one second delay, so source is set well before the first
        // task runs. Timer(true) uses a daemon thread, which doesn't keep the JVM alive.
        startTimer();

        source = this.model;

        eventBus.register(this);
    }

    @PostConstruct
    public void registerJavaScript() {
        // Registers the function under the app's lock. A click on the link in an exception message
        // switches the console to the studio log.
        app.accessSynchronously(() -> {
            JavaScript.getCurrent().addFunction(OPEN_LOG_FUNCTION,
                    (JavaScriptFunction & Serializable) jsonArray -> {
                        String studioLog = messages.getMessage("ConsolePanel.studioLog");
                        showLog(messagesButton, studioLog);
                    });
        });
    }

    /**
     * Undoes the constructor and registerJavaScript: bus registration, log reading, the refresh
     * timer and the JavaScript function.
     */
    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
        logService.stopReading();

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        JavaScript.getCurrent().removeFunction(OPEN_LOG_FUNCTION);
    }

    private void initPopupMenu(PopupButton messagesButton, Messages messages) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeUndefined();
        layout.setWidth(300, Sizeable.Unit.PIXELS);

        messagesButton.setContent(layout);

        final String messagesCaption = messages.getMessage("ConsolePanel.messages");

        HorizontalLayout hl = new HorizontalLayout();
        hl.setStyleName("dark");

        // Going back to messages stops reading the file, restores the caption, switches to the
        // model and hides the refresh checkbox.
        Button messagesLink = createButton(messages.getMessage("ConsolePanel.messages"), () -> {
            logService.stopReading();
            messagesButton.setPopupVisible(false);
            messagesButton.setCaption(messagesCaption);

            setSource(model);

            automaticRefresh.setVisible(false);
        });
        hl.addComponent(messagesLink);

        String studioLog = messages.getMessage("ConsolePanel.studioLog");
        Button studioLogLink = createButton(studioLog, () -> showLog(messagesButton, studioLog));
        hl.addComponent(studioLogLink);

        layout.addComponent(hl);

        VerticalLayout sourcePanel = new VerticalLayout();
        sourcePanel.setStyleName("dark");

        HorizontalLayout hlAppServer = new HorizontalLayout();
        hlAppServer.setStyleName("dark");
        hlAppServer.setWidth(100, Sizeable.Unit.PERCENTAGE);

        Label labelAppServer = new Label(messages.getMessage("ConsolePanel.tomcat"));
        hlAppServer.addComponent(labelAppServer);
        hlAppServer.setComponentAlignment(labelAppServer, Alignment.MIDDLE_LEFT);
        sourcePanel.addComponent(hlAppServer);

        // Fixed 7em high area for the log file buttons; its contents are replaced on each click of
        // messagesButton.
        StudioPanel panel = new StudioPanel();
        panel.setHeight(7, Sizeable.Unit.EM);
        panel.setWidth(100, Sizeable.Unit.PERCENTAGE);

        sourcePanel.addComponent(panel);

        layout.addComponent(sourcePanel);

        // The file list is rebuilt on every click, so files that appear after startup show up as
        // well.
        messagesButton.addClickListener((Button.ClickListener & Serializable) event -> {
            final ComponentContainer container = panel.getComponentContainer();
            container.removeAllComponents();

            for (String logFile : logService.getLogFiles(logFileFilter)) {
                container.addComponent(createButton(logFile, () -> showLog(messagesButton, logFile)));
            }
        });
    }

    private void showLog(PopupButton messagesButton, String logFile) {
        messagesButton.setPopupVisible(false);

        // The cache is cleared before reading, so lines from the previous file don't mix with the
        // new one.
        cache.clear();

        logService.readLog(logFile, cache);

        // abbreviate keeps the caption at 15 characters at most: "application-server.log" becomes
        // "application-...".
        messagesButton.setCaption(StringUtils.abbreviate(logFile, 15));

        setSource(cache);

        automaticRefresh.setVisible(true);
    }

    private Button createButton(String caption, Runnable clickListener) {
        Button button = new StudioButton(caption);
        button.setStyleName("link");
        button.addClickListener((Button.ClickListener & Serializable) event -> clickListener.run());
        return button;
    }

    private void setSource(ConsoleBuffer source) {
        this.source = source;

        // Forced, so the new source is checked even when it reports no pending changes.
        refreshContent(true);
    }

    private void clearLog() {
        app.accessSynchronously(() -> {
            source.clear();

            refreshContent(true);
        });
    }

    final void scrollToEnd() {
        app.accessSynchronously(() -> {
            // Scrolls only when the label belongs to this app's UI, which skips a detached panel.
            if (app == contentLabel.getUI()) {
                app.scrollIntoView(contentLabel);
            }
        });
    }

    private void startTimer() {
        refreshTimer = new Timer(true);
        refreshTimer.schedule(new ConsoleRefreshTask(this), 1000, 1000);
    }

    private void refreshContent(boolean forceRefresh) {
        // Without force the check returns early unless the source has changes. checkChanged then
        // looks only at the newest message's text.
        if (!forceRefresh && !source.hasChanges()) {
            return;
        }

        boolean changed = checkChanged(source.getMessages());
        if (changed) {
            contentChanged = true;
        }
    }

    final void renderContent() {
        app.accessSynchronously(() -> {
            // Rebuilds the full HTML from every message on each call, not just new ones.
            List<ConsoleMessage> textList = source.getMessages();

            StringBuilder content = new StringBuilder();

            for (ConsoleMessage msg : textList) {
                String text;
                if (msg.type == MessageType.HTML) {
                    // do not escape html
                    text = msg.text;
                } else {
                    text = formatMessage(msg);
                }

                String processed;
                boolean isFound = false;

                // Only the first timestamp in a line is wrapped, so a second date in the text
                // stays plain.
                processed = highlightTimestamps(text);

                // Tries the options in list order. A line with both DEBUG and ERROR highlights
                // only DEBUG, but every occurrence of that word.
                for (Pair<String, String> levelOption : LEVEL_OPTIONS) {
                    isFound = appendHighlighted(content, processed, levelOption);
                    if (isFound)
                        break;
                }

                if (!isFound) {
                    content.append(processed);
                }

                // A line that already ends in a CR or LF gets no extra break; otherwise a br
                // separates it from the next message.
                if (content.length() != 0) {
                    char last = content.charAt(content.length() - 1);
                    if ('\r' != last && '\n' != last) {
                        content.append("<br/>");
                    }
                }
            }

            // setValue replaces the whole label content, so a cleared source renders as empty.
            contentLabel.setValue(content.toString());
        });
    }

    /**
     * Returns true when the newest message text differs from lastMessage, and updates lastMessage.
     * An empty list after a non-blank lastMessage counts as a change and resets it to null. An
     * empty list after a blank or null one counts as none.
     */
    private boolean checkChanged(List<ConsoleMessage> textList) {
        String currentMessage;

        if (!textList.isEmpty()) {
            currentMessage = textList.get(textList.size() - 1).text;

            if (lastMessage != null && lastMessage.equals(currentMessage)) {
                // not changed
                return false;
            }

            lastMessage = currentMessage;
        } else {
            if (StringUtils.isBlank(lastMessage)) {
                // not changed
                return false;
            }
            lastMessage = null;
        }

        return true;
    }

    /**
     * The patterns expect &nbsp; between date and time, as produced by formatMessage, and accept
     * either a dot or a comma before the milliseconds.
     */
    private String highlightTimestamps(String formattedText) {
        return Pattern
                .compile("(\\[\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\]" +
                        "|\\d{4}-\\d{2}-\\d{2}&nbsp;\\d{2}:\\d{2}:\\d{2}\\.\\d{3}" +
                        "|\\d{4}-\\d{2}-\\d{2}&nbsp;\\d{2}:\\d{2}:\\d{2},\\d{3}" +
                        "|\\d{2}-\\w{3}-\\d{4}&nbsp;\\d{2}:\\d{2}:\\d{2}\\.\\d{3})"
                )
                .matcher(formattedText).replaceFirst(
                        "<span class='studio-log-level studio-log-level-TIMESTAMP'>$1</span>");
    }

    /**
     * Wraps every occurrence of the option's text in a span whose class ends in the option's
     * second value, such as BUILD_FAILED for either BUILD FAILED form. Returns whether anything
     * was appended, so the caller can append the plain text itself otherwise.
     */
    private boolean appendHighlighted(StringBuilder content, String textForHighlight, Pair<String, String> levelOption) {
        if (textForHighlight.contains(levelOption.first)) {
            content.append(textForHighlight.replace(levelOption.first,
                    String.format("<span class='studio-log-level studio-log-level-%1$s'>%2$s</span>",
                            levelOption.second, levelOption.first))
            );

            return true;
        }

        return false;
    }

    public OutputStream getOutputStream() {
        return logStream;
    }

    @Override
    public void log(String text) {
        logger.debug(text);

        // Always goes to the model, even while a log file is the current source.
        model.appendMessage(text, false);
    }

    @Override
    public void logHtml(String html) {
        logger.debug(html);

        model.appendMessage(html, true);
    }

    public boolean isLogEmpty() {
        // Reads only the model through uiAccessor, whatever source is shown.
        return uiAccessor.call(() -> model.messages.isEmpty());
    }

    @Subscribe
    public void onExceptionEvent(ExceptionEvent event) {
        if (!event.isShowInConsole()) {
            return;
        }

        log("Exception has been thrown by " + event.getSource() + ":");

        Throwable exception = event.getException();
        // With rootCauseOnly, the innermost cause's message is shown instead of the wrapper's.
        if (event.isRootCauseOnly()) {
            exception = Throwables.getRootCause(exception);
        }

        String errorMsg = exception.getMessage();
        // Falls back to toString when the message is blank, so the line still names the exception
        // class.
        if (StringUtils.isBlank(errorMsg)) {
            errorMsg = exception.toString();
        }

        // The message is escaped by hand because logHtml stores HTML unescaped. The link calls the
        // function added in registerJavaScript.
        logHtml(StringEscapeUtils.escapeHtml(errorMsg) + " <a href='javascript:" + OPEN_LOG_FUNCTION + "()'>See studio.log file for more details</a>");
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // display message and push it to the log

        log(event.getMessage());
    }

    /**
     * Escapes first and then replaces spaces, so the &nbsp; entities aren't escaped again: "a < b"
     * becomes "a&nbsp;&lt;&nbsp;b".
     */
    private String formatMessage(ConsoleMessage msg) {
        return StringUtils.replace(StringEscapeUtils.escapeHtml(msg.text), " ", "&nbsp;");
    }

    /**
     * Tells renderContent whether to escape a message's text, which SIMPLE gets, or to insert it
     * unchanged as HTML.
     */
    enum MessageType {

        SIMPLE,

        /**
         * Contains HTML snippet inside
         */
        HTML
    }
}
