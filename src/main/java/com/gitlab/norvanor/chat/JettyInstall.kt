/*
 * Downloads, starts and watches a local "jetty" CLI server, then pulls local models into it, using
 * settings from the CockpitConfiguration state. initialJettyCli is the entry point: it asks the
 * GitLab releases API for the latest release asset matching the platform and architecture, and
 * uses the last segment of that asset's URL as a version key. It compares that key with the stored
 * cliLatestSHA and either downloads the binary in a background task or reuses the installed one.
 * Then it starts the server, polling /api/up until it answers, starts one watcher thread and runs
 * installModels, which chains the code-model and chat-model pulls through /api/pull.
 * isJettyInstalledFinished repeats these checks without downloading or starting anything.
 */
package com.gitlab.norvanor.chat

import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.common.Model
import com.gitlab.norvanor.common.ModelInstallResp
import com.gitlab.norvanor.common.ModelsListResp
import com.gitlab.norvanor.common.ReleaseLink
import com.gitlab.norvanor.common.StatusResp
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.utils.generateOkHttpClientBuilder
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ConnectException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val logger = Logger.getInstance("Jetty")
/**
 * Reads the process's standard output until it is closed, so this blocks until the command ends;
 * standard error is not read, and the output is only logged at debug level.
 */
fun runShellCommand(vararg command: String) {
    val process = Runtime.getRuntime().exec(command)
    val input = process.inputStream.bufferedReader().use { it.readText() }
    logger.debug(input)
}

fun getAccessToken(): String {
    val state = CockpitConfiguration.getInstance().state
    // The !! throws NullPointerException when no token is configured, so every function below that
    // calls this needs the token set first.
    return state.gitlabPAT!!
}

/**
 * Returns true only when the stored version key equals the latest release's key, /api/up reports
 * ok, and each enabled model with a configured name is present; it returns false when no release
 * asset matches this platform, while HTTP failures from getDownloadUrl or getModels propagate as
 * exceptions.
 */
fun isJettyInstalledFinished(): Boolean {
    val state = CockpitConfiguration.getInstance().state
    val accessToken = getAccessToken()
    val downloadUrl = getDownloadUrl(accessToken)?.url ?: return false
    val sha = getJettyNewestSha(downloadUrl)
    if (sha != state.cliLatestSHA) {
        return false
    }
    if (!isJettyOk()) {
        return false
    }
    // 服务启动成功 判断所有模型是否存在
    val chatModel = state.localChatModel?.substringAfter("/")
    if (state.chatLocalModelDownloadEnabled) {
        if (chatModel != null) {
            if (!isModelExists(chatModel)) {
                return false
            }
        }
    }
    val codeModel = state.localCodeModel?.substringAfter("/")
    if (state.codeCompletionLocalModelDownloadEnabled) {
        if (codeModel != null) {
            if (!isModelExists(codeModel)) {
                return false
            }
        }
    }

    return true
}

fun assetsProjectPath(): String {
    val state = CockpitConfiguration.getInstance().state
    // The !! throws when the project path is unset; the same value becomes the --namespace
    // argument of the server process.
    return state.gitlabProjectPath!!
}

/**
 * The result is joined with currentArch into the asset-name prefix, e.g. "linux-amd64" or
 * "darwin-arm64".
 */
fun currentPlatform(): String {
    val osName = System.getProperty("os.name").lowercase(Locale.getDefault())
    return when {
        "mac" in osName -> "darwin"
        "win" in osName -> "windows"
        "linux" in osName -> "linux"
        else -> "unknown-platform"
    }
}

fun currentArch(): String {
    val osArch = System.getProperty("os.arch")
    // A JVM on Apple silicon reports "aarch64", which maps to "arm64"; any other value, such as
    // "x86", gives "unknown-arch".
    return when (osArch) {
        "amd64", "x86_64" -> "amd64"
        "aarch64" -> "arm64"
        else -> "unknown-arch"
    }
}

