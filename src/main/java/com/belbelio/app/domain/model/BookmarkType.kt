/*
 * Lists the three kinds of source a bookmark can refer to.
 */
package com.belbelio.app.domain.model

enum class BookmarkType { PDF, WEB, TEXT }
