/*
 * Transform type that adds nothing to TransformBase.
 */
package VelriLin;

class EmptyTransform extends TransformBase {
}
