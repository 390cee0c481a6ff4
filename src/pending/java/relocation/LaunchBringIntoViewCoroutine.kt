/*
 * Starts two sibling coroutines in the scope: one queues the child's own request and one forwards
 * the request to the parent. Only the parent coroutine's Job is returned, so cancelling it leaves
 * the child's coroutine running.
 */
package relocation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import x0.b0_2

fun launchBringIntoView(
    scope: CoroutineScope,
    responder: BringIntoViewResponderNode,
    layoutCoordinates: b0_2,
    localRectFn: () -> g0.c_2?,
    parentLambda: BringIntoViewLambda
): Job {
    scope.launch {
        bringChildIntoView(responder, layoutCoordinates, localRectFn)
    }
    return scope.launch {
        parentBringIntoView(responder, parentLambda)
    }
}