// 信任所有证书与主机名的客户端，仅在设置 trustAllSsl 时；否则证书与主机名照常校验
fun getUnsafeOkHttpClient(): OkHttpClient {
    // With the flag off, the shared builder's default certificate and hostname checks apply.
    if (!CockpitConfiguration.getInstance().state.trustAllSsl) return generateOkHttpClientBuilder().build()
    try {
        // Both check methods are empty, so no certificate chain is ever rejected.
        val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            }

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return arrayOf()
            }
        })
        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, trustAllCerts, SecureRandom())
        val hostnameVerifier = HostnameVerifier { _, _ -> true }
        val builder = generateOkHttpClientBuilder()
        val sslSocketFactory: SSLSocketFactory = sslContext.socketFactory
        // OkHttp takes the trust manager together with the socket factory, so the same instance
        // used to init the context is passed here.
        return builder.sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
            .hostnameVerifier(hostnameVerifier).build()
    } catch (e: Exception) {
        // Wraps failures from SSLContext setup, such as NoSuchAlgorithmException, as an unchecked
        // exception.
        throw RuntimeException(e)
    }
}


/**
 * The watcher thread; once it is set, watchJettyHealth does not start another.
 */
private var thread: Thread? = null
private var running = true
/**
 * Blocks the calling thread until /api/up reports ok, with no limit on attempts: each pass
 * launches a new process and polls once a second up to 60 times. An exception from launching skips
 * that wait, so the next pass starts at once.
 */
