/*
 * Enumerates the two outline shapes, rectangle and oval, for cropping.
 */
package app.cloak.cropimage;

public enum CropShape {
    RECTANGLE,
    OVAL
}
