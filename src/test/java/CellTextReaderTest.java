/*
 * Drives a CellTextReader key by key and checks the text and cursor it builds. Each digit is
 * passed as its key code with game action 0. The tests cover letter cycling, the commit delay, the
 * length limit, the clear key and cursor wrapping.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Multi-tap text entry as the settings and chat screens use it. */
public class CellTextReaderTest {
    CellTextReader reader = new CellTextReader();

    void press(String keys) {
        for (char c : keys.toCharArray()) {
            reader.keyPressed(c, 0);
        }
    }

    @Test
    public void repeatedPressesCycleAndAnotherKeyCommits() {
        press("222");
        assertEquals("c", reader.resultString);
        // The ten further presses keep cycling the same pending letter, which ends on a instead of
        // a new letter being added; the 3 then commits it.
        press("2222222222");
        assertEquals("a", reader.resultString);
        press("33");
        assertEquals("ae", reader.resultString);
    }

    @Test
    public void theSameKeyAfterTheDelayStartsANewLetter() throws InterruptedException {
        press("2");
        Thread.sleep(CellTextReader.CURSOR_MOVE_DELAY + 500);
        assertEquals(1, reader.cursorPosition);
        press("2");
        assertEquals("aa", reader.resultString);
    }

    @Test
    public void maxLengthClearKeyAndCursorWrap() {
        reader.setMaxLength(3);
        reader.reset("ab");
        // With the limit at 3, the 3 key fills the last place and the 4 key's letter is dropped.
        press("34");
        assertEquals("abd", reader.resultString);
        reader.keyPressed(-8, 0);
        assertEquals("ab", reader.resultString);
        reader.reset("abc");
        reader.keyPressed(-8, 0);
        assertEquals("ab", reader.resultString);
        reader.reset("ab");
        // Game action 2 moves left: starting from 2, the cursor reaches 0 and then wraps to the
        // end. Action 5 at the end wraps back to 0.
        reader.keyPressed(0, 2);
        reader.keyPressed(0, 2);
        assertEquals(0, reader.cursorPosition);
        reader.keyPressed(0, 2);
        assertEquals(2, reader.cursorPosition);
        reader.keyPressed(0, 5);
        assertEquals(0, reader.cursorPosition);
    }

    @Test
    public void rightAndDownInAnEmptyFieldKeepTheCursorAtZero() {
        reader.keyPressed(0, 5);
        reader.keyPressed(0, 6);
        assertEquals(0, reader.cursorPosition);
        press("2");
        assertEquals("a", reader.resultString);
    }

    @Test
    public void clearDeletesThePendingLetterAndTheSameKeyThenStartsANewOne() {
        press("2");
        reader.keyPressed(-8, 0);
        assertEquals("", reader.resultString);
        press("23");
        reader.keyPressed(-8, 0);
        assertEquals("a", reader.resultString);
        // After a clear, the same key starts a new letter instead of cycling d on to e.
        press("3");
        assertEquals("ad", reader.resultString);
    }
}
