package com.belbelio.app.domain.reader

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.security.MessageDigest

/** A signed Nostr event as relays send it (NIP-01). */
@Serializable
data class NostrEvent(
    val id: String,
    val pubkey: String,
    @SerialName("created_at") val createdAt: Long,
    val kind: Int,
    val tags: List<List<String>> = emptyList(),
    val content: String = "",
    val sig: String,
)

/** The display metadata of a kind-0 profile event's content. */
@Serializable
data class NostrProfile(
    val name: String? = null,
    @SerialName("display_name") val displayNameText: String? = null,
) {
    /** The display name, else the name, else [fallback]. */
    fun displayName(fallback: String): String =
        displayNameText?.trim()?.takeIf { it.isNotEmpty() }
            ?: name?.trim()?.takeIf { it.isNotEmpty() }
            ?: fallback
}

internal fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)

@JvmName("sha256Of")
internal fun ByteArray.sha256(): ByteArray = sha256(this)

internal fun ByteArray.toHex(): String = joinToString("") { formatByte(it) }

private fun formatByte(value: Byte): String = "%02x".format(value)

/** Decodes an even-length hex string into bytes. */
internal fun String.hex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
