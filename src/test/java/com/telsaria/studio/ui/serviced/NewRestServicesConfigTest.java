/*
 * Both tests open a platform project seeded by orderService, which adds a web Spring context
 * naming sales_OrderService as a remote service, plus the service's interface and bean sources.
 * They wait until the Middleware navigator's tree lists OrderService. setPingRestInvocation then
 * selects that item, opens its designer, sets the ping method's REST invocation box and confirms.
 * The first test checks the written rest-services.xml and web-app.properties, then reopens the
 * project and waits for a new Service object with an invocable REST method. The second appends
 * another service to the file, passes the change to RestServiceLoader, and clears ping again.
 */
package com.telsaria.studio.ui.serviced;

import com.telsaria.studio.backend.rest.RestServiceLoader;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestMethod;
import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Tree;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The first REST method of a project (the service designer's REST methods tab) without a REST services file: OK
 * writes rest-services.xml from the studio's template with the service's method in it, names it in
 * cuba.rest.servicesConfig, and the project opened again reads the method back as invocable. An edit made to
 * that file outside the studio stays in it when the service is edited again.
 */
class NewRestServicesConfigTest {

    /**
     * The web module's source folder for the com.company.sales package; rest-services.xml and the
     * property files are resolved against it.
     */
    static final String WEB = "modules/web/src/com/company/sales/";

    @TempDir
    Path dir;

    @Test
    void firstMethodIsSavedInANewConfigAndReadBack() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, NewRestServicesConfigTest::orderService)) {
            MiddlewareNavigatorContent navigator = studio.ui(() -> studio.find(MiddlewareNavigatorContent.class, c -> true));
            // The tree fills after the project loads, so this polls until some item id's text
            // contains OrderService; setPingRestInvocation relies on that item being present.
            studio.await(() -> find(navigator, Tree.class, t -> t.getItemIds().stream()
                    .anyMatch(i -> String.valueOf(i).contains("OrderService"))) != null);
            setPingRestInvocation(studio, navigator, true);
            assertNull(studio.page(), "OK closes the page");
            String services = studio.read(WEB + "rest-services.xml");
            assertTrue(services.contains("<services xmlns=\"http://schemas.telsaria.com/cuba/rest-services-v2.xsd\">"), services);
            assertTrue(services.contains("<service name=\"sales_OrderService\">"), services);
            assertTrue(services.contains("<method name=\"ping\">"), services);
            // web-app.properties had already been extended by orderService with the Spring context
            // line, and the servicesConfig entry must now be in it as well.
            assertTrue(studio.read(WEB + "web-app.properties").contains("cuba.rest.servicesConfig = +com/company/sales/rest-services.xml"));

            // The Service held before reopening is kept so the wait below can tell the reread
            // object from the old one by identity.
            Service saved = service(studio);
            studio.reopenProject();
            studio.await(() -> {
                Service service = service(studio);
                // service != saved rules out the object still held from before reopening; the wait
                // ends once the reloaded service has any method with REST invocation allowed.
                return service != null && service != saved
                        && service.getRestService().getMethods().stream().anyMatch(RestMethod::isRestInvocationAllowed);
            });
        }
    }

    @Test
    void anOutsideEditOfTheConfigIsKeptWhenTheServiceIsEditedAgain() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, NewRestServicesConfigTest::orderService)) {
            MiddlewareNavigatorContent navigator = studio.ui(() -> studio.find(MiddlewareNavigatorContent.class, c -> true));
            studio.await(() -> find(navigator, Tree.class, t -> t.getItemIds().stream()
                    .anyMatch(i -> String.valueOf(i).contains("OrderService"))) != null);
            setPingRestInvocation(studio, navigator, true);
            // The appended sales_OtherService element is an edit made outside the studio, and
            // write returns the path that the change event names.
            Path config = studio.write(WEB + "rest-services.xml", studio.read(WEB + "rest-services.xml")
                    .replace("</services>", "    <service name=\"sales_OtherService\"/>\n</services>"));
            // Calling onFileChange directly with a MODIFY event makes the loader read the edited
            // file, so the studio's model holds the outside edit before the second edit rewrites
            // the file.
            studio.ui(() -> studio.app.getBean(RestServiceLoader.class).onFileChange(new FileChangeEvent(config, FileChangeEvent.Type.MODIFY)));

            // Clearing REST invocation of the service's only method must drop sales_OrderService's
            // element while the outside edit survives the rewrite.
            setPingRestInvocation(studio, navigator, false);
            String services = studio.read(WEB + "rest-services.xml");
            assertFalse(services.contains("<service name=\"sales_OrderService\">"), services);
            assertTrue(services.contains("<service name=\"sales_OtherService\"/>"), services);
        }
    }

    /** A service of the project, registered for the web client. */
    private static void orderService(StudioSessionFixture s) {
        // The Spring context line is appended to the existing web-app.properties content rather
        // than replacing it.
        s.write(WEB + "web-app.properties", s.read(WEB + "web-app.properties")
                + "cuba.springContextConfig = +com/company/sales/web-spring.xml\n");
        // The map entry's key equals the NAME constant written below and the name that service
        // looks up.
        s.write(WEB + "web-spring.xml", "<beans xmlns=\"http://www.springframework.org/schema/beans\">\n"
                + "    <bean class=\"com.telsaria.cuba.web.sys.remoting.WebRemoteProxyBeanCreator\">\n"
                + "        <property name=\"remoteServices\">\n            <map>\n"
                + "                <entry key=\"sales_OrderService\" value=\"com.company.sales.service.OrderService\"/>\n"
                + "            </map>\n        </property>\n    </bean>\n</beans>\n");
        s.write("modules/global/src/com/company/sales/service/OrderService.java", "package com.company.sales.service;\n\n"
                + "public interface OrderService {\n    String NAME = \"sales_OrderService\";\n\n"
                + "    String ping(String text);\n}\n");
        s.write("modules/core/src/com/company/sales/service/OrderServiceBean.java", "package com.company.sales.service;\n\n"
                + "import org.springframework.stereotype.Service;\n\n@Service(OrderService.NAME)\n"
                + "public class OrderServiceBean implements OrderService {\n"
                + "    @Override\n    public String ping(String text) {\n        return text;\n    }\n}\n");
    }

    /** The service edited in its designer: REST invocation of ping set on the REST methods tab, then OK. */
    private static void setPingRestInvocation(StudioSessionFixture studio, MiddlewareNavigatorContent navigator, boolean allowed) {
        studio.ui(() -> {
            Tree tree = find(navigator, Tree.class, t -> true);
            // get() throws if no OrderService item is listed, which the callers' waits prevent.
            tree.setValue(tree.getItemIds().stream().filter(i -> String.valueOf(i).contains("OrderService")).findFirst().get());
            click(navigator, "edit");
            // The cast expects edit to open a ServiceDesignPage; a ClassCastException here means
            // another page came up.
            TabSheet tabs = ((ServiceDesignPage) studio.page()).getTabSheet();
            tabs.setSelectedTab(3); // the REST methods tab
            // orderService declares only ping, so the first CheckBox on the tab is the one for
            // that method.
            find(tabs.getTab(3).getComponent(), CheckBox.class, c -> true).setValue(allowed); // ping: REST invocation
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
    }

    private static Service service(StudioSessionFixture studio) {
        // Returns null until the project has loaded the service, which the wait after reopening
        // allows for.
        return studio.app.getBean(Project.class).getService("sales_OrderService");
    }
}
