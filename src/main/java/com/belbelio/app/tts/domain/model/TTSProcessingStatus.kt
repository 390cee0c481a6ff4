package com.belbelio.app.tts.domain.model

/**
 * TTS処理状態
 */
enum class TTSProcessingStatus {
    /**
     * Declaration order fixes the ordinals, so reordering changes ordinal and compareTo results.
     */
    NONE,           // 何もない状態
    INITIALIZING,   // TTSエンジン初期化中
    READY,          // 準備完了
    PROCESSING,     // テキスト処理・音声合成中
    PAUSED,         // 一時停止中
    ERROR           // エラー状態
}
