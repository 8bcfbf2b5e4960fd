/*
 * Each test writes the COLOR enum source from EnumLoaderTest into a temporary folder and loads it
 * through a StudioTestProject. It then edits the Enum model and calls
 * enumSourceParser.modelToSource, which rewrites the model's source text. Where values matter,
 * sourceToModel parses that text again, and EnumLoaderTest.values turns the values into NAME=value
 * strings for comparison. The model has to come from p.project.getEnum, so load must run before
 * it.
 */
package com.telsaria.studio.backend.enumd;

import com.telsaria.studio.backend.StudioTestProject;
import com.telsaria.studio.common.model.Enum;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.backend.enumd.EnumLoaderTest.COLOR;
import static com.telsaria.studio.backend.enumd.EnumLoaderTest.values;
import static com.telsaria.studio.backend.enumd.EnumLoaderTest.write;
import static org.junit.jupiter.api.Assertions.*;

class EnumSourceParserTest {

    @Test
    void writesValuesBackToSource(@TempDir Path dir) throws Exception {
        write(dir, "Color", COLOR);
        StudioTestProject p = new StudioTestProject(dir);
        p.enumLoader.load();
        Enum color = p.project.getEnum("com.demo.entity.Color");

        // Four edits come before a single rewrite: GREEN is removed, the first value becomes "rd",
        // BLUE is appended and BLACK is inserted at index 0. The rewrite must therefore follow the
        // list's final order, which is BLACK, RED, BLUE.
        color.getValues().removeIf(v -> v.getName().equals("GREEN"));
        color.getValues().get(0).setValue("rd");
        color.getValues().add(new Enum.Value("BLUE", "b"));
        color.getValues().add(0, new Enum.Value("BLACK", "k"));
        p.enumSourceParser.modelToSource(color);

        // The text is taken before sourceToModel runs. The value check after the re-parse
        // therefore tests what modelToSource wrote, not the list that was edited in memory.
        String source = color.getSource();
        assertFalse(source.contains("GREEN"), source);
        p.enumSourceParser.sourceToModel(color);
        assertEquals(List.of("BLACK=k", "RED=rd", "BLUE=b"), values(color));
        // Only the values changed, so the type stays String, and the getter in the text still
        // returns String.
        assertEquals(Enum.Type.String, color.getType());
        assertTrue(source.contains("public String getId()"), source);
    }

    @Test
    void renamingAndRetypingRewritesIdFieldConstructorAndMethods(@TempDir Path dir) throws Exception {
        write(dir, "Color", COLOR);
        StudioTestProject p = new StudioTestProject(dir);
        p.enumLoader.load();
        Enum color = p.project.getEnum("com.demo.entity.Color");

        // Switching to Integer also needs numeric values, so RED is given "1" and every other
        // value "2"; here that is only GREEN.
        color.setClassName("Shade");
        color.setType(Enum.Type.Integer);
        color.getValues().forEach(v -> v.setValue(v.getName().equals("RED") ? "1" : "2"));
        p.enumSourceParser.modelToSource(color);

        String source = color.getSource();
        // Each place that carries the class name or the id type is checked: the enum header, the
        // id field, the constructor, the getter and fromId.
        assertTrue(source.contains("public enum Shade implements EnumClass<Integer>"), source);
        assertTrue(source.contains("private Integer id;"), source);
        assertTrue(source.contains("Shade(Integer value)"), source);
        assertTrue(source.contains("public Integer getId()"), source);
        assertTrue(source.contains("public static Shade fromId(Integer id)"), source);
        p.enumSourceParser.sourceToModel(color);
        assertEquals(List.of("RED=1", "GREEN=2"), values(color));

        // with other fields than the id the source is not rewritten
        color.setSource(source.replace("private Integer id;", "private Integer id;\n    private String code;"));
        // The source with the extra code field is parsed first, so the model matches that text
        // before the rename to Tint. After that, modelToSource must leave the text exactly as it
        // was.
        p.enumSourceParser.sourceToModel(color);
        String before = color.getSource();
        color.setClassName("Tint");
        p.enumSourceParser.modelToSource(color);
        assertEquals(before, color.getSource());
    }

    @Test
    void retypingRewritesTheArgumentOfEnumClassOnly(@TempDir Path dir) throws Exception {
        // COLOR is altered so the enum implements two generic interfaces. Only the type argument
        // of EnumClass may change; Comparable<Long> must stay as written.
        write(dir, "Color", COLOR.replace("implements EnumClass<String>", "implements Comparable<Long>, EnumClass<String>"));
        StudioTestProject p = new StudioTestProject(dir);
        p.enumLoader.load();
        Enum color = p.project.getEnum("com.demo.entity.Color");

        color.setType(Enum.Type.Integer);
        color.getValues().forEach(v -> v.setValue(v.getName().equals("RED") ? "1" : "2"));
        p.enumSourceParser.modelToSource(color);

        String source = color.getSource();
        assertTrue(source.contains("implements Comparable<Long>, EnumClass<Integer>"), source);
    }

    @Test
    void savingAgainAddsNoBlankLinesAfterThePackage(@TempDir Path dir) throws Exception {
        write(dir, "Color", COLOR);
        StudioTestProject p = new StudioTestProject(dir);
        p.enumLoader.load();
        Enum color = p.project.getEnum("com.demo.entity.Color");

        // The same model is saved twice. The second save must not add another line, so the text
        // still opens with the package line, one blank line and then the imports.
        p.enumSourceParser.modelToSource(color);
        p.enumSourceParser.modelToSource(color);

        assertTrue(color.getSource().startsWith("package com.demo.entity;\n\nimport "), color.getSource());
    }
}
