@file:JvmName("CheckBoxNodeRendererKt")

package com.gitlab.norvanor.config

import com.gitlab.norvanor.common.Rag
import com.gitlab.norvanor.common.getMessage
import java.awt.Dimension
import java.awt.Insets
import javax.swing.JButton
import javax.swing.JProgressBar
import javax.swing.tree.DefaultMutableTreeNode

/**
 * Function to generate a new JProgressBar.
 *
 * @return A new instance of JProgressBar
 */
fun generateProgressBar(): JProgressBar {
    // The range 0..100 matches the percentage computed by the renderer.
    return JProgressBar(0, 100).apply {
        isOpaque = false
        isVisible = false
        isStringPainted = false
        preferredSize = Dimension(150, 5)
    }
}

/**
 * Function to format the error code from the input string.
 *
 * @param message The input string containing the error code
 * @return The formatted error code string or an empty string if no match is found
 */
fun formatErrorKey(message: String): String {
    // Only the first "Error " followed by three digits counts, e.g. "Error 008: x" gives
    // "error.008"; "Error 12" gives "".
    val pattern = Regex("Error (\\d{3})")
    val matchResult = pattern.find(message)
    return if (matchResult != null) {
        "error.${matchResult.groupValues[1]}"
    } else {
        ""
    }
}

/**
 * Function to format the text to be displayed next to the checkbox.
 */
fun createText(
    rag: Rag,
    text: String,
    isCreatedFailed: Boolean,
    isUpdatedFailed: Boolean,
    isQueue: Boolean,
    ref: String?,
): String {
    // A missing kbType is shown as "Unknown".
    val kbType = rag.kbType ?: "Unknown"
    // 使用 HTML 格式来构建文本
    var formattedText = "<html>$text"
    // 添加自定义名称（如果存在）
    if (rag.name != null) {
        formattedText += "  (<b>${rag.name}</b>)"
    }

    formattedText += "<span style='color:#ADD8E6;'>  ${ref.orEmpty()}</span>"
    // 添加知识库类型（浅蓝色字体）
    formattedText += "<span style='color:#ADD8E6;'>  $kbType</span>"

    // 添加状态信息
    if (isQueue) {
        formattedText += " <span style='color:gray; font-weight:bold;'>[${getMessage("queuing")}]</span>"
    }
    if (isCreatedFailed) {
        formattedText += " <span style='color:red;'>${getMessage("created_failed")}</span>"
    }
    if (isUpdatedFailed) {
        formattedText += " <span style='color:red;'>${getMessage("updated_failed")}</span>"
    }
    formattedText += "</html>"
    return formattedText
}

fun areAllChildrenDisabled(node: DefaultMutableTreeNode, leaf: Boolean): Boolean {
    // Leaves and childless groups never count as disabled.
    return if (leaf || node.childCount == 0) {
        false
    } else {
        (0 until node.childCount).all { index ->
            val childNode = node.getChildAt(index) as? DefaultMutableTreeNode
            val childUserObject = childNode?.userObject as? CheckBoxNode
            val childRag = childUserObject?.rag
            // Uses the same processing rule as the renderer; a child without a CheckBoxNode or rag
            // is never disabled, so the group stays enabled.
            childRag != null && childRag.status !in listOf("DONE", "UPDATE_FAIL") &&
                    childNode?.isLeaf == true
        }
    }
}

fun updateParentSelectionState(node: DefaultMutableTreeNode, leaf: Boolean) {
    if (!leaf && node.childCount > 0) {
        // The parent is selected when at least one child is; with no child selected it is cleared.
        val anyChildSelected = (0 until node.childCount).any { index ->
            ((node.getChildAt(index) as? DefaultMutableTreeNode)?.userObject as? CheckBoxNode)?.selected == true
        }
        (node.userObject as? CheckBoxNode)?.selected = anyChildSelected
    }
}

/**
 * Function to create a blank JButton with specific properties.
 */
fun createBlankButton(): JButton {
    // This invisible button has the same size as the icon buttons and serves only as a spacer.
    return JButton().apply {
        isOpaque = false
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        margin = Insets(5, 5, 5, 5)
        preferredSize = Dimension(16, 20)
    }
}
