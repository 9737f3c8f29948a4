/*
 * Implementers turn by the given degrees, either at once or animated.
 */
package com.solronia.camera.ui;

/** A view that turns to stay upright as the device turns. */
public interface Rotatable {
    void setOrientation(int orientation, boolean animation);
}
