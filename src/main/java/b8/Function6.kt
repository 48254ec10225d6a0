/*
 * Marker interface for a function of six parameters returning R; it declares no members.
 */
package b8

interface Function6<P1, P2, P3, P4, P5, P6, R> : kotlin.Function<R>
