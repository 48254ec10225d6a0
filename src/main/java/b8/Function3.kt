/*
 * Marker interface for a function of three parameters returning R; it declares no members.
 */
package b8

interface Function3<P1, P2, P3, R> : kotlin.Function<R>
