// Stand-in for the IntelliJ Platform's Editor: an editor holds a document, a caret, a selection and inlays.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.awt.Point;

public interface Editor {
    Document getDocument();

    CaretModel getCaretModel();

    SelectionModel getSelectionModel();

    InlayModel getInlayModel();

    ScrollingModel getScrollingModel();

    JComponent getContentComponent();

    EditorColorsScheme getColorsScheme();

    int getLineHeight();

    int getAscent();

    Project getProject();

    VirtualFile getVirtualFile();

    LogicalPosition offsetToLogicalPosition(int offset);

    Point visualPositionToXY(VisualPosition position);

    void addEditorMouseListener(EditorMouseListener listener);

    void removeEditorMouseListener(EditorMouseListener listener);

    void addEditorMouseMotionListener(EditorMouseMotionListener listener);

    void removeEditorMouseMotionListener(EditorMouseMotionListener listener);
}
