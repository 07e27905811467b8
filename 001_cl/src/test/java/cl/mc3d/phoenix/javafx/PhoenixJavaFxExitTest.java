package cl.mc3d.phoenix.javafx;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.sun.glass.ui.Application;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/** Ends the platform, so it stays in a class (and JVM) of its own. */
class PhoenixJavaFxExitTest {

    @Test
    void aCallerWaitingOnTheEventThreadWakesWhenThePlatformExits() throws Exception {
        PhoenixFxScreen.start(320, 240);
        CompletableFuture<Throwable> waiter = new CompletableFuture<>();
        // The device's screen host asks the event thread for the windows like this.
        Thread caller = new Thread(() -> {
            try {
                Application.invokeAndWait(() -> { });
                waiter.complete(null);
            } catch (Throwable t) {
                waiter.complete(t);
            }
        });
        Platform.runLater(() -> {
            caller.start();
            while (caller.getState() != Thread.State.WAITING) {
                Thread.onSpinWait();
            }
            Platform.exit();
        });
        assertInstanceOf(IllegalStateException.class, waiter.get(10, TimeUnit.SECONDS));
    }
}
