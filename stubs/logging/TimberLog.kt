// Stand-in: the code calls made-up logging facades (logging.*, o7.*, d2.*, tracing.*) whose arguments
// were often stripped. Each facade is a TimberLog, which hands every call on to Timber.
package logging

import android.util.Log
import timber.log.Timber

open class TimberLog {
    // A leading Throwable is the error; a following String is the format for the remaining arguments.
    private fun emit(priority: Int, args: Array<out Any?>, error: Throwable? = null, text: String? = null) {
        val t = error ?: args.firstOrNull() as? Throwable
        val rest = if (error == null && t != null) args.drop(1) else args.toList()
        val format = text ?: rest.firstOrNull() as? String
        val formatArgs = if (text == null && format != null) rest.drop(1) else rest
        when {
            format != null && formatArgs.isNotEmpty() -> Timber.log(priority, t, format, *formatArgs.toTypedArray())
            format != null -> Timber.log(priority, t, "%s", format)
            else -> Timber.log(priority, t, formatArgs.joinToString(" "))
        }
    }

    fun v(vararg args: Any?) = emit(Log.VERBOSE, args)
    fun d(vararg args: Any?) = emit(Log.DEBUG, args)
    fun i(vararg args: Any?) = emit(Log.INFO, args)
    fun w(vararg args: Any?) = emit(Log.WARN, args)
    fun e(vararg args: Any?) = emit(Log.ERROR, args)
    fun debug(vararg args: Any?) = emit(Log.DEBUG, args)
    fun info(vararg args: Any?) = emit(Log.INFO, args)
    fun warn(vararg args: Any?) = emit(Log.WARN, args)
    fun error(vararg args: Any?) = emit(Log.ERROR, args)
    fun failure(vararg args: Any?) = emit(Log.ERROR, args)
    fun log(vararg args: Any?) = emit(Log.DEBUG, args)
    fun logStart(vararg args: Any?) = emit(Log.INFO, args)
    fun logStartup(vararg args: Any?) = emit(Log.INFO, args)
    fun logEvent(vararg args: Any?) = emit(Log.DEBUG, args)
    fun logFailure(vararg args: Any?) = emit(Log.ERROR, args)
    fun callbackFailed(vararg args: Any?) = emit(Log.WARN, args)
    fun renderFailed(vararg args: Any?) = emit(Log.WARN, args)
    fun implausibleRatio(vararg args: Any?) = emit(Log.WARN, args)
    fun logError(vararg args: Any?, throwable: Throwable? = null, message: String? = null) =
        emit(Log.ERROR, args, throwable, message)
}

object DebugTrace : TimberLog()
object AppLog : TimberLog()
object LogTree : TimberLog()
object LoggerProvider {
    val logger = TimberLog()
    val trace = TimberLog()
    fun log(vararg args: Any?) = logger.log(*args)
}
