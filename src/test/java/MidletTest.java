/*
 * Tests the MIDlet's screens without a server: the splash, the main menu, the empty-login check,
 * the settings form and its record-store saving, image loading and quitting. The tests run in name
 * order on one running MIDlet, each starting on the screen the last one left. z_ sorts last
 * because it ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 16, 17 and the empty-login branch of job 3: the MIDlet alone, no server needed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start("http://localhost:1/chess");
    }

    @Test
    public void a_splashShowsVersionAndAKeyOpensTheMainMenu() throws Exception {
        Object splash = Harness.display.getCurrent();
        assertTrue(splash instanceof SplashCanvas);
        assertEquals("v0.1B", Harness.field(splash, "text"));
        Harness.key(Harness.FIRE);
        Harness.await("the main menu", () -> Harness.display.getCurrent() == Harness.canvas);
        assertEquals(0, Harness.canvas.uiState);
    }

    @Test
    public void b_connectWithEmptyLoginOpensSettings() throws Exception {
        Harness.key(Harness.FIRE);
        assertEquals("Empty login?", Harness.alert());
        assertEquals(6, Harness.canvas.uiState);
        // FIRE closes the alert, and RIGHT_SOFT leaves settings for the main menu.
        Harness.key(Harness.FIRE, Harness.RIGHT_SOFT);
        assertEquals(0, Harness.canvas.uiState);
    }

    @Test
    public void c_settingsAreSavedToTheRecordStoreAndCancelKeepsThem() throws Exception {
        Harness.key(Harness.DOWN, Harness.FIRE, Harness.FIRE);
        Harness.type(">255544422233");   // RIGHT in the empty field first
        Harness.key(Harness.RIGHT_SOFT, Harness.DOWN, Harness.FIRE);
        // The password uses keys 2 then 3. Because they are different keys, each press makes its
        // own letter, giving ad.
        Harness.type("23");
        // DOWN, FIRE toggles sounds off; DOWN, FIRE again saves.
        Harness.key(Harness.RIGHT_SOFT, Harness.DOWN, Harness.FIRE, Harness.DOWN, Harness.FIRE);
        assertEquals(0, Harness.canvas.uiState);

        // A newly built canvas loads its settings from the record store, so these checks show what
        // was saved.
        ChessCanvas fresh = new ChessCanvas(Harness.midlet, Image.createImage("/characters.png"), "http://localhost:1/");
        assertEquals("alice", Harness.field(fresh, "login"));
        assertEquals("ad", Harness.field(fresh, "password"));
        assertFalse(fresh.soundsOn);

        Harness.key(Harness.DOWN, Harness.FIRE, Harness.FIRE);
        Harness.type("9");
        // DOWN, DOWN, FIRE toggles sounds on. The next DOWN, DOWN, FIRE picks the row below Save,
        // and cancelling drops both the 9 and the sound change.
        Harness.key(Harness.RIGHT_SOFT, Harness.DOWN, Harness.DOWN, Harness.FIRE, Harness.DOWN, Harness.DOWN, Harness.FIRE);
        assertEquals(0, Harness.canvas.uiState);
        assertEquals("alice", Harness.field(Harness.canvas, "login"));
        assertFalse(Harness.canvas.soundsOn);
    }

    @Test
    public void d_imageDataGivesThePixels() throws Exception {
        int[] pixels = Harness.midlet.getImageData("/splash.png");
        // The array holds one ARGB int per pixel of the 176 by 208 image, and the first pixel is
        // opaque white.
        assertEquals(176 * 208, pixels.length);
        assertEquals(0xFFFFFFFF, pixels[0]);
        // A resource that cannot be found gives null rather than an exception.
        assertNull(Harness.midlet.getImageData("/missing.png"));
    }

    @Test
    public void z_quitFromTheMainMenuDestroysTheMidlet() throws Exception {
        Harness.key(Harness.RIGHT_SOFT);
        Harness.await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof ChessMidlet));
    }
}
