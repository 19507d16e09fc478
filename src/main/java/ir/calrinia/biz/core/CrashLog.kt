/*
 * The persistent crash log. install chains an uncaught-exception handler in front of the one that
 * was there before: the crash (time, thread and stack trace) is appended to a file in the app's
 * private storage, kept across restarts, and then handed on, so the process still dies as it
 * would. read and clear serve CalriniaAppPlugin's getCrashLog and clearCrashLog.
 */
package ir.calrinia.biz.core

import android.content.Context
import java.io.File
import java.util.Date

object CrashLog {
    private const val FILE = "crash.log"

    private fun file(context: Context): File = File(context.applicationContext.filesDir, FILE)

    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Writing must not stop the crash from reaching the previous handler.
            runCatching { file(app).appendText("${Date()} [${thread.name}]\n${error.stackTraceToString()}\n") }
            previous?.uncaughtException(thread, error)
        }
    }

    /** The whole log, or "" when nothing was recorded. */
    fun read(context: Context): String = file(context).takeIf { it.isFile }?.readText().orEmpty()

    fun clear(context: Context) {
        file(context).delete()
    }
}
