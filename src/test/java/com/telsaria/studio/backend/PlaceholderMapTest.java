package com.telsaria.studio.backend;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The copyright comment a new entity, enumeration or listener gets (TemplateEngine.processCommentString):
 * the known names of the project's comment template are filled in, an unknown one stays as written
 * (PlaceholderMap) and $Id$ is kept for the version control.
 */
class PlaceholderMapTest {

    @Test
    void unknownNamesOfTheCommentTemplateStayAsWritten() {
        String comment = new TemplateEngine(null, null)
                .processCommentString("(c) ${PROJECT_NAME} ${owner} $Id$", "com.demo", "sales");
        assertEquals("(c) sales ${owner} $Id$", comment);
    }
}
