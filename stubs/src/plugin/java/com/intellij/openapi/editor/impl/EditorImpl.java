// Stand-in for IntelliJ's com.intellij.openapi.editor.impl.EditorImpl (not in kotlin-compiler): a plain Swing text editor over a document: a text area that shows the document and writes what is typed back to it, with its caret, selection, scrolling and drop handler.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorDropHandler;
import com.intellij.openapi.editor.EditorGutter;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.EditorGutterComponentEx;
import com.intellij.openapi.editor.ex.FocusChangeListener;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;

import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

// user data: as the IDE's editor, it holds what is put on it by key (e.g. a notification panel over it)
public class EditorImpl extends UserDataHolderBase implements EditorEx {
    private final Document document;
    private final Project project;
    private final VirtualFile file;
    private final JTextArea textArea = new JTextArea();
    private final JScrollPane scrollPane = new JScrollPane(textArea);
    private final EditorGutterComponentEx gutter = new EditorGutterComponentEx() {
    };
    private final Settings settings = new Settings();
    private EditorHighlighter highlighter;
    private EditorDropHandler dropHandler;
    private boolean updatingView;
    private boolean disposed;

    private final CaretModel caretModel = new CaretModel() {
        @Override
        public int getOffset() {
            return textArea.getCaretPosition();
        }

        @Override
        public void moveToOffset(int offset) {
            textArea.setCaretPosition(Math.max(0, Math.min(offset, textArea.getDocument().getLength())));
        }

        @Override
        public void moveToLogicalPosition(LogicalPosition pos) {
            moveToOffset(offsetOf(pos));
        }
    };

