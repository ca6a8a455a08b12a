/*
 * Hosts the plugin's login page in an embedded Chromium browser and answers the JSON commands that
 * the page posts back. When JCEF is supported, construction builds the browser. The browser's JS
 * query handler reads each message's "command" field, acts on it and replies through sendToWebview
 * instead of a return value. Login commands replace the shared coderiderClient and write hosts and
 * the token into CockpitConfiguration state. After a successful token login, the tool window is
 * told for every project in projects. A load handler re-injects the bridge script and theme on
 * every page load, and getContentPane shows MissingJcefPanel when no browser exists.
 */
package com.gitlab.norvanor.auth

import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.client.CoderiderClient
import com.gitlab.norvanor.client.coderiderClient
import com.gitlab.norvanor.common.BackendServer
import com.gitlab.norvanor.common.CommandRequest
import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.common.DiscoverServers
import com.gitlab.norvanor.common.GetPublicConfig
import com.gitlab.norvanor.common.GetResponse
import com.gitlab.norvanor.common.GlobalStatus
import com.gitlab.norvanor.common.LastCoderiderServerHost
import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.common.LoginServerDiscovery
import com.gitlab.norvanor.common.LoginViaPAT
import com.gitlab.norvanor.common.MessageTip
import com.gitlab.norvanor.common.PublicConfig
import com.gitlab.norvanor.common.Route
import com.gitlab.norvanor.common.SavedPat
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.constants.pluginWebViewUrl
import com.gitlab.norvanor.factories.CustomLifeSpanHandler
import com.gitlab.norvanor.factories.CustomRequestHandler
import com.gitlab.norvanor.factories.CustomSchemeHandlerFactory
import com.gitlab.norvanor.services.StorageService
import com.gitlab.norvanor.services.TrackService
import com.gitlab.norvanor.services.executeInitJavaScript
import com.gitlab.norvanor.toolWindow.cockpitToolWindowFactory
import com.gitlab.norvanor.toolWindow.projects
import com.gitlab.norvanor.utils.sendToWebview
import com.gitlab.norvanor.utils.updateTheme
import com.gitlab.norvanor.utils.webLaunchInScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.util.containers.stream
import java.util.Locale
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.cef.CefApp
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.network.CefRequest

val logger = Logger.getInstance("LoginPluginWindow")

class LoginPluginWindow(project: Project) {

  private val coroutineScope = CoroutineScope(Dispatchers.Default)
  private fun launchInScope(
    block: suspend CoroutineScope.() -> Unit
  ) = coroutineScope.launch { block() }

  // Stays null when JCEF is unsupported or browser creation throws, so every use must allow null.
  // The message handler reads this field rather than the local browser, so it sees null until
  // createBrowser has returned and init has assigned the result.
  var webView: JBCefBrowser? = null

  // Navigates back to the start page; does nothing without a browser.
  fun reload() {
    webView?.cefBrowser?.loadURL(pluginWebViewUrl)
  }

  init {
    // Bound to the project, so the theme subscription ends when the project is disposed.
    val connection      = ApplicationManager.getApplication().messageBus.connect(project)

    connection.subscribe(LafManagerListener.TOPIC, LafManagerListener {
      onThemeChanged()
    })
    // A creation failure is only logged; webView stays null and getContentPane falls back to the
    // missing-JCEF panel.
    try {
      webView = if (JBCefApp.isSupported())  {
          createBrowser(project)
      } else {
        null
      }
    } catch (e: Exception) {
      logger.error(e)
    }


  }

  // Called both by the look-and-feel listener and at the start of every page load.
  fun onThemeChanged() {
    webView?.let {
      updateTheme(it)
    }
  }

