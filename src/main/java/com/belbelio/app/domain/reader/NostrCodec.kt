/*
 * Parses, checks and renders Nostr data for the reader. Bech32 references (npub, nprofile, nevent,
 * note, naddr) pass through decodeBech32, are split into TLV fields where needed and become
 * NostrReference values, and npubs can be encoded back. validateEvent rebuilds the event's id hash
 * and verifies its Schnorr signature before parseProfile, article, note and writeRelays build
 * anything from an event. renderMentions and renderMentionsForSpeech swap mention tokens for
 * labels, using a pubkey-to-name map. The object keeps no mutable state, only constant patterns
 * and limits, so its calls need no particular order.
 */
package com.belbelio.app.domain.reader

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

object NostrCodec {
    /**
     * validateEvent rejects events with longer content, and article and note also truncate content
     * to this length.
     */
    const val MAX_CONTENT_CHARS = 1_000_000
    const val MAX_TAGS = 2_000
    const val RELAY_LIST_KIND = 10002

    /**
     * Upper bound, in seconds, on created_at in validateEvent; the lower bound is 0.
     */
    private const val MAX_EVENT_SECONDS = 253_402_300_799L
    private const val INVALID_REFERENCE = "This is not a valid Nostr link."
    private const val NPUB_HRP = "npub"
    private const val NADDR_HRP = "naddr"
    private const val MAX_RELAY_LIST_ENTRIES = 20
    /**
     * Each character's index in this string is its 5-bit Bech32 value, used both for decoding and
     * for encoding.
     */
    private const val ALPHABET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    /**
     * Lowercase only, so validateEvent rejects an uppercase pubkey, id or signature; encodeNpub
     * lowercases its input before matching.
     */
    private val HEX_64 = Regex("[0-9a-f]{64}")
    private val HEX_128 = Regex("[0-9a-f]{128}")
    private const val BECH32 = "[023456789acdefghjklmnpqrstuvwxyz]"
    /**
     * The lookbehind stops a match from starting inside a word, so "xnpub1…" is not matched at
     * "npub"; at least six data characters are required because the checksum alone takes six.
     */
    private val ENTITY_PATTERN = Regex("""(?<![0-9a-z])(?:npub|nprofile|nevent|naddr|note)1$BECH32{6,}""", RegexOption.IGNORE_CASE)
    /**
     * No lookbehind, and an optional "nostr:" prefix is included so the whole URI is replaced, not
     * just the Bech32 part.
     */
    private val MENTION_PATTERN = Regex("""(?:nostr:)?(?:npub|nprofile|nevent|naddr|note)1$BECH32{6,}""", RegexOption.IGNORE_CASE)

    val LONG_FORM_KINDS: Set<Int> = setOf(30023, 30024)
    val READABLE_KINDS: Set<Int> = LONG_FORM_KINDS + 1

    /** Decodes a verified Nostr profile's display metadata. */
    fun parseProfile(event: NostrEvent): NostrProfile? {
        // Profile metadata is only read from kind 0 events that pass full id and signature checks.
        if (event.kind != 0 || !validateEvent(event)) return null
        return runCatching {
            // Unknown JSON keys are ignored, and any decode failure turns into null rather than an
            // exception.
            Json { ignoreUnknownKeys = true }.decodeFromString(NostrProfile.serializer(), event.content)
        }.getOrNull()
    }

    /** Replaces Nostr mentions with readable profile names. */
    fun renderMentions(
        content: String,
        eventTags: List<List<String>>,
        names: Map<String, String>,
    ): String {
        // Index mentions like "#[2]" point into the event's tags; with tags[2] = ["p", "abc"] the
        // token becomes mention("abc"), while an out-of-range, non-numeric or non-"p" index leaves
        // the text unchanged.
        var result = content.replace(Regex("""#\[(\d+)]""")) { match ->
            val index = match.groupValues[1].toIntOrNull()
            val pubkey = index?.let { eventTags.getOrNull(it) }
                ?.takeIf { it.firstOrNull() == "p" }
                ?.getOrNull(1)
            if (pubkey != null) mention(pubkey, names) else match.value
        }
        // This second pass handles Bech32 mentions, and a token that fails to decode is left
        // exactly as written.
        result = MENTION_PATTERN.replace(result) {
            runCatching { label(decodeReference(it.value), names) }.getOrDefault(it.value)
        }
        return result
    }

