/*
 * Computes the next playback queue state from the current state and one command, as a pure
 * function that returns copies. reduce dispatches each command to inline code or to the private
 * helpers. The helpers move, select and completeCurrentItem write a cursor back onto an item
 * through withProgress when leaving it. clampCursor keeps itemIndex, sentenceIndex and positionMs
 * inside the queue for several commands. restore prepares a saved state for a fresh start.
 */
package com.belbelio.app.playback

object PlaybackReducer {
  fun reduce(state: PlaybackQueueState, command: PlaybackCommand): PlaybackQueueState =
    when (command) {
      is PlaybackCommand.ReplaceQueue -> {
        // An empty replacement sets the cursor to -1 and also resets the sleep timer.
        if (command.items.isEmpty()) {
          state.copy(queue = emptyList(), itemIndex = -1, sentenceIndex = 0, positionMs = 0L, playWhenReady = false, sleepTimer = SleepTimerState())
        } else {
          // A start index past the end falls back to the last item, e.g. startItem 7 with three
          // items gives 2. An explicit startSentence or positionMs overrides the cursor saved on
          // that item.
          val item = command.startItem.coerceAtMost(command.items.lastIndex)
          clampCursor(
            state.copy(
              queue = command.items,
              itemIndex = item,
              sentenceIndex = command.startSentence ?: command.items[item].sentenceIndex,
              positionMs = command.positionMs ?: command.items[item].positionMs,
              playWhenReady = command.play,
            ),
          )
        }
      }
      is PlaybackCommand.InsertAtTop -> clampCursor(
        state.copy(
          queue = listOf(command.item) + state.queue.filterNot { it.id == command.item.id },
          itemIndex = 0, sentenceIndex = command.item.sentenceIndex, positionMs = command.item.positionMs, playWhenReady = true,
        ),
      )
      is PlaybackCommand.Append -> if (state.queue.any { it.id == command.item.id }) state else clampCursor(
        state.copy(
          queue = state.queue + command.item,
          itemIndex = state.itemIndex.takeIf { it >= 0 } ?: 0,
          sentenceIndex = if (state.itemIndex >= 0) state.sentenceIndex else command.item.sentenceIndex,
          playWhenReady = state.playWhenReady,
        ),
      )
      // Play needs a current item; without one the state is returned unchanged.
      PlaybackCommand.Play -> if (state.currentItem == null) state else state.copy(playWhenReady = true)
      PlaybackCommand.Pause -> state.copy(playWhenReady = false)
      // Stop differs from Pause only in also resetting the sleep timer.
      PlaybackCommand.Stop -> state.copy(playWhenReady = false, sleepTimer = SleepTimerState())
      PlaybackCommand.Next -> move(state, 1)
      PlaybackCommand.Previous -> move(state, -1)
      is PlaybackCommand.Seek -> state.copy(positionMs = command.positionMs.coerceAtLeast(0L))
      is PlaybackCommand.SentenceStarted -> clampCursor(state.copy(sentenceIndex = command.index))
      is PlaybackCommand.SentenceCompleted -> {
        val item = state.currentItem
        // Completion events for an item or sentence other than the current one are ignored.
        // Otherwise the cursor moves one sentence on while sentences remain, and after the last
        // one the item completes.
        if (!state.isCurrentSentence(command.itemId, command.sentenceIndex)) state
        else if (state.sentenceIndex < item!!.playableSentenceCount - 1) move(state, 1)
        else completeCurrentItem(state)
      }
      PlaybackCommand.Completed -> completeCurrentItem(state)
      is PlaybackCommand.Speed -> state.copy(speed = PlaybackSpeed.clamp(command.value))
      is PlaybackCommand.Reorder -> reorder(state, command.fromIndex, command.toIndex)
      is PlaybackCommand.Select -> select(state, command.itemId, command.positionMs)
      is PlaybackCommand.Remove -> remove(state, command.itemId)
      is PlaybackCommand.AutoAdvance -> state.copy(autoAdvance = command.enabled)
      is PlaybackCommand.AutoRemoveCompleted -> state.copy(autoRemoveCompleted = command.enabled)
      is PlaybackCommand.DefaultVoice -> state.copy(defaultVoice = command.voice)
      is PlaybackCommand.ItemVoice -> state.copy(queue = state.queue.map {
        // Only TTS items take a voice override; items of any other kind are left as they are.
        if (it.id == command.itemId && it.kind == PlaybackKind.TTS) it.copy(voiceOverride = command.voice) else it
      })
      is PlaybackCommand.ReplaceItemContent -> {
        // Content for an id that is not in the queue is dropped.
        val index = state.queue.indexOfFirst { it.id == command.item.id }
        if (index < 0) state else {
          val old = state.queue[index]
          val isCurrent = index == state.itemIndex
          // The current item's live cursor takes precedence over the one stored on the item.
          val existingCursor = if (isCurrent) state.sentenceIndex else old.sentenceIndex
          // Map the cursor from the old sentences onto the new content.
          val startSentence = relocatedSentenceIndex(old.sentences, existingCursor, command.item)
          // The new content starts at 0 ms of the relocated sentence and keeps the old item's
          // voice override.
          val replacement = command.item.copy(
            sentenceIndex = startSentence,
            positionMs = 0L,
            voiceOverride = old.voiceOverride,
          )
          clampCursor(
            state.copy(
              queue = state.queue.mapIndexed { itemIndex, current ->
                if (itemIndex == index) replacement else current
              },
              // Only the current item moves the player's cursor to the relocated sentence.
              sentenceIndex = if (isCurrent) startSentence else state.sentenceIndex,
              positionMs = if (isCurrent) 0L else state.positionMs,
            ),
          )
        }
      }
    }

