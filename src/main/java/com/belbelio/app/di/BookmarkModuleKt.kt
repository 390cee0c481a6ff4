/*
 * Registers the bookmark repository, use case and handler with Koin through named definition
 * functions. Each function builds its object when the registration is first resolved, pulling the
 * Android context and other dependencies from the scope. The handler's first argument is resolved
 * by whatever type its constructor declares.
 */
@file:JvmName("BookmarkModuleKt")

package com.belbelio.app.di

import com.belbelio.app.data.repository.BookmarkRepositoryImpl
import com.belbelio.app.domain.handler.BookmarkHandler
import com.belbelio.app.domain.repository.BookmarkRepository
import com.belbelio.app.domain.usecase.BookmarkUseCase

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

private fun bookmarkRepositoryDefinition(scope: Scope, params: ParametersHolder): BookmarkRepository =
  BookmarkRepositoryImpl(scope.androidContext())

private fun bookmarkUseCaseDefinition(scope: Scope, params: ParametersHolder): BookmarkUseCase =
  BookmarkUseCase(scope.get())

private fun bookmarkHandlerDefinition(scope: Scope, params: ParametersHolder): BookmarkHandler =
  BookmarkHandler(
    scope.get(),
    scope.androidContext(),
  )

/**
 * Each single yields one shared instance per Koin container, created lazily on first request.
 */
internal val bookmarkModule: Module = module {
  single<BookmarkRepository>(definition = ::bookmarkRepositoryDefinition)
  single<BookmarkUseCase>(definition = ::bookmarkUseCaseDefinition)
  single<BookmarkHandler>(definition = ::bookmarkHandlerDefinition)
}
