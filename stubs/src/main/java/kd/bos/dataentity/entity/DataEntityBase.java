/*
 * Stand-in for the host platform API (not the platform itself): the base of a data entity, whose
 * primary key is its "id" field.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
