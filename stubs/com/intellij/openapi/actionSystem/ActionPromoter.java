// Stand-in for the IntelliJ Platform's ActionPromoter: reorders the actions that compete for one shortcut.
package com.intellij.openapi.actionSystem;

import java.util.List;

public interface ActionPromoter {
    List<? extends AnAction> promote(List<? extends AnAction> actions, DataContext context);
}
