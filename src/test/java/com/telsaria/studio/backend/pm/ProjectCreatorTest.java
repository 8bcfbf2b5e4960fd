package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.vcs.VcsSupport;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.CubaGradlePlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ProjectCreator generating module files from the base project group's templates.
 */
class ProjectCreatorTest {

    @TempDir
    Path dir;

    @Test
    void moduleTemplatesAreRenderedIntoTheProjectAndBinaryFilesCopied() throws Exception {
        Path templates = dir.resolve("templates");
        Path toolkit = Files.createDirectories(templates.resolve("pm/newProjectWebToolkit/modules/web-toolkit/src/${project_namespace}"));
        Files.writeString(toolkit.resolve("AppWidgetSet.gwt.xml"), "<module rename-to=\"${project_rootPackage}.toolkit\"/>");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '$', '{', 'x', '}'};
        Files.write(toolkit.resolve("icon.png"), png);
        Path projectDir = Files.createDirectories(dir.resolve("sales"));

        Project project = new Project(projectDir.toString(), "sales", "sales", null);
        project.setRootPackage("com.company.sales");
        project.setBaseProjectsGroup(new BaseProjectsGroup("platform", "6.9.2", "6.9.2", Collections.emptyList(),
                Collections.singletonList(new CubaGradlePlugin("6.9.2")), templates));
        List<String> vcsAdds = new ArrayList<>();
        VcsSupport vcs = new VcsSupport(project, null) {
            @Override
            public void addFile(Path path, boolean newFile) {
                vcsAdds.add(path.getFileName() + (newFile ? " new" : " modified"));
            }
        };
        BeanProvider beans = new BeanProvider() {
            public <T> T getBean(Class<T> type) { return getBeanOrNull(type); }
            public <T> T getBeanOrNull(Class<T> type) {
                return type == Project.class ? type.cast(project) : type == VcsSupport.class ? type.cast(vcs) : null;
            }
            public void dispose() { }
        };
        Config config = new Config();
        TemplateEngine templateEngine = new TemplateEngine(new FileProc(beans, config), beans);
        ProjectCreator creator = new ProjectCreator(new ProjectGenerationBindingHelper(config, templateEngine), beans,
                null, null, null, templateEngine, config, null, null, null);

        creator.createWebToolkitModule(project);
        Path out = projectDir.resolve("modules/web-toolkit/src/sales");
        assertEquals("<module rename-to=\"com.company.sales.toolkit\"/>", Files.readString(out.resolve("AppWidgetSet.gwt.xml")));
        assertArrayEquals(png, Files.readAllBytes(out.resolve("icon.png")));
        assertTrue(vcsAdds.contains("icon.png new"), vcsAdds.toString());

        creator.createWebToolkitModule(project);
        assertTrue(vcsAdds.contains("icon.png modified"), vcsAdds.toString());

        creator.removeModuleDir(project, "web-toolkit");
        assertFalse(Files.exists(projectDir.resolve("modules/web-toolkit")));
    }

    @Test
    void nameNamespaceAndPackageRules() {
        ProjectCreator creator = new ProjectCreator(null, null, null, null, null, null, null, null, null, null);
        assertEquals("My-App_2", creator.transformProjectName("My-App_2!"));
        assertEquals("myproject", creator.transformProjectName("!?"));
        assertEquals("myapp2", creator.transformProjectNamespace("My-App2"));
        assertFalse(creator.validateProjectName("sales-app_2"), "false means accepted");
        assertTrue(creator.validateProjectName("sales app"));

        assertTrue(creator.isProjectNamespaceValid("sales2"));
        assertFalse(creator.isProjectNamespaceValid("2sales"));
        assertFalse(creator.isProjectNamespaceValid("Sales"));

        assertFalse(creator.validateRootPackage("com.company.sales"));
        assertTrue(creator.validateRootPackage("com.company.new"), "a reserved word is rejected");
        assertTrue(creator.validateRootPackage("com.company.Sales"));
    }
}
