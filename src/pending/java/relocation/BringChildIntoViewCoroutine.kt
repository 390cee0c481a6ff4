package relocation

import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import s.s0_2
import x0.b0_2

suspend fun bringChildIntoView(
    responder: BringIntoViewResponderNode,
    layoutCoordinates: b0_2,
    localRectFn: () -> g0.c_2?
) {
    val requester = responder.requester

    val lambda = LocalRectLambda(responder, layoutCoordinates, localRectFn)

    // Nothing to do when there are no bounds or they are already fully visible.
    val bounds = lambda() ?: return
    if (requester.D0(bounds, requester.H)) {
        return
    }

    // The caller stays suspended until its entry is resumed or cancelled; a null rect below
    // resumes it at once.
    suspendCancellableCoroutine<Unit> { suspension ->
        // Don't store `bounds`, instead store the lambda that can be used to get the
        // up-to-date rect.
        val entry = v.h_2(lambda, suspension)

        val requesterStack = requester.D

        // Read again because bounds may have changed since the visibility check above.
        val childRect = lambda()
        if (childRect == null) {
            // No current bounds, discard request.
            suspension.resume(Unit)
        } else {
            suspension.invokeOnCancellation(s0_2(requesterStack, 7, entry))

            val requests = requesterStack.a
            run enqueue@{
                // Walk the existing requests from the end of the queue.
                for (index in (0..requests.p - 1).reversed()) {
                    // Requests whose bounds are now null are skipped, not removed.
                    val oldRect = (requests.n[index] as v.h_2).a.invoke() ?: continue

                    val intersection = childRect.e(oldRect)
                    if (intersection == childRect) {
                        // The new rect lies within this request's rect, queue it right after.
                        requests.a(index + 1, entry)
                        return@enqueue
                    }
                    if (intersection != oldRect) {
                        // Only cancel if the intersection is neither the new bounds, nor the old.
                        val interruptingException =
                            CancellationException("bringIntoView call interrupted by a newer, " +
                                "non-overlapping call")

                        for (i in requests.p - 1 downTo index) {
                            (requests.n[i] as v.h_2).b.cancel(interruptingException)
                        }
                    }
                }

                // Not contained in any request, queue it at the front.
                requests.a(0, entry)
            }
            if (!requester.I) requester.E0()
        }
    }
}
