/*
 * Collects host facts once, when the object is first used: OS name, version and architecture, plus
 * CPU and GPU details read from platform commands and /proc files. The init block builds a Sensors
 * Analytics client and registers those facts as super properties, so every later event carries
 * them. Each public event method builds an EventRecord keyed by "gitlabDistinctId:userId", read
 * fresh from CockpitConfiguration on every call, and hands it to track. Several of these methods
 * also forward figures to CoderiderTrackClient. track sends on a shared IO coroutine scope, so
 * callers return before the send, and failures are only printed.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.chat.currentArch
import com.gitlab.norvanor.chat.currentPlatform
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.constants.version
import com.sensorsdata.analytics.javasdk.SensorsAnalytics
import com.sensorsdata.analytics.javasdk.bean.EventRecord
import com.sensorsdata.analytics.javasdk.bean.SuperPropertiesRecord
import com.sensorsdata.analytics.javasdk.consumer.BatchConsumer
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TrackService {
    /**
     * Assigned once in init. Every use goes through ?., so while it is null, super-property
     * registration and every tracked event are skipped without error.
     */
    var sa: SensorsAnalytics? = null
    /**
     * Initializers in this object run in textual order. systemInfo must come before cpuInfo and
     * gpuInfo because both probes branch on its osName, and gpuInfo must come after cpuInfo
     * because the darwin and linux GPU probes read cpuInfo. A probe that fails leaves its info null.
     */
    val systemInfo = getOperatingSystemInfo()
    val cpuInfo = runCatching { getCPUInfo() }.getOrNull()
    val gpuInfo = runCatching { getGPUInfo() }.getOrNull()
    /**
     * Shared by every track call. Each event gets its own coroutine on the IO dispatcher.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    init {
        val SA_SERVER_URL = CockpitConfiguration.getInstance().state.analyticsServerUrl
        // A bulk size of 1 makes the consumer send each record as soon as it is tracked instead of
        // buffering several.
        val SA_BULK_SIZE = 1
        // With this flag on, send failures surface as exceptions from sa.track, which track
        // catches and prints.
        val THROW_EXCEPTION = true
        val MAX_CACHE_SIZE = 0
        val TIME_OUT_SEC = 1

        sa = SensorsAnalytics(
            BatchConsumer(
                SA_SERVER_URL,
                SA_BULK_SIZE,
                MAX_CACHE_SIZE,
                THROW_EXCEPTION,
                TIME_OUT_SEC
            )
        )
        val builder: SuperPropertiesRecord.Builder = SuperPropertiesRecord.builder()
        // The user id is added only when it is non-null, so jh_user_id is left out entirely rather
        // than sent as null.
        if(CockpitConfiguration.getInstance().state.userId!=null) {
            builder.addProperty("jh_user_id", CockpitConfiguration.getInstance().state.userId)
        }
        builder.addProperty("platform_type", "norvanor")
        // When the CPU probe failed, the CPU fields fall back to empty strings; otherwise they
        // carry the platform-specific strings from CpuInfo.
        builder.addProperty("cpu_brand", cpuInfo?.brand ?: "")
        builder.addProperty("cpu_core", cpuInfo?.coreCount ?: "")
        builder.addProperty("cpu_memory", cpuInfo?.memory ?: "")

        // The GPU fields are lists, so the fallback is an empty list. The elvis applies to the
        // whole chain, so a non-null gpuInfo whose coreCount is null (the linux probe) also sends
        // an empty list for gpu_core.
        builder.addProperty("gpu_brand", gpuInfo?.brand ?: mutableListOf<String>())
        builder.addProperty("gpu_core", gpuInfo?.coreCount ?: mutableListOf<String>())
        builder.addProperty("gpu_memory", gpuInfo?.memory ?: mutableListOf<String>())

        // "$os" and "$os_version" are Sensors Analytics preset property names. The backslash keeps
        // Kotlin from reading $os as a string template.
        builder.addProperty("\$os", systemInfo.osName)
        // 设置 os 版本
        builder.addProperty("\$os_version", systemInfo.osVersion)
        builder.addProperty("extension_version", version)
        val propertiesRecord: SuperPropertiesRecord = builder.build()
        // Registered super properties are merged into every event tracked afterwards, which is why
        // this must run before any event method.
        sa?.registerSuperProperties(propertiesRecord)
    }

    // GetOperatingSystemInfo 获取操作系统信息
    fun getOperatingSystemInfo(): SystemInfo {
        val osName = currentPlatform()
        // os.version is asserted non-null. Unlike the CPU and GPU probes, systemInfo is not
        // wrapped in runCatching, so an exception here propagates out of the object's
        // initialization.
        val osVersion = System.getProperty("os.version")!!
        val osArch = currentArch()
        return SystemInfo(
            osName = osName,
            osVersion = osVersion,
            osArch = osArch
        )
    }

    data class SystemInfo(val osName: String, val osVersion: String, val osArch: String)

    /**
     * Runs the command string through Runtime.exec, reads stdout until the stream closes and trims
     * it. stderr is not merged, so error text never reaches the parsers.
     */
    private fun getWindowsHardwareInfo(command: String): String {
        val runtime = Runtime.getRuntime()
        val process = runtime.exec(command)
        return BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }.trim()
    }

    private fun getWindowsCpuName(): String {
        val command = "wmic cpu get Name"
        val output = getWindowsHardwareInfo(command)
        // 获取输出的最后一行，即 CPU 名称
        return output.lines().last().trim()
    }

    private fun getWindowsCpuCores(): Int {
        val command = "wmic cpu get NumberOfCores"
        val output = getWindowsHardwareInfo(command)
        // A non-numeric last line makes toInt throw. The exception escapes getCPUInfo and is
        // caught by the runCatching around cpuInfo, leaving cpuInfo null.
        return output.lines().last().trim().toInt()
    }

    private fun getWindowsMemorySize(): Long {
        val command = "wmic memorychip get Capacity"
        val output = getWindowsHardwareInfo(command)
        // 将输出拆分并解析为 Long 类型
        return output.lines().drop(1).filter { it.isNotBlank() }.map { it.trim().toLong() }.sum()
    }


    private fun getWindowsGpuName(): String {
        // As with the CPU name, only the last listed adapter is kept when several are installed.
        val command = "wmic path win32_VideoController get Name"
        val output = getWindowsHardwareInfo(command)
        // 获取输出的最后一行，即 GPU 名称
        return output.lines().last().trim()
    }

    private fun getWindowsGpuProcessorCount(): Int? {
        return runCatching {
            // The command goes through cmd.exe /c, and stderr is merged into stdout. Lines that do
            // not parse as Int are dropped, so output containing no numbers yields 0 rather than
            // null; only a thrown exception yields null.
            val command = listOf("cmd.exe", "/c", "nvidia-smi", "--query-gpu=cuda_cores", "--format=csv,noheader,nounits")
            val processBuilder = ProcessBuilder(command)
            processBuilder.redirectErrorStream(true)  // 合并错误流到输出流

            val process = processBuilder.start()
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val output = reader.readText().trim()
            reader.close()

            // 按行分割并提取每个GPU的CUDA核心数
            val cudaCores = output.split("\n").mapNotNull { it.toIntOrNull() }
            // 计算总的CUDA核心数
            cudaCores.sum()
        }.getOrNull()
    }

    private fun getWindowsGpuMemorySize(): Long? {
        // 执行 nvidia-smi 命令以获取 GPU 内存总量
        return runCatching {
            val command = listOf(
                "cmd.exe",
                "/c",
                "nvidia-smi",
                "--query-gpu=memory.total",
                "--format=csv,noheader,nounits"
            )
            val processBuilder = ProcessBuilder(command)
            processBuilder.redirectErrorStream(true)

            val process = processBuilder.start()
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val output = reader.readText().trim()
            reader.close()

            // 解析输出并计算总的 GPU 内存大小
            val memorySizeInMiB = output.split("\n").mapNotNull { it.toLongOrNull() }.sum()

            // 将 GPU 内存从 MiB 转换为字节
            memorySizeInMiB * 1024 * 1024
        }.getOrNull()
    }

    /**
     * The probes below each put at most one element in these lists. coreCount and memory may be
     * null; the linux probe passes null for coreCount.
     */
    data class GpuInfo(
        val brand: List<String>,
        val coreCount: List<String>?,
        val memory: List<String>?,
    )

    /**
     * Dispatches on substrings of systemInfo.osName, and the first matching branch wins.
     * Unrecognized platforms get null, and any exception thrown here ends in cpuInfo being null.
     */
    fun getCPUInfo(): CpuInfo? {
        return when {
            systemInfo.osName.contains("darwin") -> {
                val process = ProcessBuilder("sysctl", "-a")
                    .redirectErrorStream(true)
                    .start()
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                // sysctl lines look like "key: value", and only machdep.cpu* and hw.memsize lines
                // are kept. The value is the text between the first and second colon, and a
                // repeated key keeps its last value.
                val cpuInfoMap = reader.useLines { lines ->
                    lines.filter { "machdep.cpu" in it || "hw.memsize" in it }
                        .map { line ->
                            line.split(":").let {
                                it[0].trim() to it[1].trim()
                            }
                        }.toMap()
                }
                CpuInfo(
                    brand = cpuInfoMap["machdep.cpu.brand_string"]!!,
                    coreCount = cpuInfoMap["machdep.cpu.core_count"],
                    memory = cpuInfoMap["hw.memsize"],
                )
            }

            systemInfo.osName.contains("windows") -> {
                CpuInfo(
                    getWindowsCpuName(),
                    getWindowsCpuCores().toString(),
                    getWindowsMemorySize().toString(),
                )
            }

            systemInfo.osName.contains("linux") -> {
                val cpuInfo = File("/proc/cpuinfo").readLines()
                    .filter { line -> line.startsWith("model name") || line.startsWith("cpu cores") }
                // /proc/cpuinfo repeats these fields for each logical processor, so firstOrNull
                // takes the first block's value. A missing field becomes "Unknown".
                val cpuBrand = cpuInfo.firstOrNull { it.startsWith("model name") }
                    ?.split(":")?.get(1)?.trim() ?: "Unknown"
                val coreCount = cpuInfo.firstOrNull { it.startsWith("cpu cores") }
                    ?.split(":")?.get(1)?.trim() ?: "Unknown"
                // A line such as "MemTotal:  16318480 kB" splits on whitespace into index 1 =
                // "16318480". This is in kB, unlike the byte values reported on darwin and
                // windows.
                val memInfo = File("/proc/meminfo").readLines()
                    .firstOrNull { it.startsWith("MemTotal") }
                    ?.split("\\s+".toRegex())?.get(1) ?: "Unknown"
                CpuInfo(cpuBrand, coreCount, memInfo)
            }

            else -> null
        }

    }

    /**
     * Reads cpuInfo, so it must run after that property is set. The early returns inside branches
     * exit this function directly.
     */
    fun getGPUInfo(): GpuInfo? {
        return when {
            systemInfo.osName.contains("darwin") -> {
                val process = ProcessBuilder("system_profiler", "SPDisplaysDataType")
                    .redirectErrorStream(true)
                    .start()

                val reader = BufferedReader(InputStreamReader(process.inputStream))
                val output = reader.useLines { it.toList() }

                // Only the first "Chipset Model" and "Total Number of Cores" lines are used,
                // taking the text after the first colon.
                val chipsetBrand = output.firstOrNull { it.contains("Chipset Model") }?.split(":")
                    ?.get(1)?.trim()

                val chipsetCores =
                    output.firstOrNull { it.contains("Total Number of Cores") }?.split(":")
                        ?.get(1)?.trim()

                // Both values must be found. Even then, cpuInfo?.let yields null when the CPU
                // probe failed, so this branch returns null without CPU info.
                return if (chipsetBrand != null && chipsetCores != null) {
                    cpuInfo?.let {
                        GpuInfo(
                            arrayListOf(chipsetBrand),
                            arrayListOf(chipsetCores),
                            // 显存与内存共用，取 CPU 内存
                            it.memory?.let { memory -> arrayListOf(memory) } ?: arrayListOf()
                        )
                    }
                } else null
            }

            systemInfo.osName.contains("windows") -> {
                val gpuName = getWindowsGpuName()
                val gpuMemory = getWindowsGpuMemorySize()
                // The processor count is Int?, and toString renders a failed nvidia-smi query as
                // the string "null" in the list.
                val coreCount = getWindowsGpuProcessorCount().toString()

                GpuInfo(
                    arrayListOf(gpuName),
                    arrayListOf(coreCount),
                    gpuMemory?.let { arrayListOf(it.toString()) } ?: arrayListOf(""),
                )
            }

            systemInfo.osName.contains("linux") -> {
                val process = ProcessBuilder("lspci", "-nnk")
                    .redirectErrorStream(true)
                    .start()

                val reader = BufferedReader(InputStreamReader(process.inputStream))
                val lines = reader.useLines { it.toList() }

                val gpuLine = lines.firstOrNull { it.contains("VGA compatible controller") }
                // The first colon belongs to the bus address, so index 2 is the text after the
                // second colon, cut off at any further colon. A line with fewer parts throws,
                // leaving gpuInfo null.
                val gpuName = gpuLine?.split(":")?.get(2)?.trim()

                val memProcess = ProcessBuilder("grep", "MemTotal", "/proc/meminfo")
                    .redirectErrorStream(true)
                    .start()

                val memReader = BufferedReader(InputStreamReader(memProcess.inputStream))
                // Only the numeric field of the first MemTotal line is taken. It serves purely as
                // a presence check below.
                val memInfo = memReader.useLines { lines ->
                    lines.map { it.split("\\s+".toRegex())[1] }.firstOrNull()?.trim()
                }

                // memInfo only gates this branch. cpuInfo!! means a failed CPU probe makes the
                // whole GPU probe throw, so gpuInfo ends up null.
                return if (gpuName != null && memInfo != null) {
                    // No core count is known here, and the memory slot receives the CPU memory
                    // value.
                    GpuInfo(arrayListOf(gpuName), null, cpuInfo!!.memory?.let { arrayListOf(it) })
                } else null
            }

            else -> null
        }
    }

    /**
     * All three are strings whose units depend on the platform: memory is in bytes on darwin and
     * windows and in kB on linux.
     */
    data class CpuInfo(
        val brand: String,
        val coreCount: String?,
        val memory: String?,
    )

    fun activate() {
        /**
         * Null parts render literally: a gitlabDistinctId of "abc" with a null userId gives
         * "abc:null".
         */
        val distinctId =
            "${CockpitConfiguration.getInstance().state.gitlabDistinctId}:${CockpitConfiguration.getInstance().state.userId}"

        val activateRecord = EventRecord.builder()
            .setDistinctId(distinctId) // 用户 ID
            .isLoginId(true) // 标记为登录用户 ID
            .setEventName("Activate") // 事件名称
            .build()

        // 将事件异步发送到 Sensors Analytics 服务器
        track(activateRecord)
    }

    fun pageLeave(duration: Long) {
        val distinctId =
            "${CockpitConfiguration.getInstance().state.gitlabDistinctId}:${CockpitConfiguration.getInstance().state.userId}"

        val pageLeaveRecord = EventRecord.builder()
            .setDistinctId(distinctId) // 用户 ID
            .isLoginId(true) // 标记为登录用户 ID
            .setEventName("PageLeave") // 事件名称
            .addProperty("view_type", "chat")
            .addProperty("duration", duration)
            .build()

        // 将事件异步发送到 Sensors Analytics 服务器
        track(pageLeaveRecord)
    }


    fun usePluginRecord(seconds: Int) {
        // Usage duration goes only to CoderiderTrackClient; no Sensors event is built.
        CoderiderTrackClient.recordUsageDuration(seconds)
    }

    /**
     * The default model is evaluated on each call, so it reflects the configuration's defaultModel
     * at that moment.
     */
    fun commandUsage(model: String? = CockpitConfiguration.getInstance().defaultModel, command: String) {
        val distinctId =
            "${CockpitConfiguration.getInstance().state.gitlabDistinctId}:${CockpitConfiguration.getInstance().state.userId}"

        val commandUsageRecord = EventRecord.builder()
            .setDistinctId(distinctId) // 用户 ID
            .isLoginId(true) // 标记为登录用户 ID
            .setEventName("CommandUsage") // 事件名称
            .addProperty("command", command)
            .addProperty("model", model)
            .build()

        // 将事件异步发送到 Sensors Analytics 服务器
        track(commandUsageRecord)

        // The "chat" command is reported only to Sensors; every other command is also recorded by
        // CoderiderTrackClient.
        if ("chat" != command) {
            CoderiderTrackClient.recordCommandUsage(command, model)
        }

    }

    fun chatFeedback(model: String, commandType: String, feedback: String) {
        val distinctId =
            "${CockpitConfiguration.getInstance().state.gitlabDistinctId}:${CockpitConfiguration.getInstance().state.userId}"

        val chatFeedbackRecord = EventRecord.builder()
            .setDistinctId(distinctId) // 用户 ID
            .isLoginId(true) // 标记为登录用户 ID
            .setEventName("ChatFeedback") // 事件名称
            .addProperty("model", model)
            .addProperty("command", commandType)
            .addProperty("feedback", feedback)
            .build()

        // 将事件异步发送到 Sensors Analytics 服务器
        track(chatFeedbackRecord)
    }

    /**
     * The feedback argument is sent under the code_usage property. model and commandType default
     * to empty strings.
     */
    fun codeBlockCommandUsage(
        model: String? = "",
        commandType: String? = "",
        feedback: String
    ) {
        val distinctId =
            "${CockpitConfiguration.getInstance().state.gitlabDistinctId}:${CockpitConfiguration.getInstance().state.userId}"

        val codeBlockRecord = EventRecord.builder()
            .setDistinctId(distinctId) // 用户 ID
            .isLoginId(true) // 标记为登录用户 ID
            .setEventName("CodeBlock") // 事件名称
            .addProperty("model", model)
            .addProperty("command", commandType)
            .addProperty("code_usage", feedback)
            .build()

        // 将事件异步发送到 Sensors Analytics 服务器
        track(codeBlockRecord)

    }

    /**
     * has_content is sent as the caller's string, and it defaults to an empty string when omitted.
     */
    fun ragUsage(hasContent: String? = "") {
        val distinctId =
            "${CockpitConfiguration.getInstance().state.gitlabDistinctId}:${CockpitConfiguration.getInstance().state.userId}"

        // 发送事件ragUsage 事件 参数包含一个是否有上下文 content 参数的
        val ragUsageRecord = EventRecord.builder()
            .setDistinctId(distinctId) // 用户 ID
            .isLoginId(true) // 标记为登录用户 ID
            .setEventName("RagUsage") // 事件名称
            .addProperty("has_content", hasContent)
            .build()

        // 将事件异步发送到 Sensors Analytics 服务器
        track(ragUsageRecord)
    }

    fun completionDisplay(
        completionTypes: String,
        model: String,
        completionLines: Int,
        completionTokens: Int,
        completionId: String
    ) {
        val distinctId =
            "${CockpitConfiguration.getInstance().state.gitlabDistinctId}:${CockpitConfiguration.getInstance().state.userId}"

        val completionDisplayRecord = EventRecord.builder()
            .setDistinctId(distinctId) // 用户 ID
            .isLoginId(true) // 标记为登录用户 ID
            .setEventName("CompletionDisplay") // 事件名称
            .addProperty("completion_type", completionTypes) // 自动补全类型
            .addProperty("model", model) // 使用的模型
            .addProperty("completion_lines", completionLines) // 补全行数
            .addProperty("completion_tokens", completionTokens) // 补全 token 数量
            .addProperty("completion_id", completionId) // 补全 ID
            .build()

        // 将事件异步发送到 Sensors Analytics 服务器
        track(completionDisplayRecord)

        // Only the model is forwarded here; lines, tokens and id stay in the Sensors event.
        CoderiderTrackClient.recordCodeCompletionSuggested(model)
    }

    /**
     * completionLines and completionTokens default to 0 but accept an explicit null, which is
     * passed through to addProperty as is.
     */
    fun completionApprove(
        completionTypes: String,
        model: String,
        completionLines: Int? = 0,
        completionTokens: Int? = 0,
        approveTime: Long,
        completionId: String
    ) {
        val distinctId =
            "${CockpitConfiguration.getInstance().state.gitlabDistinctId}:${CockpitConfiguration.getInstance().state.userId}"

        val completionApproveRecord = EventRecord.builder()
            .setDistinctId(distinctId)
            .isLoginId(true)
            .setEventName("CompletionApprove")
            .addProperty("completion_type", completionTypes)
            .addProperty("model", model)
            .addProperty("completion_lines", completionLines)
            .addProperty("completion_tokens", completionTokens)
            .addProperty("approve_time", approveTime)
            .addProperty("completion_id", completionId)
            .build()

            // 将事件异步发送到 Sensors Analytics 服务器
        track(completionApproveRecord)
    }

    fun TTFT(model: String, latency: Long, timestamp: Long) {
        val distinctId =
            "${CockpitConfiguration.getInstance().state.gitlabDistinctId}:${CockpitConfiguration.getInstance().state.userId}"

        val TTFTRecord = EventRecord.builder()
            .setDistinctId(distinctId) // 用户 ID
            .isLoginId(true) // 标记为登录用户 ID
            .setEventName("TTFT") // 事件名称
            .addProperty("model", model)
            .addProperty("latency", latency)
            .addProperty("timestamp", timestamp)
            .build()

        // 将事件异步发送到 Sensors Analytics 服务器
        track(TTFTRecord)

        // CoderiderTrackClient receives latency and model; the timestamp goes only to the Sensors
        // event.
        CoderiderTrackClient.recordChatTTFT(latency, model)
    }

    /**
     * The timestamp default is computed at each call, so omitted calls are stamped with their own
     * call time. The two counts default to null rather than 0.
     */
    fun tokenUsage(
        promptEvalCount: Int? = null,
        evalCount: Int? = null,
        promptEvalDuration: Long? = 0,
        evalDuration: Long? = 0,
        totalDuration: Long? = 0,
        loadDuration: Long? = 0,
        timestamp: Long? = System.currentTimeMillis(),
        model: String
    ) {
        val distinctId =
            "${CockpitConfiguration.getInstance().state.gitlabDistinctId}:${CockpitConfiguration.getInstance().state.userId}"

        val tokenUsageRecord = EventRecord.builder()
            .setDistinctId(distinctId) // 用户 ID
            .isLoginId(true) // 标记为登录用户 ID
            .setEventName("TokenUsage") // 事件名称
            .addProperty("prompt_eval_count", promptEvalCount)
            .addProperty("eval_count", evalCount)
            .addProperty("prompt_eval_duration", promptEvalDuration)
            .addProperty("eval_duration", evalDuration)
            .addProperty("total_duration", totalDuration)
            .addProperty("load_duration", loadDuration)
            .addProperty("timestamp", timestamp)
            .addProperty("model", model)
            .build()

        // 将事件异步发送到 Sensors Analytics 服务器
        track(tokenUsageRecord)

        // The counts are forwarded as given, so they may be null here.
        CoderiderTrackClient.recordTotalTokenUsage(promptEvalCount, evalCount, model)
    }

    /**
     * Each call launches its own coroutine, so events may be sent out of call order and callers
     * never wait. Any exception from sa.track is printed and swallowed, and when sa is null
     * nothing is sent.
     */
    private fun track(eventRecord: EventRecord) {
        coroutineScope.launch {
            kotlin.runCatching {
                sa?.track(eventRecord)
            }.onFailure {
                it.printStackTrace()
            }
        }
    }
}
