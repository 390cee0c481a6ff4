/*
 * Names three actions a caller can pick: none, pause or resume.
 */
package com.belbelio.app.service

enum class FocusAction { NONE, PAUSE, RESUME }
