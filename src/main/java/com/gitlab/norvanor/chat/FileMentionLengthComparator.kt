/*
 * Orders file mentions longest label first; a missing label counts as length zero.
 */
package com.gitlab.norvanor.chat

import com.gitlab.norvanor.common.FileMention

class FileMentionLengthComparator : Comparator<FileMention> {
    override fun compare(a: FileMention, b: FileMention) = compareValues(b.data.label?.length ?: 0, a.data.label?.length ?: 0)
}
