package com.belbelio.app.tts.data.scope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import logging.DebugTrace

/**
 * 애플리케이션 레벨 스코프 관리자
 * -
 * - Application-level singletons
 * - SupervisorJob for fault tolerance
 */
object ApplicationScopeManager {
  /**
   * 애플리케이션 생명주기 동안 문서 처리를 위한 전용 스코프
   * -
   * - SupervisorJob(): 하나의 문서 처리 실패가 다른 작업을 취소하지 않음
   * - Dispatchers.IO
   */
  val documentScope: CoroutineScope =
    CoroutineScope(
      SupervisorJob() +

        Dispatchers.IO
    )

  /**
   * 백그라운드 처리를 위한 범용 애플리케이션 스코프
   */
  val backgroundProcessingScope: CoroutineScope =
    CoroutineScope(
      SupervisorJob() +

        Dispatchers.IO
    )

  /**
   * 캐시 관리를 위한 전용 스코프
   */
  val cacheScope: CoroutineScope =
    CoroutineScope(
      SupervisorJob() +

        Dispatchers.IO
    )

  /**
   * Runs once, on first access to the object. The scopes are never cancelled here, so they live as
   * long as the process.
   */
  init {
    DebugTrace.d("ApplicationScopeManager 초기화")
  }
}
