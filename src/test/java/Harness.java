import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs ChessMidlet headless in MicroEmulator, presses its keys and reads its canvas. */
class Harness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static ChessMidlet midlet;
    static DisplayAccess display;
    static ChessCanvas canvas;

    /** Starts the MIDlet from the project's JAD, its Servlet-URL pointed at the given URL. */
    static void start(String servletUrl) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("ChessMidlet.jad")), "UTF-8");
        final File file = File.createTempFile("chess", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.replaceAll("Servlet-URL: .*", "Servlet-URL: " + servletUrl).getBytes("UTF-8"));
        new Thread(() -> Headless.main(new String[] { "--propertiesjad", file.getPath(), "--rms", "memory",
                "--appclassloader", "system", "ChessMidlet" })).start();
        await("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof ChessMidlet
                && ((ChessMidlet) MIDletBridge.getCurrentMIDlet()).state != 0);
        midlet = (ChessMidlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        canvas = midlet.chessScreen;
    }

    /** Presses and releases keys, giving the event thread time to handle each. */
    static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            display.keyPressed(code);
            display.keyReleased(code);
            Thread.sleep(120);
        }
    }

    /** Types digits on the keypad; '>' moves the cursor right, committing the pending letter. */
    static void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            key(c == '>' ? RIGHT : c);
        }
    }

    static Object field(Object object, String name) throws Exception {
        for (Class c = object.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** The title of the alert on screen, or null. */
    static String alert() throws Exception {
        return ((Boolean) field(canvas, "alertShown")).booleanValue() ? (String) field(canvas, "alertTitle") : null;
    }

    static ChessGame game() throws Exception {
        return (ChessGame) field(canvas, "game");
    }

    /** Waits up to 20 s for the condition, asking the server for news as the poll timer would. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (condition.call().booleanValue()) {
                return;
            }
            Thread.sleep(200);
            if (canvas != null && ((Client) field(canvas, "client")).connected) {
                canvas.netPollEvent();
            }
        }
        fail("timed out waiting for " + what);
    }
}
