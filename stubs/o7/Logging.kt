// Stand-in: made-up logging names (o7.Logger, o7.LoggerProvider.logger/instance, o7.a_2.a) handed on to Timber.
package o7

import logging.TimberLog

object Logger : TimberLog()
object LoggerProvider {
    val logger = TimberLog()
    val instance = TimberLog()
}

object a_2 {
    @JvmField val a = TimberLogShort()
}

// Timber-like short names: q debug, t info, u error, E warn, F verbose, B debug.
open class TimberLogShort : TimberLog() {
    fun q(vararg args: Any?) = d(*args)
    fun t(vararg args: Any?) = i(*args)
    fun u(vararg args: Any?) = e(*args)
    fun E(vararg args: Any?) = w(*args)
    fun F(vararg args: Any?) = v(*args)
    fun B(vararg args: Any?) = d(*args)
}
