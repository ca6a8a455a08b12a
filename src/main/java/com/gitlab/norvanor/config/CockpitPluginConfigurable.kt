/*
 * Builds the plugin's settings page and writes its values back into CockpitConfiguration and the
 * per-project CockpitProjectSettings. Widgets are created and seeded from saved state while the
 * object is constructed. createComponent then lays them out in titled sections: the chat,
 * completion and knowledge base sections when no login is needed, and a login prompt otherwise.
 * Listeners on the widgets raise a shared isModified flag, which the platform polls to enable
 * Apply, and apply() copies widget values into state. Knowledge bases appear as a checkbox tree
 * built from each rag's slash-separated path and rebuilt on sync, keeping ticks by node text.
 */
package com.gitlab.norvanor.config

import com.gitlab.norvanor.client.coderiderClient
import com.gitlab.norvanor.client.logout
import com.gitlab.norvanor.common.ChatModel
import com.gitlab.norvanor.common.ChatModels
import com.gitlab.norvanor.common.CodeCompletionModels
import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.common.KBType
import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.common.Rag
import com.gitlab.norvanor.common.getDirectTranslation
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.constants.chatLanguages
import com.gitlab.norvanor.constants.logger
import com.gitlab.norvanor.toolWindow.cockpitToolWindowFactory
import com.gitlab.norvanor.toolWindow.currentProject
import com.gitlab.norvanor.toolWindow.showLoginWindow
import com.gitlab.norvanor.utils.getRag
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ColorPanel
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.JBColor
import com.intellij.ui.JBIntSpinner
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.JBUI
import git4idea.repo.GitRepositoryManager
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.util.Vector
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.SwingConstants
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import kotlin.math.min

/**
 * Property initializers run in textual order and are followed by the init block, so every widget
 * factory below that reads config, logger or a model list finds them already set.
 */
class CockpitPluginConfigurable : Configurable {
    /**
     * Shadows the logger imported from constants inside this class; the two top-level functions at
     * the end of the file use the imported one instead.
     */
    private val logger = Logger.getInstance("Config")
    private val config = CockpitConfiguration.getInstance()

    private var myPanel: JPanel? = null

    /**
     * Full list of chat models; updateChatModelOptions shows it whole or drops keys starting with
     * "local", and always picks the selection from this full list.
     */
    private val chatModels = ChatModels.models()
    /**
     * Assigned inside defaultModelComboBox during field initialization, before any listener that
     * reads it can fire from user input.
     */
    private lateinit var chatModelComboBox: JComboBox<ChatModel>
    /**
     * Both language boxes hold Pair items whose second value is the language name that is
     * displayed, compared in the listener and saved by apply().
     */
    private lateinit var chatLanguagesComboBox: JComboBox<Pair<String, String>>
    private lateinit var commitLanguagesComboBox: JComboBox<Pair<String, String>>

    /**
     * Full list of completion models, filtered and indexed by updateCodeCompletionModelOptions in
     * the same way as the chat list.
     */
    private val codeCompletionModels = CodeCompletionModels.models()
    /**
     * Assigned only in defaultCodeCompletionComboBox, which runs from createCodeCompletionSection.
     * Reading it before the section is built throws UninitializedPropertyAccessException, which
     * applies to updateCodeCompletionModelOptions; apply() checks that it is initialized.
     */
    private lateinit var codeCompletionModelComboBox: JComboBox<ChatModel>

    /**
     * Set to true by the listeners on a change; apply() sets it back to false.
     */
    private var isModified = false

    /**
     * Returns only the labelled row panel; the combo box inside it is stored in
     * chatLanguagesComboBox, which apply() reads.
     */
    private val defaultChatLanguageComboBox = defaultChatLanguageComboBox()
    private val defaultCommitLanguageComboBox = defaultCommitLanguageComboBox();
    /**
     * Null when no project is open, so every use goes through a null check or a safe call.
     */
    private val codeCompletionUseRagSwitch = codeCompletionUseRagSwitch()

    /**
     * Ticked means single-line: it is seeded from the negation of shouldDoMultiline, and apply()
     * writes the negation back.
     */
    private var codeCompletionSingleLineSwitch = codeCompletionSingleLineSwitch();
    private var codeCompletionUseIndexSwitch = codeCompletionUseIndexSwitch()
    private var codeCompletionShowHintSwitch = codeCompletionShowHintSwitch()

    /**
     * Spinner holding the completion delay in milliseconds; its own bounds cover the whole Int
     * range, and the 200 to 2000 window is kept by validateAndHandleDelay.
     */
    private var codeCompletionDebounceInterval = codeCompletionDebounceInterval()
    /**
     * Has no initializer; it is assigned first thing in the init block, which runs after every
     * initializer above.
     */
    private var codeCompletionColor: ColorPanel
    /**
     * Toggling this switch rebuilds the chat model list at once, before apply() saves the flag.
     */
    private val chatLocalModelDownload = chatLocalModelDownloadSwitch()
    private val inlineButtonSwitch = inlineButtonSwitch()
    /**
     * Builds the chat model row and assigns chatModelComboBox as a side effect.
     */
    private val defaultModelComboBox = defaultModelComboBox()
    private val codeCompletionLocalModelDownloadSwitch = codeCompletionLocalModelDownloadSwitch()

    /**
     * Root of the knowledge base tree as last built by createRagRootNode; null until a build with
     * a stored rag list runs. refreshRagTree reads its ticks, and apply() collects selected leaves
     * from it.
     */
    private var ragRoot: DefaultMutableTreeNode? = null

    private var settingsComponent: JComponent? = null
    /**
     * Master completion switch, built in init once the sub-option list exists, because its
     * listener needs that list.
     */
    private var codeCompletionSwitch: JCheckBox
    private var trustAllSslSwitch = trustAllSslSwitch()
    private var debugModeSwitch = debugModeSwitch();
    private var debugVerboseModeSwitch = debugVerboseModeSwitch();

    /**
     * Null until createRagSection runs, so a refreshRagTree call before then only rebuilds ragRoot
     * and has no tree to update.
     */
    private var ragTree: JTree? = null

