/*
 * Forwards the request to the nearest ancestor found by TraverseKey, or to a ParentResponder
 * fallback. Nothing happens when z or n.z is false.
 */
package relocation

suspend fun parentBringIntoView(
    responder: BringIntoViewResponderNode,
    parentLambda: BringIntoViewLambda
) {
    if (!responder.z) return
    val parent =
        if (responder.n.z) {
            x0.f_2.j(responder, BringIntoViewResponderNode.TraverseKey) as BringIntoViewParent?
                ?: ParentResponder(responder)
        } else {
            null
        }

    parent?.bringDescendantIntoView(x0.f_2.u(responder), parentLambda as () -> g0.c_2?)
}
