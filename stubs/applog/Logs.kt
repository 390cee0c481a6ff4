// Stand-in: the made-up applog.Logs facade (Logs.tree.debug()/info()/warn()/error()), handed on to Timber.
package applog

import logging.TimberLog

object Logs {
    val tree = TimberLog()
}