    init {
        codeCompletionColor = ColorPanel()
        // Uses the same saved RGB value for both the light and dark theme variants.
        codeCompletionColor.selectedColor =
            JBColor(
                CockpitConfiguration.getInstance().state.codeCompletionColor,
                CockpitConfiguration.getInstance().state.codeCompletionColor
            )
        // Equal preferred and maximum sizes keep BoxLayout from stretching the color swatch across
        // the row.
        codeCompletionColor.preferredSize = Dimension(90, 40)
        codeCompletionColor.maximumSize = Dimension(90, 40)
        codeCompletionColor.toolTipText = getMessage("click.to.select.color")

        // Sub-options that the master switch enables and disables together; the RAG option joins
        // only when a project is open.
        val listOfCodeCompletionSettings = mutableListOf<JComponent>()
        if (codeCompletionUseRagSwitch !== null) // check project
        {
            listOfCodeCompletionSettings.add(codeCompletionUseRagSwitch)
        }
        listOfCodeCompletionSettings.add(codeCompletionSingleLineSwitch)
        listOfCodeCompletionSettings.add(codeCompletionUseIndexSwitch)
        listOfCodeCompletionSettings.add(codeCompletionShowHintSwitch)

        // Seeded from codeCompletionEnabled, the same flag each sub-option factory uses for
        // isEnabled, so the master switch and its sub-options agree when the page opens.
        codeCompletionSwitch = codeCompletionSwitch(listOfCodeCompletionSettings)
    }

    /**
     * Each call makes a new outer panel but adds the widgets built during construction, so their
     * current values and listeners carry over.
     */
    override fun createComponent(): JComponent {
        myPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        }

        // needLogin chooses between the full page and a login prompt; the other section is added
        // in both cases.
        if (!CockpitConfiguration.getInstance().needLogin()) {
            try {
                // Runs before the sections exist, while ragTree is still null, so refreshRagTree
                // only rebuilds ragRoot; createTree later builds the visible tree again from
                // configuration. A failure here is printed and the page still builds.
                syncKnowledgeBase()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            try {
                // Any exception while building these three sections is printed and followed by
                // logout(); sections added before the failure stay on the panel.
                createChatSection().apply { alignmentX = Component.LEFT_ALIGNMENT }.also { myPanel!!.add(it) }
                createCodeCompletionSection().apply { alignmentX = Component.LEFT_ALIGNMENT }.also { myPanel!!.add(it) }
                createRagSection().apply { alignmentX = Component.LEFT_ALIGNMENT }.also { myPanel!!.add(it) }
            } catch (e: Throwable) {
                e.printStackTrace()
                logout()
            }
        } else {
            myPanel!!.add(loginSection())
        }
        // Added last in both branches, so the SSL and debug switches are reachable even before
        // login.
        createOtherSection().apply { alignmentX = Component.LEFT_ALIGNMENT }.also { myPanel!!.add(it) }
        settingsComponent = myPanel
        return myPanel!!
    }

