/*
 * Adds nothing to ModelLayer1; it only adds one more inheritance level.
 */
package app.model;

public class ModelLayer2 extends ModelLayer1 {
}
