// Stand-in for the IntelliJ Platform's DiffDataKeys: data keys of a diff window.
package com.intellij.diff.tools.util;

import com.intellij.diff.requests.DiffRequest;
import com.intellij.openapi.actionSystem.DataKey;

public interface DiffDataKeys {
    DataKey<DiffRequest> DIFF_REQUEST = DataKey.create("diff_request");
}
