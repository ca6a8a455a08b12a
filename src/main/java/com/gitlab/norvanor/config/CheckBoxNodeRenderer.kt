/*
 * Renders each project row of a JTree as one shared panel with an enterprise badge, a checkbox
 * with HTML text, a warning icon, edit, refresh and delete buttons and a progress bar. For each
 * row, getTreeCellRendererComponent passes a CheckBoxNode's rag state to updateNodeUI, which sets
 * every child component's visibility, text and tooltip before the panel is painted. The state
 * comes from rag.status strings and task counts. For a parent node, rendering also writes back
 * into the model: the parent is marked selected when any child is selected.
 */
package com.gitlab.norvanor.config

import com.gitlab.norvanor.common.Rag
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.utils.getThemeName
import com.intellij.openapi.util.IconLoader
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeCellRenderer

/**
 * CheckBoxNodeRenderer 是一个自定义的树节点渲染器，
 * 用于渲染带复选框、状态信息和操作按钮的项目节点。
 */
class CheckBoxNodeRenderer : JPanel(), TreeCellRenderer {

    /** 企业标签 */
    private val enterpriseLabel = JLabel(IconLoader.getIcon("/icons/common/enterprise-label.svg", javaClass)).apply {
        // Hidden until updateNodeUI finds an enterprise leaf.
        isVisible = false
    }

    /** 复选框 */
    private val checkBox = JCheckBox().apply {
        // Transparent so the tree's row background shows through behind the checkbox.
        isOpaque = false
    }

    /** “更新名称”按钮 */
    private val updateNameButton = createButton("edit.svg", "update_name")

    /** “刷新”按钮 */
    private val refreshButton = createButton("refresh.svg", "refresh")

    /** “删除”按钮 */
    private val deleteButton = createButton("remove.svg", "delete")

    /** 空白按钮 */
    private val blankButton = createBlankButton()

    /** 警告提示标签 */
    private val warningTip = JLabel(
        IconLoader.getIcon("/icons/${getThemeName()}/warning.svg", javaClass)
    ).apply {
        // Shown only for leaves whose status is CREATE_FAIL, with the tooltip filled from the
        // failure reason.
        isVisible = false
        toolTipText = ""
    }

    /** 进度条 */
    private val progressBar = generateProgressBar()

    /**
     * Holds the progress bar and keeps a 200 by 20 pixel slot in the row even while the bar is
     * hidden, with a 10 pixel gap on the left.
     */
    val progressPanel = JPanel(BorderLayout()).apply {
        preferredSize = Dimension(200, 20)
        border = BorderFactory.createEmptyBorder(0, 10, 0, 0)
        isOpaque = false
    }

