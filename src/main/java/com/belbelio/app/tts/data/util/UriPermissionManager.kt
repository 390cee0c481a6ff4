package com.belbelio.app.tts.data.util

import android.content.Context
import android.content.Intent
import android.content.UriPermission
import android.net.Uri
import logging.DebugTrace

/**
 * URI 영구 권한 관리 유틸리티
 * Storage Access Framework의 URI 권한을 안전하게 관리
 */
object UriPermissionManager {

  /**
   * URI에 대한 영구 읽기 권한 획득
   * @param context Application Context
   * @param uri 권한을 획득할 URI
   * @return 권한 획득 성공 여부
   */
  fun takePersistentPermission(context: Context, uri: Uri): Boolean {
    // Eviction runs first so the new grant has room. Eviction failures are only logged, so taking
    // the permission still proceeds.
    releaseOldestGrantsIfNearLimit(context)

    return try {
      // A SecurityException here means the grant could not be persisted. It is logged as a warning
      // and reported as false.
      context.contentResolver.takePersistableUriPermission(
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
      )
      DebugTrace.d("영구 권한 획득 성공: %s", uri.authority ?: "unknown")
      true
    } catch (e: SecurityException) {
      DebugTrace.w(e, "영구 권한 획득 실패 (SecurityException)")
      false
    } catch (e: Exception) {
      DebugTrace.e(e, "영구 권한 획득 중 예외")
      false
    }
  }

  /**
   * 한계에 근접하면 가장 오래된 권한을 해제하여 신규 권한 획득에 여유를 만든다.
   */
  private fun releaseOldestGrantsIfNearLimit(context: Context) {
    try {
      val persisted = context.contentResolver.persistedUriPermissions
      // Grants are ranked by persistedTime, oldest first. A failed release is logged inside
      // releasePersistentPermission and does not stop the loop.
      val toEvict = selectGrantsToEvict(persisted.map { it.uri to it.persistedTime })
      toEvict.forEach { releasePersistentPermission(context, it) }
      if (toEvict.isNotEmpty()) {
        DebugTrace.i("근접-한계 축출: ${toEvict.size}개 방출 (오래된 순)")
      }
    } catch (e: Exception) {
      DebugTrace.w(e, "근접-한계 검사 실패")
    }
  }

  /** 축출을 시작하는 영구 권한 개수 */
  const val MAX_PERSISTED_GRANTS: Int = 400

  /** 축출 후 유지할 영구 권한 개수 */
  const val TARGET_PERSISTED_GRANTS: Int = 300

  /**
   * 한계에 근접했을 때 축출 대상을 선정.
   *
   * @param grants (항목, persistedTimestamp) 쌍
   * @param maxGrants 삭제 시작할 최대 개수
   * @param targetGrants 삭제 후 유지할 목표 개수
   * @return 축출 대상 (가장 오래된 순)
   */
  fun <T> selectGrantsToEvict(
    grants: List<Pair<T, Long>>,
    maxGrants: Int = MAX_PERSISTED_GRANTS,
    targetGrants: Int = TARGET_PERSISTED_GRANTS,
  ): List<T> {
    // With 400 grants, excess is 100, so the 100 oldest are released and 300 remain. With 399
    // grants, nothing is evicted. Equal timestamps keep their list order because sortedBy is
    // stable.
    if (grants.size < maxGrants) return emptyList()
    val excess = grants.size - targetGrants
    // Returns nothing when targetGrants is not below the current count, for example when a caller
    // passes a target above the maximum.
    if (excess <= 0) return emptyList()
    return grants.sortedBy { it.second }
      .take(excess)
      .map { it.first }
  }

  /**
   * URI에 대한 영구 권한 해제
   * @param context Application Context
   * @param uri 권한을 해제할 URI
   * @return 권한 해제 성공 여부
   */
  fun releasePersistentPermission(context: Context, uri: Uri): Boolean {
    return try {
      context.contentResolver.releasePersistableUriPermission(
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
      )
      DebugTrace.d("영구 권한 해제 성공")
      true
    } catch (e: SecurityException) {
      DebugTrace.w(e, "영구 권한 해제 실패 (SecurityException)")
      false
    } catch (e: Exception) {
      DebugTrace.e(e, "영구 권한 해제 중 예외")
      false
    }
  }

  /**
   * 현재 보유한 모든 영구 권한 URI 목록 반환
   * @param context Application Context
   * @return 영구 권한을 가진 URI 목록
   */
  fun getAllPersistedUris(context: Context): List<Uri> {
    return try {
      context.contentResolver.persistedUriPermissions.map { it.uri }
    } catch (e: Exception) {
      DebugTrace.e(e, "영구 권한 URI 목록 조회 중 예외")
      emptyList()
    }
  }

  /**
   * 특정 URI가 영구 권한을 가지고 있는지 확인
   * @param context Application Context
   * @param uri 확인할 URI
   * @return 영구 권한 보유 여부
   */
  fun hasPersistentPermission(context: Context, uri: Uri): Boolean {
    return try {
      val hasPermission = context.contentResolver.persistedUriPermissions.any {
        // The match must be exact, and only read grants count. A write-only grant for the same URI
        // returns false.
        it.uri == uri && it.isReadPermission
      }
      DebugTrace.d("영구 권한 보유 여부: %s", hasPermission)
      hasPermission
    } catch (e: Exception) {
      DebugTrace.e(e, "권한 확인 중 예외")
      false
    }
  }

  /**
   * URI 접근 가능성 테스트
   * @param context Application Context
   * @param uri 테스트할 URI
   * @return URI 접근 가능 여부
   */
  fun isUriAccessible(context: Context, uri: Uri): Boolean {
    return try {
      // A null stream counts as inaccessible. The stream is only opened to test access and is
      // closed at once by use.
      context.contentResolver.openInputStream(uri)?.use {
        true
      } ?: false
    } catch (e: SecurityException) {
      DebugTrace.v("URI 접근 권한 없음")
      false
    } catch (e: Exception) {
      DebugTrace.w(e, "URI 접근 테스트 중 예외")
      false
    }
  }

  /**
   * 모든 영구 권한 해제
   * @param context Application Context
   */
  fun releaseAllPersistentPermissions(context: Context) {
    try {
      val persistedPermissions = context.contentResolver.persistedUriPermissions

      // This iterates the snapshot taken before any release. The logged count is the snapshot
      // size, so it includes releases that failed.
      persistedPermissions.forEach { permission: UriPermission ->
        try {
          releasePersistentPermission(context, permission.uri)
        } catch (e: Exception) {
          DebugTrace.w(e, "개별 권한 해제 실패")
        }
      }

      DebugTrace.i("모든 영구 권한 해제 완료: ${persistedPermissions.size}개")
    } catch (e: Exception) {
      DebugTrace.e(e, "모든 영구 권한 해제 중 예외")
    }
  }
}
