/*
 * Renders a stage with a red rectangle, a Text, a Button and a Label on the Phoenix screen started
 * at 320 by 240, then checks both the frame's pixels and the sizes JavaFX lays out. The scene
 * takes its size from the primary screen's visual bounds, so the frame and the reported screen
 * bounds must both come out at 320 by 240. The nodes come back from the FX thread in an Object
 * array and are measured there again through onFx.
 */
package cl.mc3d.phoenix.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javafx.font.phoenix.PHOENIXFontFactory;
import com.sun.prism.GraphicsPipeline;

import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PhoenixJavaFxFrameTest {

    @BeforeAll
    static void startPhoenixPlatform() throws Exception {
        PhoenixFxScreen.start(320, 240);
    }

    @Test
    void aStageWithShapesControlsAndTextRendersIntoThePhoenixViewAtTheScreenSize() throws Exception {
        Object[] nodes = PhoenixFxScreen.onFx(() -> {
            Rectangle red = new Rectangle(10, 10, 60, 40);
            red.setFill(Color.RED);
            Text text = new Text(10, 100, "Phoenix");
            text.setFont(Font.font(24));
            Button button = new Button("Press");
            button.relocate(10, 130);
            Label label = new Label("Label");
            label.relocate(10, 180);
            // Sized like a guest on a phone: to the screen's visual bounds.
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();
            Stage stage = new Stage();
            stage.setScene(new Scene(new Pane(red, text, button, label), screen.getWidth(), screen.getHeight(), Color.WHITE));
            stage.show();
            return new Object[] {text, button, label};
        });
        // The predicate repeats the pixel checks made below. The frame it picks therefore already
        // shows the rectangle, the text band from y 78 around the baseline at y 100, and the
        // button area.
        PhoenixFxScreen.Frame frame = PhoenixFxScreen.awaitFrame(f -> f.width == 320 && f.argb(40, 30) == 0xFFFF0000
                && f.darkPixels(10, 78, 120, 30) > 50 && f.darkPixels(10, 130, 80, 30) > 10);

        assertEquals(new Rectangle2D(0, 0, 320, 240), PhoenixFxScreen.onFx(() -> Screen.getPrimary().getBounds()));
        assertEquals(320, frame.width);
        assertEquals(240, frame.height);
        assertEquals(0xFFFF0000, frame.argb(40, 30));
        assertTrue(frame.darkPixels(10, 78, 120, 30) > 50, "the Text's glyphs are drawn");
        assertTrue(frame.darkPixels(10, 130, 80, 30) > 10, "the Button's text and border are drawn");
        // (14, 140) lies inside the button placed at (10, 130), while (200, 200) shows the white
        // scene fill, so a different colour there means the button paints a background.
        assertTrue(frame.argb(14, 140) != frame.argb(200, 200), "the Button's CSS background is drawn");
        

        // Text through the Phoenix font stack keeps its size: a 24 px line is about 28 px high.
        assertInstanceOf(PHOENIXFontFactory.class, GraphicsPipeline.getPipeline().getFontFactory());
        double textHeight = PhoenixFxScreen.onFx(() -> ((Text) nodes[0]).getLayoutBounds().getHeight());
        assertTrue(textHeight >= 24 && textHeight < 36, "text height " + textHeight);
        double buttonHeight = PhoenixFxScreen.onFx(() -> ((Button) nodes[1]).getHeight());
        double labelHeight = PhoenixFxScreen.onFx(() -> ((Label) nodes[2]).getHeight());
        // The label must be at least 12 px high, and the button must come out taller than the
        // label.
        assertTrue(labelHeight >= 12 && buttonHeight > labelHeight, "label " + labelHeight + ", button " + buttonHeight);
    }
}
