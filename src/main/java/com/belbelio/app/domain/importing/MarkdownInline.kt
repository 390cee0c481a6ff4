/*
 * Turns one line of inline Markdown into an ordered list of InlineSpan values, each with one
 * primary style, the other active styles in nestedStyles, and an optional destination. parse sizes
 * a single ScanBudget from the input and passes it to parseNested. parseNested looks ahead for
 * three candidates: the next code span, the next link or image, and the next emphasis match of the
 * token regex. It takes whichever starts first, emits the plain text before it, and recurses into
 * the inner text with the added style. Code spans and links are read verbatim, so an emphasis
 * match whose closer lands inside one is re-paired beyond it. All helper scanners draw on the same
 * budget, and once it is spent they find no more code spans, links or closing delimiters.
 */
package com.belbelio.app.domain.importing

/**
 * Parses inline Markdown emphasis, code spans, links and images into styled spans; never fetches, executes, renders, or follows content.
 */
object MarkdownInline {
  /**
   * start includes the leading '!' for images and endExclusive is just past the closing ')'. label
   * is the raw text between the brackets, and destination is the raw text between the parentheses.
   */
  data class LinkSpanMatch(
    val start: Int,
    val endExclusive: Int,
    val label: String,
    val destination: String,
    val image: Boolean,
  )

  /**
   * start is the first opening backtick and endExclusive is just past the closing run. content
   * already has newlines turned into spaces and one outer space trimmed from each side.
   */
  data class CodeSpanMatch(
    val start: Int,
    val endExclusive: Int,
    val content: String,
  )

  /** Work units granted per input character when bounding inline scanning. */
  private const val SCAN_WORK_FACTOR = 4
  /**
   * At this recursion depth the remaining text is emitted as one span with the inherited styles
   * and is not parsed further.
   */
  private const val MAX_NESTING = 16
  /**
   * A backslash is removed only when it comes before one of these characters; the '$' is escaped
   * for the Kotlin string template.
   */
  private const val ESCAPABLE_PUNCTUATION = "!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~"

  /**
   * There are six alternatives, tried in this order: triple star, triple underscore, double star,
   * double underscore, single star, single underscore. Odd groups 1 to 11 hold the whole match of
   * each alternative and the even group after each holds its inner text. Because of the order,
   * "***a***" matches as strong emphasis rather than as bold around italics.
   */
  private val token = Regex(
    "(\\*\\*\\*([^*]+)\\*\\*\\*)" +
      "|(___([^_]+)___)" +
      "|(\\*\\*((?:[^*]|\\*(?!\\*))+?)\\*\\*)" +
      "|(__((?:[^_]|_(?!_))+?)__)" +
      "|(\\*((?:[^*]|\\*\\*[^*]+\\*\\*)+)\\*)" +
      "|(_((?:[^_]|__[^_]+__)+)_)",
  )

