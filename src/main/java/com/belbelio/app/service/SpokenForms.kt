package com.belbelio.app.service

import java.time.DateTimeException
import java.time.LocalDate
import java.util.Locale

/**
 * Rewrites English text into the words it is spoken as: identifiers, dates, times, currency,
 * percentages, measures, versions, ordinals, numbers and common abbreviations. Only what the
 * rules resolve unambiguously is rewritten; everything else keeps its written form.
 */
object SpokenForms {
    /**
     * Wraps the plain string as an identity-mapped text, runs the mapped overload and returns only
     * the rewritten text, dropping the mapping.
     */
    fun expand(
        text: String,
        locale: Locale = Locale.ENGLISH,
    ): String = expand(SourceMappedText.identity(text), locale).text

    /**
     * Applies the rewrite passes in a fixed order. Each pass rebinds s to the result of the
     * previous one, so a later pattern only sees text that earlier passes left in written form.
     * Changing the order changes which pattern gets to claim a span first.
     */
    fun expand(
        input: SourceMappedText,
        locale: Locale = Locale.ENGLISH,
    ): SourceMappedText {
        var s = input
        // Only the language is compared, so any English country variant is processed. Every other
        // language is returned untouched.
        if (locale.language != Locale.ENGLISH.language) return s

        // The whole numeric block is skipped when the text holds no digit at all.
        if (s.text.any { it.isDigit() }) {
            // The hex scan is skipped when the whole text is shorter than MIN_HEX_RUN characters.
            if (s.text.length >= MIN_HEX_RUN) {
                s = s.replace(HEX_IDENTIFIER, ::hashIdentifierWords)
            }
            s = s.replace(NOSTR_IDENTIFIER, ::nostrIdentifierWords)
            // Typeset minus forms are normalised to '-' before the date and number passes. This
            // lets spokenNumber's leading '-' check see them.
            if (s.text.any { it in MINUS_FORMS }) s = s.replace(TYPESET_MINUS, "-")
            // Timestamps are tried before plain ISO dates, so a full timestamp is read as one unit
            // before its date part can be rewritten on its own.
            s = s.replace(ISO_TIMESTAMP, ::isoTimestampWords)
            s = s.replace(ISO_DATE, ::isoDateWords)
            s = s.replace(SLASH_DATE, ::slashDateWords)
            s = s.replace(DAY_MONTH_YEAR, ::dayMonthYearWords)
            s = s.replace(MONTH_DAY_YEAR, ::monthDayYearWords)
            // The lambda reads s.text while s still holds the pre-replace text, because the
            // assignment happens only after replace returns. The match ranges therefore index into
            // that same text.
            s = s.replace(DAY_MONTH) { dayMonthWords(s.text, it) }
            s = s.replace(TIME_MERIDIEM, ::timeMeridiemWords)
            s = s.replace(TIME, ::clockWords)
            s = s.replace(HOUR_MERIDIEM, ::hourMeridiemWords)
            s = s.replace(CURRENCY_PER_PERIOD, ::currencyPerPeriodWords)
            s = s.replace(CURRENCY, ::currencyMatchWords)
            s = s.replace(PERCENT, ::percentWords)
            s = s.replace(MEASURE, ::measureWords)
            s = s.replace(VERSION, ::versionWords)
            s = s.replace(NUMERIC_ORDINAL, ::ordinalWords)
            // Collected from the current text right before the bare-number pass, so the ranges
            // line up with that pass's matches. For example, "31 February 2023" fails
            // validDate(2023, 2, 31) and is left as written; its range is recorded, so its digits
            // are not spoken as loose numbers.
            val ambiguousDates = invalidNamedDateRanges(s.text)
            s = s.replace(BARE_NUMBER) { bareNumberWords(ambiguousDates, it) }
        }
        // Abbreviation passes run whenever a period is present, whether or not the text has
        // digits.
        if (s.text.contains('.')) {
            s = s.replace(ABBREVIATION, ::abbreviationWords)
            s = s.replace(BARE_MERIDIEM, ::articleFormWords)
        }
        return s
    }

