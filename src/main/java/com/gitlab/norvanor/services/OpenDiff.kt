/*
 * Builds a side-by-side diff from a list-shaped argument: each side's path and query map become a
 * custom URI, the file content is loaded at that query's commit, and both sides are shown with the
 * given title.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.utils.createCustomUri
import com.gitlab.norvanor.utils.getFileContentFromCommit
import com.gitlab.norvanor.utils.showDiffInJetbrains
import com.intellij.openapi.project.Project

/**
 * Expects args to be a list of base file map, head file map and title; anything that is
 * not a list is ignored.
 */
fun openDiff(args: Any?, project: Project) {
    (args as? List<*>)?.let { argsList ->
        val baseFileObject = argsList[0] as Map<*, *>
        // Element casts throw if the list is shorter than three or an entry has another type.
        val headFileObject = argsList[1] as Map<*, *>
        val title = argsList[2] as String
        // A missing "query" key yields null, which this non-null cast rejects.
        val baseFileQuery = baseFileObject["query"] as Map<String, String>
        val headFileQuery = headFileObject["query"] as Map<String, String>

        val baseFile = createCustomUri(baseFileObject["path"] as String?, baseFileQuery)
        val headFile = createCustomUri(headFileObject["path"] as String?, headFileQuery)

        // A null content result becomes an empty side, so the diff still opens.
        val baseFileContent = getFileContentFromCommit(project, baseFileQuery["commit"], baseFile) ?: ""
        val headFileContent = getFileContentFromCommit(project, headFileQuery["commit"], headFile) ?: ""

        showDiffInJetbrains(
            project,
            baseFile.getPath(),
            baseFileContent,
            headFile.getPath(),
            headFileContent,
            title
        )
    }

}
