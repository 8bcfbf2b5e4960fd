/*
 * A Vaadin console panel that collects text written through Notifier, the event bus and an
 * OutputStream into a log buffer, and renders the active log source as escaped, highlighted HTML.
 * A popup button switches the source from the panel's own buffer to a named log, which is attached
 * to the log store through a reusable TomcatLogBuffer. A daemon timer schedules RefreshTimerTask
 * every second. refresh only checks whether the last line differs and raises the shared
 * needsUpdate flag. renderContent rebuilds the whole label from source.getLines() inside
 * app.accessSynchronously.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.ValueAccessor;
import com.telsaria.studio.backend.project.LogStore;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.event.ErrorEvent;
import com.telsaria.studio.common.event.LogEvent;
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

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsolePanel extends Panel implements Notifier {

    public static final String CONSOLE_PANEL = "consolePanel";

    /**
     * The first value is searched for in a line that is already HTML-escaped with spaces turned
     * into &nbsp;, so multi-word entries must use &nbsp;. The second value becomes the CSS class
     * suffix. Order matters because only the first match per line is highlighted: WARNING comes
     * before WARN, so a WARNING line is not split into a WARN span followed by "ING".
     */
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

    /**
     * Built in the constructor with this panel and exposed by getOutputStream, so byte output can
     * be fed into the console.
     */
    private ConsoleOutputStream outputStream;
    /**
     * Default source, set in the constructor, and the target of write, writeLine and both event
     * handlers.
     */
    final LogBuffer logBuffer = new LogBuffer(this, this);
    /**
     * One instance is reused for every named log: refreshPopup detaches, clears and reattaches it
     * rather than creating a new buffer.
     */
    final TomcatLogBuffer logModel = new TomcatLogBuffer(this);
    final CheckBox autoRefreshCheckBox;

    /**
     * The buffer currently shown; both refresh and renderContent read from it.
     */
    LogListener source;
    /**
     * Last line seen by hasChanged. It is volatile so a value written on one thread is visible on
     * others.
     */
    private volatile String lastLine;
    private Timer refreshTimer;
    Label contentLabel;
    private EventBus eventBus;
    LogStore logStore;
    Messages messages;
    final App app;
    final ValueAccessor valueAccessor;

    /**
     * Set to true by refresh when the last line of the source differs from lastLine; nothing in
     * this class clears it.
     */
    volatile boolean needsUpdate;
    Logger logger = LoggerFactory.getLogger(getClass());

    final Predicate<File> fileFilter = new LogFileFilter(this);

    public ConsolePanel(EventBus eventBus,
                        LogStore logStore,
                        Messages messages,
                        final App app,
                        ValueAccessor valueAccessor) {
        // Every dependency is stored before the output stream, the listeners and the timer are
        // created, since those are given this panel.
        this.eventBus = eventBus;
        this.logStore = logStore;
        this.messages = messages;
        this.app = app;
        this.valueAccessor = valueAccessor;

        outputStream = new ConsoleOutputStream(this);

        final HorizontalLayout rootLayout = new HorizontalLayout();
        rootLayout.setSizeFull();
        setContent(rootLayout);
        setSizeFull();

        VerticalLayout buttonsLo = new VerticalLayout();
        buttonsLo.setStyleName("console-buttons");
        buttonsLo.setWidth("-1px");
        buttonsLo.setHeight("100%");

        PopupButton selectButton = new PopupButton();
        selectButton.setCaption(messages.getMessage("ConsolePanel.messages"));
        selectButton.setStyleName("link");
        buttonsLo.addComponent(selectButton);
        buttonsLo.setComponentAlignment(selectButton, Alignment.TOP_LEFT);

        buildPopup(selectButton, messages);

        Button clearBtn = new StudioButton(messages.getMessage("ConsolePanel.clear"));
        clearBtn.setStyleName("link");
        clearBtn.addClickListener(new ClearConsoleListener(this));

        autoRefreshCheckBox = new CheckBox(messages.getMessage("ConsolePanel.automaticRefresh"));
        autoRefreshCheckBox.setImmediate(true);
        // Starts checked but hidden; refreshPopup makes it visible only once a named log has been
        // chosen.
        autoRefreshCheckBox.setValue(true);
        autoRefreshCheckBox.addValueChangeListener(new AutoRefreshListener(this));
        autoRefreshCheckBox.setVisible(false);

        // An empty label with expand ratio 1 fills the spare height, which pushes the check box
        // and the Clear button to the bottom of the column.
        Label lbl = new Label();
        buttonsLo.addComponent(lbl);
        buttonsLo.setExpandRatio(lbl, 1);

        buttonsLo.addComponent(autoRefreshCheckBox);
        buttonsLo.setComponentAlignment(autoRefreshCheckBox, Alignment.BOTTOM_LEFT);

        buttonsLo.addComponent(clearBtn);
        buttonsLo.setComponentAlignment(clearBtn, Alignment.BOTTOM_LEFT);

        StudioPanel contentBox = new StudioPanel();
        contentBox.setStyleName("console-content");
        contentBox.setSizeFull();
        contentBox.setImmediate(true);

        contentLabel = new Label();
        contentLabel.setSizeFull();
        // HTML mode is required because renderContent emits span and br tags, having escaped the
        // log text itself first.
        contentLabel.setContentMode(ContentMode.HTML);
        contentLabel.setStyleName("console-content");
        ((VerticalLayout) contentBox.getContent()).setMargin(true);
        ((VerticalLayout) contentBox.getContent()).addComponent(contentLabel);

        rootLayout.addComponent(contentBox);
        rootLayout.setExpandRatio(contentBox, 1);
        rootLayout.addComponent(buttonsLo);

        startRefreshTimer();

        source = logBuffer;

        // Registration comes last, so subscribed handlers only run once the buffers, the label and
        // the timer exist.
        eventBus.register(this);
    }

    @PreDestroy
    public void dispose() {
        // Unregisters first so no further events write into the buffer, then stops the refresh
        // timer if it was started.
        eventBus.unregister(this);
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    private void buildPopup(PopupButton popupButton, Messages messages) {
        VerticalLayout popupLo = new VerticalLayout();
        popupLo.setSizeUndefined();
        popupLo.setWidth(300, Sizeable.Unit.PIXELS);

        popupButton.setContent(popupLo);

        // This caption and the studio log caption are handed to their actions, which can later
        // pass them on as the log name for the source switch.
        final String msgCaption = messages.getMessage("ConsolePanel.messages");
        HorizontalLayout links = new HorizontalLayout();
        links.setStyleName("dark");

        links.addComponent(createLink(messages.getMessage("ConsolePanel.messages"),
                new ShowMessagesAction(this, popupButton, msgCaption)));

        final String studioLogCaption = messages.getMessage("ConsolePanel.studioLog");
        links.addComponent(createLink(studioLogCaption,
                new ShowStudioLogAction(this, popupButton, studioLogCaption)));

        popupLo.addComponent(links);

        VerticalLayout tomcatLo = new VerticalLayout();
        tomcatLo.setStyleName("dark");

        HorizontalLayout header = new HorizontalLayout();
        header.setStyleName("dark");
        header.setWidth(100, Sizeable.Unit.PERCENTAGE);
        Label headerCaptionLbl = new Label(messages.getMessage("ConsolePanel.tomcat"));
        header.addComponent(headerCaptionLbl);
        header.setComponentAlignment(headerCaptionLbl, Alignment.MIDDLE_LEFT);
        tomcatLo.addComponent(header);

        StudioPanel containerPanel = new StudioPanel();
        // A fixed 7 em high box inside the popup; the PopupClickListener receives it along with
        // the button.
        containerPanel.setHeight(7, Sizeable.Unit.EM);
        containerPanel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        tomcatLo.addComponent(containerPanel);

        popupLo.addComponent(tomcatLo);

        popupButton.addClickListener(new PopupClickListener(this, containerPanel, popupButton));
    }

    /**
     * Switches the console to the log with the given name.
     */
    private void refreshPopup(PopupButton popupButton, String msgCaption) {
        // Detaching before clear and reattach keeps lines from the previous log out of the cleared
        // model. A 20-character name shows as its first 12 characters plus "...", 15 in all.
        popupButton.setPopupVisible(false);
        logStore.detach(logModel);
        logModel.clear();
        logStore.attach(msgCaption, logModel);

        popupButton.setCaption(StringUtils.abbreviate(msgCaption, 15));
        setSource(logModel);
        autoRefreshCheckBox.setVisible(true);
    }

    private Button createLink(String caption, final Runnable run) {
        final Button messagesBtn = new StudioButton(caption);
        messagesBtn.setStyleName("link");
        messagesBtn.addClickListener(new LinkClickListener(this, run));
        return messagesBtn;
    }

    private void setSource(LogListener logSource) {
        source = logSource;
        // Forces the check, so a freshly selected source is compared even when it reports no new
        // lines.
        refresh(true);
    }

    final void updateMessages() {
        app.accessSynchronously(new MessagesUpdateTask(this));
    }

    final void updateStudioLog() {
        app.accessSynchronously(new StudioLogUpdateTask(this));
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer(true);
        // Timer(true) runs on a daemon thread, so it does not keep the JVM alive. First run comes
        // after 1000 ms, then one every 1000 ms, until dispose cancels it.
        refreshTimer.schedule(new RefreshTimerTask(this), 1000, 1000);
    }

    private void refresh(boolean force) {
        // Without force, the source's hasNewLines check skips the comparison. With force, only the
        // last-line comparison in hasChanged decides.
        if (!force && !source.hasNewLines())
            return;

        if (hasChanged(source.getLines())) {
            needsUpdate = true;
        }
    }

    final void renderContent() {
        // The whole text is rebuilt on each call, not appended, so its cost grows with the number
        // of lines in the source.
        app.accessSynchronously(() -> {
            List<String> list = source.getLines();
            StringBuilder sb = new StringBuilder();
            for (String line : list) {
                // Escape first, then replace spaces, so the whitespace survives in HTML. This is
                // why the timestamp and level patterns must match &nbsp;.
                String processedLine = StringUtils.replace(StringEscapeUtils.escapeHtml(line), " ", "&nbsp;");

                boolean hasLevel = false;

                // Timestamps are wrapped before levels. The span's attribute spaces are added
                // after the &nbsp; step, so they stay real spaces.
                processedLine = highlightTimestamps(processedLine);

                for (Pair<String, String> level : LOG_LEVELS) {
                    // At most one level is highlighted per line. Within that line, String.replace
                    // wraps every occurrence of the matched level text.
                    if (appendHighlighted(sb, processedLine, level)) {
                        hasLevel = true;
                        break;
                    }
                }
                if (!hasLevel)
                    sb.append(processedLine);

                // A <br/> is added unless the output so far ends in CR or LF. For example, lines
                // "a\n" and "b" give "a\n" then "b<br/>". While the builder is still empty, such
                // as after empty first lines, nothing is added.
                if (sb.length() != 0) {
                    char lastChar = sb.charAt(sb.length() - 1);
                    if (!((lastChar == '\r') || (lastChar == '\n'))) {
                        sb.append("<br/>");
                    }
                }
            }
            contentLabel.setValue(sb.toString());
        });
    }

    private boolean hasChanged(List<String> list) {
        // Only the last line is compared. Lines [a, b] after lastLine b give false. [a, c] gives
        // true and stores c. An empty list gives false when lastLine is null or blank; otherwise
        // lastLine becomes null and the result is true.
        boolean hasChanged = true;
        if (!list.isEmpty()) {
            String newLine = list.get(list.size() - 1);
            if ((lastLine != null) && (lastLine.equals(newLine))) {
                hasChanged = false;
            } else {
                lastLine = newLine;
            }
        } else if (StringUtils.isBlank(lastLine)) {
            hasChanged = false;
        } else {
            lastLine = null;
        }
        return hasChanged;
    }

    private String highlightTimestamps(String string) {
        // Four forms are accepted: [HH:mm:ss.SSS], yyyy-MM-dd HH:mm:ss.SSS, the same with a comma
        // before the milliseconds, and dd-MMM-yyyy HH:mm:ss.SSS. Each form uses &nbsp; in place of
        // the space. Only the first match in a line is wrapped.
        Pattern p = Pattern.compile("(" +
                "\\[\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\]|" +
                "\\d{4}-\\d{2}-\\d{2}&nbsp;\\d{2}:\\d{2}:\\d{2}\\.\\d{3}|" +
                "\\d{4}-\\d{2}-\\d{2}&nbsp;\\d{2}:\\d{2}:\\d{2},\\d{3}|" +
                "\\d{2}-\\w{3}-\\d{4}&nbsp;\\d{2}:\\d{2}:\\d{2}\\.\\d{3}" +
                ")");
        Matcher matcher = p.matcher(string);
        return matcher.replaceFirst("<span class='studio-log-level studio-log-level-TIMESTAMP'>$1</span>");
    }

    private boolean appendHighlighted(StringBuilder sb, String line, Pair<String, String> level) {
        // A plain substring test, so DEBUG inside a longer word on the line also counts as a
        // match.
        if (line.contains(level.a)) {
            String replacement = String.format("<span class='studio-log-level studio-log-level-%1$s'>%2$s</span>",
                    level.b, level.a);
            String replaced = line.replace(level.a, replacement);
            sb.append(replaced);
            return true;
        }
        return false;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void write(String text) {
        logger.debug(text);
        // Both write methods log at debug level and append to logBuffer; they differ only in the
        // boolean passed to append.
        logBuffer.append(text, false);
    }

    @Override
    public void writeLine(String text) {
        logger.debug(text);
        logBuffer.append(text, true);
    }

    public boolean isBufferEmpty() {
        // The emptiness check runs through valueAccessor.get and is cast to Boolean from its
        // result.
        return (Boolean) valueAccessor.get(() -> logBuffer.lines.isEmpty());
    }

    @Subscribe
    public void onExceptionEvent(ErrorEvent event) {
        if (event.isLogToConsole()) {
            // The header is written without a line break, so the formatted throwable that follows
            // is appended after it.
            write("Exception has been thrown by " + event.getSourceName() + ":");
            Throwable throwable = event.getThrowable();
            if (event.isRootCauseOnly())
                throwable = Throwables.getRootCause(throwable);
            writeLine(CaptionFormatter.formatThrowable(throwable, 20, true));
        }
    }

    @Subscribe
    public void onLogEvent(LogEvent event) {
        writeLine(event.getMessage());
    }
}
