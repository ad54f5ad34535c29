/*
 * Adds nothing to ModelLayer2; it only adds one more inheritance level.
 */
package app.model;

public class ModelLayer3 extends ModelLayer2 {
}
