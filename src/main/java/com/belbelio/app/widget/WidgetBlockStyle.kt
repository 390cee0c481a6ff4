/*
 * Kinds of document block that widget rows are styled by.
 */
package com.belbelio.app.widget

enum class WidgetBlockStyle { BODY, HEADING, QUOTE, CODE, LIST_ITEM, TABLE_ROW }
