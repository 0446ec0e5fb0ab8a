/*
 * An empty abstract base class with no members.
 */
package VelriLin;

abstract class CipherBase {
}
