/*
 * apply returns a rewritten node or null; applied counts matches.
 */
package unnamed;

abstract class Rewrite {
   int applied;

   abstract Node apply(Node clause, Tracer tracer);
}
