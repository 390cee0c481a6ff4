/*
 * Wraps several unrelated bodies in one function object whose integer kind picks the branch that
 * invoke runs. The fields receiver, arg1 and arg2 are untyped and are cast differently in each
 * branch, so a kind must be paired with arguments of the expected types. The two secondary
 * constructors fix kind 0, which computes a child's rect relative to its requester, and kind 7,
 * which draws.
 */
package relocation

import android.view.View
import h0.p_2
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.NoSuchElementException
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import v.f1_2
import x0.E_2
import x0.G_2
import x0.M_2
import x0.b0_2
import x0.s_2
import y.y_2
import y0.H0_2
import y0.U_2
import z.x_2

/**
 * A mismatched pairing of kind and arguments fails with ClassCastException inside invoke, not at
 * construction.
 */
class BringIntoViewLambda(
        val receiver: Any?,
        val arg1: Any?,
        val arg2: Any?,
        val kind: Int
) : () -> Any? {

    constructor(
            responder: BringIntoViewResponderNode,
            layoutCoordinates: b0_2,
            localRectFn: () -> g0.c_2?
    ) : this(responder, layoutCoordinates, localRectFn, 0)

    /**
     * The canvas becomes receiver, the coordinates become arg1 and the layer becomes arg2, which
     * matches the casts in kind 7.
     */
    constructor(
            layoutCoordinates: b0_2,
            canvas: p_2,
            layer: k0.b_2
    ) : this(canvas, layoutCoordinates, layer, 7)

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val responder = receiver as BringIntoViewResponderNode
                // This is null when the child has no bounds, and then the branch returns null too.
                val bounds = BringIntoViewResponderNode.localRect(
                        responder,
                        arg1 as b0_2,
                        arg2 as () -> g0.c_2?
                )
                if (bounds != null) {
                    val requester = responder.requester
                    check(!S0.j.a(requester.H, 0L)) {
                        "Expected BringIntoViewRequester to not be used before parents are placed."
                    }
                    // Flipping both packed sign bits negates the offset.
                    bounds.i(requester.F0(bounds, requester.H) xor (Long.MIN_VALUE or 0x80000000L))
                } else {
                    null
                }
            }

            1 -> {
                // Only events of type G0.k_2 are forwarded, and an IllegalArgumentException from
                // the target is swallowed, so this branch always returns Unit.
                val event = (arg1 as G0.d_2).a as G0.l_2
                val target = arg2 as H0_2
                if (event is G0.k_2) {
                    try {
                        (target as U_2).a(event.a)
                    } catch (e: IllegalArgumentException) {
                        // Ignored.
                    }
                }
                Unit
            }

            2 -> {
                val chainCleaner = (receiver as M5.g_2).b
                var chain = arg1 as List<Certificate>
                // The chain is passed through the cleaner, keyed by the arg2 string, only when a
                // cleaner is set. Every entry is then cast to X509Certificate, so an entry of any
                // other type throws ClassCastException.
                if (chainCleaner != null) {
                    chain = chainCleaner.m(arg2 as String, chain)
                }
                chain.map { it as X509Certificate }
            }

            3 -> {
                // Unlike kind 2, this branch requires a cleaner and throws NullPointerException
                // when none is set.
                val chainCleaner = (receiver as M5.g_2).b!!
                val certificates = (arg1 as M5.o_2).a()
                chainCleaner.m(
                        (arg2 as M5.a_2).h.d,
                        certificates
                )
            }

            4 -> {
                val layout = (arg1 as t.p_2).B
                val scope = arg2 as G_2
                val textLayoutResult = layout.d(scope.n.f(), scope.layoutDirection, scope)
                (receiver as Ref.ObjectRef<Any?>).element = textLayoutResult
                Unit
            }

            5 -> {
                val requester = receiver as v.k_2
                val queue = requester.D
                // Resume the newest requests whose bounds are gone or already visible.
                while (queue.a.l()) {
                    val requests = queue.a
                    if (requests.k()) {
                        throw NoSuchElementException("MutableVector is empty.")
                    }
                    val bounds = (requests.n[requests.p - 1] as v.h_2).a.invoke()
                    if (bounds != null && !requester.D0(bounds, requester.H)) {
                        break
                    }
                    (requests.n(requests.p - 1) as v.h_2).b.resume(Unit)
                }
                // G is cleared only once the bounds from C0 are both present and visible.
                if (requester.G) {
                    val bounds = requester.C0()
                    if (bounds != null && requester.D0(bounds, requester.H)) {
                        requester.G = false
                    }
                }
                val result = v.k_2.B0(requester, arg2 as v.d_2)
                (arg1 as f1_2).e = result
                Unit
            }

            6 -> {
                val layoutNode = receiver as x0.J
                // The steps run in order. First, each node's u is moved into t and reset to
                // Int.MAX_VALUE, and D.d is cleared. Then y0().b() runs, with the layer flag set
                // on the owners beforehand and cleared afterwards. Nodes whose u was never
                // reassigned get t0(), and finally D.e takes D.d.
                val nodeChain = layoutNode.K
                nodeChain.j = 0
                val vector = nodeChain.a.v()
                var index = 0
                val size = vector.p
                while (index < size) {
                    val node = (vector.n[index] as E_2).J.s!!
                    node.t = node.u
                    node.u = Int.MAX_VALUE
                    // A v of 2 becomes 3, and any other value is left as it is.
                    if (node.v == 2) {
                        node.v = 3
                    }
                    index++
                }
                val vector1 = nodeChain.a.v()
                val size1 = vector1.p
                for (index1 in 0..<size1) {
                    val node = (vector1.n[index1] as E_2).J.s!!
                    node.D.d = false
                }
                val layerData = layoutNode.q().X
                val owners = arg2 as M_2
                if (layerData != null) {
                    val layer = layerData.u
                    val list = owners.a.n() as Q.a_2
                    val count = list.n.p
                    for (i in 0..<count) {
                        val layerOwner = (((list[i] as E_2).I_2.d) as b0_2).N0()
                        if (layerOwner != null) {
                            layerOwner.u = layer
                        }
                    }
                }
                (arg1 as s_2).y0().b()
                // X is checked again after the call, so the flags are reset only if it is still
                // non-null.
                if (layoutNode.q().X != null) {
                    val list = owners.a.n() as Q.a_2
                    val count = list.n.p
                    for (i in 0..<count) {
                        val layerOwner = (((list[i] as E_2).I_2.d) as b0_2).N0()
                        if (layerOwner != null) {
                            layerOwner.u = false
                        }
                    }
                }
                val children = nodeChain.a
                val vector2 = children.v()
                val size2 = vector2.p
                var index2 = 0
                while (index2 < size2) {
                    val node = (vector2.n[index2] as E_2).J.s!!
                    // A node qualifies only if its u stayed at Int.MAX_VALUE through the call and
                    // its previous value t was different.
                    if (node.t != node.u && node.u == Int.MAX_VALUE) {
                        node.t0()
                    }
                    index2++
                }
                val vector3 = children.v()
                val size3 = vector3.p
                for (index3 in 0..<size3) {
                    val node = (vector3.n[index3] as E_2).J.s!!
                    val placement = node.D
                    placement.e = placement.d
                }
                Unit
            }

            7 -> {
                val canvas = receiver as p_2
                val layer = arg2 as k0.b_2
                (arg1 as b0_2).J0(canvas, layer)
                Unit
            }

            8 -> {
                val value = (receiver as O.F_2).value as y.h_2
                val state = arg1 as y_2
                // The range is built from the current value held in state and the value read from
                // receiver.
                val range = D5.s_2((state.d.e as x_2).value as k5.h_2, value)
                y.j(state, value, arg2 as y.d_2, range)
            }

            else -> {
                // This branch handles any kind other than 0 to 8. It removes the attach listener
                // from the view and the other listener from the collection that p0.c_2.B returns
                // for the view.
                val view: View = receiver as y0.a_2
                view.removeOnAttachStateChangeListener(arg1 as O3.o_2)
                val listener = arg2 as androidx.media3.common.G_2
                p0.c_2.B(view)
                        .a
                        .remove(listener)
                Unit
            }
        }
    }
}
