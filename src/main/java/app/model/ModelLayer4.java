/*
 * Adds nothing to ModelLayer3; it only adds one more inheritance level.
 */
package app.model;

public class ModelLayer4 extends ModelLayer3 {
}
