package com.telsaria.studio.backend.sd;

import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.HaloThemeConstant;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the style name constants of the Halo theme from the HaloTheme source of the base projects.
 */
public class HaloThemeLoader {

    private Logger log = LoggerFactory.getLogger(getClass());

    public static final String HALO_THEME_FQN = "com.telsaria.cuba.web.theme.HaloTheme";

    private BaseSources baseSources;
    private JavaParser javaParser;

    public HaloThemeLoader(BaseSources baseSources, JavaParser javaParser) {
        this.baseSources = baseSources;
        this.javaParser = javaParser;
    }

    /**
     * Every static final String field of HaloTheme, in declaration order, with the value of a
     * literal initializer as style name and the text of its doc comment. Fields of an interface are
     * static and final without saying so. Empty when the source is not found.
     */
    public List<HaloThemeConstant> getThemeConstants() {
        Path path = baseSources.getAbsolutePath(HALO_THEME_FQN.replace('.', '/') + ".java");
        if (path == null || !Files.exists(path)) {
            log.debug("{} source not found", HALO_THEME_FQN);
            return Collections.emptyList();
        }
        String source = StudioFiles.readString(path);
        AstNode root = javaParser.getRootNode(source, path.getFileName().toString());
        AstNode typeDef = root.findChild(AstNodePredicates.type(14));
        boolean isInterface = false;
        if (typeDef == AstNode.NOT_FOUND) {
            typeDef = root.findChild(AstNodePredicates.type(15));
            isInterface = true;
        }
        AstNode objBlock = typeDef.findChild(AstNodePredicates.type(6));

        List<HaloThemeConstant> constants = new ArrayList<>();
        int previousEnd = objBlock == AstNode.NOT_FOUND ? 0 : objBlock.getFirstChild().getLocationIn(source).getEnd();
        for (AstNode field : objBlock.findChildren(AstNodePredicates.type(10))) {
            Location location = field.getLocationIn(source);
            String before = source.substring(Math.min(previousEnd, location.getStart()), location.getStart());
            previousEnd = location.getEnd();
            // 64 static, 39 final
            if (!isInterface && (!JavaParserHelper.hasModifier(field, 64) || !JavaParserHelper.hasModifier(field, 39))) {
                continue;
            }
            AstNode type = field.findChild(AstNodePredicates.type(13)).getFirstChild();
            String typeName = JavaParserHelper.getLastPartValue(type);
            if (!"String".equals(typeName)) {
                continue;
            }
            HaloThemeConstant constant = new HaloThemeConstant();
            constant.setFieldName(JavaParserHelper.getIdentifierFindChild(field));
            // The style name is set only for a literal initializer: ASSIGN, EXPR, STRING_LITERAL.
            AstNode value = field.findChild(AstNodePredicates.type(80)).getFirstChild().getFirstChild();
            if (value.getType() == 139) {
                constant.setStyleName(JavaParserHelper.trimQuotes(value.getText()));
            }
            String comment = getDocComment(before);
            if (comment != null) {
                constant.setJavaComment(comment);
            }
            constants.add(constant);
        }
        return constants;
    }

    /**
     * Text of the last doc comment in the source between the previous member and the field, with
     * the leading '*' of each line removed; null when there is none.
     */
    private String getDocComment(String text) {
        int start = text.lastIndexOf("/**");
        if (start < 0) {
            return null;
        }
        int end = text.indexOf("*/", start);
        if (end < 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : text.substring(start + 3, end).split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("*")) {
                trimmed = trimmed.substring(1).trim();
            }
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(trimmed);
        }
        return sb.toString().trim();
    }
}