  private fun createBrowser(
    project: Project
  ): JBCefBrowser {

    // Read once here; the handlers write through this reference or fetch getInstance().state
    // again, which refer to the same settings.
    val state = CockpitConfiguration.getInstance().state

    var browser = JBCefBrowser.createBuilder()
      .setOffScreenRendering(false)
      .build()

    browser.jbCefClient.addLifeSpanHandler(CustomLifeSpanHandler(), browser.cefBrowser)
    browser.jbCefClient.addRequestHandler(CustomRequestHandler(), browser.cefBrowser)

    // Registered before the first load, so requests to scheme http and domain coderider are served
    // by CustomSchemeHandlerFactory.
    registerAppSchemeHandler()

    // Cockpit loading URL

    browser.loadURL(pluginWebViewUrl)
    // Ties the browser's disposal to the project's lifetime.
    Disposer.register(project, browser)

    // Register web messaging service
    val jsQuery = JBCefJSQuery.create(browser)

    ChatHandler.init(project)

    // Runs for every message from the page. Parsing and reading "command" happen outside the try,
    // so the message must be a JSON object with a string command. The requestId is optional and
    // defaults to "". Every branch ends with null, so results reach the page only through
    // sendToWebview.
    jsQuery.addHandler { msg: String ->
      val msgJsonObject = JsonParser.parseString(msg).asJsonObject
      val command = msgJsonObject.get("command").asString
      val requestId = msgJsonObject.get("requestId")?.asString ?: ""
      var os = System.getProperty("os.name").lowercase(Locale.ROOT)

      logger.debug("command: $command, requestId: $requestId")
      try {
        when (command) {
          "routed" -> null

          /**
           * Storage service
           * */
          "getItem", "removeItem", "setItem" -> {
            // Storage commands receive the raw message and do their own parsing.
            StorageService.handleWebviewMessage(msg, webView!!, project)
            null
          }

          "clearLastPAT" -> {
            // Only the stored token is cleared; the savePAT flag keeps its value.
            state.gitlabPAT = null
            return@addHandler null
          }

          "getConfigCodeRiderHost" -> {
            var codeRiderHost = state.coderiderServerHost.removeSuffix("/")
            val coderiderServerConfig = GetResponse("getConfigCodeRiderHostResponse", LastCoderiderServerHost(codeRiderHost), requestId)
            sendToWebview(coderiderServerConfig, webView!!)
            null
          }
          /**
           * Login Service
           */
          "getLastPAT" ->{
            // Reply name is the command plus "Response", e.g. "getLastPATResponse"; the token sent
            // may be null.
            var response = GetResponse("${command}Response",SavedPat(state.gitlabPAT), requestId)
            webView?.let { sendToWebview(response, it) }
            null
          }

          "mounted" -> {
            // Global status
            updateTheme(webView!!)

            // On macOS the lowercased os.name, e.g. "mac os x", is reported as "darwin"; other
            // names pass through lowercased, e.g. "windows 11".
            if (os.contains("mac")) {
              os = "darwin"
            }

            val statusMessage = GlobalStatus(status =  mutableMapOf(
              "os" to os
            ))

            sendToWebview(statusMessage, webView!!)
            // Sent after the status, so the page always lands on /login once it reports mounted.
            val message = Route(type = "route", path = "/login")
            sendToWebview(message, webView!!)

            null
          }

          "loginViaPAT" -> {
            // handleLoginViaPAT reports failure to the page instead of throwing, so the savePAT
            // flag and token below are also written after a refused token.
            val login = Gson().fromJson(msg, LoginViaPAT::class.java)
            if (login != null) {
              handleLoginViaPAT(login.coderiderHost.removeSuffix("/"), login.token)
              CockpitConfiguration.getInstance().state.savePAT = login.savePAT
              if (login.savePAT) {
                CockpitConfiguration.getInstance().state.gitlabPAT = login.token
              }
            }
            null
          }

          "loginDiscoverServers" -> {
            // The URL is used exactly as the page sent it, without removing a trailing slash.
            Gson().fromJson(msg, DiscoverServers::class.java).let {
              if (it != null) {
                handleDiscoverServers(it.url)
              }
            }
            null
          }

          "getPublicConfig" -> {
            // Runs asynchronously, so the handler returns at once and the response follows later.
            // The host is stored as sent, but the client gets it without a trailing slash. A null
            // GitLab URL yields a null config in the reply.
            webLaunchInScope {
              val requestType = object : TypeToken<CommandRequest<GetPublicConfig>>() {}.type
              val request: CommandRequest<GetPublicConfig> = Gson().fromJson(msg, requestType)

              CockpitConfiguration.getInstance().state.coderiderServerHost = request.payload.instanceUrl

              coderiderClient = CoderiderClient(request.payload.instanceUrl.removeSuffix("/"))


              try {
                val queryGitlabUrl = coderiderClient.queryGitlabUrl()
                val publicConfig = queryGitlabUrl?.let { PublicConfig(it, "") }
                val response = GetResponse("${command}Response", publicConfig, request.requestId)
                webView?.let { sendToWebview(response, it) }
              } catch (e: Throwable) {
                e.printStackTrace()
                val tip = MessageTip(level = "error", message = "请检查您的访问网址是否有效: ${e.message}")
                webView?.let { sendToWebview(tip, it) }
              }
            }
            null
          }


          else -> null
        }
      } catch (e: Throwable) {
        // Catches failures from any synchronous branch and shows the exception message, or its
        // string form when the message is null.
        e.printStackTrace()
        webView?.let { sendToWebview(MessageTip(level = "error", message = e.message ?: "$e"), it) }
      }


      return@addHandler null
    }


    // A new page load resets the page's script context, so the bridge script and theme are
    // re-applied on every load start, including reload().
    browser.jbCefClient.addLoadHandler(object : CefLoadHandlerAdapter() {
      override fun onLoadStart(browser: CefBrowser, frame: CefFrame, transitionType: CefRequest.TransitionType) {
        executeInitJavaScript(browser, jsQuery)
        onThemeChanged()
        super.onLoadStart(browser, frame, transitionType)
      }
    }, browser.cefBrowser)

    return browser
  }

