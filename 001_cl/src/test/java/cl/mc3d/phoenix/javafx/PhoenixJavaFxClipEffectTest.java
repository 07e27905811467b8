/*
 * Draws an orange rectangle clipped to a circle and a green square with a black DropShadow, then
 * checks the pixels of the first frame and of a later frame drawn after the rectangle's fill turns
 * purple. onFx builds the scene and applies the change on the FX thread, and awaitFrame takes a
 * predicate on the centre pixel's colour to pick the frame. The two assert helpers hold the shared
 * pixel checks, so both frames face the same tests.
 */
package cl.mc3d.phoenix.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Scene;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PhoenixJavaFxClipEffectTest {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int ORANGE = 0xFFFFA500;
    private static final int PURPLE = 0xFF800080;

    @BeforeAll
    static void startPhoenixPlatform() throws Exception {
        PhoenixFxScreen.start(320, 240);
    }

    /** The disc of radius 50 around (80, 80) in the given colour, nothing of the square outside it. */
    private static void assertDisc(PhoenixFxScreen.Frame frame, int colour) {
        // The rectangle spans 20 to 140 on each axis and the clip circle 30 to 130, so the points
        // at 33 and 127 sit 3 px inside the circle. (25, 25) and (133, 133) lie about 78 px from
        // the centre, which is inside the rectangle but outside radius 50.
        assertEquals(colour, frame.argb(80, 80));
        assertEquals(colour, frame.argb(33, 80), "left edge of the circle");
        assertEquals(colour, frame.argb(127, 80), "right edge of the circle");
        assertEquals(colour, frame.argb(80, 127), "bottom edge of the circle");
        assertEquals(WHITE, frame.argb(25, 25), "square corner outside the circle");
        assertEquals(WHITE, frame.argb(133, 133), "square corner outside the circle");
    }

    /** The blurred shadow lies on every side of the green square (200, 60)-(260, 120). */
    private static void assertShadowAllAround(PhoenixFxScreen.Frame frame) {
        assertEquals(0xFF008000, frame.argb(230, 90));
        int[][] around = {{196, 90}, {264, 90}, {230, 56}, {230, 124}};
        for (int[] p : around) {
            int c = frame.argb(p[0], p[1]);
            // Only the blue channel is compared. It is 0xFF on the white background, so any
            // darkening from the black shadow 4 px beyond each side of the 60 px square pushes it
            // below 0xF0.
            assertTrue((c & 0xFF) < 0xF0, "shadow at " + p[0] + "," + p[1] + ": " + Integer.toHexString(c));
        }
        assertEquals(WHITE, frame.argb(230, 150), "far below the shadow");
    }

    @Test
    void aClippedNodeAndADropShadowAreDrawnInEverySuccessiveFrame() throws Exception {
        Rectangle square = PhoenixFxScreen.onFx(() -> {
            Rectangle clipped = new Rectangle(20, 20, 120, 120);
            clipped.setFill(Color.ORANGE);
            clipped.setClip(new Circle(80, 80, 50));
            Rectangle shadowed = new Rectangle(200, 60, 60, 60);
            shadowed.setFill(Color.GREEN);
            shadowed.setEffect(new DropShadow(10, Color.BLACK));
            Stage stage = new Stage();
            stage.setScene(new Scene(new Pane(clipped, shadowed), 320, 240, Color.WHITE));
            stage.show();
            return clipped;
        });
        PhoenixFxScreen.Frame first = PhoenixFxScreen.awaitFrame(f -> f.argb(80, 80) == ORANGE);
        assertDisc(first, ORANGE);
        assertShadowAllAround(first);

        PhoenixFxScreen.onFx(() -> {
            square.setFill(Color.PURPLE);
            return null;
        });
        PhoenixFxScreen.Frame next = PhoenixFxScreen.awaitFrame(f -> f.argb(80, 80) == PURPLE);
        assertDisc(next, PURPLE);
        assertShadowAllAround(next);
    }
}
