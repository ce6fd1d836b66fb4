/*
 * Keeps a small crash trail on disk and builds a report that can be copied. Callers call mark
 * before a risky step, and install chains an uncaught exception handler that writes the error to
 * the same file. Every write rewrites the whole file and syncs it, so the last mark survives if
 * the process is killed right after. exitReport combines the trail, device and app data, and
 * Android's exit records from API 30 on. Sensitive patterns are masked before the report is
 * returned.
 */
package com.brarorio.brarorio_ia

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Diagnostico de quedas reais.
 *
 * A trilha registra o PROXIMO passo ANTES dele acontecer. Se a aplicacao fecha sozinha,
 * o ultimo passo escrito e o que a matou.
 */
object CrashTrail {

    /**
     * The file lives in the app's filesDir and is shared by append and read.
     */
    private const val FILE = "crash_trail.txt"
    /**
     * Makes install chain its handler only once, and the volatile flag stays visible across
     * threads.
     */
    @Volatile
    private var installed = false

    /** Conecta o captor de excecoes nao tratadas. Chame uma vez, cedo. */
    fun install(context: Context) {
        if (installed) return
        installed = true
        try {
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            val appContext = context.applicationContext
            // The new handler writes the error first and then hands it to the previous handler, so
            // the normal crash handling still runs after the write. If there was no previous
            // handler, it just returns.
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                try {
                    append(appContext, "uncaught:${thread.name}:${error.javaClass.name}:${error.message ?: ""}")
                } catch (_: Throwable) {
                }
                previous?.uncaughtException(thread, error)
            }
        } catch (_: Throwable) {
        }
    }

    /** Marca o proximo passo, limitado a 80 caracteres. */
    fun mark(context: Context, step: String) {
        // Blank steps are dropped. Longer steps are cut to 80 characters, so "x" repeated 100
        // times is stored as 80 x's.
        if (step.isBlank()) return
        try {
            append(context.applicationContext, step.take(80))
        } catch (_: Throwable) {
        }
    }

    /**
     * Trims the old content before it adds the line. For example, a file of 5000 bytes keeps only
     * its last 2048 characters. A file of 4096 bytes or less is kept whole. If the read fails, the
     * file starts again with just the new line.
     */
    private fun append(context: Context, line: String) {
        val file = File(context.filesDir, FILE)
        val keep = try {
            if (file.exists() && file.length() > 4096) file.readText().takeLast(2048) else if (file.exists()) file.readText() else ""
        } catch (_: Throwable) {
            ""
        }
        // outputStream truncates the file, so keep plus the line becomes the entire content.
        file.outputStream().use { stream ->
            stream.write((keep + line + "\n").toByteArray())
            stream.flush()
            // Garante que a linha chegue ao disco.
            try {
                // Flushing only reaches the OS. The sync forces the bytes to storage before the
                // next step runs.
                stream.fd.sync()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Returns at most the last 2048 characters, and "" when the file is missing or cannot be read.
     */
    fun read(context: Context): String {
        return try {
            val file = File(context.filesDir, FILE)
            if (file.exists()) file.readText().takeLast(2048) else ""
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Relatorio copiavel com a trilha de passos e as saidas recentes do processo
     * informadas pelo Android.
     *
     * Disponivel a partir do Android 11. Antes disso a funcao avisa em vez de inventar
     * uma causa.
     */
    fun exitReport(context: Context): String {
        val out = StringBuilder()
        out.append("Brarorio IA - relatorio de diagnostico de queda\n")
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        out.append("gerado: ").append(stamp.format(Date())).append('\n')
        out.append("aparelho: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
        out.append("android: ").append(Build.VERSION.RELEASE)
            .append(" (sdk ").append(Build.VERSION.SDK_INT).append(")\n")
        try {
            val pm = context.packageManager
            val info = pm.getPackageInfo(context.packageName, 0)
            // longVersionCode exists only from API 28. Older versions fall back to the int
            // versionCode.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            out.append("app: ").append(context.packageName).append(' ').append(info.versionName)
                .append(" (").append(code).append(")\n")
        } catch (_: Throwable) {}
        out.append('\n')
        out.append("--- trilha de passos (ultimo passo antes de fechar) ---\n")
        val trail = read(context).trim()
        out.append(if (trail.isEmpty()) "(vazia)" else trail).append('\n')
        out.append('\n')
        out.append("--- registo de saida do Android ---\n")
        // The exit-reason API exists only from Android 11. The report returns early here, still
        // sanitized but not cut to 16000.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            out.append("indisponivel: Android anterior ao 11\n")
            return sanitize(out.toString())
        }
        try {
            val am = context.getSystemService(ActivityManager::class.java)
            // A pid of 0 asks for every process of the package, up to 8 records. A null
            // ActivityManager gives an empty list.
            val exits = am?.getHistoricalProcessExitReasons(context.packageName, 0, 8) ?: emptyList()
            if (exits.isEmpty()) {
                out.append("sem registos de saida\n")
            }
            exits.forEachIndexed { index, exit ->
                out.append('\n').append('[').append(index + 1).append("] ")
                out.append(stamp.format(Date(exit.timestamp))).append('\n')
                out.append("motivo: ").append(reasonName(exit.reason))
                    .append(" (").append(exit.reason).append(")\n")
                // signalName adds a label only for the statuses it knows. Otherwise just the
                // number is printed.
                out.append("status/sinal: ").append(exit.status).append(signalName(exit.status)).append('\n')
                out.append("processo: ").append(exit.processName)
                    .append(" importancia=").append(exit.importance)
                    .append(" pssKb=").append(exit.pss).append(" rssKb=").append(exit.rss).append('\n')
                val description = exit.description
                if (!description.isNullOrBlank()) {
                    out.append("descricao: ").append(description).append('\n')
                }
                // Trace apenas das duas primeiras saidas, limitado a 6000 caracteres.
                if (index < 2) {
                    try {
                        val stream = exit.traceInputStream
                        if (stream != null) {
                            // The whole stream is read and decoded, then cut to 6000 characters.
                            val text = stream.use { it.readBytes() }.toString(Charsets.UTF_8)
                                .take(6000).trim()
                            if (text.isNotEmpty()) {
                                out.append("trace:\n").append(text).append('\n')
                            }
                        }
                    } catch (_: Throwable) {}
                }
            }
        } catch (throwable: Throwable) {
            out.append("erro ao ler registo: ").append(throwable.javaClass.name)
                .append(' ').append(throwable.message ?: "").append('\n')
        }
        // Sanitizing runs before the 16000-character cut, so a masked token cannot be split in
        // half by the limit.
        return sanitize(out.toString()).take(16000)
    }

    /**
     * Turns ApplicationExitInfo reason codes into readable labels. Any code not listed comes out
     * as "REASON_" followed by the number.
     */
    private fun reasonName(reason: Int): String {
        return when (reason) {
            ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
            ApplicationExitInfo.REASON_ANR -> "ANR (travamento)"
            ApplicationExitInfo.REASON_CRASH -> "CRASH (excecao Java/Kotlin)"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE (falha nativa)"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
            ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
            ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
            ApplicationExitInfo.REASON_OTHER -> "OTHER"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
            ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
            else -> "REASON_$reason"
        }
    }

    /**
     * The leading space lets the label follow the raw status directly. For example, a status of 11
     * prints as "11 SIGSEGV (falha de segmentacao)".
     */
    private fun signalName(status: Int): String {
        return when (status) {
            6 -> " SIGABRT (abort)"
            11 -> " SIGSEGV (falha de segmentacao)"
            9 -> " SIGKILL"
            7 -> " SIGBUS"
            4 -> " SIGILL"
            8 -> " SIGFPE"
            else -> ""
        }
    }

    /**
     * Addresses shaped like an email become "[email]". Any word that starts with token, senha,
     * password or api key, in any case, is replaced together with the non-space characters after
     * it. For example, "password=abc123" becomes "[removido]".
     */
    private fun sanitize(text: String): String {
        return text
            .replace(Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+"), "[email]")
            .replace(Regex("(?i)(token|senha|password|api[_-]?key)\\S*"), "[removido]")
    }
}