private fun setupAndStartJetty(
    outputFileName: String,
    outFile: String,
    errFile: String
) {
    if (currentPlatform() != "windows") {
        runShellCommand("chmod", "+x", outputFileName)
    }
    while (!isJettyOk()) {
        try {
            startJettyDaemonProcess(outputFileName, outFile, errFile)
            // wait up to a minute for this instance to come up before the loop starts another
            repeat(60) { if (isJettyOk()) return; Thread.sleep(1000) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * The thread only logs the /api/up result every 60 seconds; it does not restart the server. A
 * second call does nothing because thread is already set.
 */
fun watchJettyHealth(){
    if (thread == null){
        thread = Thread {
            while (running) {
                val isJettyOk = isJettyOk()
                logger.debug("watch jetty up: $isJettyOk")
                try {
                    Thread.sleep(60000)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag before leaving the loop, so the thread's
                    // interrupted state stays visible.
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }
        thread?.start()
    }
}

/**
 * Returns quietly when no asset matches this platform. In the download branch, invokeLater hands
 * off to a background task and the callback runs on that task's thread, so setupAndStartJetty
 * blocks there and not on the UI thread. In the other two branches it blocks the caller. For
 * example, a stored key "abc" and a latest URL ending in "def" take the download branch.
 */
fun initialJettyCli(project: Project) {
    val accessToken = getAccessToken()
    val downloadUrl = getDownloadUrl(accessToken)?.url ?: return
    val sha = getJettyNewestSha(downloadUrl)
    val outputFileName = getJettyPath()
    val outFile = getLogPath() + "out.log"
    val errFile = getLogPath() + "err.log"
    // 创建outFile errFile
    createFileIfNotExists(outFile)
    createFileIfNotExists(errFile)
    val cliOutdated = sha != CockpitConfiguration.getInstance().state.cliLatestSHA
    val cliNotInstalled = !isFileExists(outputFileName)
    // Checked before branching, but only used when the binary is present and current.
    val jettyOk = isJettyOk()
    // 不存在磁盘目录下或者不是最新版本，则下载 jetty cli
    if (cliOutdated || cliNotInstalled) {
        invokeLater {
            downloadFileWithProgress(
                project, downloadUrl, File(outputFileName), accessToken, getMessage("download.jetty.client")
            ) {
                // 下载完整后才记下版本，中断的下载下次重新下载
                CockpitConfiguration.getInstance().state.cliLatestSHA = sha
                // 开启jetty
                setupAndStartJetty(outputFileName, outFile, errFile)
                watchJettyHealth()
                installModels(project, accessToken)
            }
        }
    } else if (!jettyOk) {
        // 存在磁盘且最新，则启动jetty
        setupAndStartJetty(outputFileName, outFile, errFile)
        watchJettyHealth()
        installModels(project, accessToken)
    } else {
        watchJettyHealth()
        installModels(project, accessToken)
    }
}

/**
 * Takes the last non-empty path segment, so ".../downloads/abc/" gives "abc"; an empty URL leaves
 * no segments and last() throws NoSuchElementException.
 */
fun getJettyNewestSha(url: String): String {
    val urlSegments = url.split("/").filter { it.isNotEmpty() }
    return urlSegments.last()
}

/**
 * Calls the GitLab "latest release" permalink endpoint with the project path URL-encoded
 * ("group/cli" becomes "group%2Fcli"). It returns the first asset link whose name starts with the
 * platform-arch prefix, or null when none does. A non-2xx status or a missing body throws
 * CustomException.
 */
fun getDownloadUrl(token: String): ReleaseLink? {
    val url =
        CockpitConfiguration.getInstance().state.gitlabHost + "/api/v4/projects/${
            URLEncoder.encode(
                assetsProjectPath(), "UTF-8"
            )
        }/releases/permalink/latest"
    val prefixName = currentPlatform() + "-" + currentArch()

    val request = Request.Builder().url(url).addHeader(
        "Authorization", "Bearer $token"
    ).build()
    val client = getUnsafeOkHttpClient()
    val response = client.newCall(request).execute()
    if (response.isSuccessful) {
        // string() reads the whole body and closes it.
        val responseBody = response.body?.string()
        responseBody?.let {
            val gson = Gson()
            val jsonResponse = gson.fromJson(responseBody, JsonObject::class.java)
            val assets = jsonResponse.getAsJsonObject("assets")
            val links = assets.getAsJsonArray("links")
            // 遍历 links 并过滤符合条件的项
            val releaseLinks = links.map { gson.fromJson(it, ReleaseLink::class.java) }
            // find returns the first match in API order, so a prefix such as "linux-amd64" matches
            // any asset name that begins with it.
            val link = releaseLinks.find { it.name.startsWith(prefixName) }
            logger.debug("fetchReleaseLink: $link")
            return link
        } ?: run {
            logger.error("fetchReleaseLink: Response body is null")
            throw CustomException("fetchReleaseLink: Response body is null")
        }
    } else {
        response.close()
        logger.error("fetchReleaseLink: Response failed with status code ${response.code}")
        throw CustomException("fetchReleaseLink: Response failed with status code ${response.code}")
    }
}

/**
 * Gives ~/.coderider/cli, or cli.exe on Windows, with slashes turned into the platform separator.
 */
fun getJettyPath(): String {
    val userHome = getUserHome()
    var outputFileName = "$userHome/.coderider/cli"
    outputFileName = outputFileName.replace("/", File.separator)
    if (currentPlatform() == "windows") {
        // windows 下可执行文件以 exe 结尾
        outputFileName = "$userHome/.coderider/cli.exe"
        outputFileName = outputFileName.replace("/", File.separator)
    }
    return outputFileName
}

fun getLogPath(): String {
    val userHome = getUserHome()
    // The trailing separator lets callers append a file name directly, as with "out.log".
    val outputFileName = "$userHome/.coderider/jetty/logs/"
    return outputFileName.replace("/", File.separator)
}

/**
 * The results of mkdirs and createNewFile are ignored; createNewFile throws IOException when the
 * directory is still missing.
 */
fun createFileIfNotExists(filePath: String) {
    val file = File(filePath)
    val parentDir = file.parentFile
    if (parentDir != null && !parentDir.exists()) {
        parentDir.mkdirs()
    }
    if (!file.exists()) {
        file.createNewFile()
    }
}

/**
 * Starts the server without waiting for it. The registry argument is only the host of
 * registryHost, so the scheme and port are dropped, and URL throws MalformedURLException when
 * registryHost is not an absolute URL.
 */
fun startJettyDaemonProcess(jettyPath: String, outFile: String, errFile: String) {
    val platform = currentPlatform()
    if (platform == "windows") {
        val outputFile = File(outFile)
        val errorFile = File(errFile)
        val processBuilder = ProcessBuilder(
            jettyPath,
            "serve",
            "--namespace",
            assetsProjectPath(),
            "--registry",
            URL(CockpitConfiguration.getInstance().state.registryHost).host
        )
        // On Windows, ProcessBuilder writes stdout and stderr straight into the two log files.
        processBuilder.redirectOutput(outputFile)
        processBuilder.redirectError(errorFile)
        processBuilder.start()
    } else {
        // Joined with spaces this becomes: "$0" serve --namespace "$1" --registry "$2" > "$3" 2>
        // "$4"; the quotes keep paths that contain spaces as single words.
        val runCliCommand = arrayOf(
            "\"$0\"",
            "serve",
            "--namespace \"$1\"",
            "--registry \"$2\"",
            ">",
            "\"$3\"",
            "2>",
            "\"$4\""
        )

        // 路径与设置作为 bash 的参数传入，不拼进命令文本
        val command = arrayOf("screen", "-dm", "bash", "-c", runCliCommand.joinToString(" "), jettyPath, assetsProjectPath(),
            URL(CockpitConfiguration.getInstance().state.registryHost).host, outFile, errFile)
        Runtime.getRuntime().exec(command)
    }
}

/**
 * The same check as isFileExists(getJettyPath()).
 */
fun isJettyDownload(): Boolean {
    val filePath = getJettyPath()
    val path = Paths.get(filePath)
    return Files.exists(path)
}

/**
 * Returns true only for a 2xx response whose JSON status is "ok". A ConnectException, meaning
 * nothing is listening, gives false, while other IOExceptions such as timeouts propagate. The
 * default builder is used, so trustAllSsl does not apply here.
 */
private fun isJettyOk(): Boolean {
    val state = CockpitConfiguration.getInstance().state
    val host = state.jettyHost
    val url = "$host/api/up"
    val client = generateOkHttpClientBuilder().build()
    val request = Request.Builder().url(url).build()
    try {
        client.newCall(request).execute().use { resp ->
            if (resp.isSuccessful) {
                val json = resp.body!!.string()
                val statusResp = Gson().fromJson(json, StatusResp::class.java)
                return statusResp.status == "ok"
            }
            return false
        }
    } catch (exception: ConnectException) {
        return false
    }
}

/**
 * Non-2xx responses throw CustomException, and connection errors are not caught, so callers such
 * as isModelExists see them as exceptions.
 */
fun getModels(): List<Model> {
    val state = CockpitConfiguration.getInstance().state
    val host = state.jettyHost
    val url = "$host/api/tags"
    val client = generateOkHttpClientBuilder().build()
    val request = Request.Builder().url(url).build()
    client.newCall(request).execute().use { resp ->
        if (resp.isSuccessful) {
            val json = resp.body!!.string()
            val modelsResp = Gson().fromJson(json, ModelsListResp::class.java)
            return modelsResp.models
        }
        throw CustomException("$url Not Work")
    }
}

/**
 * Needs an LLM parameter entry for the name; a model counts as present only if both its name and
 * details.family match, e.g. name equal and family equal to param.provider. The model list is
 * fetched before that lookup, so the server must be reachable even for unknown names.
 */
fun isModelExists(model: String): Boolean {
    val models = getModels()
    val param = CockpitConfiguration.getInstance().getLLMParam(model)
    if (param != null) {
        return models.any { it.model == model && it.details?.family == param.provider }
    }
    return false
}

fun isFileExists(path: String): Boolean {
    val p = Paths.get(path)
    return Files.exists(p)
}

fun downloadFileWithProgress(
    project: Project?, url: String, file: File, token: String, downloadingTitle: String, callback: () -> Unit
) {
    // Runs as a cancellable background task and overwrites the target file. The callback runs only
    // after the file is fully written, inside the try, so an exception from it, e.g. from
    // setupAndStartJetty, is reported through the same error dialog.
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, downloadingTitle, true) {
        override fun run(indicator: ProgressIndicator) {
            try {
                val client = getUnsafeOkHttpClient()
                val request = Request.Builder().url(url).header(
                    "Authorization", "Bearer $token"
                ).build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("Failed to download file: ${response.message}")
                    }
                    val body = response.body!!
                    val inputStream: InputStream = body.byteStream()
                    // contentLength is -1 when the server sends no length.
                    val fileSize = body.contentLength()
                    // 确保目录存在
                    file.parentFile?.mkdirs()
                    FileOutputStream(file).use { outputStream ->
                        copyStreamWithProgress(inputStream, outputStream, fileSize, indicator)
                    }
                    callback()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                // The task runs off the UI thread, so the error dialog is posted through
                // invokeLater.
                indicator.cancel()
                invokeLater { showDownloadErrorDialog(e.message.toString()) }
            }
        }
    })
}

fun copyStreamWithProgress(
    inputStream: InputStream, outputStream: OutputStream, totalSize: Long, indicator: ProgressIndicator
) {
    // Copies in 8 KiB chunks and updates the indicator after each one; the caller opens and closes
    // both streams.
    val buffer = ByteArray(8192)
    var bytesRead: Int
    var totalBytesRead = 0L

    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
        outputStream.write(buffer, 0, bytesRead)
        totalBytesRead += bytesRead
        // For example, 4 MiB read of 16 MiB total gives 25.0, shown as "25.00%" with fraction
        // 0.25.
        val percentage = (totalBytesRead.toDouble() / totalSize) * 100
        indicator.fraction = percentage / 100
        indicator.text = "${getMessage("downloading")}... ${String.format("%.2f", percentage)}%"
    }
}

fun getUserHome(): String {
    return System.getProperty("user.home")
}

fun showDownloadErrorDialog(message: String) {
    Messages.showErrorDialog(message, "Download Error")
}

/**
 * Pulls run one after another: the code model first when it is enabled, configured and missing,
 * and the chat-model check starts from its callback, once the code pull's stream has ended. When
 * the code model is not needed, the chat model is handled straight away. Each isModelExists call
 * contacts the server and can throw.
 */
fun installModels(project: Project, accessToken: String) {
    val state = CockpitConfiguration.getInstance().state
    val chatModel = state.localChatModel?.substringAfter("/")
    val codeModel = state.localCodeModel?.substringAfter("/")
    if (CockpitConfiguration.getInstance().state.codeCompletionLocalModelDownloadEnabled
        && codeModel != null && !isModelExists(codeModel)
    ) {
        // 下载 补全模型
        installModels(codeModel, getMessage("model.code"), project, accessToken) {
            // 下载 聊天模型
            if (CockpitConfiguration.getInstance().state.chatLocalModelDownloadEnabled) {
                if (chatModel != null) {
                    if (!isModelExists(chatModel)) {
                        installModels(chatModel, getMessage("model.chat"), project, accessToken) {
                        }
                    }
                }
            }
        }
    } else if (CockpitConfiguration.getInstance().state.chatLocalModelDownloadEnabled) {
        // 下载 聊天模型
        if (chatModel != null) {
            if (!isModelExists(chatModel)) {
                installModels(chatModel, getMessage("model.chat"), project, accessToken) {
                }
            }
        }
    }

}

fun installModels(model: String, modelDisplay: String, project: Project?, token: String, callback: () -> Unit) {
    val downloadingTitle = "${getMessage("downloading")} $modelDisplay..."
    val state = CockpitConfiguration.getInstance().state
    val host = state.jettyHost
    val url = "$host/api/pull"
    val client = generateOkHttpClientBuilder().build()
    val registryUrl = URL(CockpitConfiguration.getInstance().state.registryHost)
    val username = CockpitConfiguration.getInstance().state.userName
    val body = JsonObject().also {
        it.addProperty("model", model)
        it.addProperty("stream", true)
        it.addProperty("username", username)
        it.addProperty("password", token)
        it.addProperty("insecure", !(registryUrl.protocol == "https"))
    }
    val mediaType = "application/json; charset=utf-8".toMediaType()
    val requestBody = body.toString().toRequestBody(mediaType)
    val request = Request.Builder().url(url).post(requestBody).addHeader("Content-Type", "application/json").build()
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, downloadingTitle, true) {
        // Kept in a field so that the cancel and error paths reach the call actually being
        // executed; run replaces it with a fresh call because an OkHttp Call can be executed only
        // once.
        var newCall: Call = client.newCall(request)

        override fun run(indicator: ProgressIndicator) {
            // 设置初始进度
            indicator.fraction = 0.0
            indicator.text = "${getMessage("downloading")}... ${String.format("%.2f", 0.0)}%"
            newCall = client.newCall(request)
            try {
                newCall.execute().use { response ->
                    if (!response.isSuccessful) {
                        // A non-2xx reply is only logged: no dialog is shown and the callback does
                        // not run, so a chained chat pull does not start.
                        logger.error(response.message)
                    } else {
                        val body = response.body
                        val inputStream = body?.byteStream()
                        BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8)).use { reader ->
                            // 已下载量在各行之间保留
                            var completed = 0L
                            var line: String?
                            while ((reader.readLine().also { line = it }) != null) {
                                // Cancellation is checked once per line; return skips the
                                // callback, so any chained pull is dropped too.
                                if (indicator.isCanceled) {
                                    newCall.cancel()
                                    indicator.cancel()
                                    return
                                }
                                // A blank line parses to null, so status is null and the line goes
                                // to the logging branch.
                                val resp = Gson().fromJson(line, ModelInstallResp::class.java)
                                val status = resp?.status
                                if (status == "downloading digestname") {
                                    // For example, completed 300 and total 1200 give 25.00%; a
                                    // missing field makes !! throw, which ends in the retry
                                    // dialog.
                                    val percentage = resp.completed!!
                                        .toDouble() / resp.total!!
                                        .toDouble() * 100
                                    indicator.fraction = percentage / 100
                                    indicator.text =
                                        "${getMessage("downloading")} ${modelDisplay}... ${String.format("%.2f",
                                                percentage)}%"
                                } else if (status == "pulling manifest") {
                                    val percentage = 0.0
                                    indicator.fraction = percentage / 100
                                    indicator.text =
                                        "${getMessage("downloading")} ${modelDisplay}... ${String.format("%.2f",
                                                percentage)}%"
                                } else if (status != null && status.contains("pulling")) {
                                    // When a line has no completed field, the last known value is
                                    // used: with 800 kept and a total of 1000 the bar shows
                                    // 80.00%, and coerceAtMost caps it at 100 when a smaller total
                                    // follows.
                                    if (resp.completed != null) {
                                        completed = resp.completed
                                    }
                                    val total = resp.total!!
                                    val percentage = (completed.toDouble() / total.toDouble() * 100).coerceAtMost(100.0)
                                    indicator.fraction = percentage / 100
                                    indicator.text =
                                        "${getMessage("downloading")} $modelDisplay... ${String.format("%.2f",
                                                percentage)}%"
                                } else {
                                    line?.let { logger.info(it) }
                                }
                            }
                            // Runs whenever the stream ends without cancellation; the status of
                            // the last line is not checked.
                            callback()
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                indicator.cancel()
                newCall.cancel()
                invokeLater {
                    // Yes starts the whole pull again with the same callback, so a chained chat
                    // pull still follows once the retry's stream ends.
                    val res = Messages.showYesNoDialog(
                        (getMessage("download.retry").format(modelDisplay)),
                        getMessage("download.err"),
                        Messages.getErrorIcon()
                    )
                    if (res == Messages.YES) {
                        installModels(model, modelDisplay, project, token, callback)
                    }
                }
            }
        }
    })

}
