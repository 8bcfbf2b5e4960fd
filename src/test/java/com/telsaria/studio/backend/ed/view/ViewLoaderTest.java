/*
 * Tests ViewLoader, which finds the views file through the core module's web.xml and
 * app.properties, parses it and attaches views to entities already loaded into a
 * StudioTestProject. viewLoader() writes that chain of files and builds the loader around the
 * project's event engine, type handler, XML parser and view controller. Each test then calls
 * load(false) and checks entity views, their properties, or the global module's view configs.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.ed.EntityLoaderTest;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ViewLoaderTest {

    @TempDir
    Path dir;

    private static void write(Path file, String text) throws Exception {
        // Parent folders are created first, so deep module paths can be written into an empty temp
        // folder.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** A global-only project: the core module's web.xml names app.properties, which names views.xml. */
    private ViewLoader viewLoader(StudioTestProject p, String viewsXml) throws Exception {
        write(dir.resolve("modules/core/web/WEB-INF/web.xml"), "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\">"
                + "<context-param><param-name>appPropertiesConfig</param-name>"
                + "<param-value>classpath:com/demo/app.properties</param-value></context-param></web-app>");
        // Without views XML the properties file is written empty, so it names no views config at
        // all.
        write(dir.resolve("modules/core/src/com/demo/app.properties"),
                viewsXml == null ? "" : "cuba.viewsConfig = com/demo/views.xml\n");
        if (viewsXml != null) {
            write(dir.resolve("modules/global/src/com/demo/views.xml"), viewsXml);
        }
        // The properties loader and the stat manager both get the project's app lock.
        CoreAppPropertiesLoader core = new CoreAppPropertiesLoader(null, p.project, p.baseSources, p.eventEngine,
                null, p.project.getAppLock());
        StatManager stat = new StatManager(null, p.project.getAppLock(), null, null, null);
        return new ViewLoader(p.project, p.eventEngine, null, core, null, null, p.typeHandler,
                new ViewXmlParser(p.project), null, new ViewController(p.project), stat);
    }

    private static List<String> names(List<? extends Object> items) {
        // Items must be views or view properties; anything else fails the cast with
        // ClassCastException.
        return items.stream().map(o -> o instanceof View ? ((View) o).getName() : ((View.Property) o).getName())
                .collect(Collectors.toList());
    }

    @Test
    void loadsDefaultAndConfiguredViewsOfEntities() throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        Entity customer = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);
        // Customer is found by class in one view and by entity name in the other. The view
        // carrying an unknown property keeps only its known ones, and the view for an unknown
        // class has no entity to attach to.
        viewLoader(p, "<views xmlns=\"http://schemas.telsaria.com/cuba/view.xsd\">\n"
                + "  <view class=\"com.demo.entity.Customer\" name=\"customer-edit\" extends=\"_local\">\n"
                + "    <property name=\"name\"/>\n    <property name=\"gone\"/>\n  </view>\n"
                + "  <view entity=\"demo$Customer\" name=\"customer-browse\" overwrite=\"true\"/>\n"
                + "  <view class=\"com.demo.entity.Unknown\" name=\"lost\"/>\n"
                + "</views>\n").load(false);

        // The three built-in views come first, then the configured views in file order. The view
        // of the unknown class is not among Customer's views.
        assertEquals(List.of("_minimal", "_local", "_base", "customer-edit", "customer-browse"),
                names(customer.getViews()));
        View edit = customer.getView("customer-edit");
        assertEquals("_local", edit.getParentName());
        // a property the entity lacks is dropped
        assertEquals(List.of("name"), names(edit.getProperties()));
        assertFalse(edit.isOverwrite());
        assertTrue(customer.getView("customer-browse").isOverwrite());
        // The single views file gives the global module exactly one view config.
        assertEquals(1, p.project.getModule(Module.Global.class).getViewConfigs().size());
    }

    @Test
    void withoutViewsConfigEntitiesGetNoViews() throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        Entity customer = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);
        // A view added by hand must be cleared by load, even though no views file exists.
        customer.getViews().add(new View("old", null));
        viewLoader(p, null).load(false);
        assertTrue(customer.getViews().isEmpty());
    }

    @Test
    void aViewsFileThatDoesNotParseIsKeptAsInvalid() throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);
        // The XML is cut off before its closing tags, so it cannot be parsed.
        viewLoader(p, "<views xmlns=\"http://schemas.telsaria.com/cuba/view.xsd\">\n  <view name=\"x\">\n").load(false);

        assertEquals(1, p.project.getModule(Module.Global.class).getViewConfigs().size());
        // The unparsable file still yields a config entry, kept and marked invalid.
        assertFalse(p.project.getModule(Module.Global.class).getViewConfigs().iterator().next().isValid());
    }

    @Test
    void anInheritedEmbeddedAttributeStaysOutOfTheLocalView() throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        Entity customer = EntityLoaderTest.load(p, EntityLoaderTest.CUSTOMER);
        Entity address = new Entity();
        address.setPackageName("com.demo.entity");
        address.setClassName("Address");
        EntityAttribute home = new EntityAttribute();
        home.setName("home");
        home.setType(address);
        home.setMappingType(EntityAttribute.MappingType.EMBEDDED);
        home.setPersistent(true);
        customer.getAttributes().add(home);
        Entity vip = new Entity();
        vip.setParent(customer);

        // vip has Customer as its only parent. Its local view lists Customer's name and status,
        // but not the embedded home attribute, even though home is persistent.
        assertEquals(List.of("name", "status"), names(new ViewController(p.project).getLocal(vip).getProperties()));
    }
}
