/*
 * Cipher type with no members; everything comes from CipherBase.
 */
package VelriLin;

class BlockCipherStub extends CipherBase {
}
