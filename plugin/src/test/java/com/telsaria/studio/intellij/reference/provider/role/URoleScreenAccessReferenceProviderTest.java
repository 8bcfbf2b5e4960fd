/*
 * Checks that the screen ids in a role's ScreenAccess annotation resolve to menu tags of the
 * project's menu file. A web module is declared through .idea files, and its web.xml names an app
 * properties file. That properties file's cuba.menuConfig names the menu file. The annotation's
 * literals are queried in a read action, and each MenuItemReference is recorded with its target's
 * tag name, or "null".
 */
package com.telsaria.studio.intellij.reference.provider.role;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.reference.provider.MenuItemReference;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The screen ids of a role's screen access annotation, through the UAST reference contributor that
 * plugin.xml declares: each id refers to the menu item of that id in the project's menu file.
 */
@Tag("ide")
class URoleScreenAccessReferenceProviderTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void resolvesTheScreenIdsToTheirMenuItems() throws Exception {
        // the web module, whose app properties (named in its web.xml) list the menu file
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n"
                + "    <modules>\n      <module filepath=\"$PROJECT_DIR$/.idea/modules/app-web.iml\" />\n"
                + "    </modules>\n  </component>\n</project>\n");
        // The module's content root and source folder are the modules/web folders, so the sources
        // below belong to this module.
        write(".idea/modules/app-web.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n"
                + "  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../../modules/web\">\n"
                + "      <sourceFolder url=\"file://$MODULE_DIR$/../../modules/web/src\" isTestSource=\"false\" />\n"
                + "    </content>\n  </component>\n</module>\n");
        // the platform's Entity class, by which the plug-in knows a CUBA project
        write("modules/web/src/com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // The appPropertiesConfig parameter points at the properties file by a classpath path
        // relative to the source folder.
        write("modules/web/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        // cuba.menuConfig gives the menu file, again as a classpath path under modules/web/src.
        write("modules/web/src/com/demo/web-app.properties", "cuba.menuConfig = com/demo/web-menu.xml\n");
        // The menu tag and the item tag each have an id, so both kinds of tag can be targets.
        write("modules/web/src/com/demo/web-menu.xml", "<menu-config xmlns=\"http://www.telsaria.com/schema/cuba/gui/menu-config.xsd\">\n"
                + "    <menu id=\"application-demo\">\n"
                + "        <item screen=\"demo_Customer.browse\" id=\"demo_Customer.browse\"/>\n"
                + "    </menu>\n</menu-config>\n");
        // Declares screenIds as a string array, so each array element is a separate literal.
        write("modules/web/src/com/telsaria/cuba/security/app/role/annotation/ScreenAccess.java",
                "package com.telsaria.cuba.security.app.role.annotation;\n\n"
                + "public @interface ScreenAccess {\n    String[] screenIds() default {};\n}\n");
        // Three ids: a menu id, an item id, and one that appears nowhere in the menu file.
        write("modules/web/src/com/demo/role/DemoRole.java", "package com.demo.role;\n\n"
                + "import com.telsaria.cuba.security.app.role.annotation.ScreenAccess;\n\n"
                + "public class DemoRole {\n"
                + "    @ScreenAccess(screenIds = {\"application-demo\", \"demo_Customer.browse\", \"demo_Order.browse\"})\n"
                + "    public void screenPermissions() {\n    }\n"
                + "}\n");
        // Files are in place before the host opens the project and reads its modules.
        PluginHost host = new PluginHost(projectDir, root);

        List<String> resolved = ReadAction.compute(() -> {
            PsiJavaFile file = (PsiJavaFile) PsiManager.getInstance(host.getProject())
                    .findFile(host.findFile("modules/web/src/com/demo/role/DemoRole.java"));
            List<String> targets = new ArrayList<>();
            // Literals are visited in source order, which fixes the order of the expected list.
            for (PsiLiteralExpression literal : PsiTreeUtil.findChildrenOfType(file, PsiLiteralExpression.class)) {
                for (PsiReference reference : ReferenceProvidersRegistry.getReferencesFromProviders(literal)) {
                    // Only menu item references are counted, so any other references of the
                    // literals are skipped.
                    if (reference instanceof MenuItemReference) {
                        PsiElement target = reference.resolve();
                        // An unresolved reference gives a null target, and String.valueOf turns it
                        // into "null".
                        targets.add(literal.getValue() + " -> "
                                + (target instanceof XmlTag ? ((XmlTag) target).getName() : String.valueOf(target)));
                    }
                }
            }
            return targets;
        });

        // The menu id resolves to the menu tag and the item id to the item tag. demo_Order.browse,
        // absent from the menu, stays unresolved.
        assertEquals(List.of("application-demo -> menu", "demo_Customer.browse -> item", "demo_Order.browse -> null"),
                resolved);
    }
}
