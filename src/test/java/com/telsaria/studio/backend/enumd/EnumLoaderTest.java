/*
 * Tests EnumLoader on Java enum sources in the global module's com/demo/entity folder. write()
 * puts each source there, and values() renders an enum's constants as name=value in order. An enum
 * is taken only when it implements EnumClass, directly or through a project interface, and
 * EnumClass's type argument sets its id type. The tests cover a full load, reloads on posted file
 * events, and base-project enums, whose replacement goes through the project's app lock.
 */
package com.telsaria.studio.backend.enumd;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class EnumLoaderTest {

    /**
     * A String-id enum with constants RED (id r) and GREEN (id g). Other tests derive variants
     * from it by text replacement.
     */
    static final String COLOR = "package com.demo.entity;\n\n"
            + "import com.demo.chile.EnumClass;\n\n"
            + "public enum Color implements EnumClass<String> {\n\n"
            + "    RED(\"r\"),\n"
            + "    GREEN(\"g\");\n\n"
            + "    private String id;\n\n"
            + "    Color(String value) {\n        this.id = value;\n    }\n\n"
            + "    public String getId() {\n        return id;\n    }\n"
            + "}\n";

    static Path write(Path dir, String name, String source) throws Exception {
        Path pkg = Files.createDirectories(dir.resolve("modules/global/src/com/demo/entity"));
        // Returns the written path, which tests reuse in file events.
        return Files.writeString(pkg.resolve(name + ".java"), source);
    }

    static List<String> values(Enum e) {
        // The list keeps getValues order, so comparisons check constant order as well.
        return e.getValues().stream().map(v -> v.getName() + "=" + v.getValue()).collect(Collectors.toList());
    }

    @Test
    void loadsEnumsOfTheGlobalModule(@TempDir Path dir) throws Exception {
        write(dir, "Color", COLOR);
        write(dir, "Size", "package com.demo.entity;\nimport com.demo.chile.EnumClass;\n"
                + "public enum Size implements EnumClass<Integer> {\n    SMALL(10), LARGE(20);\n"
                + "    private Integer id;\n    Size(Integer id) { this.id = id; }\n"
                + "    public Integer getId() { return id; }\n}\n");
        // EnumClass reached through an interface of the project (the cheap pre-check looks for "EnumClass<")
        write(dir, "RankedEnumClass", "package com.demo.entity;\nimport com.demo.chile.EnumClass;\n"
                + "public interface RankedEnumClass<T> extends EnumClass<T> {\n}\n");
        write(dir, "Level", "package com.demo.entity;\n"
                + "public enum Level implements RankedEnumClass<Integer> {\n    LOW(1);\n"
                + "    private Integer id;\n    Level(Integer id) { this.id = id; }\n"
                + "    public Integer getId() { return id; }\n}\n");
        // no EnumClass: not a studio enum
        write(dir, "Plain", "package com.demo.entity;\npublic enum Plain { A, B }\n");

        // The project is built after the files exist, and load() reads them all at once.
        StudioTestProject p = new StudioTestProject(dir);
        p.enumLoader.load();

        // A TreeMap orders the enums by FQN, so the check does not depend on load order. Plain and
        // the RankedEnumClass interface must be absent.
        Map<String, Enum> byFqn = new TreeMap<>();
        p.project.getEnums().forEach(e -> byFqn.put(e.getFqn(), e));
        assertEquals(List.of("com.demo.entity.Color", "com.demo.entity.Level", "com.demo.entity.Size"),
                List.copyOf(byFqn.keySet()));

        Enum color = byFqn.get("com.demo.entity.Color");
        assertEquals(Enum.Type.String, color.getType());
        // The reference is the source path relative to the module's source folder.
        assertEquals("com/demo/entity/Color.java", color.getReference());
        assertEquals(List.of("RED=r", "GREEN=g"), values(color));
        assertEquals(Enum.Type.Integer, byFqn.get("com.demo.entity.Size").getType());
        assertEquals(List.of("SMALL=10", "LARGE=20"), values(byFqn.get("com.demo.entity.Size")));
        // Level's Integer type comes through RankedEnumClass<Integer>, whose T is EnumClass's
        // argument.
        assertEquals(Enum.Type.Integer, byFqn.get("com.demo.entity.Level").getType());
    }

    @Test
    void followsFileChanges(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        Path color = write(dir, "Color", COLOR);
        // There is no load() here, so Color can only be picked up from the CREATE event.
        p.eventEngine.post(new FileChangeEvent(color, FileChangeEvent.Type.CREATE));
        assertEquals(List.of("RED=r", "GREEN=g"), values(p.project.getEnum("com.demo.entity.Color")));

        // After the MODIFY event the constants are replaced, so GREEN is gone and BLUE follows
        // RED.
        Files.writeString(color, COLOR.replace("GREEN(\"g\")", "BLUE(\"b\")"));
        p.eventEngine.post(new FileChangeEvent(color, FileChangeEvent.Type.MODIFY));
        assertEquals(List.of("RED=r", "BLUE=b"), values(p.project.getEnum("com.demo.entity.Color")));

        // a file whose package does not match its folder is not taken
        Path stray = write(dir, "Stray", COLOR.replace("package com.demo.entity;", "package com.other;")
                .replace("Color", "Stray"));
        p.eventEngine.post(new FileChangeEvent(stray, FileChangeEvent.Type.CREATE));
        // Stray's file lies in com/demo/entity but declares com.other, so no enum is registered
        // under that declared name.
        assertNull(p.project.getEnum("com.other.Stray"));

        Files.delete(color);
        p.eventEngine.post(new FileChangeEvent(color, FileChangeEvent.Type.DELETE));
        // Deleting Color leaves no enums, since Stray was never taken.
        assertTrue(p.project.getEnums().isEmpty());
    }

    @Test
    void keepsAnEnumTypedThroughItsInterfaceOnFileChange(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        write(dir, "RankedEnumClass", "package com.demo.entity;\nimport com.demo.chile.EnumClass;\n"
                + "public interface RankedEnumClass<T> extends EnumClass<T> {\n}\n");
        Path level = write(dir, "Level", "package com.demo.entity;\n"
                + "public enum Level implements RankedEnumClass<Integer> {\n    LOW(1);\n"
                + "    private Integer id;\n    Level(Integer id) { this.id = id; }\n"
                + "    public Integer getId() { return id; }\n}\n");
        // Only Level's CREATE event is posted, never one for the interface. The loader must still
        // resolve RankedEnumClass from its source on disk to find the Integer type.
        p.eventEngine.post(new FileChangeEvent(level, FileChangeEvent.Type.CREATE));
        assertEquals(Enum.Type.Integer, p.project.getEnum("com.demo.entity.Level").getType());
    }

    @Test
    void takesTheIdTypeFromEnumClassAfterAnotherGenericInterface(@TempDir Path dir) throws Exception {
        // Comparable<Integer> comes first, so the id type must be taken from EnumClass's argument,
        // String, not from the first generic interface.
        write(dir, "Color", COLOR.replace("implements EnumClass<String>", "implements Comparable<Integer>, EnumClass<String>"));
        StudioTestProject p = new StudioTestProject(dir);
        p.enumLoader.load();
        assertEquals(Enum.Type.String, p.project.getEnum("com.demo.entity.Color").getType());
    }

    @Test
    void baseEnumsAreReplacedUnderTheAppLock(@TempDir Path dir) throws Exception {
        StudioTestProject p = new StudioTestProject(dir);
        // the app lock is busy with other work: what is handed to it waits
        List<Runnable> waiting = new ArrayList<>();
        // The fake lock queues runnables instead of running them and refuses callables, so the
        // test decides when queued work runs.
        Project project = new Project(dir.toString(), "demo", "demo", new AppLock() {
            public void execute(Runnable runnable) { waiting.add(runnable); }
            public <T> T execute(Callable<T> callable) { throw new UnsupportedOperationException(); }
            public <T> T getBean(Class<T> type) { throw new UnsupportedOperationException(); }
            public <T> T getBeanOrNull(Class<T> type) { return null; }
        });
        BaseProject base = BaseProject.newBuilder().setName("demo-base").setArtifactGroup("com.demo").build();
        base.getModules().add(new BaseModule.Global(base, "demo-global") {
            // The base module's source folder is the temp folder where Color is written.
            public Path getSrcPath() { return dir.resolve("modules/global/src"); }
        });
        project.addOwnBaseProject(base);
        Enum old = new Enum();
        old.setClassName("Old");
        old.setPackageName("com.demo.entity");
        base.getEnums().add(old);
        write(dir, "Color", COLOR);

        // loadBase reads Color from the base module's sources, but the swap of base enums is
        // handed to the lock and so waits in the queue.
        new EnumLoader(project, p.javaParser, p.astGenerator, p.eventEngine, p.baseSources, null, null,
                p.enumSourceParser).loadBase();
        assertEquals(Set.of(old), base.getEnums(), "the base enums were changed outside the app lock");

        // Running the queued work does the swap: Old is removed and Color, the only enum in the
        // sources, takes its place.
        waiting.forEach(Runnable::run);
        assertEquals(List.of("com.demo.entity.Color"),
                base.getEnums().stream().map(Enum::getFqn).collect(Collectors.toList()));
    }
}