    /** 容纳复选框及按钮的主面板 */
    private val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))

    /** 初始化面板的布局和组件 */
    init {
        // The children are added in the order they appear left to right in the row.
        progressPanel.add(progressBar, BorderLayout.CENTER)
        panel.add(enterpriseLabel)
        panel.add(checkBox)
        panel.add(warningTip)
        panel.add(updateNameButton)
        panel.add(refreshButton)
        panel.add(deleteButton)
        panel.add(progressPanel)
        panel.add(blankButton)
        panel.isOpaque = false
        // Hides all four buttons until the first row is rendered.
        setButtonVisibility(false)
    }

    /** 根据进度更新进度条 */
    private fun updateProgressBar(percentage: Int) {
        progressBar.value = percentage
        // The bar shows only for 1 to 99 percent, so both 0 and 100 hide it.
        progressBar.isVisible = percentage in 1..<100
        if (percentage == 100) {
            progressBar.isVisible = false
        }
    }

    /** 获取树单元格渲染组件 */
    override fun getTreeCellRendererComponent(
        tree: JTree?, value: Any?, isSelected: Boolean, expanded: Boolean,
        leaf: Boolean, row: Int, hasFocus: Boolean
    ): Component {
        // Determine the node type and update the UI accordingly
        (value as? DefaultMutableTreeNode)?.userObject?.let { userObject ->
            if (userObject is CheckBoxNode) {
                updateNodeUI(userObject, value, leaf)
            }
        }
        // The same panel serves every row, so each visible setting must be reset here. A value
        // that is not a CheckBoxNode gets the panel exactly as the previous row left it.
        return panel
    }

    /** 更新节点UI */
    private fun updateNodeUI(node: CheckBoxNode, value: DefaultMutableTreeNode, leaf: Boolean) {
        val rag = node.rag
        val isEnterprise = rag?.isEnterprise == true
        enterpriseLabel.isVisible = isEnterprise && leaf
        // With no rag the count is 0 of 1, which gives 0 percent.
        val totalTasks = rag?.totalTasks ?: 1
        val successTasks = rag?.successTasks ?: 0
        // A total of zero is treated as one to avoid division by zero
        val percentage = successTasks * 100 / if (totalTasks != 0) totalTasks else 1
        // Any leaf status other than DONE or UPDATE_FAIL counts as processing, including
        // CREATE_FAIL.
        val isProcessing = rag != null && rag.status !in listOf("DONE", "UPDATE_FAIL") && leaf
        val isCreating = rag?.status in listOf("UPDATING", "CREATING") && leaf
        val isCreatedFailed = rag?.status == "CREATE_FAIL" && leaf
        val isUpdatedFailed = rag?.status == "UPDATE_FAIL" && leaf
        // A job that is creating or updating with no finished task is shown as queued.
        val isQueue = isCreating && percentage == 0
        val text = if (rag != null && leaf) {
            createText(rag, node.text, isCreatedFailed, isUpdatedFailed, isQueue, rag.ref)
        } else {
            node.text
        }
        checkBox.text = text
        // A processing leaf is always drawn unchecked, whatever its stored selection.
        checkBox.isSelected = node.selected && !isProcessing
        // A parent is also disabled when every child is a processing leaf.
        checkBox.isEnabled = !isProcessing && !areAllChildrenDisabled(value, leaf)
        updateParentSelectionState(value, leaf)
        setButtonVisibility(
            leaf = leaf,
            ragExists = rag != null,
            isCreating = isCreating,
            isCreatedFailed = isCreatedFailed,
            isUpdatedFailed = isUpdatedFailed
        )

        if (isCreatedFailed) {
            warningTip.isVisible = true
            // A null reasonDetail leaves no tooltip.
            warningTip.toolTipText = ""
            rag?.reasonDetail?.let { error ->
                val errorKey = formatErrorKey(error)
                if (errorKey.isNotBlank()) {
                    // The error.008 message takes two arguments, filled with the first two digit
                    // runs of the raw reason; a missing second run is left empty.
                    warningTip.toolTipText = if (errorKey == "error.008") {
                        // At least one digit run exists, because the key came from a three-digit
                        // match in the same string.
                        val numbers = Regex("\\d+").findAll(error).map { it.value }.toList()
                        val error8Message = getMessage("error.008")
                        String.format(error8Message, numbers[0], numbers.getOrElse(1) { "" })
                    } else {
                        getMessage(errorKey)
                    }
                } else {
                    // A reason with no "Error NNN" code is shown as the raw text.
                    warningTip.toolTipText = error
                }
            }
        } else {
            warningTip.isVisible = false
        }
        // Progress is drawn only while creating or updating. Every other state passes 0, which
        // hides the bar.
        if (isCreating && leaf) {
            updateProgressBar(percentage)
        } else {
            updateProgressBar(0)
        }
    }

    /** 设置按钮可见性 */
    private fun setButtonVisibility(
        leaf: Boolean,
        ragExists: Boolean = false,
        isCreating: Boolean = false,
        isCreatedFailed: Boolean = false,
        isUpdatedFailed: Boolean = false,
    ) {
        // Edit and refresh are hidden while a job is running or after a failed create. Delete is
        // hidden only while running, so a failed create can still be removed.
        val updateNameButtonVisibility = leaf && ragExists && !isCreating && !isCreatedFailed
        val refreshButtonVisibility = leaf && ragExists && !isCreating && !isCreatedFailed
        val deleteButtonVisibility = leaf && ragExists && !isCreating
        updateNameButton.isVisible = updateNameButtonVisibility
        refreshButton.isVisible = refreshButtonVisibility
        deleteButton.isVisible = deleteButtonVisibility
        // The blank button appears and disappears with delete, keeping its spacing beside the
        // progress slot.
        blankButton.isVisible = deleteButtonVisibility
    }

    /** 设置按钮可见性 */
    private fun setButtonVisibility(visible: Boolean) {
        updateNameButton.isVisible = visible
        refreshButton.isVisible = visible
        deleteButton.isVisible = visible
        blankButton.isVisible = visible
    }

    /** 创建按钮 */
    private fun createButton(iconPath: String, tooltipKey: String): JButton {
        // The icon comes from the current theme's folder, and the tooltip from the message key.
        return JButton(IconLoader.getIcon("/icons/${getThemeName()}/$iconPath", javaClass)).apply {
            isOpaque = false
            isContentAreaFilled = false
            isBorderPainted = false
            isFocusPainted = false
            toolTipText = getMessage(tooltipKey)
            margin = Insets(5, 5, 5, 5)
            preferredSize = Dimension(16, 20)
        }
    }
}

/**
 * Function to generate a new JProgressBar.
 *
 * @return A new instance of JProgressBar
 */
fun generateProgressBar(): JProgressBar {
    // Values run from 0 to 100 so that percentages map directly onto the bar. It starts hidden,
    // and updateProgressBar decides when it shows.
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
    // Needs "Error " followed by at least three digits, and takes the first three. For example,
    // "Error 042: x" gives "error.042", and "Error 1234" gives "error.123".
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
    // The result has the shape "<html>text  (<b>name</b>)  ref  kbType [status]</html>". The name
    // part appears only when one exists, and a null ref leaves an empty light-blue span.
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
        // More than one status flag can be set, and each matching label is added in turn.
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
    // A leaf, or a parent with no children, is never treated as disabled.
    return if (leaf || node.childCount == 0) {
        false
    } else {
        (0 until node.childCount).all { index ->
            val childNode = node.getChildAt(index) as? DefaultMutableTreeNode
            val childUserObject = childNode?.userObject as? CheckBoxNode
            val childRag = childUserObject?.rag
            // A child with no CheckBoxNode or no rag counts as enabled, so the whole result is
            // false.
            childRag != null && childRag.status !in listOf("DONE", "UPDATE_FAIL") &&
                    childNode?.isLeaf == true
        }
    }
}

fun updateParentSelectionState(node: DefaultMutableTreeNode, leaf: Boolean) {
    // The parent's stored selected flag is overwritten on every paint: true if any child is
    // selected, false if none is.
    if (!leaf && node.childCount > 0) {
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
    // Matches createButton's size and margins but has no icon or tooltip, so it only takes up
    // space.
    return JButton().apply {
        isOpaque = false
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        margin = Insets(5, 5, 5, 5)
        preferredSize = Dimension(16, 20)
    }
}
