/*
 * Each test starts from a platform project whose Groovy support is switched on in Project
 * properties > Advanced and saved, and waits until the Project bean reports it. Most tests then
 * create an item through createMiddlewareItem and read the generated files for package,
 * declarations and annotations. One test rewrites a generated interface on disk and waits for the
 * project model to pick up the change. The last test opens customer-browse.xml in the screen
 * designer, switches its controller language to Groovy and checks the written controller. The
 * fixture is closed after every test.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.sd.GenericUiNavigatorContent;
import com.telsaria.studio.ui.sd.ScreenDesignPage;
import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.telsaria.studio.ui.serviced.MiddlewareNavigatorContent;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Tree;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Groovy support switched on in Project properties > Advanced: a new service, entity listener and
 * transaction listener start from the Groovy templates beside the Java ones (serviced/, entitylistener/,
 * transactionlistener/) and are written as Groovy classes; a screen designer's controller language switched
 * to Groovy (Properties tab) gives the controller from sd/newScreen.groovy, written as a Groovy class.
 */
class GroovySupportTest {

    @TempDir
    Path dir;
    StudioSessionFixture studio;

    @BeforeEach
    void openProjectWithGroovySupport() throws Exception {
        studio = PlatformArtifacts.openPlatformProject(dir, s -> { });
        ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
        // Clicking edit is retried on each poll until the properties page shows.
        studio.await(() -> {
            click(navigator, "edit");
            return studio.page() instanceof ProjectPropertiesPage;
        });
        studio.ui(() -> {
            find(studio.page().getPageLayout(), CheckBox.class,
                    c -> "AdvancedProjectPropertiesPanel.groovySupport".equals(c.getCaption())).setValue(true);
            // Ctrl+Enter saves the properties page.
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        // Waits for the saved setting to reach the Project bean before any test creates files.
        studio.await(() -> studio.app.getBean(Project.class).isGroovySupport());
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    /** Middleware navigator, New > item, then the box with this caption ticked and OK on the designer page. */
    private void createMiddlewareItem(String item, String checkBox) {
        studio.ui(() -> {
            click(studio.find(MiddlewareNavigatorContent.class, c -> true), "new");
            // After New is clicked, the item is a button found by its caption key.
            studio.button(item).click();
            // A null caption means the designer page is submitted with its defaults.
            if (checkBox != null) {
                find(studio.page().getPageLayout(), CheckBox.class, c -> checkBox.equals(c.getCaption())).setValue(true);
            }
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
    }

    @Test
    void newServiceIsWrittenInGroovy() {
        createMiddlewareItem("MiddlewareNavigatorContent.newService", null);
        // The interface goes to the global module and the bean to core, both as .groovy files.
        String api = studio.read("modules/global/src/com/company/sales/service/NewService.groovy");
        assertTrue(api.startsWith("package com.company.sales.service"), api);
        assertTrue(api.contains("interface NewService"), api);
        // NAME joins the sales prefix to the service name with an underscore.
        assertTrue(api.contains("String NAME = \"sales_NewService\""), api);
        String bean = studio.read("modules/core/src/com/company/sales/service/NewServiceBean.groovy");
        assertTrue(bean.contains("@Service(NewService.NAME)"), bean);
        assertTrue(bean.contains("class NewServiceBean implements NewService"), bean);
    }

    @Test
    void groovyServiceInterfaceChangedOnDiskIsRead() throws Exception {
        createMiddlewareItem("MiddlewareNavigatorContent.newService", null);
        String path = "modules/global/src/com/company/sales/service/NewService.groovy";
        // Inserts a ping method right after the opening brace. If the generated text lacked
        // exactly "interface NewService {", nothing would change and the wait below would never
        // succeed.
        String api = studio.read(path).replace("interface NewService {", "interface NewService {\n    String ping(String text)\n");
        studio.write(path, api);
        Project project = studio.app.getBean(Project.class);
        // String.valueOf turns a null interface source into "null", so the poll keeps waiting
        // instead of throwing.
        studio.await(() -> String.valueOf(project.getService("sales_NewService").getInterfaceSource()).contains("ping"));
    }

    @Test
    void newEntityListenerIsWrittenInGroovy() {
        // The before-insert box decides which listener interface the class implements.
        createMiddlewareItem("MiddlewareNavigatorContent.newEntityListener", "EntityListenerPropertiesPanel.beforeInsertEntityListener");
        String source = studio.read("modules/core/src/com/company/sales/listener/NewEntityListener.groovy");
        assertTrue(source.startsWith("package com.company.sales.listener"), source);
        assertTrue(source.contains("@Component(\"sales_NewEntityListener\")"), source);
        assertTrue(source.contains("class NewEntityListener implements BeforeInsertEntityListener"), source);
    }

    @Test
    void newTransactionListenerIsWrittenInGroovy() {
        // The before-commit box leads to a beforeCommit method that takes the EntityManager.
        createMiddlewareItem("MiddlewareNavigatorContent.newTransactionListener", "TransactionListenerPropertiesPanel.beforeCommitTransactionListener");
        String source = studio.read("modules/core/src/com/company/sales/listener/NewTransactionListener.groovy");
        assertTrue(source.startsWith("package com.company.sales.listener"), source);
        assertTrue(source.contains("@Component(\"sales_NewTransactionListener\")"), source);
        assertTrue(source.contains("void beforeCommit(EntityManager entityManager"), source);
    }

    @Test
    void screenControllerSwitchedToGroovy() throws Exception {
        GenericUiNavigatorContent navigator = studio.ui(() -> studio.find(GenericUiNavigatorContent.class, c -> true));
        Tree tree = studio.ui(() -> find(navigator, Tree.class, t -> true));
        // Tree item ids begin with the descriptor file name; this waits until the screen is
        // listed.
        studio.await(() -> tree.getItemIds().stream().anyMatch(i -> String.valueOf(i).startsWith("customer-browse.xml")));
        studio.ui(() -> {
            // The item is selected first so that edit opens it in the designer.
            tree.setValue(tree.getItemIds().stream()
                    .filter(i -> String.valueOf(i).startsWith("customer-browse.xml")).findFirst().get());
            click(navigator, "edit");
            assertTrue(studio.page() instanceof ScreenDesignPage);
            TabSheet tabs = find(studio.page().getPageLayout(), TabSheet.class, t -> true);
            ScreenPropertiesPanel properties = find(tabs, ScreenPropertiesPanel.class, p -> true);
            tabs.setSelectedTab(properties);
            // Of the option groups, the visible one offering GROOVY is the one changed.
            find(properties, OptionGroup.class, g -> g.isVisible() && g.getItemIds().contains(SourceType.GROOVY))
                    .setValue(SourceType.GROOVY);
            // Ctrl+Enter saves the screen, which writes the controller read below.
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        String controller = studio.read("modules/web/src/com/company/sales/web/customer/CustomerBrowse.groovy");
        assertTrue(controller.contains("package com.company.sales.web.customer\n"), controller);
        // the designer keeps the ancestor its extends field shows
        assertTrue(controller.contains("class CustomerBrowse extends AbstractLookup"), controller);
    }
}
