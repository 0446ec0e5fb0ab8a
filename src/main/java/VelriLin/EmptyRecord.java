/*
 * Record type that adds nothing to RecordBase.
 */
package VelriLin;

class EmptyRecord extends RecordBase {
}
