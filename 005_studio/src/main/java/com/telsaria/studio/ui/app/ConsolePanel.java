/*
 * Shows a scrolling HTML console that reads from one of two message sources. The first is an
 * in-memory list of studio messages, fed by println, printlnHtml, the event handlers and the
 * output stream. The second is the lines of a log file picked in a popup and delivered through
 * TomcatLogWatcher. Producers store lines in a source and call refresh, which reads the selected
 * source and raises the volatile changed flag when its last message differs. rewriteLabelValue
 * rebuilds the label by escaping, highlighting timestamps and log levels, and joining lines with
 * <br/>. A daemon timer fires a refresh task every second, and start and stop add and remove a
 * browser-side callback.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.TomcatLogWatcher;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.events.ConsoleMessageEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.vaadin.data.Property;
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
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsolePanel extends Panel implements Console {

    public static final String NAME = "consolePanel";
    public static final String OPEN_STUDIO_LOG_JS_FUNCTION_NAME = "openStudioLog";

    /**
     * Markers are tried in this order for each rendered line, and only the first one found is
     * wrapped in a span. WARNING therefore precedes WARN, or a WARNING line would get the WARN
     * style on its first four letters. BUILD markers appear both with &nbsp; and with a plain
     * space, because processNonHtmlMessage turns spaces into &nbsp; while HTML-typed messages keep
     * them. The second value becomes the suffix of the CSS class studio-log-level-*.
     */
    public static final List<Pair<String, String>> logLevels = Arrays.asList(
            new Pair<>("DEBUG", "DEBUG"),
            new Pair<>("INFO", "INFO"),
            new Pair<>("ERROR", "ERROR"),
            new Pair<>("WARNING", "WARNING"),
            new Pair<>("WARN", "WARN"),
            new Pair<>("SEVERE", "SEVERE"),
            new Pair<>("TRACE", "TRACE"),
            new Pair<>("FATAL", "FATAL"),
            new Pair<>("BUILD&nbsp;FAILED", "BUILD_FAILED"),
            new Pair<>("BUILD&nbsp;SUCCESSFUL", "BUILD_SUCCESSFUL"),
            new Pair<>("BUILD FAILED", "BUILD_FAILED"),
            new Pair<>("BUILD SUCCESSFUL", "BUILD_SUCCESSFUL")
    );

    private ConsoleOutputStream outputStream;
    private Logger log = LoggerFactory.getLogger(getClass());

    private final ConsoleSource consoleSource = new ConsoleSource(this);
    private final TomcatSource tomcatSource = new TomcatSource(this);
    private final CheckBox autoRefresh;
    /**
     * The source that refresh and rewriteLabelValue read. It is consoleSource until a log file is
     * chosen, and is switched only through setMessageSource.
     */
    private MessagesSource selectedSource;

    /**
     * Text of the last message seen by messagesChanged, used to detect new output. It is null
     * after an empty source has been seen.
     */
    private volatile String lastMsg;

    private Timer timer;
    Label label;

    private final PopupButton sourceBtn;

    private EventEngine eventEngine;
    private TomcatLogWatcher tomcatLogs;
    private Messages messages;
    final App app;
    private final AppLock appLock;

    /**
     * Set to true by refresh when the selected source shows a new last message. It is volatile so
     * the write is visible to other threads.
     */
    volatile boolean changed;

    public ConsolePanel(EventEngine eventEngine, TomcatLogWatcher tomcatLogs, Messages msg, App app, AppLock appLock) {
        this.eventEngine = eventEngine;
        this.tomcatLogs = tomcatLogs;
        this.messages = msg;
        this.app = app;
        this.appLock = appLock;

        outputStream = new ConsoleOutputStream();

        HorizontalLayout content = new HorizontalLayout();
        content.setSizeFull();
        setContent(content);
        setSizeFull();

        VerticalLayout buttonsLayout = new VerticalLayout();
        buttonsLayout.setStyleName("console-buttons");
        // A width of -1px lets the button column size to its contents while the log panel expands
        // into the rest.
        buttonsLayout.setWidth("-1px");
        buttonsLayout.setHeight("100%");

        sourceBtn = new PopupButton();
        sourceBtn.setCaption(msg.get("ConsolePanel.messages"));
        sourceBtn.setStyleName("link");
        buttonsLayout.addComponent(sourceBtn);
        buttonsLayout.setComponentAlignment(sourceBtn, Alignment.TOP_LEFT);

        // The popup is built before autoRefresh is assigned. Its handlers read autoRefresh only
        // when clicked, and by then the constructor has finished.
        initSourcePanel(sourceBtn, msg);

        Button clearBtn = new StudioButton(msg.get("ConsolePanel.clear"));
        clearBtn.setStyleName("link");
        clearBtn.addClickListener((Button.ClickListener & Serializable) event -> clear());

        autoRefresh = new CheckBox(messages.get("ConsolePanel.automaticRefresh"));
        autoRefresh.setImmediate(true);
        autoRefresh.setValue(true);
        // Turning auto refresh back on calls refresh(false) immediately. This picks up lines that
        // TomcatSource flagged as updated while refreshing was off.
        autoRefresh.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            boolean refresh = BooleanUtils.isTrue((Boolean) event.getProperty().getValue());
            tomcatSource.setAutoRefresh(refresh);
            refresh(false);
        });
        // Hidden while the console source is selected. actionForLogFiles shows it, and the
        // Messages button hides it again.
        autoRefresh.setVisible(false);

        // This empty label, with expand ratio 1, takes the spare height and pushes the checkbox
        // and Clear button to the bottom of the column.
        Label fakeLabel = new Label();
        buttonsLayout.addComponent(fakeLabel);
        buttonsLayout.setExpandRatio(fakeLabel, 1);

        buttonsLayout.addComponent(autoRefresh);
        buttonsLayout.setComponentAlignment(autoRefresh, Alignment.BOTTOM_LEFT);

        buttonsLayout.addComponent(clearBtn);
        buttonsLayout.setComponentAlignment(clearBtn, Alignment.BOTTOM_LEFT);

        StudioPanel panel = new StudioPanel();
        panel.setStyleName("console-content");
        panel.setSizeFull();
        panel.setImmediate(true);

        label = new Label();
        label.setSizeFull();
        // HTML mode is why plain text is escaped before it is stored, and why highlighting can
        // insert spans.
        label.setContentMode(ContentMode.HTML);
        label.setStyleName("console-content");

        ((VerticalLayout) panel.getContent()).setMargin(true);
        ((VerticalLayout) panel.getContent()).addComponent(label);

        content.addComponent(panel);
        content.setExpandRatio(panel, 1);
        content.addComponent(buttonsLayout);

        // The refresh task first runs one second after construction and then every second, on a
        // daemon thread.
        initTimer();

        // default source
        selectedSource = consoleSource;

        // Registration comes after selectedSource is set. A handler that prints reaches
        // addMessage, which calls refresh, and refresh dereferences selectedSource.
        eventEngine.register(this);
    }

    /**
     * Registers the openStudioLog browser callback used by the link that onException prints. It
     * runs inside app.accessSynchronously so the current UI, and with it JavaScript.getCurrent(),
     * is set for the calling thread.
     */
    @PostConstruct
    public void start() {
        app.accessSynchronously(() -> {
            JavaScript javaScriptInstance = JavaScript.getCurrent();
            javaScriptInstance.addFunction(OPEN_STUDIO_LOG_JS_FUNCTION_NAME, (JavaScriptFunction & Serializable) arguments -> openStudioLog());
        });
    }

    /**
     * Undoes the constructor and start: it leaves the event engine, cancels the timer thread and
     * removes the browser callback.
     */
    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
        if(timer != null) {
            timer.cancel();
        }

        JavaScript javaScriptInstance = JavaScript.getCurrent();
        javaScriptInstance.removeFunction(OPEN_STUDIO_LOG_JS_FUNCTION_NAME);
    }

    /**
     * The popup holds a row with the Messages and studio log buttons, then a fixed-height panel
     * listing log files that is rebuilt each time the popup button is clicked.
     */
    private void initSourcePanel(PopupButton button, Messages messages) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeUndefined();
        layout.setWidth(300, Unit.PIXELS);
        button.setContent(layout);

        String messagesCaption = messages.get("ConsolePanel.messages");
        HorizontalLayout messagesBox = new HorizontalLayout();
        messagesBox.setStyleName("dark");
        messagesBox.addComponent(
                createButton(messages.get("ConsolePanel.messages"), () -> {
                    tomcatLogs.unsubscribe();
                    button.setPopupVisible(false);
                    button.setCaption(messagesCaption);
                    setMessageSource(consoleSource);
                    autoRefresh.setVisible(false);
                })
        );
        String studioLogCaption = messages.get("ConsolePanel.studioLog");
        messagesBox.addComponent(
            createButton(studioLogCaption, new StudioLogPopupAction(this, button, studioLogCaption))
        );

        layout.addComponent(messagesBox);

        VerticalLayout tomcatBox = new VerticalLayout();
        tomcatBox.setStyleName("dark");

        HorizontalLayout title = new HorizontalLayout();
        title.setStyleName("dark");
        title.setWidth(100, Unit.PERCENTAGE);
        Label tomcatLabel = new Label(messages.get("ConsolePanel.tomcat"));
        title.addComponent(tomcatLabel);
        title.setComponentAlignment(tomcatLabel, Alignment.MIDDLE_LEFT);
        tomcatBox.addComponent(title);

        StudioPanel tomcatLogsPanel = new StudioPanel();
        tomcatLogsPanel.setHeight(7, Unit.EM);
        tomcatLogsPanel.setWidth(100, Unit.PERCENTAGE);
        tomcatBox.addComponent(tomcatLogsPanel);
        layout.addComponent(tomcatBox);

        // The file list is rebuilt on every click, so files that appeared or aged out since the
        // last opening are reflected. Only names accepted by logfileP are offered.
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            ComponentContainer tomcatLogsContent = tomcatLogsPanel.getComponentContainer();
            tomcatLogsContent.removeAllComponents();

            for (String name : tomcatLogs.getAvailableNames(logfileP)) {
                tomcatLogsContent.addComponent(createButton(name, () -> actionForLogFiles(button, name)));
            }
        });
    }

    /**
     * Entry point for the browser callback. The localized studio log caption is passed on as the
     * log name, taking the same path as a file button.
     */
    void openStudioLog() {
        String studioLogCaption = messages.get("ConsolePanel.studioLog");
        actionForLogFiles(sourceBtn, studioLogCaption);
    }

    /**
     * TomcatSource is cleared before subscribing so lines from the previously watched file never
     * appear under the new caption. The caption is cut to 15 characters with an ellipsis, so
     * localhost_access_log.txt (24 characters) becomes localhost_ac...
     */
    void actionForLogFiles(PopupButton button, String name) {
        button.setPopupVisible(false);
        tomcatSource.clear();
        tomcatLogs.subscribe(name, tomcatSource);
        button.setCaption(StringUtils.abbreviate(name, 15));
        setMessageSource(tomcatSource);
        autoRefresh.setVisible(true);
    }

    private Button createButton(String label, Runnable action) {
        Button button = new StudioButton(label);
        button.setStyleName("link");
        button.addClickListener((Button.ClickListener & Serializable) event -> action.run());
        return button;
    }

    /**
     * Accepts only non-empty files modified within the last 24 hours. A 0-byte file, or one last
     * modified 30 hours ago, is left out. File.lastModified returns 0 for a missing file, which
     * falls long before the cutoff and is excluded.
     */
    private final Predicate<File> logfileP = new Predicate<File>() {
        @Override
        public boolean apply(File input) {
            Date lastModified = new Date(input.lastModified());
            Date past24 = DateUtils.addDays(new Date(), -1);
            return input.length() != 0 && past24.before(lastModified);
        }
    };

    /**
     * The forced refresh skips the updated() check, so the new source is read even if it has no
     * pending update.
     */
    private void setMessageSource(MessagesSource source) {
        selectedSource = source;
        refresh(true);
    }

    /**
     * Empties only the selected source; the other source keeps its lines.
     */
    private void clear() {
        app.accessSynchronously(() -> {
            selectedSource.clear();
            refresh(true);
        });
    }

    void scrollDown() {
        app.accessSynchronously(new ScrollToEndTask(this));
    }

    private void initTimer() {
        timer = new Timer(true);
        timer.schedule(new ConsoleRefreshTask(this), 1000, 1000);
    }

    /**
     * Without force, it returns early unless the source reports new content. Reading the messages
     * clears the source's updated flag. changed is raised only when messagesChanged sees a
     * different last message, so force=true still leaves changed alone when nothing differs. The
     * label itself is rebuilt by rewriteLabelValue, not here.
     */
    private void refresh(boolean force) {
        if (!force && !selectedSource.updated()) return;
        List<Message> messages = selectedSource.getMessages();
        if (messagesChanged(messages)) {
            changed = true;
        }
    }

    /**
     * Rebuilds the whole label HTML from the selected source while holding the UI lock. Each line
     * gets its first timestamp wrapped, then the first logLevels marker it contains, then a <br/>
     * unless the text so far ends in \r or \n. For example, [10:15:30.123] ERROR x yields the
     * TIMESTAMP span, then the ERROR span, then <br/>.
     */
    void rewriteLabelValue() {
        app.accessSynchronously(() -> {
            List<Message> messages = selectedSource.getMessages();

            StringBuilder sb = new StringBuilder();

            for (Message message : messages) {
                // HTML-typed messages are used as stored; any other type goes through
                // processNonHtmlMessage.
                String processedValue = message.type == MessageType.HTML ? message.message : processNonHtmlMessage(message);
                boolean isChangeStr = false;
                processedValue = highlightTimestamp(processedValue);
                for (Pair<String, String> level : logLevels) {
                    if (highlightLevel(sb, processedValue, level)) {
                        isChangeStr = true;
                        break;
                    }
                }
                // No marker was found, so the timestamp-highlighted text is appended unchanged.
                if (!isChangeStr) {
                    sb.append(processedValue);
                }

                // This checks the end of the whole builder, so an empty first message adds no
                // <br/>.
                if (sb.length() != 0) {
                    char endChar = sb.charAt(sb.length() - 1);
                    if (endChar != '\r' && endChar != '\n')
                        sb.append("<br/>");
                }
            }

            label.setValue(sb.toString());
        });
    }

    /**
     * Compares only the text of the last message with lastMsg. For a non-empty list, a different
     * or first last text is stored and reported as a change. For an empty list, a change is
     * reported once, resetting lastMsg to null (for example just after Clear); later empty reads
     * return false.
     */
    private boolean messagesChanged(List<Message> messages) {
        if (!messages.isEmpty()) {
            String lastMessage = messages.get(messages.size() - 1).message;
            if (lastMsg == null || !lastMsg.equals(lastMessage)) {
                lastMsg = lastMessage;
            } else {
                return false;
            }
        } else {
            if (!StringUtils.isBlank(lastMsg)) {
                lastMsg = null;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps only the first match among four forms: a bracketed HH:mm:ss.SSS time as ConsoleSource
     * writes it, yyyy-MM-dd plus a time with dot or comma milliseconds, and dd-MMM-yyyy plus a
     * time with dot milliseconds. The date forms require &nbsp; between date and time. The pattern
     * is compiled on every call.
     */
    private String highlightTimestamp(String value) {
        return Pattern.compile("(\\[\\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\]" +
                                "|\\d{4}-\\d{2}-\\d{2}&nbsp;\\d{2}:\\d{2}:\\d{2}\\.\\d{3}" +
                                "|\\d{4}-\\d{2}-\\d{2}&nbsp;\\d{2}:\\d{2}:\\d{2},\\d{3}" +
                                "|\\d{2}-\\w{3}-\\d{4}&nbsp;\\d{2}:\\d{2}:\\d{2}\\.\\d{3})")
                .matcher(value)
                .replaceFirst("<span class='studio-log-level studio-log-level-TIMESTAMP'>$1</span>");
    }

    /**
     * A plain case-sensitive substring test. Every occurrence of the marker in the line is
     * replaced by a span whose class ends with the level's second value, e.g.
     * studio-log-level-BUILD_FAILED for BUILD&nbsp;FAILED. When the marker is absent, nothing is
     * appended and false is returned.
     */
    private boolean highlightLevel(StringBuilder sb, String str, Pair<String, String> level) {
        if (str.contains(level.first)) {
            sb.append(str.replace(level.first,
                    String.format("<span class='studio-log-level studio-log-level-%1$s'>%2$s</span>", level.second, level.first)));
            return true;
        } else return false;
    }

    /**
     * Text written here reaches the console only on a flush that finds a newline in the buffer.
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void println(String message) {
        // Plain text is logged at debug level, then stored HTML-escaped behind a timestamp.
        log.debug(message);
        consoleSource.addMessage(message, false);
    }

    @Override
    public void printlnHtml(String message) {
        // The text is stored without escaping, so markup passed in is rendered as HTML.
        log.debug(message);
        consoleSource.addMessage(message,true);
    }

    /**
     * Always inspects the console source under appLock, whichever source is currently selected.
     */
    public boolean consoleIsEmpty() {
        return appLock.execute(() -> consoleSource.messages.isEmpty());
    }

    /**
     * Skips events not meant for the console. Otherwise it prints a header line, then the escaped
     * error text with a link that calls the callback registered in start. A blank message falls
     * back to toString, so an exception with no message prints its class name.
     */
    @Subscribe
    public void onException(ExceptionEvent event) {
        if (!event.isConsole()) return;
        println("Exception has been thrown by " + event.getSource() + ":");
        Throwable throwable = event.getThrowable();
        if (event.isRootCauseOnly())
            throwable = Throwables.getRootCause(throwable);

        String errorMsg = throwable.getMessage();
        if (StringUtils.isBlank(errorMsg)) {
            errorMsg = throwable.toString();
        }

        printlnHtml(StringEscapeUtils.escapeHtml(errorMsg) +
                " <a href='javascript:" + OPEN_STUDIO_LOG_JS_FUNCTION_NAME + "()'>See studio.log file for more details</a>");
    }

    @Subscribe
    public void onScriptsGenerationMessage(ConsoleMessageEvent event) {
        println(event.getMessage());
    }

    // keeps spaces and escapes strike-through tags so plain text renders literally in the HTML label
    private String processNonHtmlMessage(Message message) {
        // Spaces become &nbsp; first, which is why the timestamp pattern and the logLevels list
        // also match &nbsp;-separated forms.
        String processedValue = StringUtils.replace(message.message, " ", "&nbsp;");
        if (StringUtils.isNotBlank(processedValue)) {
            processedValue = processedValue.replace("<S>", "&lt;S&gt").replace("<s>", "&lt;s&gt")
                    .replace("</S>", "&lt;/S&gt").replace("</s>", "&lt;/s&gt");
        }
        return processedValue;
    }

    /**
     * One console line with its rendering type. The public constructor marks text as HTML, so
     * plain text must be escaped before it is passed in, as both sources do.
     */
    public static class Message {
        public MessageType type;
        public String message;

        public Message(String message) {
            this.type = MessageType.HTML;
            this.message = message;
        }

        Message(String message, MessageType type) {
            this.type = type;
            this.message = message;
        }
    }

    enum MessageType {
        SIMPLE,
        HTML
    }

    /**
     * Holds in-memory studio messages capped at MAX_ROWS by dropping the oldest. Mutations run
     * inside app.accessSynchronously and end with owner.refresh(false). getMessages hands out the
     * live list under appLock.
     */
    private class ConsoleSource implements MessagesSource {

        /**
         * With 500 lines stored, adding one more drops the first.
         */
        private static final int MAX_ROWS = 500;

        private ConsolePanel owner;
        /**
         * SimpleDateFormat is not thread-safe; it is used only inside the accessSynchronously
         * block of addMessage.
         */
        private SimpleDateFormat timestamp = new SimpleDateFormat("[HH:mm:ss.SSS] ");
        protected LinkedList<Message> messages = new LinkedList<>();
        private boolean updated = false;

        private ConsoleSource(ConsolePanel owner) {
            this.owner = owner;
        }

        @Override
        public void clear() {
            app.accessSynchronously(() -> {
                messages.clear();
                updated = true;
            });
        }

        @Override
        public boolean updated() {
            return updated;
        }

        @Override
        public List<Message> getMessages() {
            return appLock.execute(() -> {
                // Reading clears the flag, so updated() reports only content added since the last
                // read.
                updated = false;
                return messages;
            });
        }

        /**
         * Lines split by ConsoleOutputStream arrive here and are HTML-escaped but, unlike
         * addMessage, get no timestamp. Trimming before and inside the loop keeps the list at
         * MAX_ROWS even for a large batch: 600 entries into an empty list leave the last 500.
         */
        public void addMessages(String[] entries) {
            app.accessSynchronously(() -> {
                while (messages.size() > MAX_ROWS) {
                    messages.removeFirst();
                }
                for (String message : entries) {
                    messages.add(new Message(StringEscapeUtils.escapeHtml(message)));
                    if (messages.size() > MAX_ROWS) {
                        messages.removeFirst();
                    }
                }
                updated = true;
                owner.refresh(false);
            });
        }

        /**
         * Prefixes the time in the bracketed form that highlightTimestamp recognizes. Plain text
         * is escaped and stored through the constructor that marks it HTML, so rewriteLabelValue
         * passes it through without &nbsp; substitution.
         */
        public void addMessage(String message, boolean htmlEnabled) {
            app.accessSynchronously(() -> {
                String tmpstmp = timestamp.format(new Date());
                messages.add(htmlEnabled
                        ? new Message(tmpstmp + message, MessageType.HTML)
                        : new Message(tmpstmp + StringEscapeUtils.escapeHtml(message)));
                while (messages.size() > MAX_ROWS) {
                    messages.removeFirst();
                }
                updated = true;
                owner.refresh(false);
            });
        }
    }

    /**
     * Holds the lines of the watched log file, with each delivery replacing the whole list. With
     * auto refresh off, deliveries are stored and flagged but the panel is not refreshed until
     * something else calls refresh, such as re-ticking the checkbox.
     */
    private static class TomcatSource implements MessagesSource, TomcatLogWatcher.Subscriber {
        private ConsolePanel owner;
        private List<Message> messages = Collections.emptyList();
        private boolean updated = false;
        private boolean refresh = true;

        private TomcatSource(ConsolePanel owner) {
            this.owner = owner;
        }

        public void setAutoRefresh(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        public void clear() {
            messages = Collections.emptyList();
            updated = true;
        }

        @Override
        public boolean updated() {
            return updated;
        }

        @Override
        public List<Message> getMessages() {
            updated = false;
            return messages;
        }

        /**
         * Escapes each line and wraps it as an HTML message. refresh runs inside
         * app.accessSynchronously so it holds the UI lock whichever thread calls update.
         */
        public void update(List<String> messages) {
            this.messages = messages.stream()
                    .map(line -> new Message(StringEscapeUtils.escapeHtml(line)))
                    .collect(Collectors.toList());
            updated = true;
            if (refresh) owner.app.accessSynchronously(() -> owner.refresh(false));
        }

        /**
         * Replaces the lines with one localized message naming the missing path.
         */
        public void notAvailable(Path path) {
            messages = Collections.singletonList(new Message(owner.messages.format("ConsolePanel.tomcat.notFound", path)));
            updated = true;
            if (refresh) owner.app.accessSynchronously(() -> owner.refresh(false));
        }
    }

    /**
     * Buffers written text and forwards it as console lines on flush.
     */
    private class ConsoleOutputStream extends OutputStream {

        private StringBuffer stringBuffer = new StringBuffer();

        @Override
        public void write(int b) throws IOException {
            byte[] bytes = new byte[1];
            bytes[0] = (byte) b;
            write(bytes, 0, 1);
        }

        @Override
        public void write(byte b[], int off, int len) throws IOException {
            // Bytes are decoded with the platform default charset.
            String str = new String(b, off, len);
            stringBuffer.append(str);
        }

        /**
         * Pushes the buffer only when it holds a newline; text without one waits for a later
         * flush. The whole buffer is split on \n and then cleared. For example, a\nb becomes lines
         * a and b, while a\n gives only a, because split drops trailing empty strings.
         */
        @Override
        public void flush() throws IOException {
            if (stringBuffer.length() != 0) {
                if (stringBuffer.toString().contains("\n")) {
                    String str = stringBuffer.toString();
                    log.debug(str);
                    String[] lines = str.split("\n");
                    consoleSource.addMessages(lines);

                    stringBuffer.delete(0, stringBuffer.length());
                }
            }
        }
    }

    /**
     * Contract for both sources: updated() turns true after new content, and getMessages() clears
     * it.
     */
    private interface MessagesSource {

        void clear();

        boolean updated();

        List<Message> getMessages();
    }

}
