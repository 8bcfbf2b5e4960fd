package com.telsaria.studio.ui.app;

import com.telsaria.cuba.PlatformRepository;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.backend.ModelHolder;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.pm.ImportProjectWindow;
import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.vaadin.event.LayoutEvents;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.server.VaadinServletService;
import com.vaadin.util.CurrentInstance;
import com.vaadin.event.Action;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Tree;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Test helper: the running web studio with one project open, reached as a user reaches it. It starts
 * StudioServer on a free port, makes the bootstrap and UI-init requests a browser makes, accepts the
 * licence agreement with LicenseWindow's button, and imports a small project folder through
 * Projects > Import, which opens it in ProjectView. Its persistence.xml lists no entity of its own:
 * without a subscription the licence check closes a project whose own entities load. Offline mode, the cached platform versions and
 * the Gradle wrapper marker are written under user.home (Surefire: target/test-home) first.
 * Test code runs inside the Vaadin session lock through {@link #ui}.
 */
public class StudioSessionFixture implements AutoCloseable {

    public static final String PLATFORM = PlatformRepository.VERSION;
    public static final String REPO = "https://repo.cuba-platform.com/content/groups/work";
    public static final String WIDGETSET = "com.telsaria.studio.ui.StudioApplicationWidgetset";

    public final Path projectDir;
    public final Server server;
    public final App app;
    private HttpSession httpSession;
    private HttpClient browser;
    private int windows;
    private VaadinRequest currentRequest;
    /** A second browser of another fixture's studio: closing it leaves the studio running. */
    private final boolean secondBrowser;

    public StudioSessionFixture(Path tempDir) throws Exception {
        this(tempDir, config -> { }, true);
    }

    /**
     * The studio with the licence agreement accepted: on the welcome view, or with the project
     * imported and open. settings adjusts the studio's settings before it starts.
     */
    public StudioSessionFixture(Path tempDir, Consumer<Config> settings, boolean importProject) throws Exception {
        prepareHome(tempDir, settings);
        projectDir = tempDir.resolve("sales");
        writeProject();
        server = StudioServer.start(0);
        secondBrowser = false;
        try {
            app = initUi(server);
            Button accept = ui(() -> find(Button.class, b -> "Accept".equals(b.getCaption())));
            ui(accept::click);
            if (importProject) {
                importProject();
            }
        } catch (Exception | AssertionError e) {
            server.stop();
            cleanHome();
            throw e;
        }
    }

    private StudioSessionFixture(StudioSessionFixture first) throws Exception {
        projectDir = first.projectDir;
        server = first.server;
        secondBrowser = true;
        app = initUi(server);
    }

    /** Another browser opening the same studio, in a session of its own (the agreement is accepted). */
    public StudioSessionFixture secondBrowser() throws Exception {
        return new StudioSessionFixture(this);
    }

    /** Projects > Import: picks the project folder in ImportProjectWindow, which opens it in ProjectView. */
    public void importProject() throws InterruptedException {
        importProject(() -> find(ProjectView.class, v -> true) != null);
    }

    /** Projects > Import, waiting until the condition holds (the project view, or what refuses it). */
    public void importProject(BooleanSupplier until) throws InterruptedException {
        ui(() -> button("ProjectSelectionWindow.import").click());
        ui(() -> {
            ImportProjectWindow window = find(ImportProjectWindow.class, w -> true);
            find(window, Tree.class, t -> true).setValue(projectDir.toFile());
            Button ok = find(window, Button.class, b -> "ok".equals(b.getCaption()));
            if (!ok.isEnabled()) {
                throw new AssertionError("Import is not offered for " + projectDir);
            }
            ok.click();
        });
        await(until);
    }

    /** The recent projects table's cell of the project: its clickable name and its buttons. */
    public HorizontalLayout projectRow() {
        ProjectSelectionScreen screen = find(ProjectSelectionScreen.class, s -> true);
        HorizontalLayout name = find(screen, HorizontalLayout.class, l -> l.getStyleName().contains("project-name-clickable-layout")
                && find(l, Label.class, lab -> lab.getValue().contains(projectDir.toString())) != null);
        if (name == null) {
            throw new AssertionError("the project is not listed");
        }
        return (HorizontalLayout) name.getParent();
    }

    /** A left click on the project's name in the recent projects table. */
    public void clickProjectName() {
        HorizontalLayout name = (HorizontalLayout) projectRow().getComponent(0);
        MouseEventDetails left = new MouseEventDetails();
        left.setButton(MouseEventDetails.MouseButton.LEFT);
        for (Object listener : name.getListeners(LayoutEvents.LayoutClickEvent.class)) {
            ((LayoutEvents.LayoutClickListener) listener).layoutClick(new LayoutEvents.LayoutClickEvent(name, left, null, null));
        }
    }

    /** ToolsPanel's close button, confirmed: the welcome view shows. */
    public void closeProject() throws InterruptedException {
        ui(() -> {
            find(Button.class, b -> b.getStyleName().contains("close-project")).click();
            click(find(OptionsDialog.class, d -> true), "ok");
        });
        await(() -> find(WelcomeView.class, v -> true) != null);
    }

    /** The project closed, then its name clicked in the recent projects table: the project opens again. */
    public void reopenProject() throws InterruptedException {
        closeProject();
        ui(this::clickProjectName);
        await(() -> find(ProjectView.class, v -> true) != null);
    }

    /** Writes a file under the project folder, creating its directories. */
    public Path write(String relativePath, String text) {
        Path file = projectDir.resolve(relativePath);
        try {
            Files.createDirectories(file.getParent());
            return Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String read(String relativePath) {
        try {
            return Files.readString(projectDir.resolve(relativePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs code inside the session lock, as a request from the browser would. */
    public <T> T ui(Callable<T> code) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        app.accessSynchronously(() -> {
            // the click handlers read the HTTP session of the request that carries the click
            // (CurrentInstance holds it weakly: the field keeps it from being collected meanwhile)
            currentRequest = request();
            CurrentInstance.set(VaadinRequest.class, currentRequest);
            try {
                result.set(code.call());
            } catch (Exception e) {
                failure.set(e);
            } finally {
                CurrentInstance.set(VaadinRequest.class, null);
            }
        });
        if (failure.get() != null) {
            throw failure.get() instanceof RuntimeException ? (RuntimeException) failure.get()
                    : new RuntimeException(failure.get());
        }
        return result.get();
    }

    public void ui(Runnable code) {
        ui(() -> {
            code.run();
            return null;
        });
    }

    /** Waits (outside the lock, so background work can take it) until the condition holds in the UI. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (ui(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the UI did not reach the expected state; windows: "
                + ui(() -> app.getWindows() + ", notifications: " + notifications()));
    }

    /** Clicks the button with this caption or description under root (a page, a window, a navigator content). */
    public static void click(Component root, String captionOrDescription) {
        Button button = find(root, Button.class, b -> Objects.equals(captionOrDescription, b.getCaption())
                || Objects.equals(captionOrDescription, b.getDescription()));
        if (button == null) {
            throw new AssertionError("no button " + captionOrDescription + " in " + root);
        }
        button.click();
    }

    /** Types text into the field: its text change listeners get the text, as from the browser. */
    public static void type(AbstractTextField field, String text) {
        FieldEvents.TextChangeEvent typed = new FieldEvents.TextChangeEvent(field) {
            @Override
            public String getText() {
                return text;
            }

            @Override
            public int getCursorPosition() {
                return text.length();
            }
        };
        field.getListeners(FieldEvents.TextChangeEvent.class)
                .forEach(l -> ((FieldEvents.TextChangeListener) l).textChange(typed));
    }

    /** Selects an item of the ToolsPanel menu bar, e.g. menu("ToolsPanel.help", "ToolsPanel.about"). */
    public void menu(String... path) {
        MenuBar menuBar = find(find(ToolsPanel.class, t -> true), MenuBar.class, m -> true);
        List<MenuBar.MenuItem> items = menuBar.getItems();
        MenuBar.MenuItem item = null;
        for (String text : path) {
            item = items.stream().filter(i -> text.equals(i.getText())).findFirst()
                    .orElseThrow(() -> new AssertionError("no menu item " + text));
            items = item.getChildren();
        }
        if (item.isCheckable()) {
            item.setChecked(!item.isChecked()); // as MenuBar does with a click on a checkable item
        }
        item.getCommand().menuSelected(item);
    }

    /** Presses a keyboard shortcut of MainWindow, named by its action's caption (e.g. "Search"). */
    public void shortcut(String caption) throws ReflectiveOperationException {
        MainWindow mainWindow = (MainWindow) app.getContent();
        Field managerField = Panel.class.getDeclaredField("actionManager");
        managerField.setAccessible(true);
        Object manager = managerField.get(mainWindow);
        Field handlersField = manager.getClass().getDeclaredField("actionHandlers");
        handlersField.setAccessible(true);
        for (Action.Handler handler : (Iterable<Action.Handler>) handlersField.get(manager)) {
            for (Action action : handler.getActions(mainWindow, mainWindow)) {
                if (caption.equals(action.getCaption())) {
                    handler.handleAction(action, mainWindow, mainWindow);
                    return;
                }
            }
        }
        throw new AssertionError("no shortcut " + caption);
    }

    /** The page open in the centre of ProjectView (PageContainer), or null. */
    public Page page() {
        return ui(() -> app.getBean(PageContainer.class).getPage());
    }

    /** The captions and descriptions of the notifications shown since the last paint. */
    public List<String> notifications() throws ReflectiveOperationException {
        Field field = com.vaadin.server.Page.class.getDeclaredField("notifications");
        field.setAccessible(true);
        List<String> texts = new ArrayList<>();
        List<com.vaadin.ui.Notification> shown = (List<com.vaadin.ui.Notification>) field.get(app.getPage());
        if (shown != null) {
            shown.forEach(n -> texts.add(n.getCaption() + ": " + n.getDescription()));
        }
        return texts;
    }

    /** The first component of the type that matches, in the main content and then in the open windows. */
    public <T extends Component> T find(Class<T> type, Predicate<T> test) {
        T found = find(app.getContent(), type, test);
        for (Component window : app.getWindows()) {
            if (found == null) {
                found = find(window, type, test);
            }
        }
        return found;
    }

    public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        List<Component> queue = new ArrayList<>(List.of(root));
        while (!queue.isEmpty()) {
            Component c = queue.remove(0);
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof HasComponents) {
                ((HasComponents) c).forEach(queue::add);
            }
        }
        return null;
    }

    /** The compiled permutation of the studio's widgetset, which its loader names, as the server serves it. */
    public static String compiledWidgetset(Server server) throws Exception {
        String folder = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                + "/VAADIN/widgetsets/" + WIDGETSET + "/";
        Matcher permutation = Pattern.compile("[0-9A-F]{32}").matcher(get(folder + WIDGETSET + ".nocache.js"));
        if (!permutation.find()) {
            throw new AssertionError("the widgetset's loader names no permutation");
        }
        return get(folder + permutation.group() + ".cache.js");
    }

    /** The body of a page that the server answers with 200. */
    public static String get(String url) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new AssertionError(url + " answered " + response.statusCode());
        }
        return response.body();
    }

    /** The button with this caption or description (captions are message keys: the bundles are empty). */
    public Button button(String captionOrDescription) {
        Button button = find(Button.class, b -> Objects.equals(captionOrDescription, b.getCaption())
                || Objects.equals(captionOrDescription, b.getDescription()));
        if (button == null) {
            throw new AssertionError("no button " + captionOrDescription);
        }
        return button;
    }

    @Override
    public void close() throws Exception {
        // what ToolsPanel's close button does once confirmed: the project's beans stop
        if (app.getSession() == null) {
            app.dispose(); // a session that another browser ended: what App.close does
        } else if (app.getBeanOrNull(ModelHolder.class) != null && app.getBean(ModelHolder.class).getProject() != null) {
            ui(() -> app.getBean(ModelHolder.class).closeProject());
        }
        if (secondBrowser) {
            return;
        }
        server.stop();
        cleanHome();
    }

    /**
     * Leaves the home as other tests expect it: no licence agreement accepted, no settings, no cached
     * platform versions or repositories, no platform artifacts (PlatformArtifacts) or their unpacked sources.
     */
    private static void cleanHome() throws IOException {
        Files.deleteIfExists(Studio.getConfPath().resolve("license.properties"));
        Files.deleteIfExists(Paths.get(System.getProperty("user.home"), ".telsaria", "license.properties"));
        Files.deleteIfExists(Studio.getConfPath().resolve("config.xml"));
        Files.deleteIfExists(Studio.getBaseProjectsVersionCachePath());
        PlatformArtifacts.remove();
        PlatformArtifacts.delete(Studio.getConfPath().resolve("cache").resolve(PlatformRepository.GROUP));
        PlatformArtifacts.delete(Studio.getConfPath().resolve("cache").resolve("com.vaadin"));
    }

    private void prepareHome(Path tempDir, Consumer<Config> settings) throws IOException {
        cleanHome();
        Path conf = Studio.getConfPath();
        Files.createDirectories(conf.resolve("cache"));
        Config config = new Config();
        config.setJavaHome(System.getProperty("java.home"));
        config.setOfflineMode(true);
        config.setCheckForUpdates(false);
        config.setSendStatistics(false);
        config.setWorkspacePath(tempDir.toString());
        settings.accept(config);
        config.save();
        Files.writeString(conf.resolve("cache/base-projects.xml"), "<base-projects><repository><url>" + REPO
                + "</url><auth name=\"\" password=\"\"/><version>" + PLATFORM + "</version></repository></base-projects>");
        Path dists = Paths.get(System.getProperty("user.home"), ".gradle", "wrapper", "dists", "gradle-4.3.1-bin", "x");
        Files.createDirectories(dists);
        Files.writeString(dists.resolve("gradle-4.3.1-bin.zip.ok"), "");
    }

    private void writeProject() {
        write("settings.gradle", "rootProject.name = 'sales'\n"
                + "def modulePrefix = 'app'\n"
                + "include(\":${modulePrefix}-global\", \":${modulePrefix}-core\", \":${modulePrefix}-web\")\n"
                + "project(\":${modulePrefix}-global\").projectDir = new File(settingsDir, 'modules/global')\n"
                + "project(\":${modulePrefix}-core\").projectDir = new File(settingsDir, 'modules/core')\n"
                + "project(\":${modulePrefix}-web\").projectDir = new File(settingsDir, 'modules/web')\n");
        write("build.gradle", "buildscript {\n"
                + "    ext.cubaVersion = '" + PLATFORM + "'\n"
                + "    repositories {\n"
                + "        maven { url '" + REPO + "' }\n"
                + "    }\n"
                + "    dependencies {\n"
                + "        classpath \"com.telsaria.gradle:cuba-plugin:$cubaVersion\"\n"
                + "    }\n"
                + "}\n"
                + "def modulePrefix = 'app'\n"
                + "def globalModule = project(\":${modulePrefix}-global\")\n"
                + "def coreModule = project(\":${modulePrefix}-core\")\n"
                + "def webModule = project(\":${modulePrefix}-web\")\n"
                + "cuba {\n"
                + "    artifact {\n"
                + "        group = 'com.company.sales'\n"
                + "        version = '0.1'\n"
                + "        isSnapshot = true\n"
                + "    }\n"
                + "    tomcat {\n"
                + "        dir = \"$rootDir/deploy/tomcat\"\n"
                + "    }\n"
                + "}\n");
        write("gradle/wrapper/gradle-wrapper.properties",
                "distributionUrl=https\\://services.gradle.org/distributions/gradle-4.3.1-bin.zip\n");
        String pkg = "modules/global/src/com/company/sales/";
        write("modules/core/web/META-INF/context.xml", "<Context>\n    <Resource name=\"jdbc/CubaDS\" type=\"javax.sql.DataSource\"\n"
                + "              driverClassName=\"org.hsqldb.jdbc.JDBCDriver\" username=\"sa\" password=\"\"\n"
                + "              url=\"jdbc:hsqldb:hsql://localhost:9010/sales\"/>\n</Context>\n");
        write("modules/core/web/WEB-INF/web.xml", webXml("classpath:com/company/sales/app.properties"));
        write("modules/core/src/com/company/sales/app.properties", "cuba.persistenceConfig = +com/company/sales/persistence.xml\n"
                + "cuba.metadataConfig = +com/company/sales/metadata.xml\n"
                + "cuba.viewsConfig = +com/company/sales/views.xml\n"
                + "cuba.mainMessagePack = +com.company.sales.core\n");
        write(pkg + "persistence.xml", "<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"2.0\">\n"
                + "    <persistence-unit name=\"sales\" transaction-type=\"RESOURCE_LOCAL\">\n"
                + "    </persistence-unit>\n</persistence>\n");
        write(pkg + "views.xml", "<views xmlns=\"http://schemas.telsaria.com/cuba/view.xsd\">\n"
                + "    <view class=\"com.company.sales.entity.Customer\" extends=\"_local\" name=\"customer-view\"/>\n</views>\n");
        write(pkg + "entity/Customer.java", "package com.company.sales.entity;\n\n"
                + "import javax.persistence.Entity;\nimport javax.persistence.Table;\nimport javax.persistence.Column;\n"
                + "import com.telsaria.cuba.core.entity.StandardEntity;\n\n"
                + "@Table(name = \"SALES_CUSTOMER\")\n@Entity(name = \"sales$Customer\")\n"
                + "public class Customer extends StandardEntity {\n"
                + "    @Column(name = \"NAME\")\n    protected String name;\n\n"
                + "    public void setName(String name) {\n        this.name = name;\n    }\n\n"
                + "    public String getName() {\n        return name;\n    }\n}\n");
        write(pkg + "entity/Grade.java", "package com.company.sales.entity;\n\n"
                + "import com.telsaria.chile.core.datatypes.impl.EnumClass;\n\n"
                + "public enum Grade implements EnumClass<Integer> {\n    GOLD(10),\n    SILVER(20);\n\n"
                + "    private Integer id;\n\n    Grade(Integer value) {\n        this.id = value;\n    }\n\n"
                + "    public Integer getId() {\n        return id;\n    }\n\n"
                + "    public static Grade fromId(Integer id) {\n        for (Grade at : Grade.values()) {\n"
                + "            if (at.getId().equals(id)) {\n                return at;\n            }\n        }\n"
                + "        return null;\n    }\n}\n");
        write(pkg + "entity/messages.properties", "Customer = Customer\nCustomer.name = Name\nGrade.GOLD = Gold\n");
        String web = "modules/web/src/com/company/sales/";
        write("modules/web/web/WEB-INF/web.xml", webXml("classpath:com/company/sales/web-app.properties"));
        write(web + "web-app.properties", "cuba.windowConfig = +com/company/sales/web-screens.xml\n"
                + "cuba.menuConfig = +com/company/sales/web-menu.xml\n"
                + "cuba.mainMessagePack = +com.company.sales.web\n");
        write(web + "web-screens.xml", "<screen-config xmlns=\"http://schemas.telsaria.com/cuba/screens.xsd\">\n"
                + "    <screen id=\"sales$Customer.browse\" template=\"com/company/sales/web/customer/customer-browse.xml\"/>\n"
                + "</screen-config>\n");
        write(web + "web-menu.xml", "<menu-config xmlns=\"http://schemas.telsaria.com/cuba/menu.xsd\">\n"
                + "    <menu id=\"application-sales\" insertBefore=\"administration\">\n"
                + "        <item id=\"sales$Customer.browse\"/>\n    </menu>\n</menu-config>\n");
        write(web + "web/messages.properties", "application-sales = Sales\n");
        write(web + "web/customer/customer-browse.xml", "<window xmlns=\"http://schemas.telsaria.com/cuba/window.xsd\"\n"
                + "        caption=\"msg://browseCaption\" class=\"com.company.sales.web.customer.CustomerBrowse\"\n"
                + "        lookupComponent=\"customersTable\" messagesPack=\"com.company.sales.web.customer\">\n"
                + "    <dsContext>\n        <collectionDatasource id=\"customersDs\" class=\"com.company.sales.entity.Customer\"\n"
                + "                view=\"_local\">\n            <query><![CDATA[select e from sales$Customer e]]></query>\n"
                + "        </collectionDatasource>\n    </dsContext>\n"
                + "    <layout expand=\"customersTable\" spacing=\"true\">\n"
                + "        <table id=\"customersTable\" width=\"100%\">\n            <columns>\n"
                + "                <column id=\"name\"/>\n            </columns>\n"
                + "            <rows datasource=\"customersDs\"/>\n        </table>\n    </layout>\n</window>\n");
        write(web + "web/customer/CustomerBrowse.java", "package com.company.sales.web.customer;\n\n"
                + "import com.telsaria.cuba.gui.components.AbstractLookup;\n\n"
                + "public class CustomerBrowse extends AbstractLookup {\n}\n");
        write(web + "web/customer/messages.properties", "browseCaption = Customers\n");
        write("modules/global/src/metadata.xml", "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.company.sales\" namespace=\"sales\"/>\n</metadata>\n");
    }

    private static String webXml(String appPropertiesConfig) {
        return "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\"><context-param>"
                + "<param-name>appPropertiesConfig</param-name><param-value>" + appPropertiesConfig
                + "</param-value></context-param></web-app>\n";
    }

    /**
     * A window of this browser at the path (as a link or a BrowserWindowOpener opens it): its bootstrap
     * request and its UI-init request, whose answer (the UI's first state) is returned.
     */
    public String openWindow(String path) throws IOException, InterruptedException {
        String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        browser.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
        String init = base + path + "?v-browserDetails=1&theme=studio&v-appId=ROOT&v-sh=900&v-sw=1440&v-cw=1440"
                + "&v-ch=800&v-vw=1440&v-vh=800&v-curdate=" + System.currentTimeMillis()
                + "&v-tzo=0&v-dstd=0&v-rtzo=0&v-dston=false&v-wn=ROOT-" + (++windows) + "&v-loc="
                + URLEncoder.encode(base + path, StandardCharsets.UTF_8);
        return browser.send(HttpRequest.newBuilder(URI.create(init)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * The page's script calling a JavaScript function that the UI registered (JavaScript.addFunction),
     * as a UIDL request of this browser carries the call; arguments is a JSON array. Returns the
     * answer: the changes of the UI that the browser is sent.
     */
    public String callFunction(String name, String arguments) throws IOException, InterruptedException {
        String[] ids = ui(() -> new String[]{String.valueOf(app.getUIId()), app.getSession().getCsrfToken(),
                app.getPage().getJavaScript().getConnectorId(), String.valueOf(app.getConnectorTracker().getCurrentSyncId()),
                String.valueOf(app.getLastProcessedClientToServerId() + 1)});
        String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        String rpc = "{\"csrfToken\":\"" + ids[1] + "\",\"rpc\":[[\"" + ids[2]
                + "\",\"com.vaadin.ui.JavaScript$JavaScriptCallbackRpc\",\"call\",[\"" + name + "\"," + arguments + "]]],\"syncId\":" + ids[3] + ",\"clientId\":" + ids[4] + "}";
        HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(base + "UIDL/?v-uiId=" + ids[0]))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(rpc)).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new AssertionError("the call of " + name + " was refused: " + response.statusCode() + " " + response.body());
        }
        return response.body();
    }

    /** A request of this browser session, as the click requests of the UI carry it. */
    private VaadinRequest request() {
        HttpServletRequest http = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getSession") ? httpSession : null);
        return new VaadinServletRequest(http, (VaadinServletService) app.getSession().getService());
    }

    /** The bootstrap request and the UI-init request of a browser; App stores itself in the HTTP session. */
    private App initUi(Server server) throws Exception {
        CookieManager cookies = new CookieManager();
        browser = HttpClient.newBuilder().cookieHandler(cookies).build();
        openWindow("");
        SessionHandler sessions = ((ServletContextHandler) server.getHandler()).getSessionHandler();
        String sessionId = cookies.getCookieStore().getCookies().get(0).getValue();
        httpSession = sessions.getSession(sessions.getSessionIdManager().getId(sessionId));
        return (App) httpSession.getAttribute(App.APP_SESSION_ATTR);
    }
}
