/*
 * Builds a string from phone keypad presses by multi-tap: repeated presses of one number key
 * within CURSOR_MOVE_DELAY cycle the character at the cursor, and the character is committed when
 * the cursor moves on. The constructor starts two threads on the same run() method, one blinking
 * the cursor and one committing a pending character after the delay; both loop forever. Key
 * handling is synchronized on the instance and cursor changes on cursorSync, and every change is
 * reported to the registered CellTextListener instances.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class CellTextReader implements Runnable {

	final static int CURSOR_MOVE_DELAY = 1500;
	final static int CURSOR_DELAY_ON = 760;
	final static int CURSOR_DELAY_OFF = 760;

	Hashtable cycleChars; 
	Vector    listeners;
	
	String resultString = "";

	int lastKeyPressed;
	long lastKeyPressTime;
	int cursorPosition;
	int cycleIndex;
	int cursorMovedCounter = 0;
	int maxLength = 10;
	
	boolean cursorBlinkingDisabled = false;
	boolean okToStartNewDelayChecker = true;
	Object cursorSync = new Object();
	
	Thread delayChecker = null;
	Thread cursorBlinker = null;
	
	CellTextReader() {
		listeners = new Vector();
		cycleChars = new Hashtable();
		
		// key codes of the number keys '1'..'9' and '0'
		cycleChars.put(new Integer(Canvas.KEY_NUM1), ".,?!'\"1-()@/:_");		
		cycleChars.put(new Integer(Canvas.KEY_NUM2), "abc2äåœàáâãÇ");
		cycleChars.put(new Integer(Canvas.KEY_NUM3), "def3éèëêÐ");
		cycleChars.put(new Integer(Canvas.KEY_NUM4), "ghi4îïìí");
		cycleChars.put(new Integer(Canvas.KEY_NUM5), "jkl5£");
		cycleChars.put(new Integer(Canvas.KEY_NUM6), "mno6öøòóôõñ");
		cycleChars.put(new Integer(Canvas.KEY_NUM7), "pqrs7ß$");
		cycleChars.put(new Integer(Canvas.KEY_NUM8), "tuv8üùûú");
		cycleChars.put(new Integer(Canvas.KEY_NUM9), "wxyz9ýÞ");
		cycleChars.put(new Integer(Canvas.KEY_NUM0), " 0");
		
		reset();
		
		cursorBlinker = new Thread(this);
		cursorBlinker.start();
		
		delayChecker = new Thread(this);
		delayChecker.start();
	}
	
	public void reset() {
		reset("");
		
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			((CellTextListener)e.nextElement()).cellTextUpdated(resultString);
		}			
	}
	
	public synchronized void reset(String value) {
		
		// A lastKeyPressTime of 0 means no character is pending, and the key code is cleared so
		// the next press starts a new character.
		lastKeyPressed = -9999999;
		lastKeyPressTime = 0;
		cursorPosition = 0;
		cycleIndex = 0;
			
		if (value == null) {
			resultString = "";
			cursorPosition = 0;
		} else {
			resultString = value;
			cursorPosition = value.length();
		}

		cursorMovedCounter = 0;
		// Moving by 0 wraps the cursor into range and notifies listeners without shifting it.
		moveCursor(0);
		cursorBlinkingDisabled = false;
	}
	
	public void setMaxLength(int value) {
		maxLength = value;
	}

	public synchronized void keyPressed(int keyCode, int gameAction) {
		
		String cycle = (String)cycleChars.get(new Integer(keyCode));
		boolean needsUpdate = false;

		if (cycle != null) {			
			// A repeat of the same key within the delay overwrites the pending character at the
			// cursor with the next one in its cycle.
			if (lastKeyPressed == keyCode && 
				System.currentTimeMillis() < (lastKeyPressTime + CURSOR_MOVE_DELAY)) {
				
				resultString = resultString.substring(0, cursorPosition) + cycle.charAt(cycleIndex) +
							   resultString.substring(cursorPosition + 1);
				
				needsUpdate = true;
			} else {
				// At maxLength a new key press is ignored, and nothing is recorded as pending.
				if (resultString.length() < maxLength) {
					// If a different key arrives while a character is still pending, the cursor
					// first steps past that character so it is kept and the new one is inserted
					// after it.
					if (lastKeyPressTime != 0) {
						moveCursor(1);
					}
					
					resultString = resultString.substring(0, cursorPosition) +
								   cycle.charAt(cycleIndex) + resultString.substring(cursorPosition);
					needsUpdate = true;
				} 
			}

			if (needsUpdate) {
				
				lastKeyPressTime = System.currentTimeMillis();
				lastKeyPressed = keyCode;	

				// Disabling the blink keeps the cursor hidden while a character is pending.
				cursorBlinkingDisabled = true;
				
				Enumeration e = listeners.elements();
				while (e.hasMoreElements()) {
					((CellTextListener)e.nextElement()).cellTextUpdated(resultString);
				}			

				// Three quick presses of KEY_NUM2 show 'a', then 'b', then 'c'. The index wraps at
				// the end of the cycle.
				cycleIndex++;
				
				if (cycle.length() <= cycleIndex) {
					cycleIndex = 0;
				}
			}
		} else if (keyCode == 8 || keyCode == -8) {
			// backspace / clear key
			if (resultString.length() > 0 && (cursorPosition > 0 || lastKeyPressTime != 0)) {
				// With nothing pending the cursor sits after the text, so it steps back onto the
				// last character before deleting the character at the cursor. A pending character
				// is deleted where it stands, and nothing is pending after it.
				if (lastKeyPressTime == 0) {
					moveCursor(-1);
				} else {
					cursorBlinkingDisabled = false;
					moveCursor(0);
				}
				
				resultString = resultString.substring(0, cursorPosition) +
							   ((cursorPosition < resultString.length()) ? 
									resultString.substring(cursorPosition + 1) : "");
							   
				Enumeration e = listeners.elements();
				while (e.hasMoreElements()) {
					((CellTextListener)e.nextElement()).cellTextUpdated(resultString);
				}			
			}
		} else if (gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
			// up or left
			cursorBlinkingDisabled = false;
			// Arrow moves restart blinking and, through moveCursor, commit any pending character.
			moveCursor(-1);
		} else if (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT) {
			// down or right
			cursorBlinkingDisabled = false;
			moveCursor(1);
		}
	}
	
	private boolean moveCursor(int amount) {
		
		boolean success = false;
		
		synchronized(cursorSync) {
			if (amount != 0) {
				cursorMovedCounter++;
			}
			
			cursorPosition = cursorPosition + amount;
	
			// Positions run from 0 to the text length capped at maxLength, and moves wrap: with 3
			// characters, -1 from 0 gives 3 and +1 from 3 gives 0.
			int mod = (resultString.length() < maxLength) ? resultString.length() : maxLength;
			
			while (cursorPosition < 0) {
				cursorPosition += (mod + 1);
			}
	
			cursorPosition %= (mod + 1);
	
			// Any cursor move commits the pending character by clearing the multi-tap state.
			lastKeyPressed		= -9999999;
			lastKeyPressTime	= 0;
			cycleIndex			= 0;
			
			Enumeration e = listeners.elements();
			while (e.hasMoreElements()) {
				((CellTextListener)e.nextElement()).cellTextCursorMoved(cursorPosition);
			}			
	
			success = true;
		}
		
		return success;
	}
	
	public void run() {
		
		// Both threads run this method, so the current thread decides which loop it runs.
		if (cursorBlinker == Thread.currentThread()) {
			
			Enumeration e = listeners.elements();
			while (e.hasMoreElements()) {
				((CellTextListener)e.nextElement()).cellTextCursorBlinked(true);
			}			

			while (true) {
				try { Thread.sleep(CURSOR_DELAY_ON); } catch (InterruptedException ie) {}

				e = listeners.elements();
				while (e.hasMoreElements()) {
					((CellTextListener)e.nextElement()).cellTextCursorBlinked(false);
				}			
	
				// While typing has disabled blinking, the cursor stays hidden, polled every 200
				// ms.
				while (cursorBlinkingDisabled) {
					try { Thread.sleep(200); } catch (InterruptedException ie) {}
				}
				
				try { Thread.sleep(CURSOR_DELAY_OFF); } catch (InterruptedException ie) {}
			
				e = listeners.elements();
				while (e.hasMoreElements()) {
					((CellTextListener)e.nextElement()).cellTextCursorBlinked(true);
				}			
			}
			
			
		} else {
			while (true) {
				// Because of the 200 ms poll, a character is committed up to about 200 ms after
				// CURSOR_MOVE_DELAY ends.
				try { Thread.sleep(200); } catch (InterruptedException ie) {}
				
				// When the delay expires, the pending character is committed and blinking resumes.
				// The lock keeps a key press from editing while the cursor moves on.
				synchronized (this) {
					if (lastKeyPressTime != 0 && 
						System.currentTimeMillis() > lastKeyPressTime + CURSOR_MOVE_DELAY) {
						
						moveCursor(1);
						cursorBlinkingDisabled = false;
					}
				}
				
			}
		}
	}
	
	public void addListener(CellTextListener listener) {
		// Null listeners are ignored, so each notification loop can call every element.
		if (listener != null) {
			listeners.addElement(listener);
		}
	}
}