    /** A hex run mixing digits and letters is spoken as "hash"; anything else is left as written. */
    private fun hashIdentifierWords(m: MatchResult): String {
        // groupValues yields an empty string for a group that did not take part, so the tag falls
        // back to the whole match.
        val tag = m.groupValues[1].ifEmpty { m.value }
        return if (tag.any { it.isDigit() } && tag.any { it.isLetter() }) "hash" else m.value
    }

    /** A bech32 identifier is spoken as the kind of thing it names. */
    private fun nostrIdentifierWords(m: MatchResult): String =
        NOSTR_ID_NAMES[m.groupValues[1].lowercase()] ?: m.value

    /** An ISO timestamp is read as its date, clock time, non-zero seconds and zone. */
    private fun isoTimestampWords(m: MatchResult): String {
        // Groups 1–5 are required. Seconds (6) and zone (7) are read by index because they may be
        // empty; toIntOrNull then gives null for missing seconds.
        val (y, mo, d, h, mi) = m.destructured
        val year = y.toInt()
        val month = mo.toInt()
        val day = d.toInt()
        val hour = h.toInt()
        val minute = mi.toInt()
        val seconds = m.groupValues[6].toIntOrNull()
        val zone = m.groupValues[7]
        // An impossible calendar date such as 2023-02-30 keeps the whole timestamp as written.
        if (!validDate(year, month, day)) return m.value
        val date = dateWords(year, month, day)
        val time = clock(hour, minute) ?: return m.value
        // Zero seconds are dropped. A value of 5 adds " and five seconds".
        val secondsText = seconds?.takeIf { it != 0 }?.let { " and ${cardinal(it.toLong())} seconds" }
        return date + "" + time + (secondsText ?: "") + zoneWords(zone)
    }

    /**
     * The date is validated through LocalDate before it is read, so 2023-13-01 stays as written.
     */
    private fun isoDateWords(m: MatchResult): String {
        val yearNumber = m.groupValues[1].toInt()
        val month = m.groupValues[2].toInt()
        val day = m.groupValues[3].toInt()
        if (!validDate(yearNumber, month, day)) return m.value
        return dateWords(yearNumber, month, day)
    }

    /** Day and month are told apart only when one of them is above twelve; otherwise the date is left. */
    private fun slashDateWords(m: MatchResult): String {
        // Example: 25/12/2023 has first = 25 > 12 and second = 12, so it is read as day 25 of
        // month 12. 03/04/2023 matches neither branch and is left. When both values are above
        // twelve, both branches fail too.
        val first = m.groupValues[1].toInt()
        val second = m.groupValues[2].toInt()
        val yearNumber = m.groupValues[3].toInt()
        if (first > 12 && second in 1..12 && validDate(yearNumber, second, first)) {
            return dateWords(yearNumber, second, first)
        }
        if (second > 12 && first in 1..12 && validDate(yearNumber, first, second)) {
            return dateWords(yearNumber, first, second)
        }
        return m.value
    }

    /**
     * The month is matched case-insensitively by monthNumber, but the output keeps the month name
     * as written. An invalid date is returned unchanged so invalidNamedDateRanges can later shield
     * its digits.
     */
    private fun dayMonthYearWords(m: MatchResult): String {
        val day = m.groupValues[1]
        val monthName = m.groupValues[2]
        val yearNumber = m.groupValues[3].toInt()
        val month = monthNumber(monthName)
        val dayNumber = day.toInt()
        if (month != null && validDate(yearNumber, month, dayNumber)) {
            return "the " + ordinal(dayNumber) + "" + monthName + " " + year(yearNumber)
        }
        return m.value
    }

