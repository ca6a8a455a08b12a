// Stand-in for the IntelliJ Platform's CopyPasteManager: reports the copied text (there is no system clipboard when headless).
package com.intellij.openapi.ide;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class CopyPasteManager {
    private static final CopyPasteManager instance = new CopyPasteManager();

    public static CopyPasteManager getInstance() {
        return instance;
    }

    public void setContents(Transferable content) {
        try {
            start.Host.INSTANCE.report("clipboard: " + content.getTransferData(DataFlavor.stringFlavor));
        } catch (Exception e) {
            start.Host.INSTANCE.report("clipboard: (not text)");
        }
    }
}
