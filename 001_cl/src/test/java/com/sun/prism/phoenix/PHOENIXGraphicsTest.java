/*
 * Tests software Prism drawing into a 40x20 render-target texture. Fills go through the
 * translate/scale transform and are cut by the clip. `clear` fills the clip with the premultiplied
 * colour and ignores the transform. A horizontal three-slice draw maps texture columns onto
 * destination ranges. `pixel` reads one ARGB int back through `readPixels`, and pixels never drawn
 * read 0. JUnit 5 makes a new instance for each test, so each test draws on a fresh target.
 */
package com.sun.prism.phoenix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.javafx.geom.Rectangle;
import com.sun.prism.Graphics;
import com.sun.prism.PixelFormat;
import com.sun.prism.Texture;
import com.sun.prism.paint.Color;

import java.nio.IntBuffer;

import org.junit.jupiter.api.Test;

class PHOENIXGraphicsTest {

    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;

    private final PHOENIXResourceFactory factory = new PHOENIXResourceFactory();
    private final PHOENIXRTTexture target = new PHOENIXRTTexture(factory, 40, 20, Texture.WrapMode.CLAMP_NOT_NEEDED);

    private int pixel(int x, int y) {
        IntBuffer one = IntBuffer.allocate(1);
        target.readPixels(one, x, y, 1, 1);
        return one.get(0);
    }

    @Test
    void shapesAreFilledThroughTheTransformInsideTheClip() {
        Graphics g = target.createGraphics();
        g.setAntialiasedShape(false);
        // The 5x5 rectangle, scaled by 2, covers 10x10 device pixels; translated, that is x 10..19
        // and y 5..14. The expected pixels show the clip applied in device space, so only x 10..14
        // is painted.
        g.translate(10, 5);
        g.scale(2, 2);
        g.setClipRect(new Rectangle(0, 0, 15, 20));
        g.setPaint(Color.RED);
        g.fillRect(0, 0, 5, 5);

        assertEquals(RED, pixel(10, 5));
        // (14, 14) is the last pixel inside both the clip and the rectangle. (15, 5) is the first
        // pixel past the clip, and (12, 15) the first row below the rectangle.
        assertEquals(RED, pixel(14, 14));
        assertEquals(0, pixel(15, 5), "outside the clip");
        assertEquals(0, pixel(12, 15), "below the scaled rectangle");
    }

    @Test
    void clearFillsTheClipWithThePremultipliedColourIgnoringTheTransform() {
        Graphics g = target.createGraphics();
        // Any drawing that used this translation would land off the 40x20 target, so seeing colour
        // inside the clip proves `clear` ignores the transform.
        g.translate(100, 100);
        g.setClipRect(new Rectangle(2, 3, 4, 5));
        g.clear(new Color(0f, 0f, 1f, 0.5f));

        // Half alpha on pure blue premultiplies both alpha and blue to 0x7F. The clip (2, 3, 4, 5)
        // covers x 2..5 and y 3..7, so (2, 3) and (5, 7) are its opposite corners.
        assertEquals(0x7F00007F, pixel(2, 3));
        assertEquals(0x7F00007F, pixel(5, 7));
        // These are the first pixels right of the clip and below it.
        assertEquals(0, pixel(6, 7));
        assertEquals(0, pixel(2, 8));
    }

    /** A 3x3 texture: red left column, green middle, blue right. */
    private Texture columns() {
        Texture texture = factory.createTexture(PixelFormat.INT_ARGB_PRE, Texture.Usage.DEFAULT, Texture.WrapMode.CLAMP_TO_EDGE, 3, 3);
        // The last argument, 12, is the row stride in bytes: 3 ints of 4 bytes each.
        texture.update(IntBuffer.wrap(new int[] {RED, GREEN, BLUE, RED, GREEN, BLUE, RED, GREEN, BLUE}),
                PixelFormat.INT_ARGB_PRE, 0, 0, 0, 0, 3, 3, 12, false);
        // With linear filtering off, each destination pixel takes the exact colour of one texel,
        // so the colour checks can be exact.
        texture.setLinearFiltering(false);
        return texture;
    }

    @Test
    void aThreeSliceStretchesAZeroWideMiddleSourceAndStaysInItsDestination() {
        Graphics g = target.createGraphics();
        // Left 0..4 from texels 0..1, middle 4..26 from the zero-wide source at 1.5, right 26..30.
        g.drawTexture3SliceH(columns(), 0, 0, 30, 10, 0, 0, 3, 3, 4, 26, 1.5f, 1.5f);

        // Worked: x 1 lies in the 0..4 slice, which maps to source 0..1.5, so it reads texel 0
        // (red). Every pixel from 4 to 25 reads source x 1.5, texel 1 (green). Pixel 29 maps to
        // about source 2.8, texel 2 (blue).
        assertEquals(RED, pixel(1, 5));
        assertEquals(GREEN, pixel(4, 5));
        assertEquals(GREEN, pixel(15, 5));
        assertEquals(GREEN, pixel(25, 5));
        assertEquals(BLUE, pixel(29, 5));
        // x 31 and y 10 lie just outside the 30x10 destination.
        assertEquals(0, pixel(31, 5), "right of the destination");
        assertEquals(0, pixel(15, 10), "below the destination");
    }
}
