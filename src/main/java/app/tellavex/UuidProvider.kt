package app.tellavex

import java.util.UUID

/** No-argument factories: variant 0 yields a fresh random UUID string, any other variant null. */
internal class UuidProvider(val variant: Int) : () -> Any? {
    /**
     * Only variant 0 produces a value, and each call returns a new string. empty and noOwner both
     * return null.
     */
    override fun invoke(): Any? = if (variant == 0) UUID.randomUUID().toString() else null

    companion object {
        @JvmField
        val randomId = UuidProvider(0)

        @JvmField
        val empty = UuidProvider(1)

        @JvmField
        val noOwner = UuidProvider(2)
    }
}