  /**
   * A restored state never starts playing on its own. The sleep timer keeps its other settings but
   * loses any pending expiry and its deadline.
   */
  fun restore(saved: PlaybackQueueState): PlaybackQueueState =
    clampCursor(saved).copy(
      speed = PlaybackSpeed.clamp(saved.speed),
      playWhenReady = false,
      sleepTimer = saved.sleepTimer.copy(expiryPending = false, deadlineElapsedRealtimeMs = null),
    )

  /**
   * itemIndex is capped at the last item, and sentenceIndex is bounded by the current item's
   * playable sentences. For example, sentence 9 of an item with 4 playable sentences becomes 3,
   * and an item with none gets 0.
   */
  private fun clampCursor(state: PlaybackQueueState): PlaybackQueueState {
    if (state.queue.isEmpty()) return state.copy(itemIndex = -1, sentenceIndex = 0, positionMs = 0L, playWhenReady = false)
    val item = state.itemIndex.coerceAtMost(state.queue.lastIndex)
    val current = state.queue[item]
    val sentence = if (current.playableSentenceCount == 0) 0 else state.sentenceIndex.coerceIn(0, current.playableSentenceCount - 1)
    return state.copy(itemIndex = item, sentenceIndex = sentence, positionMs = state.positionMs.coerceAtLeast(0L))
  }

  /**
   * Within a TTS item that has playable sentences, a step moves one sentence and restarts at 0 ms.
   * Once the sentence would fall outside, e.g. sentence 3 of an item with 3, the step moves to the
   * neighbouring item instead.
   */
  private fun move(state: PlaybackQueueState, delta: Int, pauseAtEnd: Boolean = false): PlaybackQueueState {
    val current = state.currentItem ?: return state
    if (current.kind == PlaybackKind.TTS && current.playableSentenceCount > 0) {
      val sentence = state.sentenceIndex + delta
      if (sentence in 0 until current.playableSentenceCount) {
        return state.copy(queue = state.queue.withProgress(state.itemIndex, sentence, 0L), sentenceIndex = sentence, positionMs = 0L)
      }
    }
    val item = state.itemIndex + delta
    // Stepping past the last item pauses; stepping before the first changes nothing unless
    // pauseAtEnd is set.
    if (item !in state.queue.indices) return if (pauseAtEnd || delta > 0) state.copy(playWhenReady = false) else state
    // The item being left keeps its cursor, so returning to it resumes there, and the target
    // resumes from its own saved cursor.
    val queue = state.queue.withProgress(state.itemIndex, state.sentenceIndex, state.positionMs)
    val target = queue[item]
    return state.copy(queue = queue, itemIndex = item, sentenceIndex = target.sentenceIndex.coerceIn(0, (target.playableSentenceCount - 1).coerceAtLeast(0)), positionMs = target.positionMs.coerceAtLeast(0L))
  }

