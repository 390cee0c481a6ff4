// Stand-in: more calls of the made-up logging.LoggerProvider facade (LoggerProvider.debug/warn/d/e,
// LoggerProvider.trace, logger.logWarning, trace.mark), handed on to Timber through TimberLog.
package logging

fun LoggerProvider.debug(vararg args: Any?) = logger.debug(*args)
fun LoggerProvider.warn(vararg args: Any?) = logger.warn(*args)
fun LoggerProvider.d(vararg args: Any?) = logger.d(*args)
fun LoggerProvider.e(vararg args: Any?) = logger.e(*args)
val LoggerProvider.trace: TimberLog get() = logger

fun TimberLog.mark(vararg args: Any?) = log(*args)
fun TimberLog.logWarning(vararg args: Any?, message: String? = null) =
    if (message != null) w("%s", message) else w(*args)
