/*
 * Shows a full-screen splash image with optional small white text at the top right. It is
 * dismissed by a key press or, when a delay is given, by a background thread after that many
 * seconds, whichever comes first. Both paths check and set the dismissed flag inside a lock on
 * this canvas, so midlet.splashKeyPressed is called at most once.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {
    private Image image;
    private String text = null;
    private ChessMidlet midlet;
    private boolean dismissed = false;
    private int delaySeconds;
    private Thread thread;

    public SplashCanvas(ChessMidlet midlet, Image image) {
        this(midlet, image, 0);
    }

    public SplashCanvas(ChessMidlet midlet, Image image, int delaySeconds) {
        this.midlet = midlet;
        this.image = image;
        this.delaySeconds = delaySeconds;
        // With a delay of zero no thread starts, and only a key press dismisses the splash.
        if(delaySeconds > 0) {
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
        if(text != null) {
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // The text is right-aligned at x 171, five pixels from the top.
            g.drawString(text, 171 , 5, Graphics.TOP|Graphics.RIGHT);
	    }
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The lock makes the check and set of dismissed one step, so the key and the timer thread
     * cannot both call the midlet.
     */
    protected void keyPressed(int keyCode) {
        synchronized(this) {
            if(!dismissed) {
                dismissed = true;
                midlet.splashKeyPressed();
	        }
        }
    }

    public void run() {
        try {
            // The sleep is in milliseconds, so the delay in seconds is multiplied by 1000; an
            // interrupt just ends the wait early.
            Thread.sleep(delaySeconds*1000);
        } catch (InterruptedException e) {
            // don't care
        }
        synchronized (this) {
            if (!dismissed) {
                dismissed = true;
                midlet.splashKeyPressed();
            }
        }
    }
}