  /** Shared work budget across the entire inline line, including nested delimiters and searches. */
  class ScanBudget private constructor(
    private var remaining: Int,
  ) {
    // Each true result spends one unit, and the count never goes below zero; after that every call
    // returns false.
    fun consume(): Boolean =
      when {
        remaining <= 0 -> false
        else -> {
          remaining -= 1
          true
        }
      }

    companion object {
      /**
       * The total is 4 units per character plus 1024, so a 100-character line gets 1424. It is
       * computed as a Long and capped at Int.MAX_VALUE so very long inputs cannot overflow.
       */
      fun forLength(length: Int): ScanBudget {
        val total = length.toLong() * SCAN_WORK_FACTOR + 1024L
        return ScanBudget(total.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
      }
    }
  }

  /**
   * One budget covers the whole line, including every nested call, so deep nesting cannot multiply
   * the scanning work.
   */
  fun parse(value: String): List<InlineSpan> =
    parseNested(value, emptySet(), destination = null, depth = 0, budget = ScanBudget.forLength(value.length))

  private fun parseNested(
    value: String,
    inheritedStyles: Set<InlineStyle>,
    destination: String?,
    depth: Int,
    budget: ScanBudget,
  ): List<InlineSpan> {
    // Text past the nesting limit keeps the styles already collected but gets no further emphasis,
    // code or link parsing.
    if (depth >= MAX_NESTING) return listOf(styledSpan(value, inheritedStyles, destination))
    val spans = mutableListOf<InlineSpan>()
    var position = 0
    // Each cache holds the next candidate at or after position. A cache is refreshed only once
    // position passes its start, so a candidate that is further ahead is not searched for again.
    var cachedCode = findCodeSpan(value, 0, budget)
    var cachedLink = findLinkOrImageSpan(value, 0, budget)
    var cachedToken = token.find(value)
    while (position < value.length) {
      // Code spans and links are taken verbatim, so emphasis delimiters inside them must not pair
      // with delimiters outside.
      val earliestVerbatim =
        listOfNotNull(cachedCode?.start, cachedLink?.start).minOrNull()
      // This is true when a code span opens inside the regex match but ends after it, meaning the
      // regex closed on a delimiter that sits inside the code span.
      val codeInsideToken =
        cachedToken != null && cachedCode != null && cachedCode.start > cachedToken.range.first &&
          cachedCode.start <= cachedToken.range.last && cachedCode.endExclusive > cachedToken.range.last + 1
      val linkInsideToken =
        cachedToken != null && cachedLink != null && cachedLink.start > cachedToken.range.first &&
          cachedLink.start <= cachedToken.range.last && cachedLink.endExclusive > cachedToken.range.last + 1
      val tokenContainsVerbatim = codeInsideToken || linkInsideToken

      // Example: in "*a `b* c` d*" the regex matches indices 0..5, while the code span runs from 3
      // to 9. The closing '*' is therefore searched from 9 and found at 11, and "a `b* c` d" is
      // parsed as emphasis. If no closer is found, the verbatim match is handled first instead.
      if (cachedToken != null && tokenContainsVerbatim &&
        earliestVerbatim != null && earliestVerbatim > cachedToken.range.first &&
        !isEscaped(value, cachedToken.range.first, budget)
      ) {
        // This cannot be null here, because tokenContainsVerbatim means at least one of the two
        // flags is set.
        val verbatimEnd =
          listOfNotNull(
            cachedCode?.endExclusive?.takeIf { codeInsideToken },
            cachedLink?.endExclusive?.takeIf { linkInsideToken },
          ).maxOrNull()!!
        val (pairing, style) = delimiterAndStyle(cachedToken)
        val closingTokenStart = findClosingDelimiter(value, pairing, verbatimEnd, budget)
        if (closingTokenStart != null) {
          if (cachedToken.range.first > position) {
            spans +=
              styledSpan(
                value.substring(position, cachedToken.range.first),
                inheritedStyles,
                destination,
              )
          }
          // The inner text is parsed again from scratch, so the wrapped code span or link is found
          // and emitted inside the emphasis.
          spans +=
            parseNested(
              value = value.substring(cachedToken.range.first + pairing.length, closingTokenStart),
              inheritedStyles = inheritedStyles + style,
              destination = destination,
              depth = depth + 1,
              budget = budget,
            )
          position = closingTokenStart + pairing.length
          // position has jumped past all three cached candidates, so all of them are looked up
          // again.
          cachedCode = findCodeSpan(value, position, budget)
          cachedLink = findLinkOrImageSpan(value, position, budget)
          cachedToken = token.find(value, position)
          continue
        }
      }

      // This path runs when nothing verbatim lies ahead, or when the token starts first and does
      // not wrap a verbatim span. With no token left either, the loop ends and the tail is added
      // after it.
      if (earliestVerbatim == null ||
        (cachedToken != null && earliestVerbatim > cachedToken.range.first && !tokenContainsVerbatim)
      ) {
        if (cachedToken == null) break
        // If the opening delimiter is escaped, tokenStart steps back over the backslash so the
        // backslash is dropped. The whole match, closer included, is then emitted as literal text.
        val escaped = isEscaped(value, cachedToken.range.first, budget)
        val tokenStart = if (escaped) cachedToken.range.first - 1 else cachedToken.range.first
        if (tokenStart > position) {
          spans += styledSpan(value.substring(position, tokenStart), inheritedStyles, destination)
        }
        if (escaped) {
          spans += styledSpan(cachedToken.value, inheritedStyles, destination)
        } else {
          // The first non-empty odd group identifies the alternative that matched; the else branch
          // is the single-underscore alternative.
          val groups = cachedToken.groupValues
          when {
            groups[1].isNotEmpty() ->
              spans += parseNested(
                groups[2],
                inheritedStyles + InlineStyle.STRONG_EMPHASIS,
                destination,
                depth + 1,
                budget,
              )
            groups[3].isNotEmpty() ->
              spans += parseNested(
                groups[4],
                inheritedStyles + InlineStyle.STRONG_EMPHASIS,
                destination,
                depth + 1,
                budget,
              )
            groups[5].isNotEmpty() ->
              spans += parseNested(
                groups[6],
                inheritedStyles + InlineStyle.STRONG,
                destination,
                depth + 1,
                budget,
              )
            groups[7].isNotEmpty() ->
              spans += parseNested(
                groups[8],
                inheritedStyles + InlineStyle.STRONG,
                destination,
                depth + 1,
                budget,
              )
            groups[9].isNotEmpty() ->
              spans += parseNested(
                groups[10],
                inheritedStyles + InlineStyle.EMPHASIS,
                destination,
                depth + 1,
                budget,
              )
            else ->
              spans += parseNested(
                groups[12],
                inheritedStyles + InlineStyle.EMPHASIS,
                destination,
                depth + 1,
                budget,
              )
          }
        }
        // Only cached code or link matches that started inside the consumed token are searched for
        // again.
        position = cachedToken.range.last + 1
        cachedToken = token.find(value, position)
        if (cachedCode != null && cachedCode.start < position) {
          cachedCode = findCodeSpan(value, position, budget)
        }
        if (cachedLink != null && cachedLink.start < position) {
          cachedLink = findLinkOrImageSpan(value, position, budget)
        }
        continue
      }

      // A link or image is handled here when it starts before any code span.
      if (cachedLink != null && cachedLink.start == earliestVerbatim) {
        if (cachedLink.start > position) {
          spans += styledSpan(value.substring(position, cachedLink.start), inheritedStyles, destination)
        }
        // The image label is kept as raw text without inline parsing. When the image sits inside a
        // link, that link's destination is carried separately in linkDestination.
        if (cachedLink.image) {
          spans +=
            InlineSpan(
              text = cachedLink.label,
              style = InlineStyle.IMAGE,
              destination = markdownDestination(cachedLink.destination),
              nestedStyles = inheritedStyles,
              linkDestination = if (InlineStyle.LINK in inheritedStyles) destination else null,
            )
        } else {
          // The label is parsed with LINK added, and this link's destination replaces any
          // inherited one for every span inside it.
          spans +=
            parseNested(
              value = cachedLink.label,
              inheritedStyles = inheritedStyles + InlineStyle.LINK,
              destination = markdownDestination(cachedLink.destination),
              depth = depth + 1,
              budget = budget,
            )
        }
        position = cachedLink.endExclusive
        cachedLink = findLinkOrImageSpan(value, position, budget)
        if (cachedCode != null && cachedCode.start < position) {
          cachedCode = findCodeSpan(value, position, budget)
        }
        if (cachedToken != null && cachedToken.range.first < position) {
          cachedToken = token.find(value, position)
        }
        continue
      }

      // Only the code span can be the earliest match at this point; check throws
      // IllegalStateException if that does not hold.
      check(cachedCode != null && cachedCode.start == earliestVerbatim)
      if (cachedCode.start > position) {
        spans += styledSpan(value.substring(position, cachedCode.start), inheritedStyles, destination)
      }
      // Adding CODE makes styledSpan leave the content unescaped.
      spans += styledSpan(cachedCode.content, inheritedStyles + InlineStyle.CODE, destination)
      position = cachedCode.endExclusive
      cachedCode = findCodeSpan(value, position, budget)
      if (cachedLink != null && cachedLink.start < position) {
        cachedLink = findLinkOrImageSpan(value, position, budget)
      }
      if (cachedToken != null && cachedToken.range.first < position) {
        cachedToken = token.find(value, position)
      }
    }
    // This adds any text after the last match, including when the loop stopped early through
    // break.
    if (position < value.length) spans += styledSpan(value.substring(position), inheritedStyles, destination)
    return spans.ifEmpty {
      // An empty range still yields one empty span carrying the inherited styles.
      listOf(styledSpan("", inheritedStyles, destination))
    }
  }

  /**
   * This returns the literal delimiter and style of the alternative that matched, checked in the
   * same group order as the regex. It is used only when re-pairing a token around a verbatim span.
   */
  private fun delimiterAndStyle(match: MatchResult): Pair<String, InlineStyle> {
    val groups = match.groupValues
    return when {
      groups[1].isNotEmpty() -> "***" to InlineStyle.STRONG_EMPHASIS
      groups[3].isNotEmpty() -> "___" to InlineStyle.STRONG_EMPHASIS
      groups[5].isNotEmpty() -> "**" to InlineStyle.STRONG
      groups[7].isNotEmpty() -> "__" to InlineStyle.STRONG
      groups[9].isNotEmpty() -> "*" to InlineStyle.EMPHASIS
      else -> "_" to InlineStyle.EMPHASIS
    }
  }

  /**
   * This scans forward for the first unescaped occurrence of the delimiter, spending one budget
   * unit per position. It returns null when no occurrence is found or the budget runs out.
   */
  private fun findClosingDelimiter(
    value: String,
    delimiter: String,
    fromIndex: Int,
    budget: ScanBudget,
  ): Int? {
    var index = fromIndex
    while (index + delimiter.length <= value.length && budget.consume()) {
      if (value.startsWith(delimiter, index) && !isEscaped(value, index, budget)) return index
      index += 1
    }
    return null
  }

  /**
   * An opening run of n unescaped backticks is closed by the next run of exactly n backticks. For
   * "`` `a` ``" the runs of one are skipped, the closing pair ends at 9, and the content " `a` "
   * is trimmed to "`a`". If no run of matching length follows, the search moves on to the next
   * backtick after the opening run.
   */
  private fun findCodeSpan(
    value: String,
    fromIndex: Int,
    budget: ScanBudget,
  ): CodeSpanMatch? {
    var opening = nextBacktick(value, fromIndex, budget)
    while (opening != null) {
      if (isEscaped(value, opening, budget)) {
        opening = nextBacktick(value, opening + 1, budget)
        continue
      }
      val contentStart = backtickRunEnd(value, opening, budget) ?: return null
      val ticks = contentStart - opening
      var closing = nextBacktick(value, contentStart, budget)
      while (closing != null) {
        val afterClosing = backtickRunEnd(value, closing, budget) ?: return null
        if (afterClosing - closing == ticks) {
          var content = value.substring(contentStart, closing).replace('\n', ' ')
          // One space is trimmed from each end only when both ends are spaces and the content is
          // not made up of spaces alone.
          if (content.length >= 2 && content.first() == ' ' && content.last() == ' ' && content.any { it != ' ' }) {
            content = content.substring(1, content.lastIndex)
          }
          return CodeSpanMatch(opening, afterClosing, content)
        }
        closing = nextBacktick(value, afterClosing, budget)
      }
      opening = nextBacktick(value, contentStart, budget)
    }
    return null
  }

  /**
   * This assumes value[start] is a backtick and returns the index just past the run. The first
   * tick is free and each further tick costs one unit. A null result on exhaustion makes
   * findCodeSpan give up completely.
   */
  private fun backtickRunEnd(value: String, start: Int, budget: ScanBudget): Int? {
    var end = start + 1
    while (end < value.length && value[end] == '`') {
      if (!budget.consume()) return null
      end += 1
    }
    return end
  }

  /**
   * For "![a](b(c))" the label is "a", the destination is "b(c)", and endExclusive is 10. Each '['
   * that is tried costs one budget unit, and any candidate that fails to match moves the search to
   * the next '['.
   */
  private fun findLinkOrImageSpan(
    value: String,
    fromIndex: Int,
    budget: ScanBudget,
  ): LinkSpanMatch? {
    var searchIndex = value.indexOf('[', fromIndex)
    while (searchIndex >= 0 && budget.consume()) {
      if (isEscaped(value, searchIndex, budget)) {
        searchIndex = value.indexOf('[', searchIndex + 1)
        continue
      }
      val isImage = searchIndex > 0 && value[searchIndex - 1] == '!'
      if (isImage && isEscaped(value, searchIndex - 1, budget)) {
        searchIndex = value.indexOf('[', searchIndex + 1)
        continue
      }
      val start = if (isImage) searchIndex - 1 else searchIndex
      // An image whose '!' lies before fromIndex is skipped completely rather than read as a plain
      // link.
      if (start < fromIndex) {
        searchIndex = value.indexOf('[', searchIndex + 1)
        continue
      }
      var labelEnd = searchIndex + 1
      var bracketDepth = 1
      // A backslash skips the next character, a code span starting here is jumped over so its
      // brackets are not counted, and the loop stops just past the matching ']'.
      while (labelEnd < value.length && bracketDepth > 0) {
        if (!budget.consume()) return null
        when (value[labelEnd]) {
          '\\' -> labelEnd += 1
          '`' -> {
            val codeSpan = findCodeSpan(value, labelEnd, budget)
            if (codeSpan != null && codeSpan.start == labelEnd) {
              labelEnd = codeSpan.endExclusive - 1
            }
          }
          '[' -> bracketDepth += 1
          ']' -> bracketDepth -= 1
        }
        labelEnd += 1
      }
      // The closing ']' must be followed immediately by '(', or the candidate is dropped.
      if (bracketDepth != 0 || labelEnd >= value.length || value[labelEnd] != '(') {
        searchIndex = value.indexOf('[', searchIndex + 1)
        continue
      }

      val destinationStart = labelEnd + 1
      var end = labelEnd + 1
      var destinationDepth = 1
      // Parentheses must balance and may be escaped with a backslash; end stops just past the
      // final ')'.
      while (end < value.length && destinationDepth > 0) {
        if (!budget.consume()) return null
        when (value[end]) {
          '\\' -> end += 1
          '(' -> destinationDepth += 1
          ')' -> destinationDepth -= 1
        }
        end += 1
      }
      if (destinationDepth != 0) {
        searchIndex = value.indexOf('[', searchIndex + 1)
        continue
      }

      val label = value.substring(searchIndex + 1, labelEnd - 1)
      val destination = value.substring(destinationStart, end - 1)
      return LinkSpanMatch(start, end, label, destination, isImage)
    }
    return null
  }

  /**
   * An odd run of backslashes escapes the character, while "\\*" with two backslashes leaves the
   * '*' unescaped. When the budget runs out the character counts as escaped, so it is kept as
   * literal text.
   */
  private fun isEscaped(value: String, index: Int, budget: ScanBudget): Boolean {
    var backslashes = 0
    var cursor = index - 1
    while (cursor >= 0 && value[cursor] == '\\') {
      if (!budget.consume()) return true
      backslashes += 1
      cursor -= 1
    }
    return backslashes % 2 == 1
  }

  /**
   * This spends one budget unit per character it examines and returns null when there is no
   * backtick or the budget is spent.
   */
  private fun nextBacktick(value: String, fromIndex: Int, budget: ScanBudget): Int? {
    var index = fromIndex
    while (index < value.length) {
      if (!budget.consume()) return null
      if (value[index] == '`') return index
      index += 1
    }
    return null
  }

  /**
   * The primary style is chosen by priority: CODE, then STRONG_EMPHASIS, STRONG, EMPHASIS, LINK,
   * and finally PLAIN. The other styles go into nestedStyles, so {LINK, STRONG} becomes style
   * STRONG with nested {LINK}.
   */
  private fun styledSpan(
    text: String,
    styles: Set<InlineStyle>,
    destination: String?,
  ): InlineSpan {
    val style =
      when {
        InlineStyle.CODE in styles -> InlineStyle.CODE
        InlineStyle.STRONG_EMPHASIS in styles -> InlineStyle.STRONG_EMPHASIS
        InlineStyle.STRONG in styles -> InlineStyle.STRONG
        InlineStyle.EMPHASIS in styles -> InlineStyle.EMPHASIS
        InlineStyle.LINK in styles -> InlineStyle.LINK
        else -> InlineStyle.PLAIN
      }
    return InlineSpan(
      text = if (InlineStyle.CODE in styles) text else unescapeMarkdownPunctuation(text),
      style = style,
      destination = destination,
      nestedStyles = styles - style,
    )
  }

  /**
   * A backslash is kept when it is before a character not in the list or at the end of the string,
   * so "a\*b\q" becomes "a*b\q". A string with no backslash is returned unchanged.
   */
  private fun unescapeMarkdownPunctuation(value: String): String {
    if ('\\' !in value) return value
    val output = StringBuilder(value.length)
    var index = 0
    while (index < value.length) {
      if (value[index] == '\\' && index + 1 < value.length && value[index + 1] in ESCAPABLE_PUNCTUATION) {
        output.append(value[index + 1])
        index += 2
      } else {
        output.append(value[index])
        index += 1
      }
    }
    return output.toString()
  }
}
