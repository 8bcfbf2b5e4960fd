package com.telsaria.studio.intellij.intention;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.PluginHost;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The declared intention that turns a raw LoadContext declaration into a generic one, on a Java file
 * of a project folder opened by the host: it is offered with the caret on the raw declaration's type,
 * and not on a declaration that already has its type argument.
 */
@Tag("ide")
class GenerifyLoadContextTest {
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

    /** An editor of the file whose caret stands at the offset. */
    private static Editor editorAt(int offset) {
        CaretModel caret = (CaretModel) Proxy.newProxyInstance(CaretModel.class.getClassLoader(),
                new Class<?>[]{CaretModel.class}, (proxy, method, args) -> offset);
        return (Editor) Proxy.newProxyInstance(Editor.class.getClassLoader(),
                new Class<?>[]{Editor.class}, (proxy, method, args) -> caret);
    }

    @Test
    void isOfferedOnARawLoadContextDeclaration() throws Exception {
        // the platform's class (the host has no libraries)
        write("com/telsaria/cuba/core/global/LoadContext.java", "package com.telsaria.cuba.core.global;\n\n"
                + "public class LoadContext<E> {\n    public LoadContext(Class<E> entityClass) {\n    }\n}\n");
        write("com/demo/entity/Customer.java", "package com.demo.entity;\n\npublic class Customer {\n}\n");
        String text = "package com.demo.service;\n\n"
                + "import com.demo.entity.Customer;\n"
                + "import com.telsaria.cuba.core.global.LoadContext;\n\n"
                + "public class CustomerLoader {\n"
                + "    void load() {\n"
                + "        LoadContext raw = new LoadContext(Customer.class);\n"
                + "        LoadContext<Customer> typed = new LoadContext<>(Customer.class);\n"
                + "    }\n"
                + "}\n";
        write("com/demo/service/CustomerLoader.java", text);
        PluginHost host = new PluginHost(projectDir, root);
        PsiFile file = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile("com/demo/service/CustomerLoader.java")));
        GenerifyLoadContext intention = new GenerifyLoadContext();

        int raw = text.indexOf("LoadContext raw");
        int typed = text.indexOf("LoadContext<Customer> typed");
        assertTrue(ReadAction.compute(() -> intention.isAvailable(host.getProject(), editorAt(raw), file)));
        assertFalse(ReadAction.compute(() -> intention.isAvailable(host.getProject(), editorAt(typed), file)));
    }
}
