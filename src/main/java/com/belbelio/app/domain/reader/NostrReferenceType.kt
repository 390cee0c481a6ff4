/*
 * Names the three kinds a reference can be: profile, address or event.
 */
package com.belbelio.app.domain.reader

enum class NostrReferenceType { PROFILE, ADDRESS, EVENT }
