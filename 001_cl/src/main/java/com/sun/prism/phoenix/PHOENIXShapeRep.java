/*
 * Draws and fills shapes by handing them straight to Graphics, keeping no cached geometry, so
 * invalidate and dispose do nothing and the bounds argument is unused.
 */
package com.sun.prism.phoenix;

import com.sun.javafx.geom.BaseBounds;
import com.sun.javafx.geom.Shape;
import com.sun.prism.Graphics;
import com.sun.prism.shape.ShapeRep;

public final class PHOENIXShapeRep implements ShapeRep {

    @Override
    public boolean is3DCapable() {
        return false;
    }

    @Override
    public void invalidate(InvalidationType type) {
        // No cached state to invalidate.
    }

    @Override
    public void fill(Graphics g, Shape shape, BaseBounds bounds) {
        // A null graphics or shape makes the call a no-op rather than an exception.
        if (g == null || shape == null) {
            return;
        }
        g.fill(shape);
    }

    @Override
    public void draw(Graphics g, Shape shape, BaseBounds bounds) {
        if (g == null || shape == null) {
            return;
        }
        g.draw(shape);
    }

    @Override
    public void dispose() {
        // No resources to release.
    }
}