    /**
     * Example: "March 5, 2024" becomes "March the fifth, twenty twenty-four".
     */
    private fun monthDayYearWords(m: MatchResult): String {
        val monthName = m.groupValues[1]
        val day = m.groupValues[2]
        val yearNumber = m.groupValues[3].toInt()
        val month = monthNumber(monthName)
        val dayNumber = day.toInt()
        if (month != null && validDate(yearNumber, month, dayNumber)) {
            return "$monthName the ${ordinal(dayNumber)}, ${year(yearNumber)}"
        }
        return m.value
    }

    /**
     * Returns null outside 0..23 and 0..59 so callers keep the written form. Hour 0 is read as
     * "twelve", and hours 13–23 are read as plain numbers. For example, 14:35 gives "fourteen
     * thirty-five", and minute 0 gives "o'clock".
     */
    private fun clock(
        hour: Int,
        minute: Int,
    ): String? {
        if (hour !in 0..23 || minute !in 0..59) return null
        val hourWords = if (hour == 0) "twelve" else underHundred(hour)
        return when {
            minute == 0 -> "$hourWords o'clock"
            minute < 10 -> hourWords + "" + ONES[minute]
            else -> "$hourWords ${underHundred(minute)}"
        }
    }

    private const val MINUS_FORMS = ""

    /** Shortest text that is scanned for hex identifiers. */
    private const val MIN_HEX_RUN = 7

    private val HEX_IDENTIFIER = Regex("")

    private val NOSTR_IDENTIFIER = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Keys must be lowercase, because the matched prefix is lowercased before lookup.
     */
    private val NOSTR_ID_NAMES =
        mapOf(
            "" to "a Nostr public key",
            "nsec" to "a Nostr secret key",
            "note" to "a Nostr note identifier",
            "nevent" to "a Nostr event identifier",
            "naddr" to "a Nostr address",
            "nprofile" to "a Nostr profile",
        )

    private val ISO_TIMESTAMP = Regex("", RegexOption.IGNORE_CASE)

    private val TYPESET_MINUS = Regex("")
    private val CURRENCY = Regex("")

    private val CURRENCY_PER_PERIOD = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Looked up with the lowercased period group. Several spellings may share one spoken period,
     * and a missing key leaves the whole amount unchanged.
     */
    private val PERIOD_NAMES =
        mapOf(
            "" to "month",
            "month" to "month",
            "" to "year",
            "year" to "year",
            "" to "",
            "" to "",
            "day" to "day",
            "" to "hour",
            "hour" to "hour",
        )
    private val PERCENT = Regex("")

    /**
     * Singular and plural names for the main and the fractional unit. An empty minorOne makes
     * currencyWords read the fraction as digits after "point".
     */
    data class CurrencyNames(val majorOne: String, val majorMany: String, val minorOne: String, val minorMany: String)

    /**
     * Keyed by the exact symbol text captured in group 1.
     */
    private val CURRENCY_NAMES =
        mapOf(
            "$" to CurrencyNames("dollar", "dollars", "cent", "cents"),
            "" to CurrencyNames("euro", "euros", "cent", "cents"),
            "" to CurrencyNames("pound", "pounds", "penny", "pence"),
            "" to CurrencyNames("", "", "", ""),
        )

    /** Measures read after a number; each name is `(singular, plural)`. */
    private val MEASURE_NAMES =
        mapOf(
            "" to ("kilometre" to "kilometres"),
            "" to ("kilogram" to "kilograms"),
            "" to ("centimetre" to "centimetres"),
            "mm" to ("millimetre" to "millimetres"),
            "" to ("mile" to "miles"),
            "" to ("mile per hour" to "miles per hour"),
            "" to ("kilometre per hour" to "kilometres per hour"),
            "" to ("millisecond" to "milliseconds"),
            "" to ("kilobyte" to "kilobytes"),
            "" to ("megabyte" to "megabytes"),
            "" to ("gigabyte" to "gigabytes"),
            "" to ("terabyte" to "terabytes"),
            "" to ("degree Celsius" to "degrees Celsius"),
            "" to ("degree Fahrenheit" to "degrees Fahrenheit"),
        )
    /**
     * The unit group is lowercased before lookup in MEASURE_NAMES, so those keys must be
     * lowercase.
     */
    private val MEASURE = Regex("", RegexOption.IGNORE_CASE)

