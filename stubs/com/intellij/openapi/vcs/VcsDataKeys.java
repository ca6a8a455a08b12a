// Stand-in for the IntelliJ Platform's VcsDataKeys: data keys of the VCS views.
package com.intellij.openapi.vcs;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.vcs.ui.CommitMessage;

public interface VcsDataKeys {
    DataKey<CommitMessage> COMMIT_MESSAGE_CONTROL = DataKey.create("COMMIT_MESSAGE_CONTROL");
}
