/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package app.gl.dialog;

public abstract class AbstractWidgetStub {
}
