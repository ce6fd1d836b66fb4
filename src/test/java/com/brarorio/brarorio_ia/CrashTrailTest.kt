/*
 * Checks CrashTrail's report, both through the channel and by calling it directly. A marked step
 * and an uncaught error on another thread both show in the trail. A marked step is cut to a fixed
 * length and has email addresses and password values masked. The oldest steps are dropped to keep
 * the trail within 2048 characters.
 */
package com.brarorio.brarorio_ia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The crash trail. CrashTrail installs once a process, as in the app, and the build gives each test
 * class its own process: only the first test here launches MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class CrashTrailTest {
    /**
     * Cuts the trail section out of the report text, between its header and the header of the next
     * section.
     */
    private fun trailOf(report: String) =
        report.substringAfter("--- trilha de passos (ultimo passo antes de fechar) ---\n").substringBefore("\n\n--- registo")

    @Test
    fun uncaughtErrorsAndMarkedStepsReachTheReport() {
        val dart = launch().dart
        dart.call("mark", mapOf("step" to "abrir camera"))
        // The thread dies from the exception, so the trail entry comes from the uncaught-error
        // path. The entry is written as uncaught, then the thread name, exception class and
        // message.
        Thread({ throw IllegalStateException("falhou") }, "worker").apply { start(); join() }

        val report = dart.call("exitReport") as String
        assertTrue(report.startsWith("Brarorio IA - relatorio de diagnostico de queda\n"))
        assertEquals("abrir camera\nuncaught:worker:java.lang.IllegalStateException:falhou", trailOf(report))
    }

    @Test
    fun theReportMasksSecretsAndKeepsTheTrailShort() {
        CrashTrail.mark(app, "   ")
        assertEquals("(vazia)", trailOf(CrashTrail.exitReport(app)))
        val secrets = "login ana.silva@example.com password=hunter2 "
        CrashTrail.mark(app, secrets + "x".repeat(100))
        // The step is cut to 80 characters before masking, so the number of x's left is 80 minus
        // the length of the unmasked prefix.
        assertEquals("login [email] [removido] " + "x".repeat(80 - secrets.length), trailOf(CrashTrail.exitReport(app)))

        // Sixty steps of 77 characters each overflow 2048 characters, so the oldest steps are
        // dropped and the newest one stays last.
        repeat(60) { CrashTrail.mark(app, "step$it-" + "y".repeat(70)) }
        val trail = trailOf(CrashTrail.exitReport(app))
        assertTrue(trail.length <= 2048)
        assertTrue(trail.endsWith("step59-" + "y".repeat(70)))
        assertFalse(trail.contains("step0-"))
    }
}
