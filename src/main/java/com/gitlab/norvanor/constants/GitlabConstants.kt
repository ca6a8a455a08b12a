/*
 * Holds GraphQL documents for GitLab that read and write discussion notes on merge requests and
 * issues, plus fragments for building such documents. Each full query and mutation defines every
 * fragment it spreads, so it can be sent as one string. The ${'$'} form puts a literal dollar sign
 * into a Kotlin raw string, so GraphQL variables survive templating.
 */
package com.gitlab.norvanor.constants

/**
 * A lighter shape than the discussions fragment inside getMrDiscussionsQuery, with only ids and
 * bodies and no note pagination; because it shares that fragment's name, the two cannot appear in
 * one document.
 */
const val discussionsFragment = """
  fragment discussions on DiscussionConnection {
    nodes {
        id
        body
        notes {
            nodes {
                id
                body
            }
        }
    }
    pageInfo {
        hasNextPage
        endCursor
    }
}
"""

/**
 * Fetches one page of merge request discussions by project full path and iid; afterCursor may be
 * null for the first page, and later pages pass the returned endCursor. Each note carries its
 * author, permissions and diff position.
 */
val getMrDiscussionsQuery = """
  fragment position on Note {
    position {
      diffRefs {
        baseSha
        headSha
        startSha
      }
      filePath
      positionType
      newLine
      oldLine
      newPath
      oldPath
      positionType
    }
  }

  fragment noteDetails on Note {
    id
    createdAt
    system
    author {
      avatarUrl
      name
      username
      webUrl
    }
    body
    bodyHtml
    url
    userPermissions {
      resolveNote
      adminNote
      createNote
    }
    ...position
  }

  fragment discussionDetails on Discussion {
    replyId
    createdAt
    resolved
    resolvable
    notes {
      pageInfo {
        hasNextPage
        endCursor
      }
      nodes {
        ...noteDetails
      }
    }
  }

  fragment discussions on DiscussionConnection {
    pageInfo {
      hasNextPage
      endCursor
    }
    nodes {
      ...discussionDetails
    }
  }

  query GetMrDiscussions(
    ${'$'}namespaceWithPath: ID!
    ${'$'}iid: String!
    ${'$'}afterCursor: String
  ) {
    project(fullPath: ${'$'}namespaceWithPath) {
      id
      mergeRequest(iid: ${'$'}iid) {
        discussions(after: ${'$'}afterCursor) {
          ...discussions
        }
      }
    }
  }
"""

/**
 * Same fragments and result shape as getMrDiscussionsQuery, but for issue discussions; writing it
 * on one line works because GraphQL ignores the extra whitespace.
 */
val getIssueDiscussionsQuery = """fragment position on Note {    position {      diffRefs {        baseSha        headSha        startSha      }      filePath      positionType      newLine      oldLine      newPath      oldPath      positionType    }  }  fragment noteDetails on Note {    id    createdAt    system    author {      avatarUrl      name      username      webUrl    }    body    bodyHtml    url    userPermissions {      resolveNote      adminNote      createNote    }    ...position  }  fragment discussionDetails on Discussion {    replyId    createdAt    resolved    resolvable    notes {      pageInfo {        hasNextPage        endCursor      }      nodes {        ...noteDetails      }    }  }  fragment discussions on DiscussionConnection {    pageInfo {      hasNextPage      endCursor    }    nodes {      ...discussionDetails    }  }  query GetIssueDiscussions(    ${'$'}namespaceWithPath: ID!    ${'$'}iid: String!    ${'$'}afterCursor: String  ) {    project(fullPath: ${'$'}namespaceWithPath) {      id      issue(iid: ${'$'}iid) {        discussions(after: ${'$'}afterCursor) {          ...discussions        }      }    }  }"""

/**
 * replyId is passed on as discussionId, and both it and mergeRequestDiffHeadSha may be null; the
 * result holds an errors list and the note in noteDetails shape.
 */
val newCreateNoteMutation = """fragment position on Note {
  position {
    diffRefs {
      baseSha
      headSha
      startSha
    }
    filePath
    positionType
    newLine
    oldLine
    newPath
    oldPath
    positionType
  }
}

fragment noteDetails on Note {
  id
  createdAt
  system
  author {
    avatarUrl
    name
    username
    webUrl
  }
  body
  bodyHtml
  url
  userPermissions {
    resolveNote
    adminNote
    createNote
  }
  ...position
}

mutation CreateNote(
  ${'$'}issuableId: NoteableID!
  ${'$'}body: String!
  ${'$'}replyId: DiscussionID
  ${'$'}mergeRequestDiffHeadSha: String
) {
  createNote(
    input: {
      noteableId: ${'$'}issuableId
      body: ${'$'}body
      discussionId: ${'$'}replyId
      mergeRequestDiffHeadSha: ${'$'}mergeRequestDiffHeadSha
    }
  ) {
    errors
    note {
      ...noteDetails
    }
  }
}"""

var REVIEW_URI_SCHEME = "gl-review"


/**
 * The same position fragment as the one inside the full documents, interpolated into
 * discussionDetailsFragment below.
 */
val positionFragment = """fragment position on Note {
    position {
        diffRefs {
            baseSha
            headSha
            startSha
        }
        filePath
        positionType
        newLine
        oldLine
        newPath
        oldPath
        positionType
    }
}"""

/**
 * Puts positionFragment ahead of discussionDetails and trims the shared indentation; the result
 * spreads noteDetails without defining it, so any document that uses it must also include a
 * noteDetails fragment.
 */
val discussionDetailsFragment = """
$positionFragment
fragment discussionDetails on Discussion {
    replyId
    createdAt
    resolved
    resolvable
    notes {
      pageInfo {
        hasNextPage
        endCursor
      }
      nodes {
        ...noteDetails
      }
    }
  }
""".trimIndent()

/**
 * Anchors a new note to a diff position given as DiffPositionInput; unlike newCreateNoteMutation,
 * it returns the note's whole discussion in discussionDetails shape.
 */
val createDiffNoteMutation = """fragment position on Note {position {      diffRefs {        baseSha        headSha        startSha      }      filePath      positionType      newLine      oldLine      newPath      oldPath      positionType    }  }  fragment noteDetails on Note {    id    createdAt    system    author {      avatarUrl      name      username      webUrl    }    body    bodyHtml    url    userPermissions {      resolveNote      adminNote      createNote    }    ...position  }  fragment discussionDetails on Discussion {    replyId    createdAt    resolved    resolvable    notes {      pageInfo {        hasNextPage        endCursor      }      nodes {        ...noteDetails      }    }  }  mutation CreateDiffNote(    ${'$'}issuableId: NoteableID!    ${'$'}body: String!    ${'$'}position: DiffPositionInput!  ) {    createDiffNote(      input: { noteableId: ${'$'}issuableId, body: ${'$'}body, position: ${'$'}position }    ) {      errors      note {        discussion {          ...discussionDetails        }      }    }  }"""
