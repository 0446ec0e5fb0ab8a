/*
 * An empty abstract base; being package-private, only classes in this package can extend it.
 */
package VelriLin;

abstract class TransformBase {
}