    public EditorImpl(Document document, Project project, VirtualFile file, boolean viewer,
                      EditorEventMulticaster multicaster) {
        this.document = document;
        this.project = project;
        this.file = file != null ? file : FileDocumentManager.getInstance().getFile(document);
        textArea.setText(document.getText());
        textArea.setEditable(!viewer && document.isWritable());
        // the document's changes are shown; what is typed goes to the document
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void documentChanged(DocumentEvent event) {
                if (disposed) {
                    // a released editor no longer follows (the core's document keeps its listeners)
                    return;
                }
                if (!updatingView) {
                    updatingView = true;
                    try {
                        textArea.setText(document.getText());
                    } finally {
                        updatingView = false;
                    }
                }
                if (highlighter instanceof LexerEditorHighlighter) {
                    ((LexerEditorHighlighter) highlighter).setText(document.getImmutableCharSequence());
                }
            }
        };
        document.addDocumentListener(documentListener);
        textArea.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                typed();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                typed();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
            }
        });
        textArea.addCaretListener(e -> multicaster.caretPositionChanged(new CaretEvent(this)));
    }

    private void typed() {
        if (updatingView) {
            return;
        }
        updatingView = true;
        try {
            String text = textArea.getText();
            ApplicationManager.getApplication().runWriteAction(() -> document.setText(text));
        } finally {
            updatingView = false;
        }
    }

    private int offsetOf(LogicalPosition pos) {
        if (pos.line >= document.getLineCount()) {
            return document.getTextLength();
        }
        return Math.min(document.getLineStartOffset(pos.line) + pos.column, document.getLineEndOffset(pos.line));
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public CaretModel getCaretModel() {
        return caretModel;
    }

    @Override
    public SelectionModel getSelectionModel() {
        return () -> textArea.getSelectionStart() != textArea.getSelectionEnd();
    }

    @Override
    public ScrollingModel getScrollingModel() {
        return new ScrollingModel() {
            // The scroll type is ignored in this stub, which only makes the offset visible, unlike
            // IntelliJ, where the type can, for example, centre it in the view.
            @Override
            public void scrollToCaret(ScrollType scrollType) {
                scrollTo(textArea.getCaretPosition());
            }

            @Override
            public void scrollTo(LogicalPosition pos, ScrollType scrollType) {
                scrollTo(offsetOf(pos));
            }

            private void scrollTo(int offset) {
                try {
                    java.awt.geom.Rectangle2D r = textArea.modelToView2D(offset);
                    if (r != null) {
                        textArea.scrollRectToVisible(r.getBounds());
                    }
                } catch (javax.swing.text.BadLocationException ignored) {
                    // an offset outside the text: nothing to scroll to
                }
            }
        };
    }

    @Override
    public EditorSettings getSettings() {
        return settings;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public JComponent getComponent() {
        return scrollPane;
    }

    @Override
    public JComponent getContentComponent() {
        return textArea;
    }

    @Override
    public VirtualFile getVirtualFile() {
        return file;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public Dimension getPreferredSize() {
        return scrollPane.getPreferredSize();
    }

    @Override
    public EditorGutter getGutter() {
        return gutter;
    }

    /**
     * The scheme is ignored in this stub, unlike IntelliJ's editor, which takes its colours and
     * fonts from the scheme it is given.
     */
    @Override
    public void setColorsScheme(EditorColorsScheme scheme) {
    }

    @Override
    public void setBorder(Border border) {
        scrollPane.setBorder(border);
    }

    @Override
    public void setHighlighter(EditorHighlighter highlighter) {
        this.highlighter = highlighter;
        if (highlighter instanceof LexerEditorHighlighter) {
            ((LexerEditorHighlighter) highlighter).setText(document.getImmutableCharSequence());
        }
    }

    @Override
    public void setVerticalScrollbarVisible(boolean visible) {
        scrollPane.setVerticalScrollBarPolicy(visible ? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
                : ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    }

    /**
     * The group id is dropped in this stub, unlike IntelliJ's editor, where it names the action
     * group that the right-click menu shows.
     */
    @Override
    public void setContextMenuGroupId(String groupId) {
    }

    /** Right click asks the handler for its group; the host shows no menu of it (no action system). */
    @Override
    public void installPopupHandler(ContextMenuPopupHandler popupHandler) {
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    popupHandler.getActionGroup(new EditorMouseEvent(EditorImpl.this, e));
                }
            }
        });
    }

    @Override
    public void addFocusListener(FocusChangeListener listener, Disposable parentDisposable) {
        FocusAdapter adapter = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                listener.focusGained(EditorImpl.this);
            }

            @Override
            public void focusLost(FocusEvent e) {
                listener.focusLost(EditorImpl.this);
            }
        };
        textArea.addFocusListener(adapter);
        Disposer.register(parentDisposable, () -> textArea.removeFocusListener(adapter));
    }

    /** The prefix shows as the text area's tooltip (a plain text area has no place before the text). */
    @Override
    public void setPrefixTextAndAttributes(String prefixText, TextAttributes attributes) {
        textArea.setToolTipText(prefixText);
    }

    /** What is dropped on the text goes to the handler when it takes its kind. */
    public void setDropHandler(EditorDropHandler dropHandler) {
        this.dropHandler = dropHandler;
        textArea.setDropTarget(new DropTarget(textArea, new DropTargetAdapter() {
            @Override
            public void drop(DropTargetDropEvent event) {
                if (EditorImpl.this.dropHandler.canHandleDrop(event.getCurrentDataFlavors())) {
                    event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                    EditorImpl.this.dropHandler.handleDrop(event.getTransferable(), project, null);
                    event.dropComplete(true);
                } else {
                    event.rejectDrop();
                }
            }
        }));
    }

    /** Stops following the document (the editor factory's releaseEditor). */
    public void release() {
        disposed = true;
    }

    /**
     * Every setter here has an empty body, so line numbers, whitespace, indent guides, margins and
     * virtual space never change what is shown, unlike IntelliJ's editor settings, which change
     * how the editor draws.
     */
    private static class Settings implements EditorSettings {
        @Override
        public void setLineNumbersShown(boolean shown) {
        }

        @Override
        public void setWhitespacesShown(boolean shown) {
        }

        @Override
        public void setLineMarkerAreaShown(boolean shown) {
        }

        @Override
        public void setIndentGuidesShown(boolean shown) {
        }

        @Override
        public void setFoldingOutlineShown(boolean shown) {
        }

        @Override
        public void setAdditionalLinesCount(int count) {
        }

        @Override
        public void setAdditionalColumnsCount(int count) {
        }

        @Override
        public void setRightMarginShown(boolean shown) {
        }

        @Override
        public void setRightMargin(int margin) {
        }

        @Override
        public void setVirtualSpace(boolean allow) {
        }
    }
}
