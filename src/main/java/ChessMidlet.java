/*
 * Starts the app on Nokia MIDP devices. The constructor turns on the lights and builds a splash
 * screen with the app version. startApp shows the splash, or keeps the current screen on resume,
 * and then builds the chess canvas. The state field moves from 0 to 1 on success or to -1 on
 * failure. splashKeyPressed waits on state before switching to the chess screen. getImageData
 * reads an image's pixels as ARGB.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ChessMidlet extends MIDlet {
  
  private Command command;
  private Display display;
  int state = 0;
  ChessCanvas chessScreen;
  SplashCanvas splashScreen;
  
  public ChessMidlet()
  {	
    try {
	// Any exception is ignored, so startup continues without the lights.
	DeviceControl.setLights(0,100);
    } catch (Exception e) {
    }
    try {
	splashScreen = new SplashCanvas(this, 
	    Image.createImage("/splash.png"));
	String version = getAppProperty("MIDlet-Version");
	// The version gets a "v" prefix, and a "B" when it starts with '0': "0.9" shows as "v0.9B".
	splashScreen.setText("v"+version+
			     (version.charAt(0)=='0'?"B":""));
    } catch (Exception e) {
    	System.err.println("Couldn't instantiate SplashCanvas");
    	e.printStackTrace();
    }
  }
	
  /**
   * Draws the image onto a new image of the same size, then reads one 32-bit ARGB int per pixel,
   * row by row with a stride of the width. Returns null on any failure.
   */
  public int [] getImageData(String name) {
    	try {
	    Image raw_img = Image.createImage(name);	
	    int imw = raw_img.getWidth(), imh = raw_img.getHeight();
	    Graphics g = Image.createImage(imw,imh).getGraphics();
	    g.drawImage(raw_img,0,0, 
		Graphics.LEFT | Graphics.TOP);
	    DirectGraphics gr = DirectUtils.getDirectGraphics(g);
	    int [] argb = new int[imw*imh];
	    gr.getPixels(argb,0,imw,0,0,imw,imh,DirectGraphics.TYPE_INT_8888_ARGB);
	    return argb;		
    	} catch (Exception e) {
    	    System.err.println("Couldn't initialize the graphics resources from "+name);
    	    e.printStackTrace();
	    return null;
	}
  }
  
  protected void pauseApp()
  {
    
  }
  
  protected void startApp()
    throws MIDletStateChangeException
    {
	Display display = Display.getDisplay(this);
	Displayable currdis = display.getCurrent();
	// A first start has no current screen, so the splash appears. On a resume, the current screen
	// is kept.
	if (currdis == null)
	  Display.getDisplay(this).setCurrent(splashScreen);
	else
	  Display.getDisplay(this).setCurrent(currdis);
	try {
	    chessScreen = new ChessCanvas(this,
	    		Image.createImage("/characters.png"),
	    		getAppProperty("Servlet-URL"));
    	    // Moves state from 0 to 1, which ends the wait in splashKeyPressed.
    	    state++;
    	} catch (Exception e) {
    	    System.err.println("Couldn't instantiate ChessCanvas");
    	    e.printStackTrace();
    	    // Ends the wait in splashKeyPressed: there is no chess canvas to show.
    	    state = -1;
    	}
    }

  public void setText(String str) {
      splashScreen.setText(str);
      splashScreen.repaint();
  }

  public void splashKeyPressed() {
      // Polls every 100 ms until startApp has built the chess canvas or failed to, so the key
      // press never switches to a screen still being built.
      while (state == 0) 
	  try { java.lang.Thread.sleep(100); } catch (InterruptedException ie) {};
      
      Display.getDisplay(this).setCurrent(chessScreen);
  }
  
  /**
   * Runs destroyApp before notifyDestroyed so the platform ends the MIDlet.
   */
  public void quit() {
      destroyApp(false);
      notifyDestroyed();
  }

  protected void destroyApp(boolean unconditional)
  {
      
  }
  
  /**
   * Shows the response on the splash text with an "R:" prefix.
   */
  public void receiveHttpResponse(String response) {
      setText("R:"+response);
  }

  public void handleHttpError(String text) {
  }
}