    /**
     * Holds the three switches that apply() saves whether or not a login is needed.
     */
    private fun createOtherSection() =
            JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                border = IdeBorderFactory.createTitledBorder(getMessage("others"))
                add(Box.createVerticalStrut(10)) // Vertical spacing after the border
            }.also { panel ->
                trustAllSslSwitch.alignmentX = Component.LEFT_ALIGNMENT
                panel.add(trustAllSslSwitch)
                debugModeSwitch.alignmentX = Component.LEFT_ALIGNMENT
                panel.add(debugModeSwitch)
                debugVerboseModeSwitch.alignmentX = Component.LEFT_ALIGNMENT
                panel.add(debugVerboseModeSwitch)
            }

    /**
     * Shown instead of the chat, completion and knowledge base sections while a login is needed;
     * those widgets then never reach the panel, and apply() skips them.
     */
    private fun loginSection() =
            JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                alignmentX = Component.LEFT_ALIGNMENT
                border = IdeBorderFactory.createTitledBorder(getMessage("login_required_title"))
            }.also { panel ->
                val label = JLabel(getMessage("need_to_login")).apply {
                    alignmentX = Component.CENTER_ALIGNMENT
                    horizontalAlignment = SwingConstants.CENTER  // Ensure centered horizontally inside JLabel
                }
                panel.add(label)
                panel.add(Box.createVerticalStrut(10))
                JButton(getMessage("show_login_windows")).apply {
                    alignmentX = Component.CENTER_ALIGNMENT
                    addActionListener { showLoginWindow() }
                }.also { panel.add(it) }
            }

    /**
     * This switch and the two debug switches below only mark the page modified; apply() reads
     * their isSelected unconditionally.
     */
    private fun trustAllSslSwitch(): JCheckBox {
        return JCheckBox(getMessage("ssl.certificate.trust.all")).apply {
            isSelected = config.state.trustAllSsl
            addItemListener { isModified = true }
            alignmentX = Component.LEFT_ALIGNMENT
        }
    }

    private fun debugModeSwitch(): JCheckBox {
        return JCheckBox(getMessage("debug_mode_enable")).apply {
            isSelected = config.state.debugMode
            addItemListener { isModified = true }
            alignmentX = Component.LEFT_ALIGNMENT
        }
    }

    private fun debugVerboseModeSwitch(): JCheckBox {
        return JCheckBox(getMessage("configuration.properties.gitlab.debug.coderider.debug.verbose.description")).apply {
            isSelected = config.state.debugVerboseMode
            addItemListener { isModified = true }
            alignmentX = Component.LEFT_ALIGNMENT
        }
    }

    /**
     * Adds widgets built during construction rather than new ones, so the model box keeps the list
     * chosen by the local-model flag.
     */
    private fun createChatSection(): JPanel {
        return JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = IdeBorderFactory.createTitledBorder(getMessage("chat"))

            chatLocalModelDownload.also { it.alignmentX = Component.LEFT_ALIGNMENT }.also { add(it) }
            defaultModelComboBox.also { it.alignmentX = Component.LEFT_ALIGNMENT }.also { add(it) }
            defaultChatLanguageComboBox.also { it.alignmentX = Component.LEFT_ALIGNMENT }.also { add(it) }
            inlineButtonSwitch.also { it.alignmentX = Component.LEFT_ALIGNMENT }.also { add(it) }
            defaultCommitLanguageComboBox.also { it.alignmentX = Component.LEFT_ALIGNMENT }.also { add(it) }
        }
    }

    /**
     * Nests the sub-option switches in an indented panel below the master switch; the model row is
     * built anew on each call and reassigns codeCompletionModelComboBox.
     */
    private fun createCodeCompletionSection(): JPanel {
        return JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = IdeBorderFactory.createTitledBorder(getMessage("code_completion"))

            val codeCompletionSwitchPanel =
                    JPanel().apply {
                        layout = BoxLayout(this, BoxLayout.Y_AXIS)
                        border = JBUI.Borders.empty(5, 20, 5, 5) // Add padding inside the panel
                        // Without an open project only the RAG sub-option is left out.
                        if (codeCompletionUseRagSwitch !== null) {
                            codeCompletionUseRagSwitch
                                    .also { it.alignmentX = Component.LEFT_ALIGNMENT }
                                    .also { add(it) }
                        }
                        codeCompletionSingleLineSwitch
                                .also { it.alignmentX = Component.LEFT_ALIGNMENT }
                                .also { add(it) }
                        codeCompletionUseIndexSwitch
                                .also { it.alignmentX = Component.LEFT_ALIGNMENT }
                                .also { add(it) }
                        codeCompletionShowHintSwitch
                                .also { it.alignmentX = Component.LEFT_ALIGNMENT }
                                .also { add(it) }
                    }

            add(codeCompletionSwitch)
            add(codeCompletionSwitchPanel)

            codeCompletionLocalModelDownloadSwitch.also { it.alignmentX = Component.LEFT_ALIGNMENT }.also { add(it) }
            defaultCodeCompletionComboBox().also { it.alignmentX = Component.LEFT_ALIGNMENT }.also { add(it) }
            codeCompletionDebounceIntervalPanel().also { it.alignmentX = Component.LEFT_ALIGNMENT }.also { add(it) }
            createCodeCompletionColorBox().also { it.alignmentX = Component.LEFT_ALIGNMENT }.also { add(it) }
        }
    }

    private fun createCodeCompletionColorBox(): JComponent {
        return JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            alignmentX = Component.LEFT_ALIGNMENT

            val label = JLabel(getMessage("code.completion.color") + ":").apply {
                border = BorderFactory.createEmptyBorder(0, 0, 0, 10)
            }

            add(label)
            add(codeCompletionColor)
        }
    }

    /**
     * Called from init with the list built there. The listener runs on every tick change: SELECTED
     * enables all listed sub-options, DESELECTED disables them, and a null list only logs and
     * marks the page modified.
     */
    fun codeCompletionSwitch(codeCompletionSettings: List<JComponent>?): JCheckBox {
        return JCheckBox(getMessage("code_completion_enabled")).apply {
            isSelected = config.state.codeCompletionEnabled
            addItemListener { event ->
                isModified = true
                val isChecked = event.stateChange == java.awt.event.ItemEvent.SELECTED
                logger.info("Code completion is now: ${if (isChecked) "enabled" else "disabled"}")
                codeCompletionSettings?.forEach { it.isEnabled = isChecked }
                if (!isChecked) {
                    codeCompletionSettings?.forEach { it.isEnabled = false }
                }
            }
            alignmentX = Component.LEFT_ALIGNMENT
        }
    }

    /**
     * Shows a modal information dialog tied to the project; apply() uses it to report a RAG switch
     * that it turned back off.
     */
    private fun showNotification(project: Project, title: String, content: String) {
        Messages.showMessageDialog(project, content, title, Messages.getInformationIcon())
    }

    /**
     * The RAG sub-option is stored per project, so it needs currentProject; with none open this
     * returns null, and the option is left out of the page and saved as false.
     */
    private fun codeCompletionUseRagSwitch(): JCheckBox? {
        val project = currentProject ?: return null
        return JCheckBox(getMessage("code_completion_use_rag_enabled")).apply {
            isSelected = CockpitProjectSettings.getInstance(project).state.useCodeRagEnhanceCodeCompletion
            isEnabled = config.state.codeCompletionEnabled
            addItemListener { isModified = true }
            alignmentX = Component.LEFT_ALIGNMENT
        }
    }

    /**
     * Starts disabled when completion is off, matching what the master switch's listener would
     * set.
     */
    private fun codeCompletionUseIndexSwitch() =
            JCheckBox(getMessage("configuration.properties.gitlab.autocomplete.coderider.autocompleteCrossFileAwareness.enable.title")).apply {
                isSelected = CockpitConfiguration.getInstance().state.codeCompletionUseLocalFileEnabled
                isEnabled = config.state.codeCompletionEnabled
                addItemListener { isModified = true }
                alignmentX = Component.LEFT_ALIGNMENT
            }

    private fun codeCompletionShowHintSwitch() =
            JCheckBox(getMessage("configuration.properties.gitlab.autocomplete.coderider.showHint.enable.title")).apply {
                isSelected = CockpitConfiguration.getInstance().state.showHint
                isEnabled = config.state.codeCompletionEnabled
                addItemListener { isModified = true }
                alignmentX = Component.LEFT_ALIGNMENT
            }

    /**
     * Lays out a label, the shared spinner, a unit label and a note; the same spinner instance is
     * placed each time the section is built.
     */
    private fun codeCompletionDebounceIntervalPanel(): JPanel {
        val label = JLabel(getMessage("configuration.properties.gitlab.autocomplete.delay.description") + ":")
        val debounceIntervalPanel = JPanel()
        debounceIntervalPanel.layout = BoxLayout(debounceIntervalPanel, BoxLayout.X_AXIS)
        debounceIntervalPanel.add(label)
        debounceIntervalPanel.add(Box.createRigidArea(Dimension(5, 0)))
        debounceIntervalPanel.add(codeCompletionDebounceInterval)
        debounceIntervalPanel.add(JLabel("ms."))
        debounceIntervalPanel.add(JLabel(getMessage("configuration.properties.gitlab.autocomplete.delay.description.reboot.effect")))

        return debounceIntervalPanel
    }

    private fun codeCompletionDebounceInterval(): JBIntSpinner {
        // Because the spinner's own bounds are the whole Int range, any typed value reaches the
        // listeners, which then pull it into 200..2000.
        val debounceInterval = JBIntSpinner(CockpitConfiguration.getInstance().state.codeCompletionDebounceInterval.toInt(), Int.MIN_VALUE, Int.MAX_VALUE)
        val MIN_DELAY = 200
        val MAX_DELAY = 2000
        // Milliseconds the error balloon stays before it fades.
        val POPUP_TIMEOUT = 3000L
        debounceInterval.toolTipText = String.format(getMessage("configuration.properties.gitlab.autocomplete.delay.description.tooltip"), MIN_DELAY, MAX_DELAY)

        // Runs on every value change, including the change validateAndHandleDelay makes when it
        // clamps; that second pass lands in range and marks the page modified.
        debounceInterval.addChangeListener {
            validateAndHandleDelay(MIN_DELAY, MAX_DELAY, debounceInterval, POPUP_TIMEOUT, debounceInterval.number)
        }

        // Focus loss re-runs the same check on the spinner's current number.
        debounceInterval.addFocusListener(object : FocusAdapter() {
            override fun focusLost(e: FocusEvent?) {
                validateAndHandleDelay(MIN_DELAY, MAX_DELAY, debounceInterval, POPUP_TIMEOUT, debounceInterval.number)
            }
        })

        return debounceInterval;
    }

    private fun codeCompletionSingleLineSwitch() =
            JCheckBox(getMessage("configuration.properties.gitlab.autocomplete.coderider.singleLine.description")).apply {
                isSelected = !CockpitConfiguration.getInstance().state.shouldDoMultiline
                isEnabled = config.state.codeCompletionEnabled
                addItemListener { isModified = true }
                alignmentX = Component.LEFT_ALIGNMENT
            }

    private fun inlineButtonSwitch(): JCheckBox {
        return JCheckBox(getMessage("configuration.properties.gitlab.coderider.inline.button.enable")).apply {
            isSelected = CockpitConfiguration.getInstance().state.inlineButtonEnable
            addItemListener { isModified = true }
            alignmentX = Component.LEFT_ALIGNMENT
        }
    }

    /**
     * Toggling this switch rebuilds the completion model list at once, before apply() saves the
     * flag.
     */
    private fun codeCompletionLocalModelDownloadSwitch(): JCheckBox {
        return JCheckBox(getMessage("code_completion_local_model_download_enabled")).apply {
            isSelected = config.state.codeCompletionLocalModelDownloadEnabled
            addItemListener { event ->
                isModified = true
                val isChecked = event.stateChange == java.awt.event.ItemEvent.SELECTED
                logger.info("Code completion local model download is now: ${if (isChecked) "enabled" else "disabled"}")
                // Reads codeCompletionModelComboBox, which the completion section assigns; this
                // switch is only on screen inside that section.
                updateCodeCompletionModelOptions(isChecked) // Pass the current state of the checkbox
            }
            alignmentX = Component.LEFT_ALIGNMENT
        }
    }

    /**
     * Replaces the box's model with either every completion model or only those whose key does not
     * start with "local". The selection is looked up in the full list by
     * getDefaultCodeCompletionModelIndex, so it names a model, not a box position. For a full list
     * [localA, B, C] filtered to [B, C], index 2 selects C, which sits at box position 1. A
     * non-editable JComboBox only selects an item that is present in its current model.
     */
    private fun updateCodeCompletionModelOptions(isLocalModelEnabled: Boolean) {
        if (isLocalModelEnabled) {
            codeCompletionModelComboBox.model = DefaultComboBoxModel(Vector(codeCompletionModels))
            codeCompletionModelComboBox.selectedItem = codeCompletionModels[config.getDefaultCodeCompletionModelIndex(isLocalModelEnabled)]
        } else {
            val filteredModels = codeCompletionModels.filter { !it.key.startsWith("local") }
            codeCompletionModelComboBox.model = DefaultComboBoxModel(Vector(filteredModels))
            codeCompletionModelComboBox.selectedItem = codeCompletionModels[config.getDefaultCodeCompletionModelIndex(isLocalModelEnabled)]
        }
    }

    /**
     * Chat counterpart of the completion local-model switch: toggling it immediately narrows or
     * widens the chat model box.
     */
    private fun chatLocalModelDownloadSwitch(): JCheckBox {
        return JCheckBox(getMessage("chat_local_model_download_enabled")).apply {
            isSelected = config.state.chatLocalModelDownloadEnabled
            addItemListener { event ->
                isModified = true
                val isChecked = event.stateChange == java.awt.event.ItemEvent.SELECTED
                logger.info("Chat completion local model download is now: ${if (isChecked) "enabled" else "disabled"}")
                updateChatModelOptions(isChecked) // Pass the current state of the checkbox
            }
            alignmentX = Component.LEFT_ALIGNMENT
        }
    }

    /**
     * Uses the same "local" key filter and full-list indexing as updateCodeCompletionModelOptions,
     * applied to the chat models.
     */
    private fun updateChatModelOptions(isLocalModelEnabled: Boolean) {
        if (isLocalModelEnabled) {
            chatModelComboBox.model = DefaultComboBoxModel(Vector(chatModels))
            chatModelComboBox.selectedItem = chatModels[config.getDefaultModelIndex(isLocalModelEnabled)]
        } else {
            val filteredModels = chatModels.filter { !it.key.startsWith("local") }
            chatModelComboBox.model = DefaultComboBoxModel(Vector(filteredModels))
            chatModelComboBox.selectedItem = chatModels[config.getDefaultModelIndex(isLocalModelEnabled)]
        }
    }

    /**
     * Order matters here. The box is filled, narrowed by the saved local-model flag, and given its
     * key renderer and change listener. Only then is it set to the saved index, so that selection
     * passes through the listener and marks the page modified only when the key differs from
     * config.defaultModel.
     */
    private fun defaultModelComboBox(): JPanel {
        val defaultModelLabel = JLabel(getMessage("default_model") + ":")
        chatModelComboBox = JComboBox(Vector(chatModels))
        val isLocalModelEnabled = CockpitConfiguration.getInstance().state.chatLocalModelDownloadEnabled
        updateChatModelOptions(isLocalModelEnabled) // Initialize with correct options
        chatModelComboBox.alignmentX = Component.LEFT_ALIGNMENT
        chatModelComboBox.maximumSize = Dimension(Int.MAX_VALUE, chatModelComboBox.preferredSize.height) // Prevent stretching
        // Displays each model by its key instead of toString.
        chatModelComboBox.renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                if (value is ChatModel) {
                    text = value.key
                }
                return component
            }
        }
        chatModelComboBox.addActionListener {
            // Marks the page modified when the selection's key differs from the saved default, or
            // when nothing is selected.
            if (chatModelComboBox.selectedItem != null && (chatModelComboBox.selectedItem as ChatModel).key != config.defaultModel) {
                isModified = true
            } else if (chatModelComboBox.selectedItem == null) {
                isModified = true
            }
        }
        // Selects by position in the box's current, possibly filtered, model.
        chatModelComboBox.selectedIndex = config.getDefaultModelIndex(isLocalModelEnabled)
        val defaultModelPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            add(defaultModelLabel)
            add(Box.createRigidArea(Dimension(5, 0))) // Add some spacing between label and combo box
            add(chatModelComboBox)
        }
        return defaultModelPanel;
    }


    private fun defaultChatLanguageComboBox(): JPanel {
        val defaultLanguageLabel = JLabel(getMessage("chat.default.language") + ":").apply {
            alignmentX = Component.LEFT_ALIGNMENT
        }
        // Built from the shared chatLanguages list; the renderer shows each Pair's second value.
        chatLanguagesComboBox = JComboBox(Vector(chatLanguages)).apply {
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height) // Prevent stretching
            renderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                    val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                    if (value is Pair<*, *>) {
                        text = value.second.toString()
                    }
                    return component
                }
            }
            addActionListener {
                val selectedItem = selectedItem as? Pair<String, String>
                if (selectedItem?.second != config.state.defaultChatLanguage) {
                    isModified = true
                } else if (selectedItem == null) {
                    isModified = true
                }
            }
            // Set after the listener is attached, so this first selection is compared with the
            // saved language name and raises isModified only if the saved index and saved name
            // disagree.
            selectedIndex = CockpitConfiguration.getInstance().state.defaultChatLanguageIndex
        }
        val chatLanguagePanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            add(defaultLanguageLabel)
            add(Box.createRigidArea(Dimension(5, 0))) // Add some spacing between label and combo box
            add(chatLanguagesComboBox)
        }
        return chatLanguagePanel
    }

    /**
     * Same construction as the chat language row, for commit messages: same language list, but its
     * own saved index and name.
     */
    private fun defaultCommitLanguageComboBox(): JPanel {
        val defaultLanguageLabel = JLabel(getMessage("commit.default.language") + ":").apply {
            alignmentX = Component.LEFT_ALIGNMENT
        }
        commitLanguagesComboBox = JComboBox(Vector(chatLanguages)).apply {
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height) // Prevent stretching
            renderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                    val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                    if (value is Pair<*, *>) {
                        text = value.second.toString()
                    }
                    return component
                }
            }
            addActionListener {
                val selectedItem = selectedItem as? Pair<String, String>
                if (selectedItem?.second != config.state.defaultCommitLanguage) {
                    isModified = true
                } else if (selectedItem == null) {
                    isModified = true
                }
            }
            selectedIndex = CockpitConfiguration.getInstance().state.defaultCommitLanguageIndex
        }
        val commitLanguagePanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            add(defaultLanguageLabel)
            add(Box.createRigidArea(Dimension(5, 0))) // Add some spacing between label and combo box
            add(commitLanguagesComboBox)
        }
        return commitLanguagePanel
    }

    /**
     * Runs each time the completion section is built and reassigns the lateinit box, so apply()
     * and the local-model switch act on the most recent box.
     */
    private fun defaultCodeCompletionComboBox(): JPanel {
        val state = CockpitConfiguration.getInstance().state
        val defaultModelLabel = JLabel(getMessage("default_model") + ":")
        codeCompletionModelComboBox = JComboBox(Vector(codeCompletionModels))
        codeCompletionModelComboBox.alignmentX = Component.LEFT_ALIGNMENT
        codeCompletionModelComboBox.maximumSize = Dimension(Int.MAX_VALUE, codeCompletionModelComboBox.preferredSize.height) // Prevent stretching
        // The model is narrowed before the renderer and listener exist, so this step cannot mark
        // the page modified; the selectedIndex assignment below does go through the listener.
        updateCodeCompletionModelOptions(state.codeCompletionLocalModelDownloadEnabled) // Initialize
        codeCompletionModelComboBox.renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
                val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                if (value is ChatModel) {
                    text = value.key
                }
                return component
            }
        }
        codeCompletionModelComboBox.addActionListener {
            if (codeCompletionModelComboBox.selectedItem != null && (codeCompletionModelComboBox.selectedItem as ChatModel).key != config.defaultCodeCompletionModel) {
                isModified = true
            } else if (codeCompletionModelComboBox.selectedItem == null) {
                isModified = true
            }
        }
        // A position in the box's current model; the listener above compares the resulting key
        // with config.defaultCodeCompletionModel.
        codeCompletionModelComboBox.selectedIndex = config.getDefaultCodeCompletionModelIndex(state.codeCompletionLocalModelDownloadEnabled)
        val defaultModelPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            add(defaultModelLabel)
            add(Box.createRigidArea(Dimension(5, 0))) // Add some spacing between label and combo box
            add(codeCompletionModelComboBox)
        }
        return defaultModelPanel;
    }

    /**
     * Backs the platform's Apply button; the flag stays true until apply() resets it, even if the
     * user changes a value back.
     */
    override fun isModified(): Boolean {
        return isModified
    }

    /**
     * The SSL and debug switches exist on both kinds of page, so they are saved first and
     * unconditionally.
     */
    override fun apply() {
        config.state.trustAllSsl = trustAllSslSwitch.isSelected
        config.state.debugMode = debugModeSwitch.isSelected
        config.state.debugVerboseMode = debugVerboseModeSwitch.isSelected;

        // Everything below depends on widgets built only for a logged-in page, including
        // codeCompletionModelComboBox, so a page built before a login saves none of it.
        if (!CockpitConfiguration.getInstance().needLogin() && ::codeCompletionModelComboBox.isInitialized) {
            // Both model boxes are saved by the selected item's key, not by index.
            config.state.defaultModel = (chatModelComboBox.selectedItem as ChatModel).key
            config.state.defaultCodeCompletionModel = (codeCompletionModelComboBox.selectedItem as ChatModel).key
            // Clamps the saved index to the box's last position before selecting it; for example,
            // an index of 5 in a three-item filtered box selects position 2.
            chatModelComboBox.selectedIndex = min(chatModelComboBox.itemCount - 1, config.getDefaultModelIndex(config.state.chatLocalModelDownloadEnabled))
            // Replaces selectedRags with every ticked leaf that carries a rag; when no tree was
            // built, selectedRags is left unchanged.
            ragRoot?.let { getSelectedLeafNodes(it) }?.apply { CockpitConfiguration.getInstance().selectedRags = this }
            // Skipped when no tool window factory is set.
            cockpitToolWindowFactory?.syncSettingsToBrowser()

            config.state.defaultChatLanguageIndex = chatLanguagesComboBox.selectedIndex
            config.state.defaultChatLanguage = (chatLanguagesComboBox.selectedItem as Pair<String, String>).second.toString()
            config.state.defaultCommitLanguageIndex = commitLanguagesComboBox.selectedIndex
            config.state.defaultCommitLanguage = (commitLanguagesComboBox.selectedItem as Pair<String, String>).second.toString()
            config.state.codeCompletionUseLocalFileEnabled = codeCompletionUseIndexSwitch.isSelected
            config.state.showHint = codeCompletionShowHintSwitch.isSelected
            config.state.shouldDoMultiline = !codeCompletionSingleLineSwitch.isSelected
            config.state.chatLocalModelDownloadEnabled = chatLocalModelDownload.isSelected // Update the state
            config.state.codeCompletionLocalModelDownloadEnabled = codeCompletionLocalModelDownloadSwitch.isSelected // Update the state
            config.state.codeCompletionDebounceInterval = codeCompletionDebounceInterval.number.toLong()
            config.state.codeCompletionColor = codeCompletionColor.selectedColor?.rgb ?: JBColor.GRAY.rgb
            config.state.codeCompletionEnabled = codeCompletionSwitch.isSelected
            config.state.inlineButtonEnable = inlineButtonSwitch.isSelected
            // Cleared only inside this branch, so on a login page the flag stays as the switches
            // left it.
            isModified = false
            config.state.userUpdated = true
            // Per-project part: the RAG switch value is saved first, then checked against the
            // project's knowledge base. It is turned back off with a dialog when no rag matches or
            // when the rag's type is not codebase.
            currentProject?.let { project ->
                CockpitProjectSettings.getInstance(project).state.useCodeRagEnhanceCodeCompletion = codeCompletionUseRagSwitch?.isSelected ?: false
                // Looks up the project's kb id through getRag; with no id, rag stays null and the
                // first check below applies.
                val kbId = getKbId(project)
                val rag = kbId?.let {
                    CockpitConfiguration.getInstance().getRagByKbId(it)
                }
                val isChecked = CockpitProjectSettings.getInstance(project).state.useCodeRagEnhanceCodeCompletion
                if(isChecked && rag == null){
                    CockpitProjectSettings.getInstance(project).state.useCodeRagEnhanceCodeCompletion = false
                    showNotification(project, getMessage("knowledge_base"), getMessage("project.not.kb.warning"))
                } else if(isChecked){
                    // rag is non-null here because the null case took the branch above.
                    if(rag!!.kbType != KBType.codebase) {
                        CockpitProjectSettings.getInstance(project).state.useCodeRagEnhanceCodeCompletion = false
                        showNotification(project, getMessage("knowledge_base"), getMessage("project.not.code.kb.warning"))
                    }
                }

            }
        }
    }

    /**
     * Collects ticked leaves only and ignores ticks on inner nodes. A tree holding nothing but the
     * root makes the root a leaf, but that node carries no rag, so the final filter drops it and
     * the result is empty.
     */
    private fun getSelectedLeafNodes(node: DefaultMutableTreeNode): MutableList<Rag> {
        val selectedLeafNodes: MutableList<CheckBoxNode> = mutableListOf()

        fun traverse(node: DefaultMutableTreeNode) {

            val enumeration = node.depthFirstEnumeration()


            while (enumeration.hasMoreElements()) {
                val currentNode = enumeration.nextElement() as DefaultMutableTreeNode

                if (currentNode.isLeaf) {

                    // Relies on every node built by createRagRootNode holding a CheckBoxNode.
                    val checkBoxNode = currentNode.userObject as CheckBoxNode

                    if (checkBoxNode.selected) {

                        selectedLeafNodes.add(currentNode.userObject as CheckBoxNode)
                    }

                }
            }
        }
        traverse(node);
        // Leaves without a rag are dropped; a node gets a rag only from the entry whose full path
        // ends at it.
        return selectedLeafNodes.filter { it.rag != null }.map { it.rag!! }.toMutableList();
    }

    /**
     * Returns a fixed English title rather than a getMessage lookup.
     */
    override fun getDisplayName(): String {
        return "Cockpit Plugin Settings"
    }

    /**
     * The buttons appear only when no login is needed; the tree is created in either case.
     */
    private fun createRagSection(): JPanel {
        return JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = IdeBorderFactory.createTitledBorder(getMessage("knowledge_base"))
            alignmentX = Component.LEFT_ALIGNMENT

            val buttonPanel = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.X_AXIS)
                alignmentX = Component.LEFT_ALIGNMENT
                JButton(getMessage("create_knowledge_base")).apply {
                    alignmentX = Component.LEFT_ALIGNMENT
                    addActionListener { createKnowledgeBase() }
                }.also {
                    add(it)
                }
                JButton(getMessage("sync_knowledge_base")).apply {
                    alignmentX = Component.LEFT_ALIGNMENT
                    addActionListener {
                        try {
                            // Only CustomException is caught and shown in a dialog here; any other
                            // exception propagates out of the listener.
                            syncKnowledgeBase()
                        } catch (e: CustomException) {
                            JOptionPane.showMessageDialog(null, e.message)
                        }
                    }
                }.also { add(it) }
            }
            if (!CockpitConfiguration.getInstance().needLogin()) {
                add(buttonPanel)
            }
            add(Box.createVerticalStrut(10))
            // Builds the tree from the stored rag list and assigns ragTree, so later
            // refreshRagTree calls can replace its model.
            ragTree = createTree(this@CockpitPluginConfigurable)

            JBScrollPane(ragTree)
                    .apply {
                        alignmentX = Component.LEFT_ALIGNMENT
                        // Caps the scroll pane at the tree's height when built, so BoxLayout does
                        // not stretch it vertically.
                        maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height)
                    }
                    .also { add(it) }
        }
    }

    /**
     * Walks the user through a chain of dialogs: type, repository URL, ref, then an optional name.
     * Cancelling any of the first three returns without a request.
     */
    private fun createKnowledgeBase() {
        val kbTypes = arrayOf(KBType.filebase, KBType.codebase)
        // The chosen option comes back as Object and is cast to KBType; a cancel returns null and
        // ends the method.
        val kbType = (JOptionPane.showInputDialog(null, getMessage("please_choose_kb_type"), getMessage("choose_kb_type"), JOptionPane.QUESTION_MESSAGE, null, kbTypes, kbTypes[0]) ?: return) as KBType

        // The prompt text depends on the chosen type; codebase gets its own warning line.
        var inputMessage = getMessage("please_input_doc_gitlab_url_warning") + "\n" + getMessage("please_input_gitlab_url")
        if (kbType == KBType.codebase) {
            inputMessage = getMessage("please_input_code_gitlab_url_warning") + "\n" + getMessage("please_input_gitlab_url")
        }
        val gitlabUrl = JOptionPane.showInputDialog(null,
                inputMessage
                , getMessage("please-input-knowledge-base-url")
        ) ?: return

        val ref = JOptionPane.showInputDialog(null, getMessage("please_input_code_gitlab_ref"), null) ?: return
        // A blank ref is sent as null.
        val finalRef = if (ref.isBlank()) {
            null
        } else {
            ref
        }

        // An empty URL ends here with no request and no refresh.
        if (gitlabUrl.isNotEmpty()) {
            // A cancelled or blank name is sent as null.
            val name = JOptionPane.showInputDialog(null, getMessage("please_input_name_optional"))
            try {
                coderiderClient.createKnowledgeBase(gitlabUrl, if (name.isNullOrBlank()) null else name, kbType, finalRef)
            } catch (e: CustomException) {
                JOptionPane.showMessageDialog(null, e.message, getMessage("error"), JOptionPane.WARNING_MESSAGE)
            } catch (e: Throwable) {
                // Other failures get a generic prefix followed by the error text passed through
                // getDirectTranslation.
                JOptionPane.showMessageDialog(null, getMessage("create_knowledge_base_failed") + ":" + e.message?.getDirectTranslation(), getMessage("error"), JOptionPane.WARNING_MESSAGE)
            }
            // Runs after both success and a shown error, so the tree is resynced whether or not
            // creation succeeded.
            coderiderClient.syncRagConfig()
            refreshRagTree()
        }
    }

    /**
     * Errors from syncRagConfig propagate to the caller, and the tree is refreshed only when it
     * returns.
     */
    private fun syncKnowledgeBase() {
        coderiderClient.syncRagConfig()
        refreshRagTree()
    }

    /**
     * Keeps ticks across a rebuild: it records the text of every ticked node, rebuilds from
     * configuration, and ticks every new node whose text matches. Matching uses the segment text,
     * not the full path, so with paths a/docs and b/docs, ticking either docs node ticks both
     * after a refresh. The restored ticks replace those createNode derived from selectedRags.
     */
    fun refreshRagTree() {
        val selectedNodes = mutableSetOf<String>()
        ragRoot?.let { collectSelectedNodes(it, selectedNodes) }
        val treeModel = createRagRootNode()
        ragTree?.model = treeModel
        restoreSelectedNodes(treeModel.root as DefaultMutableTreeNode, selectedNodes)
        ragTree?.let { expandAllNodes(it, treeModel.root as DefaultMutableTreeNode) }
        ragTree?.repaint()
    }

    /**
     * Sets every CheckBoxNode's tick from membership in selectedNodes, overwriting its previous
     * value; children are visited even below a node without a CheckBoxNode.
     */
    private fun restoreSelectedNodes(node: DefaultMutableTreeNode, selectedNodes: Set<String>) {
        if (node.userObject is CheckBoxNode && selectedNodes.contains((node.userObject as CheckBoxNode).text)) {
            (node.userObject as CheckBoxNode).selected = true
        } else if (node.userObject is CheckBoxNode) {
            (node.userObject as CheckBoxNode).selected = false
        }
        for (i in 0 until node.childCount) {
            restoreSelectedNodes(node.getChildAt(i) as DefaultMutableTreeNode, selectedNodes)
        }
    }

    private fun collectSelectedNodes(node: DefaultMutableTreeNode, selectedNodes: MutableSet<String>) {
        if (node.userObject is CheckBoxNode && (node.userObject as CheckBoxNode).selected) {
            selectedNodes.add((node.userObject as CheckBoxNode).text)
        }
        for (i in 0 until node.childCount) {
            collectSelectedNodes(node.getChildAt(i) as DefaultMutableTreeNode, selectedNodes)
        }
    }

    /**
     * With no stored rag list at all, a plain JTree without the checkbox renderer and editor is
     * returned.
     */
    private fun createTree(cockpitPluginConfigurable: CockpitPluginConfigurable): JTree {
        if (CockpitConfiguration.getInstance().rags == null) {
            return JTree()
        }

        val treeModel = createRagRootNode()
        // Marked editable so CheckBoxNodeEditor can change ticks; the editor also receives this
        // configurable.
        val tree = Tree(treeModel).apply {
            expandAllNodes(this, treeModel.root as DefaultMutableTreeNode)
            cellRenderer = CheckBoxNodeRenderer()
            cellEditor = CheckBoxNodeEditor(this, cockpitPluginConfigurable)
            isEditable = true
        }
        return tree
    }

    /**
     * Builds the tree from each rag's slash-separated path. Entries are sorted by path, and
     * path2Node maps every prefix to one shared node, so sibling rags share their parents: g/p1
     * and g/p2 give root, then g, then p1 and p2 under g. Each node is made once, by the first
     * entry that reaches its prefix, which fixes its tick and its rag.
     */
    private fun createRagRootNode(): DefaultTreeModel {
        // A null list returns an empty model without touching ragRoot.
        val treeList = CockpitConfiguration.getInstance().rags ?: return DefaultTreeModel(DefaultMutableTreeNode())
        val sortedTreeList = treeList.sortedBy { it.path }

        val path2Node = mutableMapOf<String, DefaultMutableTreeNode>()

        // The root starts ticked and carries no rag.
        ragRoot = DefaultMutableTreeNode(CheckBoxNode(getMessage("knowledge_base"), selected = true))

        sortedTreeList.forEach { entry ->
            val parts = entry.path.split("/")

            var parent: DefaultMutableTreeNode? = ragRoot

            for (i in parts.indices) {
                val parentNode = parent
                val currentParts = parts.take(i + 1)
                val currentPath = currentParts.joinToString(separator = "/")
                val isLeaf = i == parts.size - 1
                val currentNode = path2Node.getOrPut(currentPath) {
                    // A node is ticked when the entry that creates it is in selectedRags, and it
                    // gets that entry as its rag only when it ends the entry's path.
                    createNode(parts[i], CockpitConfiguration.getInstance().selectedRags?.contains(entry) ?: false, if (isLeaf) entry else null)
                }

                // Adds the node under the current parent only when it is not already that parent's
                // child, so shared prefix nodes are attached once.
                if (parentNode != currentNode.parent) {
                    parent?.add(currentNode)
                }

                parent = currentNode
            }
        }

        return DefaultTreeModel(ragRoot)
    }

    private fun createNode(name: String, selected: Boolean, rag: Rag?): DefaultMutableTreeNode {
        return DefaultMutableTreeNode(CheckBoxNode(name, selected, rag))
    }

    /**
     * Expands this node, then recurses into each child, so every level is open.
     */
    private fun expandAllNodes(tree: JTree, node: DefaultMutableTreeNode) {
        val treePath = TreePath(node.path)
        tree.expandPath(treePath)
        for (i in 0 until node.childCount) {
            expandAllNodes(tree, node.getChildAt(i) as DefaultMutableTreeNode)
        }
    }

    /**
     * The delay window fills the message's two format slots; POPUP_TIMEOUT is the fade-out time in
     * milliseconds.
     */
    private fun createErrorBalloon(MIN_DELAY: Int, MAX_DELAY: Int, POPUP_TIMEOUT: Long): Balloon = JBPopupFactory.getInstance()
            .createHtmlTextBalloonBuilder(String.format(getMessage("configuration.properties.gitlab.autocomplete.delay.description.error"), MIN_DELAY, MAX_DELAY), MessageType.ERROR, null)
            .setFadeoutTime(POPUP_TIMEOUT)
            .createBalloon()

    /**
     * A value within MIN_DELAY..MAX_DELAY marks the page modified. Any other value shows the
     * balloon above the spinner's top centre and snaps to the nearer bound, so 50 becomes 200 and
     * 5000 becomes 2000. Setting the value fires the change listener again with an in-range value,
     * so a clamped entry still marks the page modified.
     */
    private fun validateAndHandleDelay(MIN_DELAY: Int, MAX_DELAY: Int, debounceInterval: JBIntSpinner, POPUP_TIMEOUT: Long, v: Int): Boolean = when (v) {
        in MIN_DELAY..MAX_DELAY -> {
            isModified = true;
            true
        }

        else -> {
            createErrorBalloon(MIN_DELAY, MAX_DELAY, POPUP_TIMEOUT).show(RelativePoint(debounceInterval, Point(debounceInterval.width / 2, 0)), Balloon.Position.above)

            debounceInterval.value = when {
                v < MIN_DELAY -> MIN_DELAY
                else -> MAX_DELAY
            }
            false
        }
    }
}

/**
 * Returns the first remote URL, across all repositories and their remotes in order, that contains
 * the configured GitLab host without its scheme. Returns null when none match, or when any
 * exception is thrown, which is logged.
 */
fun getRemoteRepositoryUrl(project: Project): String? {
    try {
        val repositoryManager = GitRepositoryManager.getInstance(project)
        repositoryManager.repositories.forEach { repository ->
            repository.remotes.forEach { remote ->
                val urls = remote.urls
                if (urls.isNotEmpty()) {
                    val state = CockpitConfiguration.getInstance().state
                    // substringAfter returns the whole string when "://" is absent, so a bare host
                    // is used as is.
                    val host = state.gitlabHost.substringAfter("://")
                    val matchingUrl = urls.find {
                        // A plain substring test, so the host may appear anywhere in the URL.
                        it.contains(host)
                    }
                    if (matchingUrl != null) {
                        return matchingUrl
                    }
                }
            }
        }
    } catch (e: Throwable) {
        logger.error(e)
    }
    return null
}

/**
 * Returns the projectId of the rag that getRag finds for the project, or null when there is none.
 */
fun getKbId(project: Project): String? {
    val rag = getRag(project)
    return rag?.projectId
}
