/*
 * Walks a source tree and collects a descriptor for each Java file that parses as an enum with a
 * resolved value type. Each file goes through a cheap text pattern check before it is parsed, and
 * parsing and filling are delegated to the owning EnumManager.
 */
package com.telsaria.studio.backend.enumeration;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioPatterns;
import com.telsaria.studio.common.model.ClassDescriptor;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class EnumFileVisitor extends SimpleFileVisitor {

    /**
     * Filled during the walk and returned as is by getEnums, so callers read it only after the
     * walk has finished.
     */
    private List<ClassDescriptor> enums = new ArrayList<>();
    private List<String> excludedNames = new ArrayList<>();
    final EnumManager manager;

    public EnumFileVisitor(EnumManager manager) {
        this.manager = manager;
    }

    /**
     * Excluded names are compared with the bare file name, so a listed name is skipped in every
     * directory of the tree.
     */
    public EnumFileVisitor(EnumManager manager, String... exclude) {
        this.manager = manager;
        Collections.addAll(excludedNames, exclude);
    }

    public List<ClassDescriptor> getEnums() {
        return enums;
    }

    public FileVisitResult visitSourceFile(Path file, BasicFileAttributes attributes) {
        if (attributes.isRegularFile() && file.toString().endsWith(".java") &&
                !excludedNames.contains(file.getFileName().toString())) {
            String source = FileUtils2.readFile(file);
            // Files whose text has no match for the enum class pattern are skipped without
            // parsing, which keeps the walk from building a syntax tree for every Java class.
            if (!matchesExcludedPattern(source))
                return FileVisitResult.CONTINUE;

            AstNode ast = manager.sourceParser.parse(source, file.getFileName().toString());
            if (manager.sourceParser.isEnum(ast)) {
                ClassDescriptor clsEnum = new ClassDescriptor();
                clsEnum.setSource(source);
                // Passing false and null fills the descriptor as a top-level enum, taking its
                // package from the source.
                manager.fillEnum(clsEnum, ast, false, null);

                // When the source alone gives no value type, the post processor gets a chance to
                // resolve it.
                if (clsEnum.getType() == null) {
                    manager.enumProcessor.resolveType(clsEnum);
                }

                // Enums whose type is still unresolved are dropped from the result.
                if (clsEnum.getType() != null) {
                    enums.add(clsEnum);
                }
            }
        }

        return FileVisitResult.CONTINUE;
    }

    public boolean matchesExcludedPattern(String content) {
        return StudioPatterns.ENUM_CLASS_PATTERN.matcher(content).find();
    }

    @Override
    public FileVisitResult visitFile(Object o, BasicFileAttributes attributes) {
        // The visitor is declared without a type argument, so the walk hands over an Object that
        // is cast to Path here.
        return visitSourceFile((Path) o, attributes);
    }
}
