package app.tellavex

/** Either stores the enabled flag on a back callback and notifies its change listener,
 *  or runs the given action when enabled. */
internal class FlagAction private constructor(
    val kind: Int,
    val enabled: Boolean,
    val target: Any,
) : () -> kotlin.Unit {
    /**
     * The constructor fixes kind, so the casts in invoke always match the type of target.
     */
    constructor(target: DispatchBackCallback, enabled: Boolean) : this(0, enabled, target)
    constructor(enabled: Boolean, target: () -> kotlin.Unit) : this(1, enabled, target)

    override fun invoke() {
        when (kind) {
            0 -> {
                val callback = target as DispatchBackCallback
                // The setter runs the change listener after the flag is written, when one is set.
                // With kind 1 and enabled false, nothing runs.
                callback.isEnabled = enabled
            }
            else -> if (enabled) (target as () -> kotlin.Unit)()
        }
    }
}