    private val VERSION = Regex("")
    private val NUMERIC_ORDINAL = Regex("", RegexOption.IGNORE_CASE)
    private val BARE_NUMBER = Regex("")

    private val ISO_DATE = Regex("")

    private val SLASH_DATE = Regex("")

    /**
     * Serves both as the regex alternation and, once split, as MONTHS, whose order defines the
     * month numbers.
     */
    private const val MONTH_NAMES = "January|February|March|April|May|June|July|August|September|October|November|December"

    /** Named dates: day month year, month day year, and day month. */
    private val DAY_MONTH_YEAR = Regex("""\b(\d{1,2})(?:st|nd|rd|th)? ($MONTH_NAMES),? (\d{4})\b""")
    /**
     * These named-date patterns carry no IGNORE_CASE, so the month must be capitalised exactly as
     * in MONTH_NAMES.
     */
    private val MONTH_DAY_YEAR = Regex("""\b($MONTH_NAMES) (\d{1,2})(?:st|nd|rd|th)?,? (\d{4})\b""")
    /**
     * DAY_MONTH runs after both year-bearing passes, so valid full dates are already rewritten
     * before it runs.
     */
    private val DAY_MONTH = Regex("""\b(\d{1,2})(?:st|nd|rd|th)? ($MONTH_NAMES)\b""")

    private val TIME_MERIDIEM = Regex("", RegexOption.IGNORE_CASE)
    private val TIME = Regex("", RegexOption.IGNORE_CASE)
    private val HOUR_MERIDIEM = Regex("", RegexOption.IGNORE_CASE)
    private val BARE_MERIDIEM = Regex("", RegexOption.IGNORE_CASE)

    /** Known abbreviations are expanded; everything else keeps its period. */
    private val ABBREVIATIONS =
        mapOf(
            "" to "for example",
            "" to "that is",
            "" to "et cetera",
            "" to "compare",
            "approx." to "approximately",
            "" to "Mister",
            "" to "Missus",
            "" to "",
            "" to "Doctor",
            "prof." to "Professor",
            "" to "versus",
        )
    /**
     * The whole match, period included, is lowercased for lookup, so ABBREVIATIONS keys carry
     * their trailing period, as "approx." does.
     */
    private val ABBREVIATION = Regex("", RegexOption.IGNORE_CASE)

    // - spoken-form helpers -

    private val ONES =
        listOf(
            "zero", "one", "two", "three", "four", "five", "", "seven", "eight", "nine", "",
            "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen",
        )

    /**
     * Indexed by the tens digit. Entries 0 and 1 are never reached, because values under 20 go
     * through ONES.
     */
    private val TENS = listOf("", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety")

    /**
     * Ordinals that do not follow the regular suffix rule; lookups here take precedence in
     * ordinal.
     */
    private val IRREGULAR_ORDINALS =
        mapOf(1 to "first", 2 to "second", 3 to "third", 5 to "fifth", 8 to "eighth", 9 to "ninth", 12 to "twelfth")

    /**
     * Month names in calendar order; index + 1 is the month number used by monthNumber and
     * dateWords.
     */
    private val MONTHS = MONTH_NAMES.split(*charArrayOf())
    /**
     * Month names that are also ordinary English words, checked by dayMonthWords before reading a
     * day-month pair.
     */
    private val AMBIGUOUS_MONTHS = setOf("May", "March", "August")

    /**
     * Callers pass digits only. For example, "05" becomes "zero five".
     */
    private fun digitWords(digits: String): String = digits.map { ONES[it - '0'] }.joinToString(" ")

    /**
     * Records the range of every named-date match that fails validation. DAY_MONTH is checked
     * against leap year 2000, so "29 February" counts as valid.
     */
    private fun invalidNamedDateRanges(text: String): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        for (match in DAY_MONTH_YEAR.findAll(text)) {
            val month = monthNumber(match.groupValues[2])
            if (month == null || !validDate(match.groupValues[3].toInt(), month, match.groupValues[1].toInt())) {
                ranges += match.range
            }
        }
        for (match in MONTH_DAY_YEAR.findAll(text)) {
            val month = monthNumber(match.groupValues[1])
            if (month == null || !validDate(match.groupValues[3].toInt(), month, match.groupValues[2].toInt())) {
                ranges += match.range
            }
        }
        for (match in DAY_MONTH.findAll(text)) {
            val month = monthNumber(match.groupValues[2])
            if (month == null || !validDate(2000, month, match.groupValues[1].toInt())) {
                ranges += match.range
            }
        }
        return ranges
    }

