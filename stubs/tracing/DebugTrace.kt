// Stand-in: the made-up tracing.DebugTrace logger, handed on to Timber.
package tracing

import logging.TimberLog

object DebugTrace : TimberLog()
