/*
 * Builds and drives the editable row of a knowledge-base tree, with one shared panel holding a
 * checkbox, status icons, action buttons and a progress bar. getTreeCellEditorComponent stores the
 * edited tree node and its CheckBoxNode in fields, and updateNodeUI then sets every widget from
 * that node's Rag status. actionPerformed later reads those same fields to decide which entry a
 * click applies to. Checkbox clicks push the selection down to descendants and up through
 * ancestors, notifying the tree model. The rename, refresh and delete buttons open dialogs, call
 * coderiderClient and ask cockpitPluginConfigurable to rebuild the tree, and checkbox and button
 * actions end with stopCellEditing.
 */
package com.gitlab.norvanor.config

import com.gitlab.norvanor.client.coderiderClient
import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.common.Rag
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.utils.getThemeName
import com.intellij.openapi.util.IconLoader
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.AbstractCellEditor
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeCellEditor

/**
 * One instance serves every edited row, and the same widgets are reused each time, so updateNodeUI
 * has to reset every visibility, text and tooltip on each call rather than relying on the previous
 * row's values.
 */
class CheckBoxNodeEditor(
    private val tree: JTree,
    private val cockpitPluginConfigurable: CockpitPluginConfigurable
) : AbstractCellEditor(), TreeCellEditor, ActionListener {

    private val checkBox = JCheckBox()
    private val updateNameButton: JButton = createButton("edit.svg", "update_name")
    private val refreshButton: JButton = createButton("refresh.svg", "refresh")
    private val deleteButton: JButton = createButton("remove.svg", "delete")
    private val blankButton: JButton = createBlankButton()
    /**
     * Hidden by default; updateNodeUI shows it and fills its tooltip only when a leaf is in the
     * CREATE_FAIL state.
     */
    private val warningTip: JLabel =
        JLabel(IconLoader.getIcon("/icons/${getThemeName()}/warning.svg", this::class.java)).apply {
            isVisible = false
            toolTipText = ""
        }
    private val progressBar: JProgressBar = generateProgressBar()
    private val enterpriseLabel: JLabel =
        JLabel(IconLoader.getIcon("/icons/common/enterprise-label.svg", this::class.java))

    /**
     * Fixed 200x20 wrapper, so the row keeps its width whether or not the progress bar inside is
     * visible.
     */
    val progressPanel =
        JPanel(BorderLayout()).apply {
            preferredSize = Dimension(200, 20)
            border = BorderFactory.createEmptyBorder(0, 10, 0, 0) // 设置左侧内边距为 10 像素
            isOpaque = false
        }
    /**
     * Left-aligned FlowLayout with no gaps; the order of the add calls in init is the
     * left-to-right order on screen.
     */
    private val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        isOpaque = false
    }

    /**
     * Set on each getTreeCellEditorComponent call and read by every action; both fields keep their
     * earlier values when the value passed in is not a DefaultMutableTreeNode.
     */
    private var node: CheckBoxNode? = null
    private var treeNode: DefaultMutableTreeNode? = null

    init {
        enterpriseLabel.isVisible = false

        checkBox.isOpaque = false

        progressPanel.add(progressBar, BorderLayout.CENTER)

        panel.add(enterpriseLabel)
        panel.add(checkBox)
        panel.add(warningTip)
        panel.add(updateNameButton)
        panel.add(refreshButton)
        panel.add(deleteButton)
        panel.add(progressPanel)
        panel.add(blankButton)

        // Add ActionListener to the checkbox and buttons
        checkBox.addActionListener(this)
        updateNameButton.addActionListener(this)
        refreshButton.addActionListener(this)
        deleteButton.addActionListener(this)
        blankButton.addActionListener(this)

        // Initial button visibility
        setButtonVisibility(false)
    }

    /**
     * The tree parameter is ignored; model notifications go through the tree given to the
     * constructor.
     */
    override fun getTreeCellEditorComponent(
        tree: JTree?,
        value: Any?,
        isSelected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int
    ): Component {
        if (value is DefaultMutableTreeNode) {
            treeNode = value
            node = value.userObject as? CheckBoxNode
            node?.let {
                updateNodeUI(it, value, leaf)
            }
        }
        return panel
    }

    private fun updateNodeUI(node: CheckBoxNode, value: DefaultMutableTreeNode, leaf: Boolean) {
        // The enterprise icon appears only for a leaf whose rag has isEnterprise true; a null
        // isEnterprise counts as false.
        val rag = node.rag

        if (rag != null && leaf){
            if (rag.isEnterprise == true) {
                enterpriseLabel.isVisible = true
            } else {
                enterpriseLabel.isVisible = false
            }
        } else {
            enterpriseLabel.isVisible = false
        }

        // A missing rag or a zero task count becomes 1 so the division below cannot divide by
        // zero. With 3 successful tasks out of 8, the integer result is 300 / 8 = 37.
        var totalTask = rag?.totalTasks ?: 1

        if (totalTask == 0) {
            totalTask = 1
        }
        val createProgress =
            (rag?.successTasks ?: 0) * 100 / totalTask

        // Any status other than DONE or UPDATE_FAIL counts as processing on a leaf, including
        // CREATE_FAIL and CREATING, so such a checkbox is shown unchecked and disabled.
        val isProcessing = (rag != null && rag.status !in listOf("DONE", "UPDATE_FAIL") && leaf)
        val isCreating = rag?.status in listOf("UPDATING", "CREATING") && leaf
        val isCreatedFailed = rag?.status == "CREATE_FAIL" && leaf
        val isUpdatedFailed = rag?.status == "UPDATE_FAIL" && leaf
        // Queued means creating or updating with no finished task yet, for example 0 of 5 giving
        // 0%.
        val isQueue = isCreating && createProgress == 0

        // The createText result is used only for leaves; inner nodes and nodes without a rag show
        // the plain node text.
        checkBox.text =
            if (rag != null) {
                createText(rag, node.text, isCreatedFailed, isUpdatedFailed, isQueue, rag.ref)
                    .takeIf { leaf } ?: node.text
            } else {
                node.text
            }

        checkBox.isSelected = node.selected && !isProcessing
        // The checkbox is also disabled when areAllChildrenDisabled reports true for this node.
        checkBox.isEnabled = !isProcessing && !areAllChildrenDisabled(value, leaf)

        updateParentSelectionState(value, leaf)

        // Update button visibility
        setButtonVisibility(
            leaf, rag != null, isCreating,
            isCreatedFailed, isUpdatedFailed
        )

        // The tooltip is cleared first so text from a row edited earlier cannot remain; when
        // reasonDetail is null it stays empty.
        if (isCreatedFailed) {
            warningTip.isVisible = true
            warningTip.toolTipText = ""
            val reasonDetail = rag?.reasonDetail
            if (reasonDetail != null) {
                val templateKey = formatErrorKey(reasonDetail)
                // A blank key from formatErrorKey means the raw reasonDetail is shown; otherwise
                // the key's text from getMessage is used.
                if (templateKey.isBlank()) {
                    warningTip.toolTipText = reasonDetail
                } else {
                    if (templateKey == "error.008") {
                        // Digit runs are taken in order of appearance and the first two fill the
                        // message; a missing second run is left empty. "3 of 10" yields "3" and
                        // "10".
                        val numbers = "\\d+".toRegex().findAll(reasonDetail).map {
                            it.value
                        }.toList()
                        val message = getMessage("error.008")
                        val formatted = String.format(message, numbers[0], numbers.getOrElse(1) { "" })
                        warningTip.toolTipText = formatted
                    } else {
                        warningTip.toolTipText = getMessage(templateKey)
                    }
                }
            }
        } else {
            warningTip.isVisible = false
        }


        // Handle progress bar visibility
        if (isCreating && leaf) {
            updateProgressBar(createProgress)
        } else {
            updateProgressBar(progress = 0)
        }
    }

    /**
     * The bar is visible only for values 1 to 99, so 37 shows it, while 0 (queued or idle) and 100
     * (finished) hide it.
     */
    private fun updateProgressBar(progress: Int) {
        progressBar.value = progress
        progressBar.isVisible = progress in 1..<100 // Show progress bar if percentage is between 1 and 99
        if (progress == 100){
            progressBar.isVisible = false
        }
    }

    /**
     * Dispatch is by source identity, and each action works on the node loaded by the latest
     * getTreeCellEditorComponent call.
     */
    override fun actionPerformed(e: ActionEvent?) {
        when (e?.source) {
            updateNameButton -> performUpdateAction { updateRagName(node?.rag) }
            refreshButton -> performUpdateAction { updateRag(node?.rag) }
            deleteButton -> performUpdateAction { deleteRag(node?.rag) }
            checkBox -> updateNodeSelection()
            blankButton -> {
                // Do nothing
            }
        }
    }

    /**
     * When no tree node has been loaded the action is skipped, but editing is still stopped. Each
     * action handles a null rag itself.
     */
    private fun performUpdateAction(action: () -> Unit) {
        if (treeNode != null) {
            action()
        }
        stopCellEditing()
    }

    /**
     * Copies the checkbox state into the node, sets the whole subtree to match, then recomputes
     * every ancestor.
     */
    private fun updateNodeSelection() {
        node?.apply {
            selected = checkBox.isSelected
            treeNode?.let { updateChildren(it, selected) } // Update children selection states
            treeNode?.let { updateParent(it) } // Update parent selection state
        }
        stopCellEditing() // Stop editing after update
    }


    /**
     * The input dialog is prefilled with the current name. Cancel returns null and nothing
     * happens; a blank entry is sent as a null name. Only CustomException is caught, and it shows
     * a fixed warning rather than its message.
     */
    private fun updateRagName(rag: Rag?) {
        if (rag != null) {
            var name = JOptionPane.showInputDialog(
                null, getMessage("please_input_name_optional"), rag.name
            )
            if (name != null) {
                if (name.isBlank()) {
                    name = null
                }
                try {
                    coderiderClient.updateKnowledgeBaseName(rag, name)
                    coderiderClient.syncRagConfig()
                    cockpitPluginConfigurable.refreshRagTree()
                } catch (e: CustomException) {
                    JOptionPane.showMessageDialog(
                        null, getMessage("update_knowledge_base_failed"),
                        getMessage("error"), JOptionPane.WARNING_MESSAGE
                    )
                }
            }
        }
    }

    /**
     * updateKnowledgeBase runs before the confirmation dialog, so answering No skips only the
     * config sync and tree refresh, not the update itself.
     */
    private fun updateRag(rag: Rag?) {
        if (rag != null) {
            try {
                coderiderClient.updateKnowledgeBase(rag)
                val result = JOptionPane.showConfirmDialog(
                    null, getMessage("confirm_sync_knowledge_base"),
                    getMessage("refresh_confirmation"), JOptionPane.YES_NO_OPTION
                )
                if (result == JOptionPane.YES_OPTION) {
                    coderiderClient.syncRagConfig()
                    cockpitPluginConfigurable.refreshRagTree()
                }
            } catch (e: CustomException) {
                JOptionPane.showMessageDialog(
                    null, e.message, getMessage("error"),
                    JOptionPane.WARNING_MESSAGE
                )
            }
        }
    }

    /**
     * Deletion needs the typed text to equal rag.path exactly, with no trimming or case folding.
     * Cancelling the dialog does nothing, a mismatch shows a warning, and a null rag shows an
     * error.
     */
    private fun deleteRag(rag: Rag?) {
        if (rag != null) {
            // Two-row GridBag form: the read-only path sits on row 0 and the confirmation input on
            // row 1, with the field column taking all extra width.
            val panel = JPanel(GridBagLayout())
            val constraints = GridBagConstraints()

            constraints.gridx = 0
            constraints.gridy = 0
            constraints.anchor = GridBagConstraints.WEST
            val labelText = getMessage("confirm_delete_knowledge_base")
            panel.add(JLabel(labelText + ":"), constraints)

            val readOnlyField = JTextField(rag.path)
            readOnlyField.isEditable = false
            constraints.gridx = 1
            constraints.fill = GridBagConstraints.HORIZONTAL
            constraints.weightx = 1.0
            panel.add(readOnlyField, constraints)

            // The shared constraints object is moved back to column 0 of the second row.
            constraints.gridx = 0
            constraints.gridy = 1
            constraints.weightx = 0.0 // Reset weightx for the next component
            constraints.fill = GridBagConstraints.NONE
            panel.add(JLabel(getMessage("enter_path_to_confirm") + ":"), constraints)

            val inputField = JTextField()
            constraints.gridx = 1
            constraints.gridy = 1
            constraints.fill = GridBagConstraints.HORIZONTAL
            constraints.weightx = 1.0
            panel.add(inputField, constraints)

            val result = JOptionPane.showConfirmDialog(
                null, panel, getMessage("delete_confirmation"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE
            )

            // CustomException shows its own message; any other exception shows it after a
            // localized prefix.
            if (result == JOptionPane.OK_OPTION) {
                val inputText = inputField.text
                if (inputText == rag.path) {
                    try {
                        coderiderClient.deleteKnowledgeBase(rag.projectId)
                        coderiderClient.syncRagConfig()
                        JOptionPane.showMessageDialog(
                            null,
                            getMessage("knowledge_base_deleted_successfully"),
                            getMessage("deletion_successful"),
                            JOptionPane.INFORMATION_MESSAGE
                        )
                        cockpitPluginConfigurable.refreshRagTree()
                    } catch (e: CustomException) {
                        JOptionPane.showMessageDialog(
                            null,
                            e.message,
                            getMessage("error"),
                            JOptionPane.WARNING_MESSAGE
                        )
                    } catch (e: Exception) {
                        JOptionPane.showMessageDialog(
                            null,
                            getMessage("failed_to_delete_knowledge_base") + ": " + e.message,
                            getMessage("error"),
                            JOptionPane.ERROR_MESSAGE
                        )
                    }
                } else {
                    JOptionPane.showMessageDialog(
                        null,
                        getMessage("deletion_cancelled_or_incorrect_path"),
                        getMessage("cancellation"),
                        JOptionPane.WARNING_MESSAGE
                    )
                }
            }
        } else {
            JOptionPane.showMessageDialog(
                null,
                getMessage("no_knowledge_base_selected_for_deletion"),
                getMessage("error"),
                JOptionPane.ERROR_MESSAGE
            )
        }
    }

    /**
     * Recursive walk: each descendant CheckBoxNode takes isSelected, but is forced to false while
     * its rag status is neither DONE nor UPDATE_FAIL. The original isSelected is passed down, so
     * nodes below a forced-off node still follow the click. Children without a CheckBoxNode are
     * skipped together with their subtrees.
     */
    private fun updateChildren(node: DefaultMutableTreeNode?, isSelected: Boolean) {
        if (node == null) return
        node.children().iterator().forEach {
            (it as DefaultMutableTreeNode).let { childNode ->
                (childNode.userObject as? CheckBoxNode)?.apply {
                    selected = isSelected
                    if (rag != null) {
                        if (rag!!.status !in listOf("DONE", "UPDATE_FAIL")) {
                            selected = false
                        }
                    }
                    updateChildren(childNode, isSelected) // Recursive call to update child nodes
                }
            }
        }
        (tree.model as DefaultTreeModel).nodeChanged(node) // Notify tree model about changes
    }

    /**
     * Makes the parent selected exactly when at least one child is selected, then repeats one
     * level higher. Unchecking the last checked child clears the parent, and then the grandparent
     * is recomputed. The climb stops at the root or at a parent without a CheckBoxNode.
     */
    private fun updateParent(node: DefaultMutableTreeNode?) {
        if (node == null) return
        val parentNode = node.parent as? DefaultMutableTreeNode ?: return
        (parentNode.userObject as? CheckBoxNode)?.apply {
            var anyChildSelected = false
            parentNode.children().iterator().forEach {
                val childNode = it as DefaultMutableTreeNode
                if (childNode.userObject is CheckBoxNode && (childNode.userObject as CheckBoxNode).selected) {
                    anyChildSelected = true
                }
            }
            selected = anyChildSelected
            (tree.model as DefaultTreeModel).nodeChanged(parentNode) // Notify tree model about changes
            updateParent(parentNode) // Recursive call to update parent nodes
        }
    }

    /**
     * Rename and refresh need a finished leaf, not one that is creating, updating or has failed to
     * create. Delete is still offered after a create failure, and the blank button always follows
     * delete. UPDATE_FAIL hides none of them.
     */
    private fun setButtonVisibility(
        leaf: Boolean,
        ragExists: Boolean = false,
        isCreating: Boolean = false,
        isCreatedFailed: Boolean = false,
        isUpdatedFailed: Boolean = false
    ) {
        val updateNameVisible =
            leaf && ragExists &&
                !isCreating && !isCreatedFailed
        val refreshVisible =
            leaf && ragExists &&
                !isCreating && !isCreatedFailed
        val deleteVisible = leaf && ragExists &&
            !isCreating

        updateNameButton.isVisible = updateNameVisible
        refreshButton.isVisible = refreshVisible
        deleteButton.isVisible = deleteVisible
        blankButton.isVisible = deleteVisible
    }

    /**
     * Used only in init, to set all four buttons to the same visibility.
     */
    private fun setButtonVisibility(visible: Boolean) {
        updateNameButton.isVisible = visible
        refreshButton.isVisible = visible
        deleteButton.isVisible = visible
        blankButton.isVisible = visible
    }


    /**
     * Loads the icon from the current theme's folder and makes the button transparent and
     * borderless at 16x20; the tooltip text comes from getMessage with the given key.
     */
    fun createButton(iconPath: String, tooltipKey: String): JButton {
        val button = JButton(IconLoader.getIcon("/icons/${getThemeName()}/${iconPath}", this::class.java))
        button.isOpaque = false
        button.isContentAreaFilled = false
        button.isBorderPainted = false
        button.isFocusPainted = false
        button.toolTipText = getMessage(tooltipKey)
        button.margin = Insets(5, 5, 5, 5)
        button.preferredSize = Dimension(16, 20)
        return button
    }

    /**
     * Returns the CheckBoxNode loaded last, which the actions change in place; it is null if that
     * node had no CheckBoxNode user object.
     */
    override fun getCellEditorValue(): Any? {
        return node
    }

}
