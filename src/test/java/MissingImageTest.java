import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 1 when the chess screen's image cannot be loaded: a key on the splash leaves the MIDlet alive. */
public class MissingImageTest {

    @Test
    public void aKeyOnTheSplashDoesNotHangTheEventThread() throws Exception {
        File image = new File("target/classes/characters.png"), aside = new File("target/characters.png.aside");
        assertTrue(image.renameTo(aside));
        try {
            Harness.start("http://localhost:1/chess");
        } finally {
            aside.renameTo(image);
        }
        assertNull(Harness.canvas);
        Harness.key(Harness.FIRE);
        final boolean[] ran = { false };
        Display.getDisplay(Harness.midlet).callSerially(() -> ran[0] = true);
        Harness.await("the event thread", () -> ran[0]);
        assertTrue(Harness.display.getCurrent() instanceof SplashCanvas);
    }
}
