// Stand-in: made-up logging names (d2.e_2, d2.DebugTrace) handed on to Timber.
package d2

import logging.TimberLog
import o7.TimberLogShort

object e_2 : TimberLogShort()
object DebugTrace : TimberLog()
