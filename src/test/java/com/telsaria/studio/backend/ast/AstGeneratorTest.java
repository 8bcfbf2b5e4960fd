/*
 * Checks three behaviours of AstGenerator. Java source, read from a file or given as text, becomes
 * a tree whose root holds the top-level declarations. Other source types go through the Groovy
 * path. A lexer error surfaces as a ParseException that names the unit.
 */
package com.telsaria.studio.backend.ast;

import com.telsaria.studio.backend.ast.java.JavaTokenTypes;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.SourceType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class AstGeneratorTest {

    private final AstGenerator generator = new AstGenerator();

    /**
     * Maps nodes to their token types, so a whole child list can be compared in one assertEquals.
     */
    private static List<Integer> types(List<AstNode> nodes) {
        return nodes.stream().map(AstNode::getType).collect(Collectors.toList());
    }

    @Test
    void javaFileBecomesRootWithTopLevelChildren(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("Customer.java");
        Files.writeString(file, "package com.demo;\nimport java.util.Date;\n"
                + "public class Customer {\n    private Date born;\n}\n");

        // wrap with a null parent places the generated tree under a root of type 0; each top-level
        // declaration points back to that root as its parent.
        AstNode root = generator.wrap(generator.generate(file.toFile(), SourceType.JAVA), null);

        assertEquals(0, root.getType());
        assertEquals(List.of(JavaTokenTypes.PACKAGE_DEF, JavaTokenTypes.IMPORT, JavaTokenTypes.CLASS_DEF),
                types(root.getChildren()));
        AstNode classDef = root.getChildren().get(2);
        assertSame(root, classDef.getParent());
        // find searches below classDef and gives the NOT_FOUND marker when nothing matches, which
        // is why the check compares against it rather than null.
        AstNode field = classDef.find(AstNodePredicates.type(JavaTokenTypes.VARIABLE_DEF));
        assertNotSame(AstNode.NOT_FOUND, field);
        // nodes carry their place in the text
        String text = Files.readString(file);
        Location loc = field.getLocationIn(text);
        // The location spans the whole declaration, from the modifier through the semicolon.
        assertEquals("private Date born;", text.substring(loc.getStart(), loc.getEnd()));
    }

    @Test
    void otherSourceTypesParseAsGroovy() {
        AstNode root = generator.getRootNode("package a\nclass B { def x = [1, 2] }\n", "B.groovy", SourceType.GROOVY);
        // package and class, from text that is not Java
        assertEquals(2, root.getChildren().size());
    }

    @Test
    void lexerErrorNamesTheSource() {
        // The string literal is left open, so the lexer fails before a tree is built.
        ParseException e = assertThrows(ParseException.class,
                () -> generator.getRootNode("class X { String s = \"open;\n}\n", "X.java", SourceType.JAVA));
        assertEquals("X.java", e.getUnitName());
    }
}