    /** Converts Nostr references into spoken labels. */
    fun renderMentionsForSpeech(content: String): String {
        // With an empty name map, every profile is spoken as "@a Nostr profile".
        if (!MENTION_PATTERN.containsMatchIn(content)) return content
        return MENTION_PATTERN.replace(content) { match ->
            runCatching { label(decodeReference(match.value), emptyMap()) }.getOrDefault(match.value)
        }
    }

    /** Returns the first valid Nostr reference in loosely pasted text. */
    fun findReference(value: String): NostrReference? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        // The whole trimmed input is tried first, so a bare "nostr:npub1…" works; only then is the
        // text scanned for the first token that decodes.
        runCatching { decodeReference(trimmed) }.getOrNull()?.let { return it }
        return ENTITY_PATTERN.findAll(trimmed)
            .firstNotNullOfOrNull { match -> runCatching { decodeReference(match.value) }.getOrNull() }
    }

    /** Decodes an npub into its 64-hex public key. */
    fun decodeNpub(value: String): String {
        val decoded = decodeBech32(value, "Enter a valid npub.")
        // An npub payload must be exactly 32 bytes, which is the public key.
        if (decoded.first != NPUB_HRP || decoded.second.size != 32) throw IllegalArgumentException("Enter a valid npub.")
        return hex(decoded.second)
    }

    /** Encodes a 64-hex public key as an npub. */
    fun encodeNpub(pubkeyHex: String): String {
        require(HEX_64.matches(pubkeyHex.lowercase())) { "Enter a valid npub." }
        // 32 bytes are 256 bits, which regroup with padding into 52 five-bit values; adding six
        // checksum values and "npub1" gives 63 characters.
        val payload = convertBits(pubkeyHex.lowercase().chunked(2).map { it.toInt(16) }, 8, 5, true)
        val checksum = bech32Checksum(NPUB_HRP, payload)
        return buildString {
            append(NPUB_HRP).append('1')
            (payload + checksum).forEach { append(ALPHABET[it]) }
        }
    }

    /** Decodes a Bech32 naddr reference. */
    fun decodeNaddr(value: String): NostrAddress {
        val decoded = decodeBech32(value, "Enter a valid Nostr naddr.")
        if (decoded.first != NADDR_HRP) throw IllegalArgumentException("Enter a valid Nostr naddr.")
        return naddr(decoded.second, "Enter a valid Nostr naddr.")
    }

    /** Strictly decodes the fixed-length and TLV Nostr references. */
    fun decodeReference(value: String): NostrReference {
        val (prefix, data) = decodeBech32(value, INVALID_REFERENCE)
        // The token is the lowercase input without any "nostr:" prefix, and includes the checksum.
        val token = canonicalToken(value)
        return when (prefix) {
            NPUB_HRP -> {
                if (data.size != 32) throw IllegalArgumentException(INVALID_REFERENCE)
                NostrReference(token, NostrReferenceType.PROFILE, hex(data), null, null, null, emptyList())
            }
            "nprofile" -> {
                // Type 0 must appear exactly once with 32 bytes; type 1 entries become relay
                // hints.
                val fields = tlv(data, INVALID_REFERENCE)
                NostrReference(
                    token,
                    NostrReferenceType.PROFILE,
                    hex(exactlyOne(fields, 0, 32, INVALID_REFERENCE)),
                    null,
                    null,
                    null,
                    relayHints(fields),
                )
            }
            "nevent" -> {
                val fields = tlv(data, INVALID_REFERENCE)
                val eventId = hex(exactlyOne(fields, 0, 32, INVALID_REFERENCE))
                NostrReference(
                    token,
                    NostrReferenceType.EVENT,
                    fields[2]?.firstOrNull()?.takeIf { it.size == 32 }?.let { hex(it) },
                    null,
                    eventId,
                    fields[3]?.firstOrNull()?.takeIf { it.size == 4 }?.let { intFrom(it) },
                    relayHints(fields),
                )
            }
            "note" -> {
                if (data.size != 32) throw IllegalArgumentException(INVALID_REFERENCE)
                NostrReference(token, NostrReferenceType.EVENT, null, null, hex(data), null, emptyList())
            }
            NADDR_HRP -> {
                val address = naddr(data, INVALID_REFERENCE)
                NostrReference(token, NostrReferenceType.ADDRESS, address.authorPubkey, address, null, address.kind, address.relayHints)
            }
            else -> throw IllegalArgumentException(INVALID_REFERENCE)
        }
    }

    /** Keeps the newest version of each addressable article, sorted by newest publication first. */
    fun selectLatestArticles(articles: List<NostrArticle>): List<NostrArticle> =
        articles.groupBy { "${it.authorPubkey}:${it.identifier ?: ""}" }.values
            .mapNotNull { group ->
                val latest = group.maxOfOrNull { it.createdAt } ?: return@mapNotNull null
                // Among versions with the same newest createdAt, the smallest eventId wins, so the
                // choice does not depend on input order; items with no identifier share the key
                // "author:" and collapse to one per author.
                group.asSequence().filter { it.createdAt == latest }.minByOrNull { it.eventId }
            }
            .sortedByDescending { it.publishedAt }

    private fun canonicalToken(value: String): String {
        var token = value.trim()
        // This prefix handling matches decodeBech32, so the token is the same string that was
        // decoded.
        if (token.startsWith("nostr:", ignoreCase = true)) token = token.substring(6)
        return token.lowercase()
    }

    /**
     * An naddr needs exactly one identifier (type 0, 1–512 bytes of valid UTF-8), one 32-byte
     * author (type 2) and one 4-byte kind (type 3).
     */
    private fun naddr(data: List<Int>, error: String): NostrAddress {
        val fields = tlv(data, error)
        val identifier = exactlyOne(fields, 0, null, error)
        if (identifier.isEmpty() || identifier.size > 512) throw IllegalArgumentException(error)
        val author = hex(exactlyOne(fields, 2, 32, error))
        var kind = 0L
        // Big-endian: bytes [0, 0, 0x75, 0x47] give kind 30023.
        exactlyOne(fields, 3, 4, error).forEach { kind = (kind shl 8) or it.toLong() }
        // Four bytes can exceed Int, for example when the first byte is 0x80 or more.
        if (kind > Int.MAX_VALUE) throw IllegalArgumentException(error)
        return NostrAddress(kind.toInt(), author, utf8(identifier, error), relayHints(fields))
    }

    /**
     * Each entry is a type byte, a length byte, then that many bytes; repeated types collect in
     * order, empty data gives an empty map, and a cut-off header or value throws.
     */
    private fun tlv(data: List<Int>, error: String): Map<Int, List<List<Int>>> {
        val fields = linkedMapOf<Int, MutableList<List<Int>>>()
        var offset = 0
        while (offset < data.size) {
            if (offset + 2 > data.size) throw IllegalArgumentException(error)
            val type = data[offset]
            val length = data[offset + 1]
            offset += 2
            if (offset + length > data.size) throw IllegalArgumentException(error)
            fields.getOrPut(type) { mutableListOf() }.add(data.subList(offset, offset + length))
            offset += length
        }
        return fields
    }

    private fun exactlyOne(fields: Map<Int, List<List<Int>>>, type: Int, length: Int?, error: String): List<Int> {
        val values = fields[type].orEmpty()
        // Because && binds tighter than ||, a null length accepts a value of any size, but the
        // count must still be exactly one.
        if (values.size != 1 || length != null && values[0].size != length) throw IllegalArgumentException(error)
        return values[0]
    }

    /**
     * Type 1 entries that are empty, longer than 512 bytes or not valid UTF-8 are dropped; the
     * rest are deduplicated and capped at eight.
     */
    private fun relayHints(fields: Map<Int, List<List<Int>>>): List<String> = fields[1].orEmpty()
        .mapNotNull { bytes ->
            if (bytes.isEmpty() || bytes.size > 512) null else runCatching { utf8(bytes, "hint") }.getOrNull()
        }
        .distinct()
        .take(8)

    private fun intFrom(bytes: List<Int>): Int? {
        var value = 0L
        bytes.forEach { value = (value shl 8) or it.toLong() }
        // Returns null when the bytes give a value above Int.MAX_VALUE.
        return if (value > Int.MAX_VALUE) null else value.toInt()
    }

    /**
     * Two lowercase hex digits per byte; the input values are in the range 0–255, as produced by
     * convertBits.
     */
    private fun hex(bytes: List<Int>): String = bytes.joinToString("") { "%02x".format(it) }

    /** Verifies id, Schnorr signature, size limits and timestamp range of an event. */
    fun validateEvent(event: NostrEvent): Boolean {
        val timestamp = event.createdAt
        // Cheap shape and size checks run first, so hashing and signature checking only happen for
        // well-formed events.
        if (!HEX_64.matches(event.pubkey) || !HEX_64.matches(event.id) || !HEX_128.matches(event.sig) ||
            timestamp !in 0..MAX_EVENT_SECONDS || event.kind < 0 ||
            event.content.length > MAX_CONTENT_CHARS || event.tags.size > MAX_TAGS) return false
        // The id is the SHA-256 of the compact JSON array [0, pubkey, created_at, kind, tags,
        // content]; the field order must stay exactly this.
        val serialized = JsonArray(
            listOf(JsonPrimitive(0), JsonPrimitive(event.pubkey), JsonPrimitive(event.createdAt),
                JsonPrimitive(event.kind),
                Json.encodeToJsonElement(ListSerializer(ListSerializer(String.serializer())), event.tags),
                JsonPrimitive(event.content)),
        ).toString().encodeToByteArray()
        // Both the recomputed id and the signature over that id must match.
        return sha256(serialized).toHex() == event.id.lowercase() && Schnorr.verify(event.pubkey, event.id, event.sig)
    }

    /** Verifies a Schnorr signature given as hex strings. */
    fun verifySignature(pubkeyHex: String, messageHex: String, signatureHex: String): Boolean =
        Schnorr.verify(pubkeyHex.lowercase(), messageHex.lowercase(), signatureHex.lowercase())

    /** Validates and converts a long-form Nostr event into the app's reading model. */
    fun article(event: NostrEvent): NostrArticle? {
        if (event.kind !in LONG_FORM_KINDS || !validateEvent(event)) return null
        // Trimmed, non-blank value of the first tag with the given name.
        fun textTag(name: String): String? =
            event.tags.firstOrNull { it.firstOrNull() == name }?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        // published_at is read in seconds and used only if it is in range, otherwise created_at is
        // used; "1700000000" becomes 1700000000000 ms.
        val publishedAt = textTag("published_at")?.toLongOrNull()
            ?.takeIf { it in 0 until 253_402_300_800L } ?: event.createdAt
        // When there is no title tag, the first non-blank content line is used with one leading
        // "#" removed, so "## Intro" becomes "# Intro"; mentioned pubkeys are valid lowercase hex,
        // distinct and capped at 100.
        return NostrArticle(
            eventId = event.id,
            authorPubkey = event.pubkey,
            title = (textTag("title")
                ?: event.content.lineSequence().firstOrNull { it.isNotBlank() }?.removePrefix("#")?.trim())
                ?.take(300)
                ?: "Long-form note",
            summary = textTag("summary")?.take(500),
            publishedAt = 1000 * publishedAt,
            createdAt = event.createdAt,
            content = event.content.take(MAX_CONTENT_CHARS),
            identifier = addressIdentifier(event.tags),
            tags = event.tags,
            mentionPubkeys = event.tags.asSequence()
                .filter { it.firstOrNull() == "p" }
                .mapNotNull { it.getOrNull(1)?.lowercase()?.takeIf(HEX_64::matches) }
                .distinct().take(100).toList(),
        )
    }

    /** Classifies a valid long-form or short note; all other kinds are ignored. */
    fun readable(event: NostrEvent): NostrArticle? = article(event) ?: note(event)

    /** Converts a signed kind-1 event to a plain-text note item. */
    fun note(event: NostrEvent): NostrArticle? {
        if (event.kind != 1 || !validateEvent(event)) return null
        // The preview comes from the first non-blank line, trimmed; an empty preview falls back to
        // "Nostr note".
        val preview = event.content.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        return NostrArticle(
            eventId = event.id,
            authorPubkey = event.pubkey,
            title = preview.ifEmpty { null }?.let {
                // A 100-character line becomes 79 characters plus "…", so the title never exceeds
                // 80 characters.
                if (it.length <= 80) it else "${it.take(79)}…"
            } ?: "Nostr note",
            summary = null,
            publishedAt = event.createdAt * 1000,
            createdAt = event.createdAt,
            content = event.content.take(MAX_CONTENT_CHARS),
            identifier = null,
            tags = event.tags,
            mentionPubkeys = event.tags.asSequence().filter { it.firstOrNull() == "p" }
                .mapNotNull { it.getOrNull(1)?.lowercase()?.takeIf(HEX_64::matches) }.distinct().take(100).toList(),
        )
    }

    /** Extracts write relay URLs from a verified relay list event. */
    fun writeRelays(event: NostrEvent): List<String> {
        // Relays are only taken from a verified relay-list event; anything else gives an empty
        // list.
        if (event.kind != RELAY_LIST_KIND || !validateEvent(event)) return emptyList()
        return relayListEntries(event.tags)
    }

    /** Extracts distinct write relay URLs from "r" tags. */
    internal fun relayListEntries(tags: List<List<String>>): List<String> =
        tags.filter(::isRelayTag)
            .mapNotNull(::relayUrlFromTag)
            .filter { it.isNotEmpty() }
            .distinct()
            .take(MAX_RELAY_LIST_ENTRIES)

    private fun isRelayTag(tag: List<String>) = tag.firstOrNull() == "r"

    private fun relayUrlFromTag(tag: List<String>): String? {
        val marker = tag.getOrNull(2)?.trim()?.lowercase()
        if (!marker.isNullOrEmpty() && marker != "write") return null
        return tag.getOrNull(1)?.trim()
    }

    /** Returns the value of the first "d" tag, or null when there is none. */
    internal fun addressIdentifier(tags: List<List<String>>): String? =
        tags.firstOrNull { it.firstOrNull() == "d" }?.getOrNull(1)

    private fun decodeBech32(value: String, error: String): Pair<String, List<Int>> {
        var clean = value.trim()
        if (clean.startsWith("nostr:", ignoreCase = true)) clean = clean.substring(6)
        val letters = clean.filter(Char::isLetter)
        // Mixed case is rejected, so "nPub1…" fails while an all-uppercase string is accepted.
        if (clean.isEmpty() || !letters.all(Char::isLowerCase) && !letters.all(Char::isUpperCase)) throw IllegalArgumentException(error)
        val data = clean.lowercase()
        // The last '1' is the separator, and it must not be first, so the prefix is never empty.
        val separator = data.lastIndexOf('1')
        if (separator <= 0) throw IllegalArgumentException(error)
        val hrp = data.substring(0, separator)
        val values = data.substring(separator + 1).map {
            ALPHABET.indexOf(it).takeIf { index -> index >= 0 } ?: throw IllegalArgumentException(error)
        }
        // At least six values are needed for the checksum, and a valid Bech32 string has a polymod
        // result of 1.
        if (values.size < 6 || polymod(hrpExpand(hrp) + values) != 1) throw IllegalArgumentException(error)
        // The six checksum values are dropped and the rest regrouped from 5 to 8 bits without
        // padding.
        val payload = runCatching { convertBits(values.dropLast(6), 5, 8, false) }
            .getOrElse { throw IllegalArgumentException(error) }
        return hrp to payload
    }

    private fun convertBits(data: List<Int>, from: Int, to: Int, pad: Boolean): List<Int> {
        var acc = 0
        var bits = 0
        val output = mutableListOf<Int>()
        val max = (1 shl to) - 1
        data.forEach { value ->
            if (value ushr from != 0) throw IllegalArgumentException("Invalid npub data.")
            // Bits above the 32-bit Int shift out of acc, but only the low `bits` bits are ever
            // read.
            acc = (acc shl from) or value
            bits += from
            while (bits >= to) {
                bits -= to
                output += (acc ushr bits) and max
            }
        }
        if (pad && bits > 0) output += (acc shl (to - bits)) and max
        // Without padding, any leftover must be fewer than `from` bits and all zero, or the input
        // is rejected.
        if (!pad && (bits >= from || (acc shl (to - bits) and max) != 0)) throw IllegalArgumentException("Invalid npub data.")
        return output
    }

    private fun bech32Checksum(hrp: String, data: List<Int>): List<Int> {
        // Six zero values hold the place of the checksum, and xor 1 makes a later polymod over the
        // full data equal 1.
        val value = polymod(hrpExpand(hrp) + data + List(6) { 0 }) xor 1
        return List(6) { (value ushr (5 * (5 - it))) and 31 }
    }

    /**
     * Each prefix character is split into its high bits and its low five bits, with a 0 placed
     * between the two runs.
     */
    private fun hrpExpand(hrp: String) = hrp.map { it.code ushr 5 } + 0 + hrp.map { it.code and 31 }

    private fun polymod(values: List<Int>): Int {
        var checksum = 1
        values.forEach { value ->
            val top = checksum ushr 25
            // The state stays at 30 bits, and the five bits shifted out decide which generator
            // entries are xored in.
            checksum = ((checksum and 0x1ffffff) shl 5) xor value
            for (index in 0 until 5) if ((top ushr index and 1) != 0) checksum = checksum xor GENERATOR[index]
        }
        return checksum
    }

    private fun utf8(bytes: List<Int>, error: String): String {
        val text = bytes.map(Int::toByte).toByteArray().decodeToString()
        // decodeToString replaces malformed sequences, so the round-trip comparison is what
        // rejects invalid UTF-8.
        if (text.encodeToByteArray().map { it.toInt() and 0xff } != bytes) throw IllegalArgumentException(error)
        return text
    }

    private fun label(reference: NostrReference, names: Map<String, String>): String = when (reference.type) {
        NostrReferenceType.PROFILE -> mention(checkNotNull(reference.pubkey), names)
        NostrReferenceType.EVENT -> "a linked Nostr note"
        // Separators become spaces, so "my-first_post" reads as “my first post”; an identifier
        // with no letters falls back to the generic phrase.
        NostrReferenceType.ADDRESS -> reference.address?.identifier.orEmpty()
            .replace(Regex("[-_/]+"), " ").replace(Regex("\\s+"), " ").trim().take(80)
            .takeIf { cleaned -> cleaned.any(Char::isLetter) }
            ?.let { "“$it”" } ?: "a linked Nostr article"
    }

    private fun mention(pubkey: String, names: Map<String, String>): String {
        // Characters outside letters, digits, "_", ".", "+", "@", space and "-" become spaces, so
        // "Bob 🚀" gives "@Bob"; a blank result falls back to "a Nostr profile".
        val name = names[pubkey]
            ?.replace(Regex("[^\\p{L}\\p{N}_.+@ -]+"), " ")
            ?.replace(Regex("\\s+"), " ")
            ?.trim()?.ifBlank { null }?.take(80)
        return "@${name ?: "a Nostr profile"}"
    }
}

/**
 * Generator constants for the Bech32 checksum, one per state bit shifted out in polymod.
 */
private val GENERATOR = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