  fun getContentPane(): JComponent {
    // Without a browser the user sees a fallback panel instead of an empty area.
    return webView?.component ?: MissingJcefPanel()
  }

  private fun registerAppSchemeHandler() {
    CefApp.getInstance().registerSchemeHandlerFactory(
      /* scheme = */ "http",
      /* domain = */ "coderider",
      /* factory = */ CustomSchemeHandlerFactory()
    )
  }

  private fun handleDiscoverServers(
    url: String
  ) {
    // Any exception from the query reaches the message handler's catch and is shown as an error
    // tip.
    coderiderClient = CoderiderClient(url)
    val queryGitlabUrl = coderiderClient.queryGitlabUrl()
    // Remember the discovered GitLab host
    if (queryGitlabUrl != null) CockpitConfiguration.getInstance().state.gitlabHost =
      queryGitlabUrl

    val msg = LoginServerDiscovery(server = BackendServer(gitlabUrl = queryGitlabUrl))
    webView?.let { sendToWebview(msg, it) }


  }


  private fun handleLoginViaPAT(
    url: String, PAT: String
  ) {
    // This one fixed host is swapped for the configured assistant host; the success log still
    // shows the original url.
    var tempUrl = url
    if (tempUrl == "https://gitforge.example") {
      tempUrl = CockpitConfiguration.getInstance().state.gitforgeAssistantHost
    }
    coderiderClient = CoderiderClient(tempUrl)
    // A refused token does not replace the one saved before.
    val lastPAT = CockpitConfiguration.getInstance().state.gitlabPAT
    try {
      // Written before refreshMetaData is called. Both catch branches restore lastPAT, so the new
      // token remains only when the call returns normally.
      CockpitConfiguration.getInstance().state.gitlabPAT = PAT
      coderiderClient.refreshMetaData()
    } catch (e: CustomException) {
      CockpitConfiguration.getInstance().state.gitlabPAT = lastPAT
      e.printStackTrace()
      val msg = MessageTip(level = "error", message = "请检查您的访问令牌是否有效: ${e.message}")
      webView?.let { sendToWebview(msg, it) }
      return
    } catch (e: Throwable) {
      CockpitConfiguration.getInstance().state.gitlabPAT = lastPAT
      e.printStackTrace()
      val msg = MessageTip(level = "error", message = "请检查您的访问令牌是否有效: ${e.message}")
      webView?.let { sendToWebview(msg, it) }
      return
    }
    // Reached only after refreshMetaData succeeds.
    logUserIn()
    logger.info("command: handleLoginViaPAT, User Login Success!,url:$url")
  }


  private fun logUserIn() {
    // When cockpitToolWindowFactory is null no project is notified, but tracking is still
    // activated.
    projects.stream().forEach { project ->
      cockpitToolWindowFactory?.loginSuccess(project)
    }
    TrackService.activate()
  }
}
