/*
 * Shows a scrolling console of log lines as HTML, next to a column of controls. Lines come from
 * one MessageSource at a time: either the in-memory MessageBuffer, which receives log calls,
 * event-bus messages and text from getOutputStream, or a TomcatLogSource that LogReader fills
 * while a chosen log file is watched. A daemon timer runs RefreshTask for this panel. refresh
 * checks the source's dirty flag and sets contentChanged when the last line differs. renderContent
 * rebuilds the label's HTML and highlights timestamps and log levels, with UI changes made through
 * app.accessSynchronously.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.SyncExecutor;
import com.telsaria.studio.backend.logs.LogReader;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.ThrowableFormatter;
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
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"serial", "unchecked"})
public class ConsolePanel extends Panel implements Console {

    public static final String CONSOLE_PANEL_ID = "consolePanel";
    // Each pair is the text to find in a rendered line and the CSS class suffix for it. Order
    // matters because renderContent stops at the first pair found in a line. WARNING must precede
    // WARN, or a WARNING line would be styled as WARN. The BUILD entries use &nbsp; because
    // escapeMessage has already replaced spaces.
    public static final List<Pair<String, String>> LOG_LEVELS = Arrays.asList(
            new Pair<>("DEBUG", "DEBUG"),
            new Pair<>("INFO", "INFO"),
            new Pair<>("ERROR", "ERROR"),
            new Pair<>("WARNING", "WARNING"),
            new Pair<>("WARN", "WARN"),
            new Pair<>("SEVERE", "SEVERE"),
            new Pair<>("TRACE", "TRACE"),
            new Pair<>("FATAL", "FATAL"),
            new Pair<>("BUILD&nbsp;FAILED", "BUILD_FAILED"),
            new Pair<>("BUILD&nbsp;SUCCESSFUL", "BUILD_SUCCESSFUL")
    );

    // One stream per panel; its flush pushes completed lines into messages.
    private ConsoleOutputStream output;

    // The default source and the target of log, logHtml and output-stream lines; it is given this
    // panel as both its panel and its console.
    final MessageBuffer messages = new MessageBuffer(this, this);

    // Receives the lines of the watched log file from logService; it is kept across source
    // switches and cleared each time a file is chosen.
    private final TomcatLogSource tomcatLog = new TomcatLogSource(this);
    private final CheckBox autoRefresh;
    // The current source read by refresh and renderContent; it is replaced only through setSource.
    private MessageSource source;
    // Text of the last line seen by hasNewContent, or null after an empty list followed earlier
    // lines.
    private volatile String lastMessage;
    private Timer timer;
    private Label contentLabel;
    private EventBus backend;
    private LogReader logService;


    Messages messageBundle;

    final App app;
    final SyncExecutor sync;
    // Set to true by refresh when hasNewContent reports a change; nothing in this class sets it
    // back to false.
    volatile boolean contentChanged;


    Logger logger = LoggerFactory.getLogger(getClass());

    // Decides which files logService lists as buttons in the popup.
    private final Predicate<File> logFileFilter = new LogFileFilter(this);

    // Builds the layout, starts the refresh timer and registers on the event bus; dispose later
    // calls backend and logService without null checks.
    public ConsolePanel(EventBus backend, LogReader logService, Messages messageBundle, App app, SyncExecutor sync) {
        this.backend = backend;
        this.logService = logService;
        this.messageBundle = messageBundle;
        this.app = app;
        this.sync = sync;
        this.output = new ConsoleOutputStream(this);

        final HorizontalLayout layout = new HorizontalLayout();
        layout.setSizeFull();
        setContent(layout);
        setSizeFull();

        final VerticalLayout buttonLayout = new VerticalLayout();
        buttonLayout.setStyleName("console-buttons");
        // A width of -1px leaves the width undefined, so the column is only as wide as its
        // buttons.
        buttonLayout.setWidth("-1px");
        buttonLayout.setHeight("100%");

        final PopupButton sources = new PopupButton();
        sources.setCaption(messageBundle.getMessage("ConsolePanel.messages"));
        sources.setStyleName(ValoTheme.BUTTON_LINK);
        buttonLayout.addComponent(sources);
        buttonLayout.setComponentAlignment(sources, Alignment.TOP_LEFT);
        createPopupContent(sources, messageBundle);

        final Button clear = new StudioButton(messageBundle.getMessage("ConsolePanel.clear"));
        clear.setStyleName(ValoTheme.BUTTON_LINK);
        // The intersection cast makes the lambda Serializable, as Vaadin requires for listeners
        // kept in session state.
        clear.addClickListener((Button.ClickListener & Serializable) e -> clear());

        this.autoRefresh = new CheckBox(messageBundle.getMessage("ConsolePanel.automaticRefresh"));
        this.autoRefresh.setImmediate(true);
        // Starts checked, which matches tomcatLog's default of notifying on change.
        this.autoRefresh.setValue(true);
        this.autoRefresh.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            //noinspection deprecation
            boolean notify = BooleanUtils.isTrue((Boolean) event.getProperty().getValue());
            tomcatLog.setNotifyOnChange(notify);
            // A non-fast refresh only takes lines when the log source has pending changes.
            refresh(false);
        });
        // Hidden while the message buffer is the source; showLogFile shows it, and the Messages
        // button hides it again.
        this.autoRefresh.setVisible(false);

        final Label emptySpace = new Label();
        buttonLayout.addComponent(emptySpace);
        // The empty label takes all spare height, which pushes auto-refresh and clear to the
        // bottom of the column.
        buttonLayout.setExpandRatio(emptySpace, 1);

        buttonLayout.addComponent(this.autoRefresh);
        buttonLayout.setComponentAlignment(this.autoRefresh, Alignment.BOTTOM_LEFT);

        buttonLayout.addComponent(clear);
        buttonLayout.setComponentAlignment(clear, Alignment.BOTTOM_LEFT);

        final StudioPanel contentPanel = new StudioPanel();
        contentPanel.setStyleName("console-content");
        contentPanel.setSizeFull();
        contentPanel.setImmediate(true);

        this.contentLabel = new Label();
        this.contentLabel.setSizeFull();
        this.contentLabel.setContentMode(ContentMode.HTML);
        this.contentLabel.setStyleName("console-content");
        ((VerticalLayout) contentPanel.getContent()).setMargin(true);
        ((VerticalLayout) contentPanel.getContent()).addComponent(this.contentLabel);

        layout.addComponent(contentPanel);
        // The content panel takes all the width left after the button column.
        layout.setExpandRatio(contentPanel, 1);

        layout.addComponent(buttonLayout);

        startRefreshTimer();
        this.source = this.messages;

        // Registration comes last, so events arrive only after the panel is fully built and has a
        // source.
        backend.register(this);
    }

    // Stops event delivery, file watching and the timer; timer is null only if startRefreshTimer
    // never ran.
    @PreDestroy
    public void dispose() {
        backend.unregister(this);
        logService.stopWatching();
        if (timer != null) {
            timer.cancel();
        }
    }

    private void createPopupContent(PopupButton content, Messages messageBundle) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeUndefined();
        layout.setWidth(300, Sizeable.Unit.PIXELS);
        content.setContent(layout);

        // Captured once so the Messages caption can be restored after a file name replaced it.
        String messagesCaption = messageBundle.getMessage("ConsolePanel.messages");

        HorizontalLayout section = new HorizontalLayout();
        section.setStyleName("dark");
        section.addComponent(createButton(messageBundle.getMessage("ConsolePanel.messages"), () -> {
            // Stops watching any log file before switching back to the in-memory buffer.
            logService.stopWatching();
            content.setPopupVisible(false);
            content.setCaption(messagesCaption);
            setSource(messages);

            autoRefresh.setVisible(false);
        }));
        String studioLogCaption = messageBundle.getMessage("ConsolePanel.studioLog");
        // The studio log button passes its localized caption to showLogFile as the file name to
        // watch.
        section.addComponent(createButton(studioLogCaption, () -> showLogFile(content, studioLogCaption)));

        layout.addComponent(section);

        VerticalLayout logsSection = new VerticalLayout();
        logsSection.setStyleName("dark");

        HorizontalLayout tomcat = new HorizontalLayout();
        tomcat.setStyleName("dark");
        tomcat.setWidth(100, Sizeable.Unit.PERCENTAGE);
        Label label = new Label(messageBundle.getMessage("ConsolePanel.tomcat"));
        tomcat.addComponent(label);
        tomcat.setComponentAlignment(label, Alignment.MIDDLE_LEFT);
        logsSection.addComponent(tomcat);

        // A scrollable area 7em high that holds one button per log file.
        StudioPanel panel = new StudioPanel();
        panel.setHeight(7, Sizeable.Unit.EM);
        panel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        logsSection.addComponent(panel);

        layout.addComponent(logsSection);

        // The file list is rebuilt on every click of the popup button, so log files created since
        // the last click are listed; logFileFilter decides which files appear.
        content.addClickListener((Button.ClickListener & Serializable) event -> {
            ComponentContainer logs = panel.getComponentContainer();
            logs.removeAllComponents();
            List<String> fileNames = logService.listLogFiles(logFileFilter);
            for (String fileName : fileNames) {
                logs.addComponent(createButton(fileName, () -> showLogFile(content, fileName)));
            }
        });
    }

    private void showLogFile(PopupButton content, String fileName) {
        content.setPopupVisible(false);
        // Clearing first drops the lines of the previously watched file, so they do not show under
        // the new caption.
        tomcatLog.clear();
        logService.watch(fileName, tomcatLog);
        // Names longer than 15 characters are cut to 12 characters plus an ellipsis:
        // "localhost_access_log.txt" becomes "localhost_ac...".
        content.setCaption(StringUtils.abbreviate(fileName, 15));
        setSource(tomcatLog);
        autoRefresh.setVisible(true);
    }

    private Button createButton(String caption, Runnable action) {
        final Button button = new StudioButton(caption);
        button.setStyleName(ValoTheme.BUTTON_LINK);
        button.addClickListener((Button.ClickListener & Serializable) event -> action.run());
        return button;
    }

    // Uses a fast refresh, so the new source's lines are taken even when that source is not dirty.
    private void setSource(MessageSource source) {
        this.source = source;
        refresh(true);
    }

    private void clear() {
        // Runs under the app's UI lock, the same lock the buffer's own writes use, so clearing and
        // the forced refresh happen together.
        app.accessSynchronously(() -> {
            source.clear();
            refresh(true);
        });
    }

    final void scrollToBottom() {
        app.accessSynchronously(() -> {
            // Scrolls only while the label is attached to this app's UI.
            if (app == contentLabel.getUI()) {
                app.scrollIntoView(contentLabel);
            }
        });
    }

    private void startRefreshTimer() {
        // A daemon timer does not keep the JVM running; RefreshTask first runs after one second
        // and then every second.
        timer = new Timer(true);
        timer.schedule(new RefreshTask(this), DateUtils.MILLIS_PER_SECOND, DateUtils.MILLIS_PER_SECOND);
    }

    // With fast false the method returns early unless the source is dirty; setSource and clear
    // pass true to force a read. Taking the messages clears the source's dirty flag, and here
    // contentChanged is only ever raised.
    void refresh(boolean fast) {
        // update only if new messages arrived to the buffer
        if (!fast && !source.isDirty()) {
            return;
        }
        // mark the content for rendering only if the last line changed
        List<com.telsaria.studio.ui.app.LogMessage> messages = source.takeMessages();
        if (hasNewContent(messages)) {
            contentChanged = true;
        }
    }

    // Rebuilds the whole label from every line the source holds now, rather than appending to
    // earlier output.
    final void renderContent() {
        app.accessSynchronously(() -> {
            List<com.telsaria.studio.ui.app.LogMessage> messages = source.takeMessages();
            StringBuilder sb = new StringBuilder();

            for (com.telsaria.studio.ui.app.LogMessage message : messages) {
                // SIMPLE lines are escaped here. HTML lines pass through unchanged, and these
                // include the already escaped lines that both sources store.
                String content = (message.type == LineFormat.HTML) ? message.text : escapeMessage(message);

                boolean processed = false;
                // Timestamps are wrapped first, so level matching works on the line with its
                // timestamp already wrapped.
                content = highlightTimestamps(content);
                // Only the first level found in LOG_LEVELS order is styled: a line holding both
                // INFO and ERROR gets only INFO styled.
                for (Pair<String, String> e : LOG_LEVELS) {
                    processed = appendHighlighted(sb, content, e);
                    if (processed) {
                        break;
                    }
                }
                if (!processed) {
                    sb.append(content);
                }
                // This checks the whole builder, so only leading empty lines are skipped; a later
                // empty line still gets a <br/>.
                if (sb.length() == 0) {
                    continue;
                }
                char lastChar = sb.charAt(sb.length() - 1);
                // A line that already ends with a line break gets no extra <br/>.
                if (lastChar != '\r' && lastChar != '\n') {
                    sb.append("<br/>");
                }
            }

            this.contentLabel.setValue(sb.toString());
        });
    }

    /**
     * Try to decide if the log contain new message. Just need to check the last stored line,
     * similar to "tail" unix command called with "-f" parameter.
     *
     * @return true, if new messages arrived recently. If false, client's browser is not needed to be updated
     */
    private boolean hasNewContent(List<com.telsaria.studio.ui.app.LogMessage> messages) {
        if (!messages.isEmpty()) {
            String newLast = messages.get(messages.size() - 1).text;
            // The same last line as before, for example "[10:00:00.000] done" twice in a row,
            // counts as no change even if earlier lines differ.
            if (lastMessage != null && lastMessage.equals(newLast)) {
                return false;
            }
            lastMessage = newLast;
        } else {
            // no new content, but can be the first pass
            // if we already checked the content which was blank, no update needed
            if (StringUtils.isBlank(lastMessage)) {
                return false;
            }
            // The source became empty after holding lines: report one change so the cleared view
            // is rendered, then stay quiet until lines return.
            lastMessage = null;
        }
        return true;
    }

    private String highlightTimestamps(String source) {
        // Only the first timestamp in a line is wrapped; group 1 covers the whole alternation, so
        // $1 keeps the matched text.
        return TIMESTAMP_PATTERN.matcher(source).replaceFirst(TIMESTAMP_REPLACE_PATTERN);
    }

    private boolean appendHighlighted(StringBuilder out, String source, Pair<String, String> slot) {
        // Every occurrence of the level text is wrapped, not just the first: for the WARN pair,
        // "WARN disk, WARN cpu" gets two spans with class suffix WARN.
        if (source.contains(slot.first)) {
            out.append(source.replace(
                    slot.first,
                    String.format(LOG_MESSAGE_STYLE_TEMPLATE, slot.second, slot.first)));
            return true;
        }
        return false;
    }

    // Text written to this stream reaches the buffer only when flush finds a newline.
    public OutputStream getOutputStream() {
        return output;
    }

    @Override
    public void log(String message) {
        logger.debug(message);
        // Added as plain text; the buffer escapes it and puts a time prefix in front.
        this.messages.addMessage(message, false);
    }

    @Override
    public void logHtml(String message) {
        logger.debug(message);
        // Kept as HTML, so the caller's markup is rendered as it is.
        this.messages.addMessage(message, true);
    }

    public boolean isEmpty() {
        // Runs the check through the sync executor and unboxes the result.
        return (Boolean) sync.execute(() -> messages.messages.isEmpty());
    }

    @Subscribe
    public void onException(ExceptionEvent event) {
        // Exceptions that are not reportable are dropped. The header goes in as plain text and the
        // formatted throwable as HTML; with isShowRootCause set, only the innermost cause is
        // formatted.
        if (event.isReportable()) {
            log("Exception has been thrown by " + event.getSource() + ":");
            Throwable th = event.getThrowable();
            if (event.isShowRootCause()) {
                th = Throwables.getRootCause(th);
            }
            logHtml(ThrowableFormatter.format(th, 20, true));
        }
    }

    @Subscribe
    public void onMessage(MessageEvent event) {
        log(event.getMessage());
    }

    /**
     * Escape HTML markup and white spaces
     */
    private String escapeMessage(com.telsaria.studio.ui.app.LogMessage message) {
        // Spaces become &nbsp;, which is why TIMESTAMP_PATTERN and LOG_LEVELS contain &nbsp; in
        // place of spaces.
        String s = StringUtils.replace(StringEscapeUtils.escapeHtml(message.text), " ", "&nbsp;");
        if (StringUtils.isNotBlank(s)) {
            s = s.replace("<S>", "&lt;S&gt").replace("<s>", "&lt;s&gt").replace("</S>", "&lt;/S&gt")
                    .replace("</s>", "&lt;/s&gt");
        }
        return s;
    }

    /*
        Some string constants
     */


    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile(""
            + "(\\[\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\]" // [HH:MM:SS.mmm]
            + "|\\d{4}-\\d{2}-\\d{2}&nbsp;\\d{2}:\\d{2}:\\d{2}\\.\\d{3}" // YYYY-MM-DD HH:MM:SS.mmm
            + "|\\d{4}-\\d{2}-\\d{2}&nbsp;\\d{2}:\\d{2}:\\d{2},\\d{3}" // YYYY-MM-DD HH:MM:SS,mmm
            + "|\\d{2}-\\w{3}-\\d{4}&nbsp;\\d{2}:\\d{2}:\\d{2}\\.\\d{3})" // DD-MON-YYYY HH:MM:SS.mmm
    );

    // Uses the same studio-log-level class as the level spans, with the suffix TIMESTAMP.
    private static final String TIMESTAMP_REPLACE_PATTERN =
            "<span class='studio-log-level studio-log-level-TIMESTAMP'>$1</span>";

    // %1$s is the CSS class suffix and %2$s the matched text; the pair (ERROR, ERROR) puts a span
    // with class studio-log-level-ERROR around the word ERROR.
    private static final String LOG_MESSAGE_STYLE_TEMPLATE = "<span class='studio-log-level studio-log-level-%1$s'>%2$s</span>";

}