  private fun completeCurrentItem(state: PlaybackQueueState): PlaybackQueueState {
    // With no current item, completion just stops and resets the sleep timer.
    val current = state.currentItem ?: return state.copy(playWhenReady = false, sleepTimer = SleepTimerState())
    if (state.autoRemoveCompleted) {
      // With auto-removal, playback continues only if it was playing, auto-advance is on and the
      // removed item was not the last.
      val wasLast = state.itemIndex >= state.queue.lastIndex
      val removed = remove(state, current.id)
      return removed.copy(playWhenReady = state.playWhenReady && state.autoAdvance && !wasLast)
    }
    // The finished item's saved cursor goes back to its start, so a later replay begins from the
    // top.
    val reset = state.copy(queue = state.queue.withProgress(state.itemIndex, 0, 0L), sentenceIndex = 0, positionMs = 0L)
    val next = state.itemIndex + 1
    // Without auto-advance, or at the end of the queue, the cursor stays on the finished item at
    // its start and playback pauses.
    if (!state.autoAdvance || next !in state.queue.indices) return state.copy(queue = state.queue.withProgress(state.itemIndex, 0, 0L), sentenceIndex = 0, positionMs = 0L, playWhenReady = false)
    val nextItem = reset.queue[next]
    return reset.copy(itemIndex = next, sentenceIndex = nextItem.sentenceIndex.coerceIn(0, (nextItem.playableSentenceCount - 1).coerceAtLeast(0)), positionMs = nextItem.positionMs.coerceAtLeast(0L))
  }

  private fun reorder(state: PlaybackQueueState, from: Int, to: Int): PlaybackQueueState {
    if (from !in state.queue.indices || to !in state.queue.indices || from == to) return state
    val currentId = state.currentItem?.id
    // The current item is found again by id so that itemIndex follows it. For example, [A,B,C]
    // playing B, moved from 0 to 2, gives [B,C,A] with itemIndex 0.
    val reordered = state.queue.toMutableList().apply { add(to, removeAt(from)) }
    return state.copy(queue = reordered, itemIndex = reordered.indexOfFirst { it.id == currentId })
  }

  private fun select(state: PlaybackQueueState, itemId: String, position: Long?): PlaybackQueueState {
    val target = state.queue.indexOfFirst { it.id == itemId }
    if (target !in state.queue.indices) return state
    // The item being left keeps its cursor. A given position overrides the target's saved one, and
    // playback starts.
    val queue = state.queue.withProgress(state.itemIndex, state.sentenceIndex, state.positionMs)
    val item = queue[target]
    return state.copy(queue = queue, itemIndex = target, sentenceIndex = item.sentenceIndex.coerceIn(0, (item.playableSentenceCount - 1).coerceAtLeast(0)), positionMs = (position ?: item.positionMs).coerceAtLeast(0L), playWhenReady = true)
  }

  private fun remove(state: PlaybackQueueState, itemId: String): PlaybackQueueState {
    val target = state.queue.indexOfFirst { it.id == itemId }
    if (target !in state.queue.indices) return state
    val currentId = state.currentItem?.id
    val queue = state.queue.filterNot { it.id == itemId }
    if (queue.isEmpty()) return state.copy(queue = emptyList(), itemIndex = -1, sentenceIndex = 0, positionMs = 0L, playWhenReady = false, sleepTimer = SleepTimerState())
    // Removing another item just finds the current one again by id.
    if (itemId != currentId) return state.copy(queue = queue, itemIndex = queue.indexOfFirst { it.id == currentId })
    // Removing the current item selects whatever now sits in its slot, or the new last item. For
    // example, [A,B,C] playing C becomes [A,B] playing B from B's saved cursor.
    val item = target.coerceAtMost(queue.lastIndex)
    val selected = queue[item]
    return state.copy(queue = queue, itemIndex = item, sentenceIndex = selected.sentenceIndex.coerceIn(0, (selected.playableSentenceCount - 1).coerceAtLeast(0)), positionMs = selected.positionMs.coerceAtLeast(0L))
  }

  /**
   * An index outside the list leaves every item unchanged.
   */
  private fun List<PlaybackItem>.withProgress(index: Int, sentence: Int, position: Long) =
    mapIndexed { itemIndex, item ->
      if (itemIndex != index) item else item.copy(sentenceIndex = sentence.coerceIn(0, (item.playableSentenceCount - 1).coerceAtLeast(0)), positionMs = position.coerceAtLeast(0L))
    }
}