    /**
     * LocalDate.of throws DateTimeException for an out-of-range month or day and for days such as
     * 30 February.
     */
    private fun validDate(
        year: Int,
        month: Int,
        day: Int,
    ): Boolean =
        try {
            LocalDate.of(year, month, day)
            true
        } catch (e: DateTimeException) {
            false
        }

    /**
     * The offset is parsed by fixed positions: sign, two hour digits, a separator, two minute
     * digits. For example, "+05:30" gives " UTC plus five hours thirty minutes". Any sign other
     * than '-' is read as plus.
     */
    private fun zoneWords(zone: String): String {
        if (zone.isEmpty()) return ""
        if (zone.equals("", ignoreCase = true)) return " UTC"
        val sign = if (zone.startsWith("-")) "minus" else "plus"
        val hours = zone.substring(1, 3).toInt()
        val minutes = zone.substring(4, 6).toInt()
        val minuteText = if (minutes != 0) " ${cardinal(minutes.toLong())} minutes" else ""
        return " UTC $sign ${cardinal(hours.toLong())} hours$minuteText"
    }

    /** A day and month read as a date, unless an ambiguous month name is followed by a lowercase word. */
    private fun dayMonthWords(
        text: String,
        match: MatchResult,
    ): String {
        val month = match.groupValues[2]
        // Validated against leap year 2000, because this form carries no year.
        val ok = monthNumber(month) != null && validDate(2000, monthNumber(month)!!, match.groupValues[1].toInt())
        // The next two characters decide whether the pair opens a clause. For "1 May we", next is
        // ' ' and afterNext is 'w', so a May date followed by a lowercase word is left.
        val next = text.getOrNull(match.range.last + 1)
        val afterNext = text.getOrNull(match.range.last + 2)
        val openingSentence = next == ' ' && afterNext?.isLowerCase() == true
        return if (!ok || (month in AMBIGUOUS_MONTHS && openingSentence)) {
            match.value
        } else {
            "the " + ordinal(match.groupValues[1].toInt()) + "" + month
        }
    }

    // - matched forms for the spoken subset -

    private fun dateWords(
        year: Int,
        month: Int,
        day: Int,
    ): String = "the " + ordinal(day) + "" + MONTHS[month - 1] + " " + year(year)

    /**
     * Case-insensitive and 1-based; null when the name is not a month.
     */
    private fun monthNumber(month: String): Int? =
        MONTHS.indexOfFirst { it.equals(month, ignoreCase = true) }.takeIf { it >= 0 }?.plus(1)

    private fun meridiem(
        half: String,
        hour: Int,
    ): String =
        when {
            half.lowercase().startsWith("") -> "in the morning"
            hour in 6..11 -> "in the evening"
            else -> "in the afternoon"
        }

