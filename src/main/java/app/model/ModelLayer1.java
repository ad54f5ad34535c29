/*
 * Adds nothing to ModelRoot; subclasses inherit its members unchanged.
 */
package app.model;

public class ModelLayer1 extends ModelRoot {
}