    private fun currencyWords(
        symbol: String,
        whole: String,
        fraction: String,
    ): String? {
        // Thousands commas are stripped. A non-numeric or Long-overflowing amount, or an unknown
        // symbol, yields null so the caller keeps the match.
        val amount = whole.replace(",", "").toLongOrNull() ?: return null
        val currency = CURRENCY_NAMES[symbol] ?: return null
        val major = "${cardinal(amount)} ${if (amount == 1L) currency.majorOne else currency.majorMany}"
        if (fraction.isEmpty() || fraction.all { it == '0' }) return major
        // Only the first two fraction digits count, padded on the right. "5" is read as 50 and
        // "999" as 99. Example: "$1.05" gives "one dollar and five cents".
        val minor = fraction.padEnd(2, '0').take(2).toLong()
        if (currency.minorOne.isEmpty()) return "$major point ${digitWords(fraction)}"
        val minorUnit = if (minor == 1L) currency.minorOne else currency.minorMany
        return "$major and ${cardinal(minor)} $minorUnit"
    }

    private fun currencyMatchWords(m: MatchResult): String =
        currencyWords(m.groupValues[1], m.groupValues[2], m.groupValues[3]) ?: m.value

    /**
     * This pass runs before the plain currency pass, so an amount and its period are read
     * together. An unknown period or currency keeps the written text.
     */
    private fun currencyPerPeriodWords(m: MatchResult): String {
        val period = PERIOD_NAMES[m.groupValues[4].lowercase()] ?: return m.value
        val currency = currencyWords(m.groupValues[1], m.groupValues[2], m.groupValues[3]) ?: return m.value
        return "$currency per $period"
    }

    /**
     * Commas are dropped and a leading '-' becomes "minus". The rest is split into a whole part
     * and at most one further part. Example: "-1,234" gives "minus one thousand two hundred
     * thirty-four". An empty fraction or an unparseable whole part returns null.
     */
    private fun spokenNumber(raw: String): String? {
        val plain = raw.replace(",", "")
        val negative = plain.startsWith('-')
        val parts = plain.removePrefix("-").split(*charArrayOf(), limit = 2)
        val value = parts[0].toLongOrNull() ?: return null
        val prefix = if (negative) "minus " else ""
        if (parts.size == 1) return prefix + cardinal(value)
        val fraction = parts[1]
        if (fraction.isEmpty()) return null
        return prefix + "${cardinal(value)} point ${digitWords(fraction)}"
    }

    /** Version groups are read as numbers; a group with a leading zero is read digit by digit. */
    private fun versionWords(m: MatchResult): String {
        val digitGroups =
            m.groupValues[2].split(*charArrayOf()).joinToString(" point ") { group ->
                if (group.length > 1 && group.startsWith('0')) digitWords(group) else cardinal(group.toLong())
            }
        // Group 3 is an optional suffix whose leading '-' is removed before it is appended.
        val letter = m.groupValues[3].removePrefix("-")
        return "version $digitGroups${if (letter.isEmpty()) "" else " $letter"}"
    }

    /**
     * The return inside the template exits early with the written text when the number cannot be
     * spoken.
     */
    private fun percentWords(m: MatchResult): String { return "${spokenNumber(m.groupValues[1]) ?: return m.value} percent" }

    private fun measureWords(m: MatchResult): String {
        val base = spokenNumber(m.groupValues[1]) ?: return m.value
        val names = MEASURE_NAMES[m.groupValues[2].lowercase()] ?: return m.value
        val amount = m.groupValues[1].replace(",", "").toDoubleOrNull()
        // The singular name is used only when the amount equals exactly 1.0, so "1.0 km" is
        // singular while "1.5" and "0.5" take the plural.
        return "$base ${if (amount == 1.0) names.first else names.second}"
    }

    private fun ordinalWords(m: MatchResult): String {
        val n = m.groupValues[1].toIntOrNull()
        // Limited to 1..99, the range ordinal spells out; anything else keeps its written form.
        return if (n != null && n in 1..99) ordinal(n) else m.value
    }

    private fun bareNumberWords(
        invalidDates: List<IntRange>,
        m: MatchResult,
    ): String {
        // Inclusive-range overlap test, so a number touching any recorded invalid named date is
        // left as written.
        val overlapsInvalidNamedDate = invalidDates.any { it.first <= m.range.last && it.last >= m.range.first }
        return if (overlapsInvalidNamedDate) m.value else spokenNumber(m.value) ?: m.value
    }

    private fun abbreviationWords(m: MatchResult): String = ABBREVIATIONS[m.value.lowercase()] ?: m.value

    private fun articleFormWords(m: MatchResult): String = if (m.value.first().lowercaseChar() == 'a') "" else ""

    private fun clockWords(m: MatchResult): String = clock(m.groupValues[1].toInt(), m.groupValues[2].toInt()) ?: m.value

    private fun hourMeridiemWords(m: MatchResult): String {
        val hour = m.groupValues[1].toInt()
        // Only hours 1–12 are read with a meridiem, and ONES supplies the word directly.
        if (hour !in 1..12) return m.value
        return "${ONES[hour]} ${meridiem(m.groupValues[2], hour)}"
    }

    private fun timeMeridiemWords(m: MatchResult): String {
        val hour = m.groupValues[1].toInt()
        // The 1–12 check runs before clock, which then validates the minute.
        if (hour !in 1..12) return m.value
        val time = clock(hour, m.groupValues[2].toInt()) ?: return m.value
        return "$time ${meridiem(m.groupValues[3], hour)}"
    }

    /**
     * Negative values fail the require with IllegalArgumentException; callers pass absolute values
     * and add "minus" themselves. Larger values recurse by scale. Example: 1234 → "one" thousand,
     * then rest 234 → "two hundred thirty-four".
     */
    internal fun cardinal(value: Long): String {
        require(value >= 0L)
        if (value < 100L) return underHundred(value.toInt())
        if (value < 1000L) {
            val rest = value % 100
            return "${ONES[(value / 100).toInt()]} hundred${if (rest != 0L) " ${underHundred(rest.toInt())}" else ""}"
        }
        val scales =
            listOf(
                1_000_000_000_000L to "trillion",
                1_000_000_000L to "billion",
                1_000_000L to "million",
                1_000L to "thousand",
            )
        for ((scale, name) in scales) {
            if (value >= scale) {
                val rest = value % scale
                return "${cardinal(value / scale)} $name${if (rest != 0L) " ${cardinal(rest)}" else ""}"
            }
        }
        return value.toString()
    }

    internal fun ordinal(value: Int): String {
        // Values outside 1..99 come back as digits.
        if (value !in 1..99) return value.toString()
        if (value in IRREGULAR_ORDINALS) return IRREGULAR_ORDINALS.getValue(value)
        if (value < 20) return ONES[value] + ""
        val ones = value % 10
        // Round tens swap their final letter for "ieth": "twenty" becomes "twentieth". Other
        // values join the tens word to the ones ordinal, so 23 gives "twenty-third".
        if (ones == 0) return TENS[value / 10].dropLast(1) + "ieth"
        return TENS[value / 10] + "-" + ordinal(ones)
    }

    /**
     * Expects 0..99.
     */
    internal fun underHundred(value: Int): String {
        if (value < 20) return ONES[value]
        val ones = value % 10
        if (ones == 0) return TENS[value / 10]
        return TENS[value / 10] + "-" + ONES[ones]
    }

    /**
     * Years 1100–2099 are read in pairs. For example, 2024 gives century 20 and rest 24, so
     * "twenty twenty-four"; 1900 gives "nineteen hundred". Years 2000–2009 use "two thousand"
     * forms, and all others are returned as digits.
     */
    internal fun year(value: Int): String {
        if (value in 2000..2009) {
            if (value == 2000) return "two thousand"
            return "two thousand and " + ONES[value - 2000]
        }
        if (value in 1100..2099) {
            val century = value / 100
            val rest = value % 100
            if (rest == 0) return underHundred(century) + " hundred"
            if (rest < 10) return underHundred(century) + "" + ONES[rest]
            return underHundred(century) + " " + underHundred(rest)
        }
        return value.toString()
    }
}
