import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Full-screen chess client canvas drawn through two fixed 176x208 images. uiState selects the
 * screen: 0 main menu, 1 rooms, 2 tables, 3 game options, 4 game, 5 wait or finished game, 6
 * settings, 7 chat, 8 move list, 9 player info.
 */
public class ChessCanvas
    extends FullCanvas
    implements CommandListener, NetworkListener, CellTextListener
	{
	
	/** Number of dummy tables created at start-up */
	private final int tableSlots = 20;

	/** RecordStore for personal settings */
	RecordStore rs;
	
	/** RecordStore indices */
	int[] rsIds = new int[3];
	
	/** Current UI state */
	byte uiState;
	
	/** Whether celltext reader is enabled! */
	boolean cellTextReaderEnabled;
	
	/** Current position inside celltext reader */
	int cellTextPosition;
	
	/** Random number generator */
	Random rgen = new Random();
	
	/** Poll counter while waiting for the game to start */
	int startPollCount = 0;

	/** Current game ID */
	int gameId;
	
	/** Name of the WHITE player */
	String playerName1 = "";
	/** Name of the BLACK player */
	String playerName2 = "";

	/** True if we have another player! */
	boolean opponentHere = false;

	/** Indicates whether we want a new room list */
	boolean wantRoomList = false;

	/** Indicates whether we want a new table list */
	boolean wantTableList = false;

	/** Stream containing the game sounds */
	InputStream soundStream;
	
	/** Buffer containing the sound buffer */
	byte[] moveSoundBuffer;

	/** Message received sound */
	private final static byte[] messageSound =
			{ 2, 74, 58, (byte) 128, 64, 0, (byte) 241, (byte) 205, 81, 106, 17, (byte) 162, (byte) 200, (byte) 192, 0 };

	/** Sound played when an opponent joins */
	private final static byte[] joinSound =
			{   2, 74, 58, (byte)128, 64, 0, (byte)177, (byte)205, 73,
			   90, 22, (byte)128, 0 };

	/** Sound played when the opponent moves */
	private final static byte[] moveSound =
			{   2, 74, 58, (byte)128, 64, 0, (byte)177, (byte)205, 73,
			   106, 17, (byte)128, 0 };

	/** Player color (WHITE or BLACK) */
	byte side;
		
	/** Chess game client */
	private Client client;
	
	/** Server URL */
	String serverURL;

	/** Source square of my move (when moving) */
	int myMoveFrom = -1;
	
	/** Target square of my move (when moving) */
	int myMoveTo = -1;

	/** Prevous move which should be undone */
	int undoMove;
	
	/** Whether sounds should be used; on at first, as the menu labels say */
	boolean soundsOn = true;
	
	/** Sound setting before entering the settings screen */
	boolean soundsOnBackup;
	
	/** Background image (soft keys, info bar, logo) */
	private Image backgroundImage;
	
	/** Backbuffer for the board! */
	private Image boardBuffer;
	
	/** Image buffer of the cell */
	private Image cellImage;
	
	/** Figures image buffer */
	private Image pieceImage;

	/** Graphics object of the board image */
	private Graphics boardGraphics;
	
	/** Graphics object of the background image */
	private Graphics backGraphics;
	
	/** My game object */
	private ChessGame game;
	
	/** Cell size */
	private int cellSize;
	
	/** Slot index of a captured piece, set by capturedPosition (cell size * 8 at start) */
	private int capturedIndex;
	
	/** Current cursor column and row */
	private int cursorX = 4, cursorY = 1;

	/** Current selected column and row */
	private int selectedX = -1, selectedY = -1;
	
	/** Current cursor position in board coordinates */
	private Position cursorPosition = null;

	/** Lock to synchronize game logic */ 
	private Object boardLock = new Object();
	
	/** Current promotion type (piece) for current move */
	int promotionType = -1;
	
	/** An instance of CellTextReader */
	private CellTextReader cellTextReader;
	
	/** Whether it is my turn to move or not */
	private boolean myTurn = true;
		
	/** Previous move (to restore after de-selection) */
	private Move previousMove = new Move(-1, -1);
	
	/** Captured pieces (in order of capture with most recent at end of vector) */
	private Vector whiteCaptured = new Vector(),
			blackCaptured = new Vector();
	
	/** Owning midlet */
	private ChessMidlet midlet;
	
	/** Actual menu command for usage */
	private Command quitCommand,
			selectCommand,
			okCommand,
			backCommand,
			blankCommand,
			windowCommand,
			sendCommand,
			menuCommand,
			closeCommand,
			undoCommand,
			optionsCommand,
			leftCommand,
			rightCommand;
	
	/** Menu histories */
	private Stack menuStack = new Stack(),
			leftCommandStack = new Stack(),
			rightCommandStack = new Stack();

	/** Defines the current commands in the menu */
	private Command[] menuCommands = null;

	/** Commands of the options menu */
	private Command[] optionsMenuCommands;

	/** Index of current selected menu item */
	private int menuIndex = 0;

	private Font normalFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font boldFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private Font timeFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/** Font for normal text in chat and as default text font */
	private Font textFont = normalFont;

	/** Font for alternate text */
	private Font altFont = timeFont; 
	private Font commandFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/** Heading font */
	private Font headingFont = boldFont;

	/** Body font */
	private Font bodyFont = normalFont;
	
	/** Item font */
	private Font itemFont = boldFont;
	
	/**
	 * Header text. null means nothing is drawn yet, so the first setInfoText has nothing to clear.
	 */
	private String infoText = null;
	
	/** No operation done when pressing action handler! */
	static final int NOP = 0;
	
	/** SELECT state: own pieces selectable */
	static final int SELECT = 1;
	
	/** DESELECT state: same square as the selection */
	static final int DESELECT = 2;
	
	/** MOVE state: current selected position can be moved to as indicated by green cursor */
	static final int MOVE = 3;
	
	/** Current select state (one of SELECT, DESELECT or MOVE) */
	private int selectState = NOP;
	
	/** Figure images as number images */
	private Image[] pieceIcons;
	
	/** Current player names */
	private String[] playerNames = new String[2];
	
	/** Y location of player names */
	private int[] nameY = { 170, 22 };
	
	/** Vector of rooms in current lobby */
	private Vector rooms;
	
	/** Vector of games in current room */
	private Vector tables;
	
	/** ID of the currently selected room (for looking up later) */
	private Integer selectedRoomId = null;
	
	/** Main menu commands */
	private String[] mainCommands =
		{
		"Connect",
		"Settings",
		"Quit"
		};
	
	/** Settings menu options */
	private String[] settingsItems =
		{
		"Login",
		"Password",
		"Sounds",
		"",
		"Save",
		"Cancel"
		};
	
	/** Wait mode option commands */
	private String[] waitMenuItems =
		{
		"Start game",
		"Kick opponent",
		"Quit",
		"Turn sounds OFF"
		};
	
	/** Game mode options */
	private String[] gameMenuItems =
		{
		"Undo",
		"Resign",
		"Offer draw",
		"Quit",
		"Turn sounds OFF"
		};
	
	/** Size of the game menu */
	private short gameMenuWidth,
			gameMenuHeight,
			waitMenuWidth,
			waitMenuHeight;
	
	/** My login name */
	private String login;

	/** My password */
	private String password;
	
	/** Login name (temporary and editable) */
	private String loginEdit;

	/** Password (temporary and editable) */
	private String passwordEdit;
	
	/** Chat cursor position */
	private int chatCursor;
	
	/** Indicates whether chat text is scrolled from start (when text starts with start of text field, else from end) */
	private boolean chatScrollFromStart = true;
	
	/** Cursor visible state */
	private boolean cursorVisible;
	
	/** Chat text */
	private String chatText = "";
	
	/** Indicates whether there unread chat messages */
	private boolean chatUnread = false;
	
	/** True if the chat screen returns to the game screen */
	private boolean chatFromGame;
	
	private int unusedCounter;
	
	/** Chat messages (vectors containing elements Integer color, String name, String text) */
	private Vector chatMessages;
	
	/** Name width of the predecessor 'name: ' text */
	private int chatNameWidth;
	
	/**
	 * Input line y and height, set by initChatScreen.
	 */
	private int chatY, chatHeight;
	/**
	 * Visible part of chatText: from chatStart when scrolled from the start, otherwise ending at
	 * chatEnd.
	 */
	private int chatStart = 0;
	private int chatEnd = 0;
	
	/** Start x of move number count */
	private int moveNumberX;
	/**
	 * Start x of black's column in the move list.
	 */
	private int moveBlackX;
	
	/** Labels for each table setting */
	private String[] settingsLabels =
		{
		"Side",
		"Timer",
		"Initial time",
		"Increment",
		"Max time/move",
		"",
		"Save"
		};
		
	/** Current settings values */
	private byte[] settingsValues = new byte[settingsLabels.length];
	
	/** Time options */
	private byte[] timeValues =
		{
		 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60
		};
	
	/** Time increments */
	private byte[] incrementValues =
		{
		 0, 5, 10, 15, 20, 30, 40, 50, 60
		};
	
	/** Maximum time per move */
	private byte[] maxTimeValues =
		{
		 1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60
		};

	/** Available options for each row */
	private String[][] settingsOptions =
		{
		 { "White", "Black" },
		 { "Yes", "No" },
		 null,
		 null,
		 null,
		 { "" },
		 { "" }
		 };
	
	/** Whether an alert is shown or not! */
	private boolean alertShown = false;
	
	/** Current selected option */
	private int alertSelected;
	
	/** Alert title and text */
	private String alertTitle,
			alertText;
	
	/** Options (Strings or image positions) of the alert */
	private Object[] alertOptions;
	/**
	 * True when alertOptions is a String[], false for image regions.
	 */
	private boolean alertOptionsAreStrings;
	
	/** AlertType */
	private AlertType alertType;
	
	/** All alert type images */
	private Image[] alertImages;
	
	/** Image of the alert */
	private Image alertImage;
	
	private boolean alertFlag;
	
	/** Image location offset */
	private short[] alertImageRegion;
	
	/** Image location offsets (for size & X/Y coordinates offset) */
	private short[][] alertImageRegions;
	
	/** Alert state */
	short alertState;
	
	/** Alert area (for clipping) */
	private int alertAreaX = 0, alertAreaY = 0,
			alertAreaW = 176, alertAreaH = 208;
	
	/**
	 * Set whenever alert contents or the area change. alertPaint then recomputes the wrapping.
	 */
	private boolean alertLayoutDirty;
	/**
	 * End indices of the wrapped lines: [0] title, [1] text.
	 */
	private Vector[] alertLines = { null, null };
	
	private int titleHeight, titleWidth;
	private int alertX, alertY, alertW, alertH;
	
	private byte[] optionWidths;
	private short optionsTotalWidth;
	private byte optionHeight;
	
	/** Indicates whether alert had any key down events! */
	private boolean alertKeyDown;
	
	/** Alert activation (shown when an option is activated) */
	private boolean alertActivated;
	
	/** Alert history */
	private Stack alertStack = new Stack();
	
	/** Indicates whether a menu is visible */
	private boolean menuVisible = false;

	/** Indicates whether a list key is held */
	private boolean listKeyHeld = false;

	/** Current selected index */
	private int listSelected;
	
	/** Left & top positions */
	private int listX, listY;

	/** First drawn list index */
	private int listTop;

	/** Number of total items in list */
	private int listSize;

	/** Number of visible items in the list */
	private int listVisibleCount;

	/** Row height for each drawn item! */
	private int listRowHeight;
	private int listW, listH;

	private int listPrevIndex;
	
	/** Indicates whether we have separate values for the current list! */
	private boolean listHasValues;
	
	/** Maximum values per row */
	private byte[] listMaxValues;
	
	/** Current value per row */
	private byte[] listValues;
	
	/** Row flags (1 = disabled) */
	private byte[] listFlags;

	boolean selectable = false;

	Position fromPosition = null;
		
	public ChessCanvas(ChessMidlet mid, Image pieceImage,
			String serverURL)
		{
		midlet = mid;
		this.serverURL = serverURL;
		this.pieceImage = pieceImage;
		
		// Set board cell size
		cellSize = 15;
		// 8 cells of 15 px make a 120 px board drawn from (27, 44). capturedPosition overwrites
		// this capturedIndex later.
		capturedIndex = cellSize * 8;
		
		// Initialize chess game object
		game = new ChessGame(this);
		
		gameMenuWidth = 0;
		for (int i = 0; i < gameMenuItems.length; i++)
			{
			short width = (short) itemFont.stringWidth(gameMenuItems[i]);
			if (width > gameMenuWidth)
				gameMenuWidth = width;
			}
		// Adds 10 px of padding to the widest label.
		gameMenuWidth += 10;
		// Row height is 3/2 of the item font minus 2, plus a 2 px border. Example: a 13 px font
		// with five items gives (19 - 2) * 5 + 2 = 87.
		gameMenuHeight = (short) (((itemFont.getHeight() * 3 / 2) - 2) * gameMenuItems.length + 2);
		
		waitMenuWidth = 0;
		for (int i = 0; i < waitMenuItems.length; i++)
			{
			short width = (short) itemFont.stringWidth(waitMenuItems[i]);
			if (width > waitMenuWidth)
				waitMenuWidth = width;
			}
		waitMenuWidth += 10;
		waitMenuHeight = (short) (((itemFont.getHeight() * 3 / 2) - 2) * waitMenuItems.length + 2);
		
		// Initialize settings
		loadClientSettings();
			
		// Create commands
		selectCommand = new Command( "Select", Command.OK, 1);
		okCommand = new Command( "OK", Command.OK, 1);
		backCommand = new Command( "Back", Command.CANCEL, 1);
		// An empty label shows nothing on the soft key while the command stays non-null.
		blankCommand = new Command("", Command.OK, 1);
		windowCommand = new Command("Window", Command.OK, 1);
		sendCommand = new Command("Send", Command.OK, 1);
		menuCommand = new Command("Menu", Command.OK, 1);
		closeCommand = new Command("Close", Command.CANCEL, 1);
		undoCommand = new Command("Undo", Command.CANCEL, 1);
		optionsCommand = new Command("Options", Command.SCREEN, 1);
		optionsMenuCommands = new Command[1];
		optionsMenuCommands[0] = quitCommand = new Command("Quit", Command.SCREEN, 1);
		
		// Constant background image
		backgroundImage = Image.createImage(176, 208);
		backGraphics = backgroundImage.getGraphics();
		setupBackground(backGraphics);
		
		// Chess board image with initially drawn background image
		boardBuffer = Image.createImage(176, 208);
		boardGraphics = boardBuffer.getGraphics();
		// The board buffer starts as a copy of the background; cells are drawn over it later.
		boardGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// Create rooms & dummy tables
		rooms = new Vector();		
		tables = new Vector();
		// Builds placeholder tables in the same 7-element layout netGameList delivers: id, white
		// name (null means open), Integer, black name, Integer, time (null means untimed),
		// Integer.
		for (int i = 0; i < tableSlots; i++)
			{
			boolean white = false;

			// White player
			int dice = rgen.nextInt();
			Vector table = new Vector();

			table.addElement(new Integer(i + 1));
			// Low 4 bits below 3 open the white seat for 3 of 16 tables. Black is only opened (4
			// of 16) when white is taken.
			if ((dice & 0xF) < 3)
				{
				table.addElement(null);
				white = true;
				table.addElement(null);
				}
			else
				{
				table.addElement("Player" + ((i + 1) * 2));
				table.addElement(new Integer(1000));
				}
			
			// Black player (always present if white is open)
			if (!white && ((dice >> 4) & 0xF) <= 3)
				{
				table.addElement(null);
				table.addElement(null);
				}
			else
				{
				table.addElement("Player" + ((i + 1) * 2 + 1));
				table.addElement(new Integer(1000));
				}
			
			// The mask keeps 0..31 even for negative nextInt values. Indices 10 and up (22 of 32)
			// make the table untimed, so only indices 0..9 are used.
			int timeValue = rgen.nextInt() & 0x1F;
			if (timeValue >= timeValues.length - 1)
				{
				// Non-timed
				table.addElement(null);
				}
			else
				table.addElement(new Integer(timeValues[timeValue]));
			// (x & 0xF) % 11 always falls in 0..10, inside timeValues.
			table.addElement(new Integer(timeValues[(rgen.nextInt() & 0xF) % timeValues.length]));
			
			tables.addElement(table);
			}

		// Create time values
		settingsOptions[2] = new String[timeValues.length];
		// Labels are built from the value arrays, so list index n equals the array index used when
		// Save builds the game.
		for (int i = 0; i < timeValues.length; i++)
			settingsOptions[2][i] = timeValues[i] + " min";
		
		// Create max time values
		settingsOptions[4] = new String[maxTimeValues.length];
		for (int i = 0; i < maxTimeValues.length; i++)
			settingsOptions[4][i] = maxTimeValues[i] + " min";
		
		// Create increment values
		settingsOptions[3] = new String[incrementValues.length];
		for (int i = 0; i < incrementValues.length; i++)
			settingsOptions[3][i] = incrementValues[i] + " sec";
		
		// Calculate cell image
		cellImage = Image.createImage(cellSize + 9, cellSize + 5);
		Graphics g = cellImage.getGraphics();
		g.setColor( 0xE9E9E9);
		// The 24x20 tile is filled light grey, then the sprite area from (4, 86) is drawn on it.
		g.fillRect(0, 0, cellSize + 9, cellSize + 5);
		g.drawImage( pieceImage, -4, -86, Graphics.TOP | Graphics.LEFT);
		
		// Calculate piece icons
		pieceIcons = new Image[4];
		// Each icon's width matches its crop from sprite row 86 at x 28, 47, 62 and 81.
		pieceIcons[0] = DirectUtils.createImage(19, 18, 0);
		pieceIcons[1] = DirectUtils.createImage(15, 18, 0);
		pieceIcons[2] = DirectUtils.createImage(18, 18, 0);
		pieceIcons[3] = DirectUtils.createImage(18, 18, 0);
		for (int i = 0; i < 4; i++)
			{
			DirectGraphics dg = DirectUtils.getDirectGraphics(pieceIcons[i].getGraphics());
			if (i == 0)
				dg.drawImage( pieceImage, -28, -86, Graphics.TOP | Graphics.LEFT, 0);
			else if (i == 1)
				dg.drawImage( pieceImage, -47, -86, Graphics.TOP | Graphics.LEFT, 0);
			else if (i == 2)
				dg.drawImage( pieceImage, -62, -86, Graphics.TOP | Graphics.LEFT, 0);
			else
				dg.drawImage( pieceImage, -81, -86, Graphics.TOP | Graphics.LEFT, 0);
			}

		// Construct network client
		client = new Client(serverURL);
		client.setListener( this);
		
		// Initialize main menu
		initMainMenu();

		// Create & initialize cell text reader
		cellTextReader = new CellTextReader();
		cellTextReader.addListener( this);
		
		// Call garbage collection
		System.gc();
		
		// Initial paint request
		repaint();
		}
	
	/**
	 * Loads record store file or creates one if non-existent and loads the settings.
	 */
	public void loadClientSettings()
		{
		// good turns false only when the store is missing. Other store errors leave rs as it is.
		boolean good = true;

		// Open recordstore
    	try
    		{
			rs = RecordStore.openRecordStore( "cs", false);
			}
		catch (RecordStoreNotFoundException e1)
			{
			good = false;
			}
		catch (RecordStoreException e2)
			{
			}
		
		if (!good)
			{
			// Create record store and its records!
			try
				{
    			rs = RecordStore.openRecordStore( "cs", true);
				// There are three records in a fixed order: login, password, sound flag. Login and
				// password default to eight spaces, which trim to empty; the sound flag defaults
				// to "1".
				for (int i = 0; i < 3; i++)
					{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream( baos);

					// Write default value
					if (i < 2)
						dos.writeUTF("        ");
					else
						dos.writeUTF("1");
					
					byte[] emptyUTF = baos.toByteArray();
					rsIds[i] = rs.addRecord( emptyUTF, 0, emptyUTF.length);					
					}
				}
			catch (RecordStoreException e)
				{
				}
			catch ( IOException e)
				{
				System.err.println("Error writing UTF to DOS! (initRecordStores())");
				}
			}
		else
			{
			// Enumerate recordstore so rsIds holds the correct record IDs
			try
				{
				// The first three record IDs become rsIds for reading and saving, sorted ascending
				// (the order they were added in), as the enumeration order is not defined.
				RecordEnumeration recordEnum = rs.enumerateRecords( null, null, false);
				for (int i = 0; i < 3; i++)
					{
					int id = recordEnum.nextRecordId(), j = i;
					for (; j > 0 && rsIds[j - 1] > id; j--)
						rsIds[j] = rsIds[j - 1];
					rsIds[j] = id;
					}
				}
			catch (InvalidRecordIDException ie)
				{
				}
			catch (RecordStoreException e)
				{
				System.err.println("Error enumerating records in RecordStore!");
				}
			}

		byte[] recordData = null;
		for (int i = 0; i < 3; i++)
			{
    		// Read UTF value
    		try
	    		{
	    		recordData = rs.getRecord( rsIds[i]);
				}
			catch (RecordStoreException rsne)
				{
				}

    		String value = null;
    		if (recordData != null)
	    		{
	    		ByteArrayInputStream bais = new ByteArrayInputStream( recordData);
	    		DataInputStream dis = new DataInputStream( bais);
	    		try
	        		{
					 value = dis.readUTF();
					}
				catch (IOException ioe)
					{
					}
				}
    		// A missing or unreadable record reads as an empty string.
    		if (value == null) value = "";

			if (i == 0)
				login = value.trim();
			else if (i == 1)
				password = value.trim();
			else
				{
				// "0" turns sounds off. Any other number turns them on without playing the
				// confirmation tone.
				if (Integer.parseInt( value) == 0)
					setSounds(false);
				else
					setSounds(true, false);
				}
			}
		}
	
	/**
	 * Play a sound (tone sequence).
	 * 
	 * @param buffer sound buffer
	 */
	public void playSound(byte[] buffer)
		{
		// One Sound instance is reused by stopping and re-initialising it. Errors are ignored, so
		// a failed tone is silent.
		try
			{
			if (sound == null)
				sound = new Sound(buffer, Sound.FORMAT_TONE);
			else
				{
				sound.stop();
				sound.init( buffer, Sound.FORMAT_TONE);				
				}
			
			sound.play(1);
			}
		catch (Exception e)
			{
			}
		}
	
	/** Current sound */
	Sound sound;
	
	/**
	 * Sets the sound option & repaints menu.
	 * 
	 * @param soundOn sound state
	 */
	public void setSounds(boolean soundOn)
		{
		setSounds(soundOn, true);
		}
	
	/**
	 * Sets the sound option & repaints menu.
	 * 
	 * @param soundOn sound state
	 * @param playSound if a message should be played when enabling sounds
	 */
	public void setSounds(boolean soundOn, boolean playSound)
		{
		// An unchanged value is a no-op, so no tone plays and nothing repaints.
		if (soundsOn == soundOn) return;
		
		soundsOn = soundOn;
		if (soundsOn)
			{
			// These are the last entries of gameMenuItems and waitMenuItems. Keep the indices in
			// step with those arrays.
			gameMenuItems[4] = "Turn sounds OFF";
			waitMenuItems[3] = "Turn sounds OFF";
			if (playSound)
				playSound(messageSound);
			}
		else
			{
			gameMenuItems[4] = "Turn sounds ON";
			waitMenuItems[3] = "Turn sounds ON";
			}
		
		// Only the game and wait screens show these labels.
		if (uiState == 4 || uiState == 5)
			{
			repaint();
			serviceRepaints();
			}
		}
	
	/**
	 * Starts promotion alert menu (QUEEN, ROOK, BISHOP or KNIGHT).
	 */
	public void askPromotion()
		{
		// The options are sprite regions {x, y, w, h}, and there is no title or text. The choice
		// comes back through onAlertResult as alert 19.
		alertInit( null,
				null,
				new short[][] {	{28, 86, 19, 18},
								{47, 86, 15, 18},
								{62, 86, 18, 18},
								{80, 86, 19, 18} },
				(short)19,
				pieceImage, null);
		}

	/**
	 * Save client settings.
	 * <br>The data is stored in the following order (each in UTF-8 format): login, password, soundsOn
	 * setting.
	 */
	public void saveClientSettings()
		{
		// Uses the same record order as loadClientSettings. The sound flag is written as "1" or
		// "0" for Integer.parseInt, and null values are stored as empty strings.
		for (int i = 0; i < 3; i++)
			{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos);
			String value;
			
			// Set value by index
			if (i == 0)
				value = login;
			else if (i == 1)
				value = password;
			else
				if (soundsOn)
					value = "1";
				else
					value = "0";
			
			if (value == null) value = "";
			try
    			{
				dos.writeUTF( value);
				}
			catch (IOException ioe)
				{
				}
			
			// Write value
			byte[] data = baos.toByteArray();
			try
				{
				rs.setRecord( rsIds[i], data, 0, data.length);
				}
			catch (RecordStoreException rse)
				{
				System.err.println("Could not write to RecordStore! " + i);
				}
			}
		}
	
	/**
	 * Creates the background image which consists of the soft-key bar, info bar & logo.
	 * 
	 * @param g
	 */
	public void setupBackground(Graphics g)
		{
		// Background color
		g.setColor( 0xFFEBB8);
		g.fillRect(0, 0, 176, 208);

		// Top background stripes
		g.setColor( 0x54AA48);
		// The header bar is 19 px tall. The info text uses x 44..175 and the logo x 1..44.
		g.fillRect(0, 0, 176, 19);
		g.setColor( 0x4CA245);
		g.drawLine(0, 0 + 15, 176, 0 + 15);
		g.setColor( 0x479740);
		g.drawLine(0, 0 + 16, 176, 0 + 16);
		g.setColor( 0x418B3B);
		g.drawLine(0, 0 + 17, 176, 0 + 17);
		g.setColor( 0x3B7D35);
		g.drawLine(0, 0 + 18, 176, 0 + 18);
		
		// Bottom background stripes
		g.setColor( 0xFFAF00);
		// The soft-key bar covers y 188..207.
		g.fillRect(0, 0 + 188, 176, 20);
		g.setColor( 0xFFCA74);
		g.drawLine(0, 0 + 187, 176 - 1, 0 + 187);
		
		// Rectangle around
		g.setColor( 0x000000);
		g.drawRect(0, 0, 176 - 1, 208 - 1);
		
		// The clip crops a 44x18 logo from sprite (34, 4) into (1, 1). The clip is reset
		// afterwards because later drawing expects the full screen.
		g.setClip( 1, 1, 44, 18);
		g.drawImage(pieceImage, -33, -3, Graphics.TOP | Graphics.LEFT);
		g.setClip( 0, 0, 176, 208);
		}
	
	/**
	 * Sets a soft key command and draws its label into the background image.
	 * 
	 * @param command command for the soft key (may be null)
	 * @param left true for the left soft key, false for the right one
	 * @return previous command
	 */
	public Command setCommand(Command command, boolean left)
		{
		// Returns the replaced command so openMenu can stack it.
		Command previousCommand;
		if (left)
			{
			previousCommand = leftCommand;
			leftCommand = command;
			}
		else
			{
			previousCommand = rightCommand;
			rightCommand = command;
			}
		
		int startX = left ? 8 : 168;
		// Each soft key owns half the bar: left x 8..87, right x 88..167. The full-width fill is
		// cut to that half by the clip.
		int clipX = left ? 8 : 88;
		int anchor = left ? Graphics.TOP | Graphics.LEFT
				: Graphics.TOP | Graphics.RIGHT;
		
		// Erase soft key contents in background graphics
		synchronized (backGraphics)
			{
			backGraphics.setClip( clipX, 188, 80, 19);
			
			backGraphics.setColor( 0xFFAF00);
			backGraphics.fillRect( 0, 188, 176, 19);
			if (command != null)
				{
				backGraphics.setFont(commandFont);
				backGraphics.setColor( 0xFFFFFF);
				backGraphics.drawString( command.getLabel(), startX, 191, anchor);
				}
			
			// Set clip back to previous values
			backGraphics.setClip( 0, 0, 176, 208);
			}

		// In game screens paint shows only boardBuffer, so the changed strip is copied into it.
		if (uiState == 4 || uiState == 5)
			{
			synchronized (boardGraphics)
				{
				boardGraphics.setClip( 0, 188, 176, 20);
				boardGraphics.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		
		return previousCommand;
		}
	
	/**
	 * Opens a new menu on top of the current one.
	 * <br>The old command list is restored when the menu is closed.
	 * 
	 * @param leftCommand 
	 * @param commandList
	 */
	public void openMenu(Command leftCommand, Command[] commandList)
		{
		System.out.println("Menu " + leftCommand + " opened");
		// Four values are pushed here and closeMenu pops them in reverse. Keep both in step.
		menuStack.push( setCommand(leftCommand, true));
		menuStack.push( setCommand(closeCommand, false));
		menuStack.push( menuCommands);
		menuStack.push( new Integer(menuIndex));

		menuCommands = commandList;
		menuIndex = 0;
		
		repaint();
		}
	
	/**
	 * Close top menu.
	 */
	public void closeMenu()
		{
		System.out.println("Closing menu...");
		menuIndex = ((Integer) menuStack.pop()).intValue();
		menuCommands = (Command[]) menuStack.pop();
		setCommand( (Command) menuStack.pop(), false);
		setCommand( (Command) menuStack.pop(), true);
		
		repaint();
		}
	
	/**
	 * Manually close all open menus.
	 */
	public void closeAllMenus()
		{
		// Each closeMenu pops four entries, so this empties the stack.
		while (menuStack.size() > 0)
			closeMenu();
		}
	
	/**
	 * Updates a name in the board buffer.
	 * 
	 * @param square current square (8 = top, 0 = bottom)
	 * @param name current player name for this side
	 */
	public void updatePlayerName(int square, String name)
		{
		// Only 0 and 8 are valid. 0 gives nameY[0] = 170 (bottom) and 8 gives nameY[1] = 22 (top).
		int fy = nameY[square >>> 3];
		playerNames[square >>> 3] = name;
		synchronized (boardGraphics)
			{
			boardGraphics.setClip(37, fy, 61, 15);
			boardGraphics.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawBoldText(boardGraphics, name, 37 + 1, fy);
			}
		
		repaint(37, fy, 61, 15);
		}
	
	/**
	 * Draws an outlined text.
	 * 
	 * @param cg current graphics to use
	 * @param text text to draw
	 * @param x x-coordinate
	 * @param y y-coordinate
	 */
	public void drawBoldText(Graphics cg, String text, int x, int y)
		{
		drawBoldText(cg, text, x, y, timeFont);
		}
	
	/**
	 * Draws an outlined text.
	 * 
	 * @param cg current graphics to use
	 * @param text text to draw
	 * @param x x-coordinate
	 * @param y y-coordinate
	 * @param font font to use
	 */
	public void drawBoldText(Graphics cg, String text, int x, int y, Font font)
		{
		cg.setFont( font);

		// Draw the black outline first
		cg.setColor( 0x000000);
		// Eight black copies offset by one pixel around and below the text form an outline and
		// shadow. The white text is then drawn on top.
		cg.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		cg.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		cg.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
		cg.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		cg.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		cg.drawString(text, x - 1, y + 2, Graphics.TOP | Graphics.LEFT);
		cg.drawString(text, x, y + 2, Graphics.TOP | Graphics.LEFT);
		cg.drawString(text, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
		
		// Then the white text
		cg.setColor( 0xFFFFFF);
		cg.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	
	public void setTurn(int turn)
		{
		// turn and side both use the colour values 0 and 8.
		if (turn != side)
			setMyMove(false);
		else
			setMyMove(true);
		
		// For the black player, 8 - turn swaps 0 and 8, turning a colour into a screen row.
		// Example: side 8, turn 8 gives index 0, the bottom row (nameY 170).
		if (side == Piece.BLACK)
			turn = Piece.BLACK - turn;
		
		int fy1 = nameY[turn >>> 3];
		int fy2 = nameY[1 - (turn >>> 3)];
		
		synchronized (boardGraphics)
			{
			boardGraphics.setClip(23, fy1, 14, 15);
			boardGraphics.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// The turn marker is cropped from sprite (54, 4) into the 14x15 box at x 23 of the
			// mover's row. The other row's box is cleared.
			boardGraphics.drawImage( pieceImage, -54, fy1 - 4, Graphics.TOP | Graphics.LEFT);
			boardGraphics.setClip(23, fy2, 14, 15);
			boardGraphics.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

		repaint(23, fy2, 14, 15);
		repaint(23, fy1, 14, 15);
		serviceRepaints();
		}
	
	public void paintBoard()
		{
		updateBoard();
		repaint();
		}

	public void paintSquare(int square)
		{
		updateSquare(square);
		
		// Example: square 10 is column 2, row 1, which repaints 15x15 at (57, 59).
		repaint(27 + ((square & 7) * cellSize),
				44 + ((square >>> 3) * cellSize),
				cellSize, cellSize);
		}
	
	public void updateBoard()
		{
		for (int square = 0; square < 64; square++)
			updateSquare(square);
		}
	
	/**
	 * Repaints a square to the backbuffer (doesn't call repaint()!)
	 * 
	 * @param square screen square index
	 */
	public void updateSquare(int square)
		{
		int fx = square & 7;
		int fy = square >>> 3;
		// Maps a screen square to a board index. White (side 0) flips rows and black (side 8)
		// flips columns. For example, screen square 0 (top left) is board 56 for white and board 7
		// for black.
		int normalSquare = (side == Piece.WHITE ?
				(fx + ((7 - fy) * 8)) : ((7 - fx) + (fy * 8)));
		int sfx = cellSize * fx;
		int sfy = cellSize * fy;
		
		synchronized (boardGraphics)
			{
			// The clip limits the full-screen background blit to this one cell.
			boardGraphics.setClip(27 + sfx, 44 + sfy, cellSize, cellSize);
			
			/* Draw different colors for regular, selected and move cursor */
			if (selectedX > -1 && selectedX + (selectedY * 8) == square)
				{
				boardGraphics.setColor( 0x00FF00);
				boardGraphics.fillRect( 27 + sfx, 44 + sfy, cellSize, cellSize);
				}
			else if (selectedX > -1 && selectState == MOVE && cursorX + (cursorY * 8) == square)
				{
				boardGraphics.setColor( 0x00FF00);
				boardGraphics.fillRect( 27 + sfx, 44 + sfy, cellSize, cellSize);
				}
			else
				{
				boardGraphics.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				/* Draw last move */
				if (previousMove.from.x != -1)
					{
					// The last move's target is filled blue and its source outlined. Nothing is
					// drawn while previousMove.from.x is -1.
					if (previousMove.to.getCode() == normalSquare)
						{
						/* fill move target with blue */
						boardGraphics.setColor( 0x0000FF);
						boardGraphics.fillRect( 27 + sfx, 44 + sfy, cellSize - 1, cellSize - 1);
						}
					else if (previousMove.from.getCode() == normalSquare)
						{
						/* outline move source with blue */
						boardGraphics.setColor( 0x0000FF);
						boardGraphics.drawRect( 27 + sfx, 44 + sfy, cellSize - 1, cellSize - 1);
						}
					}

				/* Draw rectangle around own free moving cursor */
				if (uiState == 4 && cursorX + (cursorY * 8) == square)
					{
					// The cursor is yellow on our move and red otherwise. setMyMove repaints it
					// when this flips.
					if (myTurn)
						boardGraphics.setColor( 0xFFFF00);
					else
						boardGraphics.setColor( 0xFF0000);
					boardGraphics.drawRect( 27 + sfx, 44 + sfy, cellSize - 1, cellSize - 1);
					boardGraphics.drawRect( 27 + sfx + 1, 44 + sfy + 1,
							cellSize - 3, cellSize - 3);
					}
				}

			// The board is indexed in board coordinates, not screen coordinates. The low 3 bits
			// hold a 1-based type and bit 8 holds the colour; 0 means an empty square.
			int piece = game.board.board[normalSquare];
			if (piece != 0)
			    {
			    // Crops the piece from the sprite sheet. Piece types sit 15 px apart starting at x
			    // 4. Colour bit 8 moves the crop from row y 34 to y 49. Example: type 1 with bit 8
			    // clear takes sprite pixel (4, 34) and draws it at the cell origin.
			    boardGraphics.drawImage( pieceImage, 27 + sfx -
			            (((piece & 7) - 1) * cellSize) - 4,
			            44 + sfy - ((piece & 8) == 0 ? 0 : cellSize) - 34,
			            Graphics.TOP | Graphics.LEFT);
			    }
			}
		}
	
	protected void paint(Graphics g)
		{
		// Draw background when not in game screen	
		if (!(uiState == 4 || uiState == 5))
			{
			g.setClip( 0, 0, 176, 208);
			g.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		else
			{
			synchronized (boardGraphics)
				{
				// In game screens (4, 5) only boardBuffer reaches the screen. Any change to
				// backgroundImage while there must also be copied into boardBuffer, as setCommand,
				// setInfoText and updatePlayerName do.
				g.drawImage( boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				} 
			}

		g.setClip( 0, 0, 176, 208);
		
		// Show the menu list (if visible)!
		if (menuVisible)
			paintList(g);
		
		// Paint order is base image, list, edit field, then the alert on top.
		if (uiState == 6 && cellTextReaderEnabled)
			paintCellText(g);
		
		// Paint alert!
		if (alertShown)
			alertPaint(g);
		}

	/**
	 * Executes the action of the command.
	 */
	public void commandAction(Command c, Displayable d)
		{
		// Select stands for the highlighted entry of menuCommands, so a menu must be open.
		if (c == selectCommand) c = menuCommands[menuIndex];
		
		if (c == closeCommand)
			closeMenu();
		else if (c == optionsCommand)
			{
			openMenu( optionsCommand, optionsMenuCommands);
			}
		else if (c == quitCommand)
			{
			midlet.quit();
			}
		}
	
	protected void keyPressed(int keyCode)
		{
		int gameAction = getGameAction(keyCode);

		// Return immediately when in alert mode
		if (alertShown)
			{
			// An open alert takes every key, so nothing beneath reacts.
			alertKeyPressed( keyCode);
			return;
			}
		
		// Soft keys: -6 is the left, -7 the right soft key
		if (cellTextReaderEnabled)
			{
			if (uiState == 6) // Client settings screen
				{
				// The right soft key leaves edit mode. The text is already in loginEdit or
				// passwordEdit.
				if (keyCode == -7)
					{
					cellTextReaderEnabled = false;
					setCommand(selectCommand, true);
					setCommand(backCommand, false);
					repaint();
					}
				else
					{
					cellTextReader.keyPressed(keyCode, getGameAction(keyCode));
					}
				}
			else if (uiState == 7) // Chat screen
				{
				// The left soft key leaves chat for the game, or for the move list when
				// chatFromGame is false.
				if (keyCode == -6)
					{
					if (chatFromGame)
						{
						initGameScreen();
						}
					else
						{
						initMoveScreen();

						// Repaint screens
						repaint();
						serviceRepaints();
						}
					}
				else if (keyCode == -7)
					{
					// Our own message is added locally in our colour as well as sent.
					chatFromGame = true;
					client.sendMessageTable( chatText);
					insertChatMessage((side == Piece.WHITE ?
							playerName1 : playerName2), chatText, side);
					chatScrollFromStart = true;
					cellTextReader.reset();

					serviceRepaints();
					}
				else
					{
					chatFromGame = true;
					cellTextReader.keyPressed( keyCode, getGameAction( keyCode));
					}
				}
			
			return;
			}
		else if (menuVisible)
			{
			// The right soft key per screen: quit, confirm disconnect (alert 5), back to the room
			// or table list, close the game menu, or leave settings.
			if (keyCode == -7)
				{
				if (uiState == 0)
					midlet.quit();
				else if (uiState == 1)
					{
					alertInit("Really quit?", "Returning to main menu will diconnect from server.",
							new String[] { "Yes", "No" }, (short) 5);
					}
				else if (uiState == 2)
					{
					hideList();
					client.exitRoom();
					wantTableList = false;
					initRoomSelectionScreen();
					}
				else if (uiState == 3)
					{
					hideList();
					initTableSelectionScreen();
					}
				else if (uiState == 4 || uiState == 5)
					{
					hideList();
					setCommand( windowCommand, true);
					setCommand( menuCommand, false);
					repaint();
					serviceRepaints();
					}
				else if (uiState == 6)
					{
					hideList();
					initMainMenu();
					repaint();
					}
				}
			else if (keyCode == -6)
				{
				// In the move list (8), the left soft key goes on to the game or to player info.
				if (uiState == 8)
					{
					if (chatFromGame)
						{
						hideList();
						initGameScreen();
						}
					else
						{
						hideList();
						initPlayerInfoScreen();

						// Repaint screens
						repaint();
						serviceRepaints();
						}						
					}
				else
					handleListKey(keyCode);
				}
			else
				{
				handleListKey(keyCode);
				}
			
			return;
			}
		else if (uiState == 9)
			{
			// Player info screen
			if (keyCode == -6)
				{
				initGameScreen();
				}
			}
		else if (uiState == 4 && keyCode == -7)
			{
			// The popup is anchored at the bottom right, just above the soft-key bar.
			showList(174 - gameMenuWidth, 186 - gameMenuHeight,
					gameMenuWidth, headingFont.getHeight() * 3 / 2 - 2,
					gameMenuItems.length, gameMenuItems.length);
			setCommand(selectCommand, true);
			setCommand(closeCommand, false);			
			repaint();
			serviceRepaints();
			}
		else if (uiState == 5 && keyCode == -7)
			{
			showList(174 - waitMenuWidth, 186 - waitMenuHeight,
					waitMenuWidth, headingFont.getHeight() * 3 / 2 - 2,
					waitMenuItems.length, waitMenuItems.length);
			setCommand(selectCommand, true);
			setCommand(closeCommand, false);			
			repaint();
			serviceRepaints();
			}
		else if ((uiState == 4 || uiState == 5) && keyCode == -6)
			{
			initChatScreen();
			updateChatMessages();

			// Repaint screens
			repaint();
			serviceRepaints();
			}
		else
			{
			// Number keys report their character code. Diagonals are handled before the
			// game-action mapping.
			switch (keyCode)
				{
			    /* Move cursor diagonal */
			    case '1':
			    	moveCursor(-1, -1);
			    	break;
			    case '3':
			    	moveCursor(+1, -1);
			    	break;
			    case '7':
			    	moveCursor(-1, +1);
			    	break;
			    case '9':
			    	moveCursor(+1, +1);
			    	break;
				}
			
			// Get keys
			gameAction = getGameAction(keyCode);
			// A null menuCommands means no command menu is open, so the arrows move the board
			// cursor.
			if (menuCommands == null)
				{
				switch (gameAction)
					{
					case UP:
						moveCursor(0, -1);
						break;
				    case LEFT:
				    	moveCursor(-1, 0);
				    	break;
				    case RIGHT:
				    	moveCursor(1, 0);
				        break;
				    case DOWN:
				    	moveCursor(0, +1);
				        break;
				    case FIRE:
						triggerFireAction();
						break;
					}
				}
			else
				{
				switch (gameAction)
					{
					case UP:
						if (menuIndex > 0)
							{
							menuIndex--;
							repaint();
							}
						break;
				    case DOWN:
						if (menuIndex < menuCommands.length - 1)
							{
							menuIndex++;
							repaint();
							}
						break;
				    case FIRE:
						commandAction(menuCommands[menuIndex], this);						
				    	break;
					}
				}
			}
		}

	protected void keyReleased(int keyCode)
		{
		if (alertShown)
			{
			alertKeyReleased( keyCode);
			return;
			}
		
		if (menuVisible)
			{
			handleListKeyUp(keyCode);
			}
		}
	
	/**
	 * Moves the game cursor by given offset, or steps through the move history when the
	 * game is stopped.
	 * 
	 * @param incX
	 * @param incY
	 */
	private void moveCursor(int incX, int incY)
		{
		if (uiState == 4)
			{
			int oldX = cursorX, oldY = cursorY;

			synchronized (boardLock)
					{
					// Steps that would leave the 0..7 range are ignored.
					if ((cursorX + incX) >= 0 && (cursorX + incX) < 8
							&& (cursorY + incY) >= 0 && (cursorY + incY) < 8)
						{
						cursorX += incX;
						cursorY += incY;

						// Board coordinates of the cursor
						if (side == Piece.WHITE)
							cursorPosition = new Position(cursorX, 7 - cursorY);
						else
							cursorPosition = new Position(7 - cursorX, cursorY);
						
						// The order matters: a selectable own piece wins, then the selected square
						// itself, then a legal target.
						if (game.isSelectable( cursorPosition))
							selectState = SELECT;
						else if (game.isNullMove( cursorPosition))
							selectState = DESELECT;
						else if (game.isValidMove( cursorPosition))
							selectState = MOVE;
						else
							selectState = NOP;

						// The old square is redrawn without the cursor and the new one with it.
						// The repaint rectangle covers both squares. Example: stepping right from
						// (3, 4) repaints 30x30 at (72, 104).
						updateSquare(oldX + oldY * 8);
						updateSquare(cursorX + cursorY * 8);
						
						/* Repaint the area covering the old and the new cursor square */
						repaint( 27 + (incX < 0 ? cursorX : oldX) * cellSize,
								44 + (incY < 0 ? cursorY : oldY) * cellSize,
								cellSize * 2, cellSize * 2);
						}
					}
			}
		else if (uiState == 5)
			{
			// In the finished-game state, left and right step through the move history, and up and
			// down do nothing.
			if (incX == 1)
				game.redoMove();
			else if (incX == -1)
				game.undoMove();
					
			updateMoveArrows();
			serviceRepaints();
			}
		}
	
	protected void triggerFireAction()
		{
		// The same lock guards cursor movement, so a fire action never sees a half-updated cursor.
		synchronized (boardLock)
			{
			if (myTurn)
				{
				switch (selectState)
					{
					case SELECT:
						if (game.selectPiece( cursorPosition))
							{
							// Piece selected (indicated by green)
							selectedX = cursorX;
							selectedY = cursorY;
				
							// Only update square rect rather than whole board
							paintSquare(cursorX + cursorY * 8);
							}
				
						// Moves to DESELECT even if selectPiece refused the piece.
						selectState = DESELECT;
						break;
					case DESELECT:
						game.cancelSelection();
	
						// Only update square rect rather than whole board
						int sqr = selectedX + (selectedY * 8);
						// selectedX is cleared before the repaint so the square is drawn without
						// green. selectedY is ignored while selectedX is -1.
						selectedX = -1;
						paintSquare(sqr);
	
						selectState = SELECT;
	
						break;
					case MOVE:
						// When this returns false, nothing is sent and the selection stays.
						// promotionType is -1 until the promotion alert sets it.
						if (game.moveSelected( cursorPosition, promotionType))
							{
							// Convert the selected screen square to a board square
							if (side == Piece.WHITE)
								myMoveFrom = selectedX + ((7 - selectedY) * 8);
							else
								myMoveFrom = 7 - selectedX + (selectedY * 8);
							// The source is mapped from the screen selection the same way
							// updateSquare maps it. The target comes from cursorPosition, which is
							// already in board coordinates. netGameMessage uses myMoveFrom to spot
							// the echo of this move.
							myMoveTo = cursorPosition.x + cursorPosition.y * 8;

							// Make move
							client.makeMove( myMoveFrom, myMoveTo, promotionType);
				
							// Reset poll interval
							client.setPollInterval( -1);
							client.setPollInterval( 10);
				
							int lsq = selectedX + (selectedY * 8);
							selectedX = -1;
							paintSquare(lsq);
							paintSquare(cursorX + cursorY * 8);
							// After our move it is the opponent's turn. promotionType is reset so
							// the next move starts without a piece choice.
							setMyMove(false);
				
							promotionType = -1;
							selectState = SELECT;
							}
					    break;
					}
				}
			else
				alertInit("Opponent's turn!", "Please wait for your turn.", new String[] {"OK"}, (short) 8);
			}
		}
	
	/**
	 * Sets if it's my move or not.
	 *  
	 * @param myMove indicates whether it is my move or not
	 */
	public void setMyMove(boolean myMove)
		{
		myTurn = myMove;
		// The cursor colour depends on myTurn, so its square is redrawn.
		paintSquare(cursorX + cursorY * 8);
		}
	
	/**
	 * Sets the previous move by copying its coordinates.
	 * 
	 * @param move previous move (or null for no move)
	 */
	public void setPreviousMove(Move move)
		{
		int pfrom, pto;
		pfrom = pto = -1;

		// Screen squares of the old previous move
		if (previousMove.from.x != -1)
			{
			if (side == Piece.WHITE)
				{
				// The shift binds looser than the minus, so this is (7 - y) << 3. Example: white
				// view, from (4, 1) gives screen square 4 + 48 = 52.
				pfrom = previousMove.from.x + (7 - previousMove.from.y << 3);
				pto = previousMove.to.x + (7 - previousMove.to.y << 3);
				}
			else
				{
				pfrom = 7 - previousMove.from.x + (previousMove.from.y << 3);
				pto = 7 - previousMove.to.x + (previousMove.to.y << 3);
				}
			}
		
		if (move != null)
			{
			// The coordinates are copied into the existing previousMove because updateSquare reads
			// it. The caller's Move is not kept.
			previousMove.from.x = move.from.x;
			previousMove.from.y = move.from.y;
			
			previousMove.to.x = move.to.x;
			previousMove.to.y = move.to.y;
			}
		else
			previousMove.from.x = -1;
		
		// Clear previous move
		if (pfrom != -1)
			{
			// The old squares are repainted after previousMove changed, so they are drawn without
			// the blue marks. The new move's squares are not repainted here.
			paintSquare( pfrom);
			paintSquare( pto);
			}
		}
	
	/**
	 * Set & print player number and move.
	 * 
	 * @param player player number
	 * @param move move
	 */
	public void playerMoved(int player, Move move)
		{
		playerMoved( player, move, false);
		}
	
	/**
	 * Set & print player number and move.
	 * 
	 * @param player player number
	 * @param move move
	 * @param undone whether or not this move has been undone
	 */
	public void playerMoved(int player, Move move, boolean undone)
		{
		StringBuffer sb = new StringBuffer();
		if (move != null)
			{
			if (uiState == 4)
				{
				if (undone)
					sb.append("Move undone.");
				else
					{
					if (player == 0)
						sb.append(playerName1);
					else
						sb.append(playerName2);
						
					sb.append(" moves ");
					sb.append(move.toString());
					}
				}
			else
				{
				// The move number is size / 2 + 1, with "a" for white's half-move and "b" for
				// black's. Example: size 4 gives "3a. ", and size 3 undone gives "2b. ".
				if (undone)
					sb.append((game.allMoves.size() >> 1) + 1).append(game.allMoves.size() % 2 == 1 ? "a" : "b").append(". ");
				else
					sb.append((game.allMoves.size() >> 1) + 1).append(game.allMoves.size() % 2 == 0 ? "a" : "b").append(". ");
				sb.append(move.toString());
				}
			}

		setInfoText( sb.toString());
		
		// The move list shows one row per move pair, rounded up as in initMoveScreen. A new move
		// is not in the list yet, while an undone one is already out of it.
		if (uiState == 8)
			{
			setListSize( (game.getAllMoves().size() + (undone ? 1 : 2)) >> 1);
			repaint();
			}
		}
	
	/**
	 * Sets info text in the back buffer and triggers repaint!
	 * 
	 * @param text
	 */
	public void setInfoText(String text)
		{
		synchronized (backGraphics)
			{
			// Reset current text by clearing background
			if (infoText != null)
				{
				// Clears the full 131 px header area in the background.
				backGraphics.setClip(44, 1, 131, 15);
				backGraphics.setColor( 0x55AA44);
				backGraphics.fillRect(44, 1, 131, 15);
				}
			
			infoText = text;
			
			if (infoText != null)
				{
				backGraphics.setColor( 0xFFFFFF);
				backGraphics.setFont(textFont);
				backGraphics.drawString(infoText, 48, 4, Graphics.TOP | Graphics.LEFT);
				}
			}
		
		synchronized (boardGraphics)
			{
			// Copies only 119 px: 44 + 119 = 163, where the undo arrow starts, so the arrows in
			// boardBuffer survive.
			boardGraphics.setClip(44, 1, 119, 15);
			boardGraphics.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		
		repaint(44, 1, 119, 15);
		}
	
	/**
	 * Calculates the position of the next captured piece (defined by captured vector).
	 * 
	 * @param offset 0 for the bottom column, 8 for the top column
	 * @param type type of piece (to evaluate X-anchor point)
	 * @param adjust whether the position is for a new piece (true) or the last one (false)
	 * @return position vector
	 */
	private Position capturedPosition(int offset, int type, boolean adjust)
		{
		// This writes the shared capturedIndex field as its index.
		int nx, ny;
		if (offset == 0)
			{
			if (side == Piece.WHITE)
				capturedIndex = whiteCaptured.size();
			else
				capturedIndex = blackCaptured.size();
			if (!adjust)
				{
				capturedIndex--;
				if (capturedIndex < 0) capturedIndex = 0;
				}
			// Pieces alternate between two columns 8 px apart, one 11 px row per pair. Example:
			// count 3 gives (13, 54) at offset 0 and (163, 147) at offset 8.
			nx = 5 + 8 * (capturedIndex & 1);
			ny = 43 + 11 * (capturedIndex / 2);
			}
		else
			{
			if (side == Piece.WHITE)
				capturedIndex = blackCaptured.size();
			else
				capturedIndex = whiteCaptured.size();
			if (!adjust)
				{
				capturedIndex--;
				if (capturedIndex < 0) capturedIndex = 0;
				}
			nx = 155 + 8 * (capturedIndex & 1);
			ny = 158 - 11 * (capturedIndex / 2);
			}

		// The queen sprite is 11 px wide, so it is shifted left by 3 px in the first column or 1
		// px in the second.
		if (type == Piece.QUEEN)
			{
			if ((capturedIndex & 1) == 0)
				nx -= 3;
			else
				--nx;
			}

		return new Position(nx, ny);
		}
	
	/**
	 * @param color color of the captured piece
	 * @param type piece type
	 */
	public void addCaptured(int color, int type)
		{
		// Pieces of our own colour go to the left column, which grows down from y 43. The
		// opponent's pieces go to the right column, which grows up from y 158. The slot is taken
		// before the piece is added, so the current count is the new piece's index.
		Position fpos = capturedPosition(color == side ? 0 : 8, type, true);
		int fw = 8, fh = 10;
		
		if (type == Piece.QUEEN)
			fw = 11;
			
		synchronized (boardGraphics)
			{
			boardGraphics.setClip( fpos.x, fpos.y, fw + 1, fh + 1);
			// Small sprites sit 11 px apart from x 4 for the queen, at y 64 for colour 0 and y 75
			// otherwise.
			boardGraphics.drawImage( pieceImage,
					fpos.x - 4 - 11 * (type - Piece.QUEEN), fpos.y - 64 -
							(color == Piece.WHITE ? 0 : 11), Graphics.TOP | Graphics.LEFT);
			}

		// The capture lists are kept per colour, not per screen column.
		if (color == Piece.WHITE)
			whiteCaptured.addElement( new Integer(type));
		else
			blackCaptured.addElement( new Integer(type));
		
		repaint(fpos.x, fpos.y, fw + 1, fh + 1);
		serviceRepaints();
		}
	
	/**
	 * @param color color of the captured piece
	 */
	public void removeCaptured(int color)
		{
		// Does nothing when that colour's list is empty.
		if ((color == Piece.WHITE && whiteCaptured.size() > 0) ||
			(color != Piece.WHITE && blackCaptured.size() > 0))
	    	{
			Integer type;
			if (color == Piece.WHITE)
				{
				type = (Integer) whiteCaptured.elementAt(whiteCaptured.size() - 1);
				whiteCaptured.removeElementAt(whiteCaptured.size() - 1);
				}
			else
				{
				type = (Integer) blackCaptured.elementAt(blackCaptured.size() - 1);
				blackCaptured.removeElementAt(blackCaptured.size() - 1);
				}

			// The piece is already removed, so the count is its index, as for a new piece.
			Position fpos = capturedPosition(color == side ? 0 : 8, type.intValue(), true);
			int fw = 8, fh = 10;
			if (type.intValue() == Piece.QUEEN)
				{
				fw = 11;
				fh = 10;
				}
		
			synchronized (boardGraphics)
				{
				boardGraphics.setClip(fpos.x, fpos.y, fw + 1, fh + 1);
				// The freed slot is blanked with the background.
				boardGraphics.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}

			repaint();
			serviceRepaints();
	    	}
		}
	
	/**
	 * Starts alert box.
	 * 
	 * @param title alert title
	 * @param text alert text
	 * @param options labels for selectable options as string
	 * @param alertState
	 */
	public void alertInit(String title,
			String text, Object[] options, short alertState)
		{
		alertInit( title, text, options, alertState, null, null, false, null);
		}
	
	/**
	 * Starts alert box.
	 * 
	 * @param title alert title
	 * @param text alert text
	 * @param options labels for selectable options as string or image regions
	 * @param alertState
	 * @param alertImage
	 * @param alertImageRegion
	 */
	public void alertInit(String title,
			String text, Object[] options, short alertState, Image alertImage,
			short[] alertImageRegion)
		{
		alertInit( title, text, options, alertState, alertImage, alertImageRegion, false, null);
		}
	
	/**
	 * Starts alert box.
	 * 
	 * @param title alert title
	 * @param text alert text
	 * @param options labels for selectable options as string or image regions
	 * @param alertState current state of alert (used to mark type of alert)
	 * @param alertImage image buffer (can be null if none given!)
	 * @param alertImageRegion image location within alert image (may be null if no image)
	 * @param alertFlag alert flag
	 */
	public void alertInit(String title,
			String text, Object[] options, short alertState, Image alertImage,
			short[] alertImageRegion, boolean alertFlag)
		{
		alertInit( title, text, options, alertState, alertImage, alertImageRegion, alertFlag, null);
		}
	
	/**
	 * Starts alert box; a shown alert is pushed and restored when this one closes.
	 * 
	 * @param title alert title
	 * @param text alert text
	 * @param options labels for selectable options as strings, or image regions
	 *   ({x, y, width, height} in the alert image)
	 * @param alertState current state of alert (used to mark type of alert)
	 * @param alertImage image buffer (can be null if none given!)
	 * @param alertImageRegion image location within alert image (may be null if no image)
	 * @param alertFlag alert flag
	 * @param alertType the type of alert (may be null)
	 */
	public void alertInit(String title,
			String text, Object[] options, short alertState, Image alertImage,
			short[] alertImageRegion, boolean alertFlag, AlertType alertType)
		{
		// Push if another alert is already shown (to restore again upon exit!)
		synchronized (alertStack)
			{
			// Nine values are pushed here, and alertClose pops them in exactly the reverse order.
			// Both sides must change together.
			if (alertShown)
				{
				alertStack.push(alertTitle);
				alertStack.push(alertText);
				alertStack.push(alertOptions);
				alertStack.push(this.alertImage);
				alertStack.push(this.alertImageRegion);
				alertStack.push(new Boolean(this.alertFlag));
				alertStack.push(this.alertType);
				alertStack.push(new Integer(alertSelected));
				alertStack.push(new Integer(this.alertState));
				System.out.println("alert pushed!");
				}
			}

		// Reset initial values
		this.alertState = alertState;
		// Only a key pressed after the alert opened can close it. Releasing the key that opened it
		// does nothing.
		alertKeyDown = false;
		alertLayoutDirty = true;
		alertActivated = false;
		alertSelected = 0;
		alertTitle = title;
		alertText = text;
		alertOptions = options;
		try
			{
			// Options are treated as strings only if they cast to String[]. A short[][] of {x, y,
			// w, h} regions fails the cast and becomes image buttons, and only then is
			// alertImageRegions set.
			String[] ls = (String[]) options;
			alertOptionsAreStrings = true;
			}
		catch (ClassCastException cce)
			{
			alertOptionsAreStrings = false;
			alertImageRegions = (short[][]) options;
			}
		
		this.alertImage = alertImage;
		this.alertImageRegion = alertImageRegion;
		this.alertFlag = alertFlag;
		this.alertType = alertType;
		
		alertShown = true;

		// Set softkey commands
		leftCommandStack.push(leftCommand);
		rightCommandStack.push(rightCommand);
		setCommand(selectCommand, true);
		setCommand(blankCommand, false);

		repaint();
		serviceRepaints();
		}
	
	/**
	 * Paint the alert; the layout is recomputed when it is dirty.
	 * 
	 * @param g graphics context to write to
	 */
	public void alertPaint(Graphics g)
		{
		if (alertLayoutDirty)
			{
			alertLines[0] = new Vector();
			alertLines[1] = new Vector();
			
			boolean fit = false;
			// The first wrapping pass uses 80% of the area width minus 20 px, which is 120 px for
			// 176.
			int useMaxTextWidth = alertAreaW * 8 / 10 - 20;
			
			alertW = 0;
			alertH = 0;
			titleWidth = 0;
			titleHeight = 0;
			
			// Wrap with a narrow width first, then with the full width if it doesn't fit
			while (!fit)
				{
				int textWidth = 0;
				short maxTextWidth = 0;

				titleHeight = 0;
				titleWidth = 0;

				// Title bar, borders & button area
				alertH = (short) (22 + 8 + (alertTitle != null ? headingFont.getHeight() : 6) + 10);

				// Height starts with the fixed chrome: 22 + 8 + 10 plus the heading height, or 6
				// px without a title. Width starts at 20 px, a 10 px border on each side.
				alertW = 20;

				// Compute text rectangle
				for (byte i = 0; i < 2; i++)
					{
					int lastIndex = 0;
					int lineStartIndex = 0;
					alertLines[i] = new Vector();
	
					Font scrollFont;
					String scrollText;
					if (i == 0)
						{
						scrollFont = headingFont;
						scrollText = alertTitle;
						}
					else
						{
						scrollFont = bodyFont;
						scrollText = alertText;
						}

					if (scrollText != null)
						{
						alertH += scrollFont.getHeight();

						if (i == 0) titleHeight += scrollFont.getHeight();
						
						boolean endLineFound = false;
						for (; lastIndex < scrollText.length();
								lastIndex++)
							{
							// A newline forces a break. Its index is recorded and skipped when
							// painting.
							if (scrollText.charAt(lastIndex) == '\n')
								{
								alertLines[i].addElement(new Integer(lastIndex));
								endLineFound = true;
								}
							else
								{
								textWidth = scrollFont.stringWidth(scrollText.substring(lineStartIndex,
										lastIndex + 1));
								// When a line is too wide, the code walks back to the last space
								// (break before it) or hyphen (hyphen stays on the line). If
								// neither is found, it splits at the character that overflowed.
								if (textWidth > useMaxTextWidth)
									{
									// Try to find whitespace to split
									int possibleSplitIndex = lastIndex;
									while (lastIndex > lineStartIndex)
										{
										lastIndex--;
	
										char c = scrollText.charAt(lastIndex);
										if (c == ' ')
											{
											alertLines[i].addElement(new Integer(lastIndex));
											textWidth = scrollFont.stringWidth(scrollText.substring(lineStartIndex,
													lastIndex));
											break;
											}
										else if (c == '-')
											{
											alertLines[i].addElement(new Integer(lastIndex + 1));
											textWidth = scrollFont.stringWidth(scrollText.substring(lineStartIndex,
													lastIndex + 1));
											break;
											}
										else
											{
											// No whitespace found: split the word
											if (lastIndex == lineStartIndex)
												{
												alertLines[i].addElement(new Integer(possibleSplitIndex));
												textWidth = scrollFont.stringWidth(scrollText.substring( lineStartIndex,
														possibleSplitIndex + 1));
												lastIndex = possibleSplitIndex;
												break;
												}
											}
										}
									endLineFound = true;
									}
								}
	
							if (endLineFound)
								{
								lineStartIndex = lastIndex + 1;
								// Every extra line adds 6/5 of the font height.
								alertH += scrollFont.getHeight() * 6 / 5;
	
								if (i == 0) titleHeight += scrollFont.getHeight() * 6 / 5;
								
								// Make sure not to exceed the total area
								if (alertH > alertAreaH) break;
	
								// Calculate width
								if (textWidth > maxTextWidth)
									maxTextWidth = (short) textWidth;
								textWidth = 0;
								endLineFound = false;
								}
							}
	
						// The last line ends at the text length unless the text ended with a
						// newline. An empty text gives one empty line.
						if (!(lastIndex > 0 && scrollText.charAt(lastIndex - 1) == '\n'))
							{
							textWidth = scrollFont.stringWidth(scrollText.substring(lineStartIndex,
									lastIndex));
							if (textWidth > maxTextWidth)
								maxTextWidth = (short) textWidth;
							if (alertH > alertAreaH) break;
							
							alertLines[i].addElement(new Integer( scrollText.length()));
							}

						if (i == 0) titleWidth = maxTextWidth;
						}
					}
				
				// There are at most two passes, the second at the full width (156 px for 176). It
				// is accepted even if still too tall.
				if (alertH < alertAreaH || useMaxTextWidth == alertAreaW - 20)
					{
					alertW += maxTextWidth;
					fit = true;
					}
				else useMaxTextWidth = alertAreaW - 20;
				}
			
			// Compute spacing
			optionsTotalWidth = 0;
			short[][] imageRegions = null;
			// Widths are stored as bytes, so a button's label plus its 8 px padding must stay
			// under 128 px.
			optionWidths = new byte[alertOptions.length];
			if (alertOptionsAreStrings)
				optionHeight = (byte) (itemFont.getHeight() + 8);
			else
				{
				imageRegions = (short[][]) alertOptions;
				// Image buttons take their height from the first region, so all regions need the
				// same height.
				optionHeight = (byte) (imageRegions[0][3] + 8);
				}
			// If the button widths plus 20 px of border and 4 px per gap exceed the text width,
			// the dialog widens. Example: buttons of 30 and 24 px give 78.
			for (int i = 0; i < alertOptions.length; i++)
				{
				byte width;
				
				if (alertOptionsAreStrings)
					width = (byte) (itemFont.stringWidth((String) alertOptions[i]) + 8);
				else
					width = (byte) (imageRegions[i][2] + 8);
				
				optionWidths[i] = width;
				optionsTotalWidth += width;
				}
			
			// Check if we need to expand the dialog
			if (alertW < (short) (optionsTotalWidth +		// all option widths
					10 + 10 +								// borders
					(alertOptions.length - 1) * 4))			// spaces
				alertW = (short) (optionsTotalWidth +		// all option widths
						10 + 10 +							// borders
						(alertOptions.length - 1) * 4);		// spaces
			
			// Calculate X & Y positions to center
			alertX = (176 - alertW) >> 1;
			// The alert is centred on the full 176x208 screen, not on the alert area. Example:
			// alertH 80 gives y 64.
			alertY = (208 - alertH) >> 1;
			}

		// Paint bounding rectangle
		g.setClip( alertX, alertY, alertW, alertH);
		g.setColor( 0xE9E9E9);
		g.fillRect( alertX, alertY, alertW, alertH);
		g.setColor( 0x3E5660);
		g.drawRect( alertX, alertY, alertW - 1, alertH - 1);

		// Top background stripes
		g.setColor( 0xC0C0C0);
		g.fillRect(alertX + 1, alertY + 1, alertW - 2, 9);
		for (int i = 0; i < 3; i++)
			{
			g.setColor( 0xE2E2E2);
			g.drawLine(alertX + 2, alertY + 1 + (i * 3), alertX + alertW - 3,
					alertY + 1 + (i * 3));
			g.setColor( 0x929292);
			g.drawLine(alertX + 2, alertY + 2 + (i * 3), alertX + alertW - 3,
					alertY + 2 + (i * 3));
			}
		
		// Image
		short imageOff = -1;
		if (alertImageRegion != null)
			{
			imageOff = 0;
			// A title taller than the image bottom-aligns the image with it. A taller image
			// instead pushes the title down by ycenter.
			if (titleHeight > alertImageRegion[3])
				imageOff = (short) (titleHeight - alertImageRegion[3]);
				
			g.setClip( alertX + 10, alertY + 12 + imageOff,
					alertImageRegion[2], alertImageRegion[3]);
			g.drawImage(alertImage, alertX + 10 - alertImageRegion[0],
					alertY + 12 + imageOff - alertImageRegion[1],
					Graphics.TOP | Graphics.LEFT);
			
			// Reset clip to the alert area
			g.setClip( alertAreaX, alertAreaY, alertAreaW, alertAreaH);
			}

		short ycenter = 0;
		// Without an image, imageOff stays -1, so ycenter stays 0.
		if (imageOff == 0) ycenter = (short) (alertImageRegion[3] - titleHeight);
		g.setColor(0);
		int lastVisible = 0;
		for (byte j = 0; j < 2; j++)
			{
			Vector lines = alertLines[j];
			Font scrollFont;
			String scrollText;
			int scrollX;
			int scrollY;

			// Dispatch according to row type (title or text)
			if (j == 0)
				{
				scrollFont = headingFont;
				scrollText = alertTitle;
				// The title is centred in the space to the right of the image.
				scrollX = alertX + 10 + (alertImageRegion != null ? alertImageRegion[2] : 0) +
						((alertW - 20 - (alertImageRegion != null ? alertImageRegion[2] : 0) -
								this.titleWidth) >> 1);
				scrollY = alertY + 12 + ycenter;
				}
			else
				{
				scrollFont = bodyFont;
				scrollText = alertText;
				scrollX = alertX + 10;
				// The body text starts 4 px below the last title line.
				scrollY = lastVisible + 4;	// slight vert. offset
				}

			if (scrollText != null)
				{
				g.setFont(scrollFont);

				int lastStart = 0;
				if (!lines.isEmpty())
					{
					for (Enumeration en = lines.elements(); en.hasMoreElements();)
						{
						Integer numId = (Integer) en.nextElement();
						int endIndex = numId.intValue();
						
						g.drawString( scrollText.substring(lastStart, endIndex),
								scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
						scrollY += scrollFont.getHeight() * 6 / 5;
						
						// Set next start and skip a whitespace or line-break
						lastStart = endIndex;
						// The break character is skipped so the next line does not start with it.
						// A hyphen was already counted on the previous line.
						if (lastStart < scrollText.length() && (scrollText.charAt(lastStart) == '\n' ||
							scrollText.charAt(lastStart) == ' '))
							lastStart++;
						}
					}
				}
			
			lastVisible = scrollY;
			}
		
		paintAlertButtons( g);
		}
	
	/**
	 * Sets the alert area.
	 * 
	 * @param ax area x-offset
	 * @param ay area y-offset
	 * @param awidth area width
	 * @param aheight area height
	 */
	public void alertSetClip(int ax, int ay, int awidth, int aheight)
		{
		alertAreaX = ax;
		alertAreaY = ay;
		alertAreaW = awidth;
		alertAreaH = aheight;
		
		// Forces the alert layout to be recomputed on the next paint.
		alertLayoutDirty = true;
		}
	
	/**
	 * Handle a KEY PRESSED event.
	 * 
	 * @param keyCode
	 */
	public void alertKeyPressed(int keyCode)
		{
		alertKeyDown = true;
		
		int gameAction = getGameAction(keyCode);
		
		if (gameAction == Canvas.LEFT)
			{
			if (alertSelected > 0)
				{
				alertSelected--;
				repaint();
				}
			}
		else if (gameAction == Canvas.RIGHT)
			{
	    	if (alertSelected < alertOptions.length - 1)
	    		{
				alertSelected++;
				repaint();
				}
			}
		else if (gameAction == Canvas.FIRE || keyCode == -6)
			{
			// FIRE or the left soft key (labelled Select) only marks the button pressed. The alert
			// closes on release.
			alertActivated = true;					
			repaint();
			}
		}
	
	/**
	 * Handle a KEY RELEASED event.
	 * 
	 * @param keyCode
	 */
	public void alertKeyReleased(int keyCode)
		{
		int gameAction = getGameAction(keyCode);
		
		if (gameAction == Canvas.FIRE || keyCode == -6)
			if (alertKeyDown)
				{
				// The alert is closed before the handler runs, so the handler can open a new
				// alert. Its type and choice are kept first: closing restores an alert stacked
				// beneath, and alertState and alertSelected then hold that alert's values.
				short state = alertState;
				int selected = alertSelected;
				alertClose();
				onAlertResult(state, selected);

				alertActivated = false;
				}
		}
	
	/**
	 * Close and clear an alert.
	 */
	public void alertClose()
		{
		synchronized (alertStack)
			{
			// Pop the last alert data and show
			if (!alertStack.empty())
				{
			    // The pop order mirrors the push order in alertInit: state first, title last.
			    int currentAlertState = ((Integer) alertStack.pop()).intValue();
				int currentAlertSelectedValue = ((Integer) alertStack.pop()).intValue();
				AlertType currentAlertType = (AlertType) alertStack.pop();
		    	boolean currentAlertFlag = ((Boolean) alertStack.pop()).booleanValue();
		    	short[] currentAlertImageRegion = (short[]) alertStack.pop();
		    	Image currentAlertImage = (Image) alertStack.pop();
		    	Object[] currentAlertOptions = (Object[]) alertStack.pop();
				String currentAlertText = (String) alertStack.pop();
		    	String currentAlertTitle = (String) alertStack.pop();
		    	
		    	// Hide alert so it is not pushed again
		    	alertShown = false;
		    	alertInit( currentAlertTitle, currentAlertText,
		    			currentAlertOptions, (short) currentAlertState, currentAlertImage,
		    			currentAlertImageRegion,
		    			currentAlertFlag, currentAlertType);
		    	alertSelected = currentAlertSelectedValue;
		    	// The restored alert keeps the soft keys saved when it first opened, so the ones
		    	// alertInit has just pushed again are dropped.
		    	leftCommandStack.pop();
		    	rightCommandStack.pop();

		    	System.out.println("alert popped!");
		    	repaint();
		    	serviceRepaints();
				}
			else
				alertShown = false;
			}
		
		// Restore left & right command stacks
		if (!leftCommandStack.empty())
			setCommand((Command) leftCommandStack.pop(), true);
		// The soft keys saved by alertInit are restored. Empty stacks leave them unchanged.
		if (!rightCommandStack.empty())
			setCommand((Command) rightCommandStack.pop(), false);
		
		repaint();
		}

	// Triggered when an alert option was chosen
	private void onAlertResult(short alertState, int alertSelected)
		{
		// Dispatch is on uiState plus alertState, the type passed to alertInit, and alertSelected,
		// the index of the chosen button.
		if (uiState == 1)
			{
			// Alert 5 is "Really quit?" from the room list, and 0 is "Yes".
			if (alertState == 5)
				{
				if (alertSelected == 0)
					{
					wantRoomList = false;
					client.disconnect();
	
					setInfoText(login);
					hideList();
					initMainMenu();
	
					repaint();
					serviceRepaints();
					}
				}
			}
		else if (uiState == 4 || uiState >= 6 && uiState <= 9)
			{
			// This branch is reached for state 4 or states 6..9, since && binds before ||. Alert 6
			// is the quit confirmation, and button 1 is "Quit".
			if (alertState == 6)
				{
				if (alertSelected == 1)
					{
					client.leaveGame(gameId);
					game.disableTimer();
					initTableSelectionScreen();
					}
				}
			else if (alertState == 12)
				{
				// Alert 12 is a draw offer, and 0 is "Accept".
				if (alertSelected == 0)
					{
					client.acceptDraw();
					
					client.setPollInterval( 10);
					
					// No more timer
					game.stopGame(-1);

					uiState = 5;

					// Repaint square only (cursor)
					paintSquare(cursorX + cursorY * 8);
					updateMoveArrows();
	
					setInfoText("Draw accepted.");
					}
				}
			else if (alertState == 13)
				{
				// Alert 13 is an undo request, and 0 is "Accept". undoMove still holds the index
				// from the request.
				if (alertSelected == 0)
					{
					game.undoMove();
					client.setPollInterval( -1);
					client.setPollInterval( 10);
					client.grantUndo( undoMove);
					}
				}
			else if (alertState == 15)
				{
				// Alert 15 is the resign confirmation, and button 1 is "Resign".
				if (alertSelected == 1)
					{
					game.stopGame(side ^ Piece.BLACK);
	
					uiState = 5;
	
					// Repaint square only (cursor)
					paintSquare(cursorX + cursorY * 8);
					updateMoveArrows();
	
					client.resign();
					
					client.setPollInterval(-1);
					client.setPollInterval(10);
	
					game.stopGame(side == Piece.WHITE ? Piece.BLACK : Piece.WHITE);
	
					setInfoText("Resignation sent.");
					}
				}
			else if (alertState == 19)
				{
				switch (alertSelected)
					{
					// Button index 0..3 maps to queen, rook, knight and bishop, in the order of
					// askPromotion's regions.
					case 0:
						promotionType = Piece.QUEEN;
						break;
					case 1:
						promotionType = Piece.ROOK;
						break;
					case 2:
						promotionType = Piece.KNIGHT;
						break;
					case 3:
						promotionType = Piece.BISHOP;
						break;
					}
				
				// Repeat the move with the chosen promotion piece
				triggerFireAction();
				}
			}
		else if (uiState == 5)
			{
			// Alert 2 means an opponent joined, alert 3 means a game was joined and alert 7 asks
			// for a new game. Button 0 is "Start!" or "Yes".
			if (alertState == 2 || alertState == 3 || alertState == 7)
				{
				if (alertSelected == 0)
					{
					if (!opponentHere)
						{
						alertInit("No opponent!?", "Please wait for an opponent to arrive.", new String[] { "OK" }, (short) -1);
						}
					else
						{
						client.startGame();
						alertInit("Ready to play...", "Waiting for other player to start.", new String[] { "OK" }, (short) -1);
						setInfoText("Waiting for start...");
						
						// Poll fast until the game starts
						startPollCount = 0;
						client.setPollInterval( 1);
						}
					}
				}
			}
		}
	
	/**
	 * Paint the alert buttons.
	 * 
	 * @param g graphics buffer to draw to
	 */
	private void paintAlertButtons(Graphics g)
		{
		// Buttons are centred with 6 px gaps and sit 6 px above the bottom edge.
		int currentAlertX = alertX + (alertW - (optionsTotalWidth + (alertOptions.length - 1) * 6)) / 2;
		int currentAlertY = alertY + alertH - 6 - optionHeight;

		g.setFont(itemFont);
		for (int i = 0; i < alertOptions.length; i++)
	    	{
			g.setClip( currentAlertX, currentAlertY,
					optionWidths[i], optionHeight);
			g.setColor( 0xE9E9E9);
			g.fillRect( currentAlertX, currentAlertY,
					optionWidths[i], optionHeight);
			
			g.setColor( 0xFFFFFF);
			g.drawRect( currentAlertX + 1, currentAlertY + 1,
					optionWidths[i] - 3, optionHeight - 3);
			
			g.setColor( 0x5E5E5E);
			g.drawLine( currentAlertX + 2, currentAlertY + optionHeight - 2,
					currentAlertX + optionWidths[i] - 2, currentAlertY + optionHeight - 2);
			g.drawLine( currentAlertX + optionWidths[i] - 2, currentAlertY + 2,
					currentAlertX + optionWidths[i] - 2, currentAlertY + optionHeight - 3);

			// Paint selected border
			if (alertSelected == i)
				{
				g.setColor( 0xFFCC00);
				g.drawRect( currentAlertX, currentAlertY,
						optionWidths[i] - 1, optionHeight - 1);
				g.setColor( 0xFFFFFF);
				}
			else
				g.setColor( 0xD0D0D0);

			// Paint background color
	    	g.fillRect( currentAlertX + 2, currentAlertY + 2,
	    			optionWidths[i] - 4, optionHeight - 4);

			// Paint activated border
			if (alertActivated && alertSelected == i)
				{
				g.setColor( 0x5E5E5E);
				g.drawRect( currentAlertX + 1, currentAlertY + 1,
							optionWidths[i] - 3, optionHeight - 3);
				g.setColor( 0xFFFFFF);
				g.drawLine( currentAlertX + 2, currentAlertY + optionHeight - 2,
							currentAlertX + optionWidths[i] - 2,
							currentAlertY + optionHeight - 2);
				g.drawLine( currentAlertX + optionWidths[i] - 2, currentAlertY + 2,
							currentAlertX + optionWidths[i] - 2, currentAlertY + optionHeight - 3);
				}

			if (alertOptionsAreStrings)
				{
				g.setColor( 0x000000);
				g.drawString((String) alertOptions[i], currentAlertX + 4, currentAlertY + 6,
						Graphics.TOP | Graphics.LEFT);
				}
			else
				{
				// Each image button crops its own region, inset by 4 px.
				g.setClip( currentAlertX + 4, currentAlertY + 4,
						alertImageRegions[i][2], alertImageRegions[i][3]);
				g.drawImage( alertImage, currentAlertX + 4 - alertImageRegions[i][0],
						currentAlertY + 4 - alertImageRegions[i][1],
						Graphics.TOP | Graphics.LEFT);
				}

			currentAlertX += optionWidths[i] + 6;
	    	}
		}
	
	/**
	 * Shows a list.
	 * 
	 * @param x left x position
	 * @param y top y position
	 * @param width total width
	 * @param height row height
	 * @param size list size (as row count, not as pixels!)
	 * @param rowCount row count which are shown at the same time
	 */
	private void showList(int x, int y, int width, int height, int size, int rowCount)
		{
		showList(x, y, width, height, size, rowCount, null);
		}
	
	/**
	 * Shows a list.
	 * 
	 * @param x left x position
	 * @param y top y position
	 * @param width total width
	 * @param height row height
	 * @param size list size (as row count, not as pixels!)
	 * @param rowCount row count which are shown at the same time
	 * @param rowCountValues number of values for each row (null if rows have no values)
	 */
	private void showList(int x, int y, int width, int height, int size, int rowCount,
			byte[] rowCountValues)
		{
		// Every row starts enabled. Flag 1 disables a row.
		listFlags = new byte[size];
		for (int i = 0; i < size; i++)
			listFlags[i] = 0;
		
		if (rowCountValues != null)
			{
			listHasValues = true;
			listMaxValues = rowCountValues;
			// Row values start at 0. Callers use setValueAt for defaults.
			listValues = new byte[size];
			for (int i = 0; i < size; i++) listValues[i] = 0;
			}
		else
			listHasValues = false;
		
		listX = x;
		listY = y;
		listSize = size;
		listRowHeight = height;
		listSelected = 0;
		listTop = 0;
		listVisibleCount = rowCount;
		listW = width;
		// Adds 6 px padding above and below. Example: 9 rows of 14 px make 138.
		listH = listVisibleCount * listRowHeight + 6 + 6;
		listPrevIndex = -1;
		menuVisible = true;
		}
	
    /**
     * Removes a flag.
     * 
     * @param index row index
     */
	private void clearFlag(int index)
		{
		listFlags[index] = 0;
		}
	
	/**
	 * Sets the flag for the row (disables it).
	 * 
	 * @param index row index
	 */
	private void setFlag(int index)
		{
		listFlags[index] = 1;
		}
	
	/**
	 * Hides the list.
	 */
	private void hideList()
		{
		menuVisible = false;
		listKeyHeld = false;
		}
	
	/**
	 * Set the size of the list.
	 * 
	 * @param size list size in amount of lines
	 * @return if the whole view had to be repainted (lines changed or shifted...)
	 */
	private boolean setListSize(int size)
		{
		boolean repaint = false;
		// Shrinking below the selection clamps it and centres it. Growing keeps the old flags and
		// enables the new rows; listValues is not resized. Returns whether a full repaint is
		// needed.
		if (listSelected >= size)
			{
			listSelected = size - 1;
			if (listSelected < 0) listSelected = 0;
			
			listTop = listSelected - (listVisibleCount / 2);
			if (listTop < 0) listTop = 0;
			
			repaint = true;
			}
		else if (size > listSize)
			{
			byte[] newListFlags = new byte[size];
			for (int i = 0; i < size; i++)
				newListFlags[i] = i < listSize ? listFlags[i] : 0;
			listFlags = newListFlags;
			
			if (listSize - listTop < listVisibleCount)
				repaint = true;
			}
		else if (listSize - size + listTop >= size)
			repaint = true;
		
		listSize = size;
		return repaint;
		}
	
	/**
	 * Handle a KEY PRESSED event for the list.
	 * 
	 * @param keyCode
	 */
	private void handleListKey(int keyCode)
		{
		listKeyHeld = true;

		int gameAction = getGameAction(keyCode);
		if (gameAction == Canvas.DOWN)
			{
			// Move to the next enabled row
			int prevSelected = listSelected;
			// Skips rows flagged 1. If no enabled row lies below, the selection returns to where
			// it was.
			while (listSelected < listSize - 1)
				{
				listSelected++;
				if (listFlags[listSelected] != 1)
					{
					// Scrolls so the selection lands mid-view.
					if (listSelected >= listTop + listVisibleCount)
						listTop = listSelected - listVisibleCount / 2;

					repaint();
					}
				if (listFlags[listSelected] != 1) break;
				}
			if (listSize > 0 && listFlags[listSelected] == 1)
				listSelected = prevSelected;
		    }
		else if (gameAction == Canvas.UP)
			{
			// Move to the previous enabled row
			int prevSelected = listSelected;
		    while (listSelected > 0)
		        {
		        listSelected--;
				if (listFlags[listSelected] != 1)
					{
					if (listSelected < listTop)
		        		{
		        		listTop = listSelected - listVisibleCount / 2;
		        		if (listTop < 0) listTop = 0;
		        		}

					repaint();
					}
				if (listFlags[listSelected] != 1) break;
				}
			if (listSize > 0 && listFlags[listSelected] == 1)
				listSelected = prevSelected;
		    }
		else if (gameAction == Canvas.FIRE || gameAction == Canvas.RIGHT ||
				gameAction == Canvas.LEFT || keyCode == -6)
			{
			repaint();
			
			// LEFT decrements and wraps to max - 1. Other keys increment and wrap to 0. Example:
			// with max 2 the value goes 0, 1, 0.
			if (listHasValues)
				{
				// Cycle through the row values
				if (gameAction == Canvas.LEFT)
					{
					listValues[listSelected]--;
					if (listValues[listSelected] < 0)
						listValues[listSelected] = (byte)(listMaxValues[listSelected] - 1);
					}
				else
					{
					listValues[listSelected]++;
					if (listValues[listSelected] == listMaxValues[listSelected])
						listValues[listSelected] = 0;
					}

				applyValue(listSelected, listValues[listSelected]);

			    repaint();
				}
			else
				applyValue(listSelected, (byte) 1);
		    }
		}
	
	/**
	 * Handle a KEY RELEASED event for the list.
	 * 
	 * @param keyCode
	 */
	private void handleListKeyUp(int keyCode)
		{
		if (listKeyHeld)
			repaint();
		}
	
	/**
	 * Actually paints the list.
	 * 
	 * @param g
	 */
	private void paintList(Graphics g)
		{
		g.setClip( listX, listY, listW, listH);

		if (uiState == 4 || uiState == 5)
			{
			// Draw border lines
			g.setColor( 0xE38200);
			// The borders leave out the 12 px of list padding.
			g.drawRect( listX, listY, listW - 1, listH - 1 - 6 - 6); // outer
			g.setColor( 0xFFC900);
			g.drawRect( listX + 1, listY + 1, listW - 3, listH - 3 - 6 - 6); // inner
			}
			
		paintListCursor(g);
		paintListItems(g);
		}
	
	/**
	 * Paints list cursor.
	 * 
	 * @param g graphics buffer to draw to
	 */
	private void paintListCursor(Graphics g)
		{
		paintListCursor(g, false);
		}
	
	/**
	 * Paints list cursor.
	 * 
	 * @param g
	 * @param pressed
	 *            whether to draw the pressed variant of the cursor
	 */
	private void paintListCursor(Graphics g, boolean pressed)
		{
		if (!(uiState == 4 || uiState == 5))
			{
			g.setColor( 0xFFEBB8);
			
			// Scroll-up arrow
			if (listTop > 0)
				{
				// Scroll arrows come from sprite (46, 26) for up and (46, 22) for down. Each shows
				// only when rows are hidden on that side; otherwise its area is blanked.
				g.setClip( listX, listY, 7, 4);
				g.drawImage( pieceImage, listX - 46, listY - 26, Graphics.TOP | Graphics.LEFT);
				}
			else
				g.fillRect(listX, listY, 7, 4);
				
			// Scroll-down arrow
			if (listTop + listVisibleCount < listSize)
				{
				g.setClip( listX, listY + listH - 4, 7, 4);
				g.drawImage( pieceImage, listX - 46, listY + listH - 4 - 22, Graphics.TOP | Graphics.LEFT);
				}
			else
				g.fillRect(listX, listY + listH - 4, 7, 4);

			// Cursor of the list
			g.fillRect(listX, listY + 4, 14, listH - 8);
			int offX = 0;
			if (pressed)
				offX = 2;
			// The cursor icon comes from sprite (34, 22) and shifts 2 px right for the pressed
			// look.
			g.setClip( listX + offX, listY + (listSelected - listTop) * listRowHeight + 6, 12, 11);
			g.drawImage( pieceImage, listX + offX - 34,
					listY + (listSelected - listTop) * listRowHeight + 6 - 22, Graphics.TOP | Graphics.LEFT);
			}
		else
			{
			if (pressed)
				g.setColor(0x70C147);
			else
				g.setColor(0x57A430);
			// Game popups show a filled green bar instead of the icon.
			g.fillRect(listX + 1,
				listY + (listSelected - listTop) * listRowHeight + 2, listW - 3, listRowHeight);
			}
		}
	
	/**
	 * Render visible list items.
	 * @param g
	 */
	private void paintListItems(Graphics g)
		{
		// The last painted row is clamped to listSize - 1.
		paintListItems(g, listTop,
				Math.min(listTop + listVisibleCount - 1, listSize - 1));
		}
	
	/**
	 * Render list items from to.
	 * @param g
	 * @param from start (inclusive)
	 * @param to (inclusive)
	 */
	private void paintListItems(Graphics g, int from, int to)
		{
		paintListItems(g, from, to, 0);
		}
	
	/**
	 * Render list items.
	 * 
	 * @param g graphics buffer to draw to
	 * @param from start (inclusive)
	 * @param to end (inclusive)
	 * @param rowadd row offset of the first painted item
	 */
	private void paintListItems(Graphics g, int from, int to, int rowadd)
		{
	    if (!(uiState == 4 || uiState == 5))
			{
			// Outside game screens the rows are cleared before being redrawn.
			g.setClip( listX + 15, listY + 6,
					listW - 15, listH - 12);
			g.setColor( 0xFFEBB8);
			g.fillRect( listX + 15, listY + 6 + rowadd * listRowHeight, listW - 15,
					(to - from + 1) * listRowHeight);
			}

		if (uiState == 0) // Main menu
			{
		    int paintIndex = rowadd;
		    for (int i = from; i <= to; i++)
		        {
		        String cmd = mainCommands[i];
		        
				g.setFont(itemFont);
		        g.setColor(0x000000);
		        g.drawString(cmd, listX + 15, listY + listRowHeight * paintIndex + 6,
		        		Graphics.TOP | Graphics.LEFT);
		        paintIndex++;
				}
			}
		else if (uiState == 1) // Room list
			{
			int paintIndex = rowadd;
			// A room vector holds 0 id, 1 name, 2 colour Integer and 3 user-count text. It is
			// locked because the network callbacks replace rooms.
			synchronized (rooms)
				{
			    for (int i = from; i <= to; i++)
			        {
			        Vector room = (Vector) rooms.elementAt(i);
			        String roomName = (String) room.elementAt(1);
			        Integer roomColor = (Integer) room.elementAt(2);
			        String roomUsers = (String) room.elementAt(3);
					g.setFont(itemFont);
					g.setColor(roomColor.intValue());
			        g.drawString(roomName, listX + 15, listY + listRowHeight * paintIndex + 6,
			        		Graphics.TOP | Graphics.LEFT);

			        g.setColor(0x0000FF);
					g.setFont(textFont);
				    g.drawString("(" + roomUsers + ")", listX + 15 + itemFont.stringWidth(roomName) + 5,
				    		listY + listRowHeight * paintIndex + 6, Graphics.TOP | Graphics.LEFT);
				    paintIndex++;
					}
				}
			}
		else if (uiState == 2) // Game list (in current room)
			{
			int paintIndex = rowadd;
			
			int idOffset = itemFont.stringWidth("99");
			// The black column starts 40% into the space after the id.
			int xOffset = ( (listW - 15) - idOffset) * 4 / 10;
			int joinOffset = textFont.stringWidth("JOIN") + 8;
			int textHeight = textFont.getHeight();
		    for (int i = from; i <= to; i++)
		        {
		        // Row 0 is "Create new table", so row i shows tables[i - 1].
		        if (i == 0)
		            {
		    		g.setFont(headingFont);
		            g.setColor(0x129500);
		            g.drawString("Create new table", listX + 15,
		            		listY + listRowHeight * paintIndex + 6, Graphics.TOP | Graphics.LEFT);
		            }
		        else
		            {
		            Vector table = (Vector) tables.elementAt(i - 1);

		            Integer id = (Integer) table.elementAt(0);
		            String whiteName = (String) table.elementAt(1);
		            String blackName = (String) table.elementAt(3);
		            Integer initialTime = (Integer) table.elementAt(5);
		            Integer increment = (Integer) table.elementAt(6);

		            g.setColor(0x0C1FCF);
	            	g.drawString( id.toString(), listX + 15,
	            			listY + listRowHeight * paintIndex + 6, Graphics.TOP | Graphics.LEFT);
		            
		            g.setFont(textFont);
		            if (whiteName != null)
			            {
			            g.setColor(0x0000FF);
			            g.fillRect(listX + 15 + idOffset + 1, listY + listRowHeight * paintIndex + 6 + 1 + 1, 6, 6);
			            g.setColor(0x000000);
			            g.drawRect(listX + 15 + idOffset, listY + listRowHeight * paintIndex + 6 + 1, 7, 7);
			            g.drawString( whiteName, listX + 15 + idOffset + 10,
			            		listY + listRowHeight * paintIndex + 6, Graphics.TOP | Graphics.LEFT);
			            }
		            else
			            {
		            	// JOIN button
		            	g.setColor(0xFFFFFF);
		            	g.fillRect(listX + 15 + idOffset + 1, listY + listRowHeight * paintIndex + 5,
		            			joinOffset, textHeight - 2);
			            g.setColor(0x000000);
			            g.drawRect(listX + 15 + idOffset, listY + listRowHeight * paintIndex + 6 - 1,
			            		joinOffset + 1, textHeight - 1);
			            g.setColor(0x0000FF);
			            g.setFont(bodyFont);
			            g.drawString("JOIN", listX + 15 + idOffset + 5,
			            		listY + listRowHeight * paintIndex + 6 + 1, Graphics.TOP | Graphics.LEFT);
			            }

		            g.setFont(textFont);
		            if (blackName != null)
			            {
			            g.setColor(0x0000FF);
			            g.fillRect(listX + 15 + idOffset + 1 + xOffset, listY + listRowHeight * paintIndex + 6 + 1 + 1, 6, 6);
			            g.setColor(0x000000);
			            g.drawRect(listX + 15 + idOffset + xOffset, listY + listRowHeight * paintIndex + 6 + 1, 7, 7);
			            g.drawString( blackName, listX + 15 + idOffset + 10 + xOffset,
			            		listY + listRowHeight * paintIndex + 6, Graphics.TOP | Graphics.LEFT);
			            }
		            else
			            {
		            	// JOIN button
		            	g.setColor(0xFFFFFF);
		            	g.fillRect(listX + 15 + idOffset + 1 + xOffset, listY + listRowHeight * paintIndex + 5,
		            			joinOffset, textHeight - 2);
			            g.setColor(0x000000);
			            g.drawRect(listX + 15 + idOffset + xOffset, listY + listRowHeight * paintIndex + 6 - 1,
			            		joinOffset + 1, textHeight - 1);
				        g.setColor(0x0000FF);
			            g.drawString("JOIN", listX + 15 + idOffset + 5 + xOffset,
			            		listY + listRowHeight * paintIndex + 6 + 1, Graphics.TOP | Graphics.LEFT);
			            }
			        
			        // Write "No" for no time, else time settings
			        String timeString;
			        // A null initial time means untimed. Otherwise the text reads "time/increment".
			        if (initialTime == null)
			        	timeString = "No";
			        else
			        	timeString = initialTime.intValue() + "/" + increment;
			        
	                g.setColor(0x0000FF);
			        g.drawString(timeString,
			        		listX + listW - textFont.stringWidth(timeString) - 15 - 2,
			        		listY + listRowHeight * paintIndex + 6, Graphics.TOP | Graphics.LEFT);
		            }

				// Paint separator line
				g.setColor(0x7A7A7A);
				g.drawLine(listX + 15, listY + listRowHeight * (paintIndex + 1) + 6 - 3,
						listX + listW - 15, listY + listRowHeight * (paintIndex + 1) + 6 - 3);
				
			    paintIndex++;
				}
			}
		else if (uiState == 3) // Game settings menu
			{
			g.setColor(0x000000);
			int paintIndex = rowadd;
			for (int i = from; i <= to; i++)
				{
				// Disabled rows use the plain font.
				if (listFlags[i] == 1)
					g.setFont(textFont);
				else
					g.setFont(itemFont);
				g.drawString(settingsLabels[i], listX + 15, listY + listRowHeight * paintIndex + 6,
		        		Graphics.TOP | Graphics.LEFT);
		        g.setFont( textFont);
	            // Every row needs a non-null options array, which is why the empty and Save rows
	            // hold "".
	            g.drawString("" + settingsOptions[i][listValues[i]], listX + 15 +
	            		itemFont.stringWidth(settingsLabels[i]) + 5, 
					listY + listRowHeight * paintIndex + 6, Graphics.TOP | Graphics.LEFT);

	            paintIndex++;
				}
			}
		else if (uiState == 4 || uiState == 5) // Game menus (for game and wait mode!)
			{
			int paintIndex = rowadd;
			for (int i = from; i <= to; i++)
				{
		        if (listSelected != i)
		        	{
		        	g.setColor(0xFFAF00);
		        	g.fillRect( listX + 1, listY + listRowHeight * paintIndex + 2, listW - 3, listRowHeight);
		        	}
		        g.setColor(0xFFFFFF);
		        g.setFont(itemFont);
		        if (uiState == 4)
		        	g.drawString(gameMenuItems[i], listX + 5,
		        			listY + listRowHeight * paintIndex + 2 + (listRowHeight / 6) + 1,
		        			Graphics.TOP | Graphics.LEFT);
		        else
		        	g.drawString(waitMenuItems[i], listX + 5,
		        			listY + listRowHeight * paintIndex + 2 + (listRowHeight / 6) + 1,
		        			Graphics.TOP | Graphics.LEFT);

		        paintIndex++;
				}
			}
		else if (uiState == 6) // Client settings menu
			{
			g.setColor(0x000000);
			int paintIndex = rowadd;
			for (int i = from; i <= to; i++)
				{
				g.setFont(itemFont);
				g.drawString(settingsItems[i], listX + 15, listY + listRowHeight * paintIndex + 6,
		        		Graphics.TOP | Graphics.LEFT);
				g.setFont( textFont);

				// Rows 0 and 1 are edit fields, so their value area is cleared first.
				if (paintIndex == 0 || paintIndex == 1)
					{
					g.setColor(0xFFEBB8);
					g.fillRect(listX + 15 + itemFont.stringWidth(settingsItems[i]) + 5,
							listY + listRowHeight * paintIndex + 6,
							174 - (15 + itemFont.stringWidth(settingsItems[i]) + 5),
							textFont.getHeight());
					}

				g.setColor(0x000000);
				if (paintIndex == 0)
					{
					// The value is hidden while this row is being edited, since paintCellText
					// draws it then.
					if (!cellTextReaderEnabled || (cellTextReaderEnabled &&
							paintIndex != listSelected))
						g.drawString((!"".equals(loginEdit) ? loginEdit : "[ not specified ]"), listX + 15 + itemFont.stringWidth(settingsItems[i]) + 5, 
								listY + listRowHeight * paintIndex + 6, Graphics.TOP | Graphics.LEFT);
					}
				else if (paintIndex == 1)
					{
					if (!cellTextReaderEnabled || (cellTextReaderEnabled &&
							paintIndex != listSelected))
						g.drawString("******", listX + 15 +
								itemFont.stringWidth(settingsItems[i]) + 5, 
								listY + listRowHeight * paintIndex + 6, Graphics.TOP | Graphics.LEFT);
					}
				else if (paintIndex == 2)
					g.drawString((soundsOn ? "On" : "Off"), listX + 15 + itemFont.stringWidth(settingsItems[i]) + 5, 
							listY + listRowHeight * paintIndex + 6, Graphics.TOP | Graphics.LEFT);
				
				paintIndex++;
				}
			}
		else if (uiState == 8) // Move list
			{
			g.setColor(0x000000);
			int paintIndex = rowadd;

	        Vector allMoves = game.getAllMoves();
	        g.setFont(normalFont);
	        
			for (int i = from; i <= to; i++)
				{
	            // Row i shows moves 2i and 2i + 1. Vector.elementAt throws
	            // ArrayIndexOutOfBoundsException for a missing move, and that move is skipped.
	            g.drawString("" + (i + 1) + ".", moveNumberX - 6,
						listY + listRowHeight * paintIndex + 6,
						Graphics.TOP | Graphics.RIGHT);
	            try
					{
	            	g.drawString(((Move) allMoves.elementAt(2 * i)).toString(),
		        		moveNumberX, listY + listRowHeight * paintIndex + 6,
		        		Graphics.TOP | Graphics.LEFT);
					}
	            catch (ArrayIndexOutOfBoundsException e)
					{
					}
	            
				try
					{
					g.drawString(((Move) allMoves.elementAt(2 * i + 1)).toString(),
						moveBlackX, listY + listRowHeight * paintIndex + 6,
						Graphics.TOP | Graphics.LEFT);
					}
				catch (ArrayIndexOutOfBoundsException e)
					{
					// Black's move of the last row may still be pending
					}

		        paintIndex++;
				}
			}
		}
	
	/**
	 * Set a value for the given row and apply it.
	 * 
	 * @param index index of the list
	 * @param value
	 */
	private void setValueAt(int index, byte value)
		{
		listValues[index] = value;
		applyValue(index, value);
		}
	
	/**
	 * Apply a value as selected.
	 * 
	 * @param index index of the list
	 * @param value
	 */
	private void applyValue(int index, byte value)
		{
		if (uiState == 0)
			{
			if (listSelected == 0)
				{
				// An empty login opens the settings screen instead of connecting.
				if ("".equals(login.trim()))
					{
					hideList();
					initClientSettingsScreen();
					alertInit("Empty login?", "Please select a login name before connecting.",
							new String[] { "OK" }, (short) -1);
					}
				else
					{
					alertInit("Please wait...",
							"Connecting to server as " + login + ".", new String[] { "Abort" }, (short) -1);
					
					// Start connecting
					client.connect(login, password);
					wantRoomList = true;
					}
				}
			else if (listSelected == 1)
				{
				hideList();
				initClientSettingsScreen();
				}
			else if (listSelected == 2)
				midlet.quit();
			}
		else if (uiState == 1)
			{
			// wantTableList lets the first netGameList switch screens.
			wantTableList = true;
			
			alertInit("Please wait...", "Fetching games from server.", new String[] { "Abort" }, (short) -1);

			Vector room;
			synchronized (rooms)
				{
				room = (Vector) rooms.elementAt(index);
				}
			
			// Set selected room!
			selectedRoomId = (Integer) room.elementAt(0);
			client.enterRoom( selectedRoomId.intValue());
			}
		else if (uiState == 2)
			{
	        // Row 0 creates a table. Other rows join only while enabled.
	        if (listSelected == 0)
	            {
	        	hideList();
	            initOptionsScreen();
	            client.setPollInterval( 40);
	            }
	        else if (listFlags[listSelected] == 0)
	            {
				alertInit("Please wait...", "Fetching game info.", new String[] { "Abort" }, (short) -1);

				synchronized (tables)
					{
					Vector table = (Vector) tables.elementAt(listSelected - 1);
					client.joinGame( ((Integer) table.elementAt(0)).intValue());
					}
	            }
			}
		else if (uiState == 3)
			{
			settingsValues[index] = value;

			// Timer switched: enable or disable the time rows
			if (index == 1)
				{
				// Timer value 1 ("No") disables the initial time and increment rows.
				if (value == 1)
					{
					setFlag(index + 1);
					setFlag(index + 2);
					}
				else
					{
					clearFlag(index + 1);
					clearFlag(index + 2);
					}
				
				repaint();
				}
			else
				{
				// Save: create the game
				if ( index == 6)
					{
					// v holds key/value pairs: 0 is initial time, 1 is increment, 2 is max time
					// per move. An untimed game sends 0 for the first two.
					Vector v = new Vector();
					v.addElement(new Integer(0));
					Integer i;
					
					// Create time
					i = new Integer(settingsValues[1] == 0 ? timeValues[settingsValues[2]] : 0);
					v.addElement(i);
					game.setOption(new Integer(0), i);
					
					// Create increment
					v.addElement( new Integer(1));
					i = new Integer(settingsValues[1] == 0 ? incrementValues[settingsValues[3]] : 0);
					v.addElement(i);
					game.setOption(new Integer(1), i);

					// Create max time/move
					v.addElement(new Integer(2));
					i = new Integer(maxTimeValues[settingsValues[4]]);
					v.addElement(i);
					game.setOption(new Integer(2), i);
					
					// Set chosen side
					side = (settingsValues[0] == 0 ? Piece.WHITE : Piece.BLACK);
					
					// Set current playerName to us
					if (settingsValues[0] == 0)
						playerName1 = login;
					else
						playerName2 = login;
					
					// Create game
					client.createGame(settingsValues[0], v);
					alertInit("Please wait...", "Creating game.", new String[] { "Abort" }, (short) -1);
					}
				}
			}
		else if (uiState == 4)
			{
			// Close menu window
			resetMenu();
			
			if (index == 0)
				{
				// Undo is only offered while the opponent is to move. undoMove is the index of the
				// last move.
				if (game.allMoves.size() > 0 && !myTurn)
					{
					undoMove = game.allMoves.size() - 1;
					client.requestUndo( undoMove);
					setInfoText("Undo requested.");
					
					repaint();
					serviceRepaints();
					}
				else
					alertInit("Cannot undo!", "It is your turn to move!", new String[] { "OK" }, (short) -1);
				}
			else if (index == 1)
				{
				alertInit("Resign?", "If you resign you loose the game!", new String[] { "Cancel", "Resign" }, (short) 15);
				}
			else if (index == 2)
				{
				client.offerDraw();
				setInfoText("Draw offered.");
				repaint();
				serviceRepaints();
				}
			else if (index == 3)
				{
				if (game.gameOver)
					{
					client.leaveGame(gameId);
					game.disableTimer();
					initTableSelectionScreen();
					}
				else
					alertInit("Quit!?", "If you quit now, you will loose the game!", new String[] {"Cancel", "Quit"}, (short) 6);
				}
			else if (index == 4)
				{
				setSounds( !soundsOn);
				alertInit( "Sounds " + (soundsOn ? "ON" : "OFF"),
						"Sounds have been turned " + (soundsOn ? "ON" : "OFF") + "!", new String[] { "OK" }, (short) -1);
				}
			}
		else if (uiState == 5)
			{
			// Close menu window
			resetMenu();
			
			if (index == 0)
				{
				if (!opponentHere)
					{
					alertInit("No opponent!?", "Please wait for an opponent player.", new String[] { "OK" }, (short) -1);
					}
				else
					{
					client.startGame();
					alertInit("Ready to play...", "Waiting for other player to start.", new String[] { "OK" }, (short) -1);
					setInfoText("Waiting for start...");
					
					// Poll fast until the game starts
					startPollCount = 0;
					client.setPollInterval( 1);
					}
				}
			else if (index == 1)
				{
				alertInit("Feature not available", "This feature will be added soon.", new String[] { "OK" }, (short) -1);
				}
			else if (index == 2)
				{
				if (game.gameOver)
					{
					client.leaveGame(gameId);
					game.disableTimer();
					initTableSelectionScreen();
					}
				else
					alertInit("Quit!?", "If you quit now, you will loose the game!", new String[] {"Cancel", "Quit"}, (short) 6);
				}
			else if (index == 3)
				{
				setSounds( !soundsOn);
				alertInit( "Sounds " + (soundsOn ? "ON" : "OFF"),
						"Sounds have been turned " + (soundsOn ? "ON" : "OFF") + "!", new String[] { "OK" }, (short) -1);
				}
			}
		else if (uiState == 6)
			{
			// cellTextPosition is the x where the edit field starts, just past the label.
			if (index == 0 || index == 1)
				{
				// Start editing login or password
			    cellTextPosition = 15 + itemFont.stringWidth(settingsItems[listSelected]) + 5;
		    	
		    	cellTextReaderEnabled = true;
				
			    setCommand(blankCommand, true);
			    setCommand(okCommand, false);
			    // Eight characters match the field paintCellText clears (8 times the width of
			    // "w").
			    cellTextReader.setMaxLength( 8);
				
				if (index == 0)
					cellTextReader.reset( loginEdit);
				else if (index == 1)
					cellTextReader.reset( passwordEdit);
				}
			else if (index == 2)
				{
				// Invert sound settings
				setSounds( !soundsOn);
				
				repaint();
				serviceRepaints();
				}
			else if (index == 4)
				{
				login = loginEdit;
				password = passwordEdit;

				// Save client settings
				saveClientSettings();
				
				hideList();
				initMainMenu();
				}
			else if (index == 5)
				{
				// Cancel restores only the sound flag. The edited login and password are dropped.
				setSounds( soundsOnBackup, false);
				
				hideList();
				initMainMenu();
				}
			}
        }
	
	/**
	 * Hides the game menu and restores the game soft keys.
	 */
	private void resetMenu()
		{
		hideList();
		setCommand( windowCommand, true);
		setCommand( menuCommand, false);
		}
	
	/**
	 * Shows the game options screen.
	 */
	public void initOptionsScreen()
		{
		uiState = 3;
		clearBackground();

		setCommand(selectCommand, true);
		setCommand(backCommand, false);

		drawBoldText(backGraphics, "Game options", 28, 30);

		int rowHeight = textFont.getHeight() * 6 / 5;

		// Number of values of each row
		byte[] rowValues = new byte[settingsValues.length];
		// Row value counts come from settingsOptions, so the constructor must fill rows 2..4
		// first.
		for (int i = 0; i < settingsValues.length; i++)
			rowValues[i] = (byte) settingsOptions[i].length;

		// The list is 128 px tall. Example: 14 px rows give 9 visible rows.
		showList( 13, 43, 154, rowHeight, settingsValues.length, 128 / rowHeight, rowValues);
		
		// Empty row is not selectable
		setFlag(5);
		
		// Defaults are Timer "No", which disables the time rows via applyValue, and max time index
		// 2 (10 min).
		setValueAt(1, (byte) 1);
		setValueAt(4, (byte) 2);
		}
	
	/**
	 * Shows the client settings screen.
	 */
	public void initClientSettingsScreen()
		{
		// Store current settings (backup)
		loginEdit = login;
		// Editing works on copies. Only Save writes them back.
		passwordEdit = password;
		soundsOnBackup = soundsOn;
		
		uiState = 6;
		clearBackground();

		setCommand(selectCommand, true);
		setCommand(backCommand, false);

		drawBoldText(backGraphics, "Settings menu", 28, 30);

		int rowHeight = textFont.getHeight() * 6 / 5;

		// The rows are shown without values, so each acts as a button.
		showList( 13, 43, 154, rowHeight, settingsItems.length, 128 / rowHeight);
		
		// Empty row is not selectable
		setFlag(3);
		}
		
	public void initGameScreen()
		{
	    initGameScreen(false);
	    }
	
	public void initGameScreen(boolean newGame)
		{
		// A finished game opens in the wait state 5 with history arrows.
		if (game.gameOver)
			uiState = 5;
		else
			uiState = 4;
		
		cellTextReaderEnabled = false;
	
		clearBackground();
		
		synchronized (backGraphics)
			{
			// Draw initial board background
			backGraphics.setClip( 0, 0, 176, 208);
			backGraphics.drawImage( pieceImage, 23, 40, Graphics.TOP | Graphics.LEFT);
			
			// The 120x120 board is tiled from a 30x30 sprite patch at (4, 4), 16 tiles of 2x2
			// squares. The tile at column x lands at 27 + 30x.
			for (int y = 0; y < 4; y++)
				for (int x = 0; x < 4; x++)
					{
					backGraphics.setClip( 27 + x * 30, 44 + y * 30, 30, 30);
					backGraphics.drawImage( pieceImage, 23 + x * 30, 40 + y * 30, Graphics.TOP | Graphics.LEFT);
					}
			}

		// A new game refreshes the whole board buffer from the background. Otherwise only the
		// regions drawn below are updated.
		if (newGame)
			{
			synchronized (boardGraphics)
				{
				boardGraphics.setClip( 0, 0, 176, 208);
				boardGraphics.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		
		// Our colour's name goes to the bottom row (0) and the other to the top (8).
		updatePlayerName((side == Piece.WHITE ? 0 : 8), playerName1);
		updatePlayerName((side == Piece.WHITE ? 8 : 0), playerName2);

		// Re-add commands
		setCommand(windowCommand, true);
		setCommand( menuCommand, false);
		
		// Update board & status/moves
		setTurn( game.turn);
		updateBoard();
		
		if (uiState == 5)
			updateMoveArrows();
		
		repaint();
		serviceRepaints();
		}
	
	public void initTableSelectionScreen()
		{
		uiState = 2;
		clearBackground();

		setCommand(selectCommand, true);
		setCommand(backCommand, false);
		drawBoldText(backGraphics, "Select table", 28, 30);

		int rowHeight = itemFont.getHeight() * 6 / 5;
		// One extra row holds "Create new table".
		showList( 13, 43, 154, rowHeight, tables.size() + 1, 128 / rowHeight);
		setInfoText(login);
		
		repaint();
		serviceRepaints();
		
		client.setPollInterval( -1);
		client.setPollInterval( 15);
		
		// Get game list from server
		client.getGameList();
		}

    /**
     * Clears the background.
     */
	public void clearBackground()
		{
		synchronized (backGraphics)
			{
			backGraphics.setClip( 0, 0, 176, 208);
			backGraphics.setColor( 0xFFEBB8);
			backGraphics.fillRect(1, 19, 174, 168);
			}
		}
	
	/**
	 * Main menu.
	 */
	public void initMainMenu()
		{
		uiState = 0;
		clearBackground();

		setCommand(selectCommand, true);
		setCommand(quitCommand, false);
		drawBoldText(backGraphics, "Main menu", 28, 30);
		
		int rowHeight = itemFont.getHeight() * 6 / 5;
		showList( 13, 47, 154, rowHeight, mainCommands.length, 100 / rowHeight);
		}
	
	/**
	 * Starts chat screen.
	 */
	public void initChatScreen()
		{
		int currentHeight;
		int currentY = 25;
		
		// chatFromGame decides where the left soft key returns. It is set when unread messages
		// were pending.
		if (chatUnread)
			{
			chatFromGame = true;
			chatUnread = false;
			}
		else
			chatFromGame = false;
		
		uiState = 7;
		clearBackground();
		
		drawBoldText(backGraphics, "Chat", 7, currentY, boldFont);
		currentY += boldFont.getHeight() + 6;

		// Top background stripes
		synchronized (backGraphics)
			{
			backGraphics.setClip( 0, 0, 176, 208);
			backGraphics.setColor( 0x3E5660);
			backGraphics.drawLine(1, currentY, 175, currentY);
			backGraphics.setColor( 0xC0C0C0);
			backGraphics.fillRect(1, currentY + 1, 174, 9);
			for (int i = 0; i < 3; i++)
				{
				backGraphics.setColor( 0xE2E2E2);
				backGraphics.drawLine(2, currentY + 1 + (i * 3), 173, currentY + 1 + (i * 3));
				backGraphics.setColor( 0x929292);
				backGraphics.drawLine(2, currentY + 2 + (i * 3), 173, currentY + 2 + (i * 3));
				}
			currentY += 10;

			// Message area
			currentHeight = 4 + normalFont.getHeight();
			backGraphics.setColor( 0xFFFFFF);
			// The message area ends where the input line starts, at 188 - currentHeight.
			backGraphics.fillRect(1, currentY, 174, 188 - currentY - currentHeight);

			// Input line
			backGraphics.setColor( 0xFFFFFF);

			backGraphics.setColor( 0xE2E2E2);
			backGraphics.fillRect(1, 188 - currentHeight, 174, currentHeight);

			// Write current player name in color
			backGraphics.setFont( boldFont);
			backGraphics.setColor( 0xFF0000);
			backGraphics.drawString(((side == Piece.WHITE ? playerName1 : playerName2) + ":"), 5, 188 - currentHeight + 2, Graphics.TOP | Graphics.LEFT);
			}
		
		// Calculate name width incl. leading space and additional space!
		chatNameWidth = 5 + boldFont.stringWidth((side == Piece.WHITE ? playerName1 : playerName2) + ": ");
		
		// Input text starts 2 px below the top of the input line and is 4 px shorter.
		chatY = 188 - currentHeight + 2;
		chatHeight = currentHeight - 4;
		
		// Reinit commands
		setCommand(windowCommand, true);
		setCommand(sendCommand, false);

		// Reset chat input
		cellTextReader.setMaxLength( 255);
		cellTextReader.reset( chatText);
		
		cellTextReaderEnabled = true;
    	}
	
	/**
	 * Starts move screen.
	 */
	public void initMoveScreen()
		{
		cellTextReaderEnabled = false;
		
		int currentY = 25;
		
		chatFromGame = false;
		
		uiState = 8;
		clearBackground();
		
		drawBoldText(backGraphics, "Move list", 7, currentY, boldFont);
		currentY += boldFont.getHeight() + 6;

		synchronized (backGraphics)
			{
			backGraphics.setColor( 0x000B9A);
			backGraphics.setFont(boldFont);
			// Column positions are sized from the widest expected strings.
			moveNumberX = 23 + boldFont.stringWidth("99. ");
			moveBlackX = moveNumberX + normalFont.stringWidth("Qa6-a6++  ");
			backGraphics.drawString("WHITE", moveNumberX, currentY, Graphics.TOP | Graphics.LEFT);
			backGraphics.drawString("BLACK", moveBlackX, currentY, Graphics.TOP | Graphics.LEFT);
			currentY += boldFont.getHeight();
			}
		
		// Rows are the number of move pairs, rounded up. Example: 5 moves make 3 rows.
		showList(8, currentY, 150, normalFont.getHeight() + 2,
				game.getAllMoves().size() / 2 + (game.getAllMoves().size() % 2 == 1 ? 1 : 0),
				120 / (normalFont.getHeight() + 2));

		// Re-add commands
		setCommand(windowCommand, true);
		setCommand( blankCommand, false);
		}
	
	/**
	 * Starts player info screen.
	 */
	public void initPlayerInfoScreen()
		{
		int currentY = 25;
		
		chatFromGame = false;
		
		uiState = 9;
		clearBackground();
		
		drawBoldText(backGraphics, "Player info", 7, currentY, boldFont);
		currentY += boldFont.getHeight() + 12;

		synchronized (backGraphics)
			{
			for (int i = 0; i < 2; i++)
				{
				backGraphics.setColor( 0x000B9A);
				backGraphics.setFont(boldFont);
				backGraphics.drawString(i == 0 ? (playerName1 + " (WHITE)") :
						(playerName2 + " (BLACK)"), 24, currentY, Graphics.TOP | Graphics.LEFT);
				currentY += boldFont.getHeight();
				backGraphics.drawString("Rating:", 24, currentY, Graphics.TOP | Graphics.LEFT);
				currentY += boldFont.getHeight();
				backGraphics.drawString("Played:", 24, currentY, Graphics.TOP | Graphics.LEFT);
				currentY += boldFont.getHeight();
				backGraphics.drawString("Win/L/D:", 24, currentY, Graphics.TOP | Graphics.LEFT);
				currentY += boldFont.getHeight() + 5;
				
				if (i == 1) break;
				
				backGraphics.setColor( 0x5D5D5D);
				backGraphics.drawLine(24, currentY, 176 - 24, currentY);
				currentY += boldFont.getHeight();
				}
			}
		
		// Re-add commands
		setCommand(windowCommand, true);
		setCommand( blankCommand, false);
		}
	
	public void initRoomSelectionScreen()
		{
		uiState = 1;
		clearBackground();

		setCommand(selectCommand, true);
		setCommand(backCommand, false);
		drawBoldText(backGraphics, "Select room", 28, 30);

		int rowHeight = itemFont.getHeight() * 6 / 5;
		showList( 13, 43, 154, rowHeight, rooms.size(), 128 / rowHeight);
		setInfoText(login);
		
		repaint();
		serviceRepaints();
		
		client.setPollInterval( -1);
		client.setPollInterval( 30);
		
		// Get room list from server
		client.getRoomList();
		}
	
	public void netConnected()
		{
		// Close the connecting alert when in the main menu
		if (uiState == 0)
			alertClose();

		setInfoText(login);

		repaint();
		serviceRepaints();
		}
	
	public void netDisconnected()
		{
		}
	
	public void netError(String message)
		{
		alertInit("Network error!", message, new String[] { "OK" }, (short) 17, pieceImage, new short[] { 4, 86, 24, 20 });
		}
		
    public void netServerFull()
		{
		}
	
    public void netServerDown()
		{
		}

    public void netOldVersion()
		{
	    // The pending alert is closed so the version alert replaces it instead of stacking.
	    alertClose();
	    alertInit("Old client version!", "Please download a newer client midlet!", new String[] { "OK" }, (short) -1);
		}

    public void netAccessDenied()
		{
	    alertClose();
	    alertInit("Access denied!", login + " is already in use. Choose another one.", new String[] { "OK" }, (short) -1);
		}
	
	/**
	 * The list and any alert are cleared first, so the new alert is not stacked on an old one.
	 */
	public void netBadSession()
		{
		hideList();
		alertClose();
		
		client.setPollInterval( -1);
		initMainMenu();
		alertInit("Server error", "Bad session! Please re-connect.", new String[] { "OK" }, (short) -1);
		}
    
    public void netRoomList(Vector list)
		{
		// Ignored unless a room list was requested. The first list switches screens, and later
		// lists only resize the shown list.
		if (wantRoomList)
			{
			if (uiState == 0)
				{
				synchronized (rooms)
					{
					rooms = list;
					}
				hideList();
				initRoomSelectionScreen();
				}
			else if (uiState == 1)
				{
				synchronized (rooms)
					{
					setListSize(list.size());
					rooms = list;
					}

				repaint();
				}
			}
		}
	
	public void netRoomFull()
		{
		}
	
	public void netGameFull()
		{
	    alertClose();
	    alertInit("Game full!", "Please join another game.", new String[] { "OK" }, (short) -1);
		}
	
	public void netGameList(Vector list)
		{
		// The first list after entering a room switches screens. Later polls refresh the list in
		// place.
		if (uiState == 1 && wantTableList)
			{
			synchronized (tables)
				{
				tables = list;
				}
			alertClose();
			hideList();
			initTableSelectionScreen();
			}
		else if (uiState == 2)
			{
			synchronized (tables)
				{
			    setListSize(list.size() + 1);
			    tables = list;
			    
			    // Row i shows list element i - 1, because row 0 is "Create new table".
			    for (int i = 1; i < listSize; i++)
			        {
					Vector table = (Vector) list.elementAt(i - 1);
					if (table.elementAt(1) == null && table.elementAt(3) == null)
						{
						// Empty table cannot be joined
						setFlag(i);
						}
					else
						{
						clearFlag(i);
						}
					}
			    }
			
			repaint();
			}
		}
	
	public void netPollEvent()
		{
		if (uiState == 1)
			{
			client.getRoomList();
			}
	    else if (uiState == 2)
	    	{
			client.getGameList();
			}
		else
			{
			if (game.gameOver)
				{
				// Counts polls while the game is over. After 21 polls the interval goes back to
				// 10, ending the fast polling started by a start request.
				startPollCount++;
				if (startPollCount > 20)
					{
					// Return to the normal poll interval
					client.setPollInterval( 10);
					startPollCount = 0;
					}
				}
			else
				if (!myTurn)
					client.setPollInterval( 3);
			
			client.poll();
			}
		}
	
	public void netGameExited()
		{
		}
	
	public void netUserDisconnected()
		{
		}
		
	public void netUserEnteredRoom(String name)
		{
		}
		
	public void netGameStarted(int color)
		{
		client.setPollInterval( -1);
		client.setPollInterval( 10);

		// Start game
		if (color == 0)
	        side = Piece.WHITE;
		else
			side = Piece.BLACK;

		// Puts the cursor on column 4 of the bottom screen row.
		cursorX = 4;
		cursorY = 7;
		selectedX = -1;
		selectedY = -1;
		
		// Close any existing alerts!
		alertClose();

		previousMove.from.x = -1;
		
		uiState = 4;
		
		game.initStandardGame( color);
		promotionType = -1;
		
		// White moves first.
		setMyMove(color == 0);
		
		setInfoText("Start! " + (color == 0 ? "Your" : (playerName1 + "'s")) + " turn.");

		updatePlayerName((color == 0 ? 0 : 8), playerName1);
		updatePlayerName((color == 0 ? 8 : 0), playerName2);
	    setTurn( 0);
	    
	    updateBoard();
		
		repaint();
		serviceRepaints();
		}

	/**
	 * Game was created!
	 */
	public void netGameCreated(int gameId)
		{
		// Clear chat messages from previous game
		chatMessages = new Vector();
		
		this.gameId = gameId;
		
		// Close the create table alert!
		alertClose();
		
		// The waiting alert is closed before the screen changes, so the game soft keys set by
		// initGameScreen are the ones the new alert saves.
		hideList();
		initGameScreen( true);
		alertInit("Game created!", "Now please wait for an opponent.", new String[] { "OK" }, (short) -1);
		setInfoText("Waiting for opponent.");
		
		client.setPollInterval( 20);
		}
	
	public void netGameInfo(int gameId, Vector players, Hashtable options)
		{
		// Clear chat messages from previous game
		chatMessages = new Vector();
		this.gameId = gameId;
		
		// Bit 1 means white is taken and bit 2 means black is taken, so 3 means both seats are
		// filled.
		int positions = 0;
		if (gameId == gameId)
			{
			for (int i = 0; i < players.size(); i++)
				{
				Vector p = (Vector) players.elementAt(i);
				
				// Get player position
				String playerName = ((String) p.elementAt(0));
				// A player vector holds the name at index 0 and the position at index 5 (0 white,
				// 1 black).
				Integer pos = ((Integer) p.elementAt(5));
				if (pos.intValue() == 0)
					{
					// Player1: WHITE. Our side is the seat of the entry with our login.
					playerName1 = playerName;
					if (playerName.equals(login))
						side = Piece.WHITE;
					positions |= 1;
					}
				else if (pos.intValue() == 1)
					{
					// Player2: BLACK
					playerName2 = playerName;
					if (playerName.equals(login))
						side = Piece.BLACK;
					positions |= 2;
					}
				}
			
			// Both positions taken
			if (positions == 3)
				opponentHere = true;
			
			// Copy game options
			Enumeration optionKeys = options.keys();
			while (optionKeys.hasMoreElements())
				{
				Integer name = (Integer) optionKeys.nextElement();
				Integer value = (Integer) options.get(name);

				game.setOption(name, value);
				}
		    
			alertClose();
			
			hideList();
			initGameScreen(true);
			// The "Game joined" alert (3) is handled by the wait-state branch of onAlertResult.
			alertInit("Game joined!", "Start game against " + (side == Piece.WHITE ? playerName2 : playerName1) + "?", new String[] { "Start!", "Not yet" }, (short) 3);
			client.setPollInterval( 10);
			}
		}
	
	public void netUserJoinedGame(Vector player)
		{
		opponentHere = true;
		
		String playerName = ((String) player.elementAt(0));
		Integer pos = ((Integer) player.elementAt(5));
		if (pos.intValue() == 0)	// Player1: WHITE
			playerName1 = playerName;
		else if (pos.intValue() == 1)	// Player2: BLACK
			playerName2 = playerName;
		
		if (uiState == 5)
			{
			// A plain notice (-1) is replaced rather than stacked under the join alert.
			if (alertShown && alertState == -1)
				alertClose();
			alertInit( playerName + " joined!", "Press start when you are ready.", new String[] { "Start!", "Discard" }, (short) 2);
			serviceRepaints();
			
			if (soundsOn)
				playSound(joinSound);
			
			setInfoText(playerName + " joined!");
			insertChatMessage(">>", playerName + " joined the game!", -1, true);
			}
		}
	
	public void netUserLeftGame(String user)
		{
		// Reset opponent
		opponentHere = false;
		
		// Names and chat are only updated on the game screens.
		if (uiState == 4 || uiState == 5)
			{
			// Reset opponent name
			if (side == Piece.WHITE)
				{
				insertChatMessage(">>", playerName2 + " left the game!", -1, true);
				playerName2 = "";
				updatePlayerName(8, playerName2);
				}
			else
				{
				insertChatMessage(">>", playerName1 + " left the game!", -1, true);
				playerName1 = "";
				updatePlayerName(8, playerName1);
				}

			client.setPollInterval( 20);

			// Stop a running game
			if (!game.gameOver)
				{
		        uiState = 5;
		        game.stopGame(side);
		        
		        updateMoveArrows();

		        alertInit("Opponent quit!", "You won the game - congratulations!", new String[] { "Close" }, (short) -1);
		        
				setInfoText(user + " wins.");
				}
			else
				{
		        alertClose();
		        alertInit("Opponent quit!", "Please wait for another opponent.", new String[] { "OK" }, (short) -1);
				}

			setInfoText("Waiting for opponent.");
			}
		}
	
	public void netGameMessage(BitDecoder decoder, int ping)
		{
		// 6-bit message type
		int messageType = decoder.getNextValue(6);
		
		// Message types are 1 move, 2 undo request, 3 undo granted, 4 draw offered, 5 draw
		// accepted, 6 opponent resigned and 7 move rejected. Any other type is ignored.
		if (messageType == 1)
			{
			// Move: 6-bit from, 6-bit to, optional promotion, time left
			int from = decoder.getNextValue( 6);
			int to = decoder.getNextValue( 6);
			int promotion = -1;
			
			// One flag bit, then 2 bits for the piece. The wire order 0..3 is queen, rook,
			// bishop, knight, which differs from the alert's order.
			if (decoder.getNextValue( 1) == 1)
				{
				switch (decoder.getNextValue( 2))
				    {
					case 0:
					    promotion = Piece.QUEEN;
					    break;
					case 1:
					    promotion = Piece.ROOK;
					    break;
					case 2:
					    promotion = Piece.BISHOP;
					    break;
					case 3:
					    promotion = Piece.KNIGHT;
					    break;
					}
				}
			
			// The time is a 4-bit bit count followed by a value in seconds. It is turned into ms
			// minus one second and clamped at 0. Example: count 7, value 90 gives 89000.
			int timeLeft = decoder.getNextValue(decoder.getNextValue(4)) * 1000 - 1000;
			if (timeLeft < 0) timeLeft = 0;
			
			Move move = new Move(from, to);

			// Do not make move (we've already made it!)
			if (from != myMoveFrom)
				{
				// A move whose source square equals myMoveFrom is treated as the echo of our own
				// move. It only updates the clocks.
				game.makeMove( move, promotion);

				setMyMove( true);
				// A zero step recomputes selectState for the square under the cursor now that the
				// board has changed.
				moveCursor( 0, 0);
				updateBoard();
				
				repaint();
				serviceRepaints();
				
                client.setPollInterval( 10);
				
				// Play moving sound
				if (soundsOn)
					playSound(moveSound);
				
				// Set time of other color
				game.setTimeLeft( side ^ Piece.BLACK, timeLeft);
				
				// Own time from the local timer, reduced by the ping time
				game.setTimeLeft( side, game.getTimeLeft( side) - ping - 1000, false);
				}
			else
				{
				// Update the time from the response as this move was made from us!
				game.setTimeLeft(side, timeLeft);
				
				game.setTimeLeft( side ^ Piece.BLACK, game.getTimeLeft( side ^ Piece.BLACK) - ping - 1000, false);
				}
			}
		else if (messageType == 2)
			{
			// Undo request with move index
			int currentMove = decoder.getNextValue( decoder.getNextValue( 3));

			// A 3-bit bit count, then the move index. The request is only accepted when it names
			// the last move and no promotion alert (19) is open.
			if (currentMove != game.allMoves.size() - 1 || alertShown && alertState == 19)
				{
				System.out.println("Undo requested, but wrong move index!? " + undoMove + " " +
						(game.allMoves.size() - 1));
				}
			else
				{
			    undoMove = currentMove;
				client.setPollInterval( 10);
				alertInit("Undo reqested!", "The opponent request to undo his move. Do you accept?",
						new String[] { "Accept", "Reject" }, (short) 13);					
				}
			}
		else if (messageType == 3)
			{
			// Undo granted with move index and time left
			int currentMove = decoder.getNextValue( decoder.getNextValue( 3));

			int timeLeft = decoder.getNextValue(decoder.getNextValue(4)) * 1000 - 1000 - ping;
			if (timeLeft < 0) timeLeft = 0;
			
			// The grant is only applied when it matches the index we requested and that move is
			// still the last one.
			if (undoMove != currentMove || undoMove != game.allMoves.size() - 1)
				System.out.println("Undo granted, but wrong move index!? " + undoMove + " " +
						(game.allMoves.size() - 1));
			else
				{
				client.setPollInterval( 10);
				
				game.undoMove();
				
				// Set timeLeft
				if (myTurn)
					game.setTimeLeft( side ^ Piece.BLACK, timeLeft);
				else
					game.setTimeLeft( side, timeLeft);

				alertInit("Undo granted!", "The opponent granted your request to undo your move.",
						new String[] { "OK" }, (short) 14);
				}
			}
		else if (messageType == 4)
			{
			client.setPollInterval( 10);
			alertInit("Draw offered!", "The opponent offers a draw. Do you accept?",
					new String[] { "Accept", "Reject" }, (short) 12);				
			}
		else if (messageType == 5)
			{
			client.setPollInterval( 10);

			// No more timer
			game.stopGame(-1);

			uiState = 5;

			updateMoveArrows();

            setInfoText("Draw accepted!");
			}
		else if (messageType == 6)
			{
			client.setPollInterval( 10);
			
			// Other color resigned
			game.stopGame(side);
			
			uiState = 5;

			// Repaint square only (cursor)
			paintSquare(cursorX + cursorY * 8);
			updateMoveArrows();

            setInfoText("Opponent resigned!");
			}
		else if (messageType == 7)
			{
			client.setPollInterval( 10);
			
			// Undo our rejected move
			game.undoMove();
				
			alertInit("Bad move!", "Server replied that this is a bad move!",
					new String[] { "OK" }, (short) 18);
			}
		}
	
	public void netMessageTable(String from, String message)
		{
		if (soundsOn)
			playSound(messageSound);

		insertChatMessage(from, message, (side == Piece.WHITE ? Piece.BLACK : Piece.WHITE));
		}
	
	public void netGameOver(int wonSide, int[] time)
		{
        uiState = 5;
        paintSquare(cursorX + cursorY * 8);
        updateMoveArrows();
		
		// time[0] is white's clock and time[1] is black's, in seconds. Then the clock stops.
		game.setTimeLeft( Piece.WHITE, time[0] * 1000);
		game.setTimeLeft( Piece.BLACK, time[1] * 1000);
		game.stopGame(-1);

		client.setPollInterval( -1);
		client.setPollInterval( 10);
		
		// No move made means a plain game over (time-out or draw).
		Move winMove = game.allMoves.size() > 0 ? (Move) game.allMoves.lastElement() : null;
		// On mate the side to move is the one mated, so white to move means black (playerName2)
		// wins.
		if (winMove != null && winMove.checkMate)
			{
			alertInit("Check mate!",
					(game.isWhitesTurn() ? playerName2 : playerName1) + " wins the game! Start new game?",
					new String[] { "Yes", "No" }, (short) 7);
			setInfoText((game.isWhitesTurn() ? playerName2 : playerName1) + " wins!");
			}
		else if (winMove != null && winMove.staleMate)
			{
			alertInit("Stale mate!", "The game is a draw! Start new game?",
					new String[] { "Yes", "No" }, (short) 7);
			setInfoText("The game is a draw!");
			}
		else
			{
			// wonSide 0 or 1 names a winner. Any other value is a draw.
			if (wonSide == 0 || wonSide == 1)
				{
				alertInit("Game Over!",
						(wonSide == 0 ? playerName1 : playerName2) + " wins the game! Start new game?",
						new String[] { "Yes", "No" }, (short) 7);
				setInfoText((wonSide == 0 ? playerName1 : playerName2) + " wins!");
				}
			else
				{
				alertInit("Game over!", "The game is a draw! Start new game?",
						new String[] { "Yes", "No" }, (short) 7);
				setInfoText("The game is a draw!");
				}
			}
		}
	
	public void netPing()
		{
		}
	
	public void netPong()
		{
		}
	
	public void netAlreadyLoggedIn() {}
	public void netEnterRoomFailed() {}
	public void netExitRoomFailed() {}
	public void netPacketReceived(int size) {}
	public void netPacketSent(int size) {}

	/**
	 * Updates edited text.
	 */
	public void cellTextUpdated(String string)
		{
		// While editing, row 0 updates loginEdit and any other row passwordEdit.
		if (uiState == 6 && cellTextReaderEnabled)
			{
			if (listSelected == 0)
				loginEdit = string;
			else
				passwordEdit = string;
			
			repaint();
			}
		else if (uiState == 7)
			{
			// The text fits when narrower than 176 minus the name width minus 10 px of margins; it
			// is then shown from the start.
			chatText = string;
		    
			// Does the whole text fit?
			if (normalFont.stringWidth(chatText) < 176 - chatNameWidth - 5 - 5)
				{
				// Show all text from beg. to end
				chatEnd = chatText.length();
				chatStart = 0;

				chatScrollFromStart = true;
				}
			else
				{
				// Adjust chatEnd when text got shorter
				if (chatEnd > chatText.length())
					{
					chatEnd = chatText.length();
					
					if (chatCursor > chatEnd) chatCursor = chatEnd;
					}

				// Cursor before the last char: scroll towards the end
				if (chatCursor == chatText.length() - 1)
					cellTextAdjustAnchors(false, chatCursor + 1);
				}
			
			updateChatCellText();

			repaint( chatNameWidth, chatY, 176 - chatNameWidth - 2, chatHeight);
			}
		}
	
	public void cellTextAdjustAnchors(boolean left, int pos)
		{
		// The visible window moves by 10 characters per step, clamped to the text.
		if (left)
			{
			if (!chatScrollFromStart && normalFont.stringWidth(chatText.substring(pos, chatEnd))
					> 176 - chatNameWidth - 6 || chatScrollFromStart &&
					pos < chatStart)
				{
				// Shift text anchors left!
				chatStart -= 10;
				if (chatStart < 0) chatStart = 0;
				chatScrollFromStart = true;
				}
			}
		else
			{
			if (chatScrollFromStart && normalFont.stringWidth(chatText.substring(chatStart, pos))
					> 176 - chatNameWidth - 6 || !chatScrollFromStart &&
					pos > chatEnd)
				{
				// Shift text anchors right!
				chatEnd += 10;
				if (chatEnd > chatText.length()) chatEnd = chatText.length();
				chatScrollFromStart = false;
				}
			}
		}
	
	/**
	 * Stores the cursor position and triggers repaint.
	 */
	public void cellTextCursorMoved(int position)
		{
		// Uses the same lock as updateChatCellText so anchors and drawing stay consistent.
		synchronized (cellTextReader)
			{
			// Chat window: shift anchor points if required!
			if (uiState == 7)
				{
				if (position < chatCursor)
					cellTextAdjustAnchors(true, position);
				else if (position > chatCursor)
					cellTextAdjustAnchors(false, position);
				}
			
			chatCursor = position;
			}
		
		if (uiState == 6 && cellTextReaderEnabled)
			repaint();
		else if (uiState == 7)
			{
			updateChatCellText();
			
			repaint( chatNameWidth, chatY, 176 - chatNameWidth - 2, chatHeight);
			}
		}
	
	/**
	 * Sets cursor visible.
	 */
	public void cellTextCursorBlinked(boolean visible)
		{
		cursorVisible = visible;
		
		if (uiState == 6 && cellTextReaderEnabled)
			repaint();
		else if (uiState == 7)
			{
			updateChatCellText();
			
			repaint( chatNameWidth, chatY, 176 - chatNameWidth - 2, chatHeight);
			}
		}
	
	/**
	 * Paint the edited settings text.
	 */
	public void paintCellText(Graphics g)
		{
		String text = listSelected == 0 ? loginEdit : passwordEdit;
		
		g.setClip( listX, listY, listW, listH);
		g.setColor( 0xFFFFFF);
		// The field is eight "w" widths, matching the maximum length of 8.
		g.fillRect( listX + cellTextPosition, listY + listRowHeight * listSelected + 6,
				8 * textFont.stringWidth("w"), textFont.getHeight());
		
		if ( text != null )
			{
			g.setColor(0);
	        g.setFont(textFont);
	        g.drawString( text, listX + cellTextPosition,
	        		listY + listRowHeight * listSelected + 6, Graphics.TOP | Graphics.LEFT);
			}

		if (cursorVisible)
			{
			// Draw cursor
			int startX = textFont.stringWidth(text.substring(0, chatCursor));
	
			g.setColor( 0x666666);
			g.drawLine( listX + cellTextPosition + startX,
					listY + listRowHeight * listSelected + 6,
					listX + cellTextPosition + startX,
					listY + listRowHeight * listSelected + 6 + (textFont.getHeight() * 2 / 3));
			}
		}
	
	/**
	 * Updates the chat input line.
	 */
	public void updateChatCellText()
		{
		synchronized (cellTextReader)
			{
			synchronized (backGraphics)
				{
				backGraphics.setClip( chatNameWidth, chatY, 176 - chatNameWidth - 5, chatHeight);
				backGraphics.setColor( 0xE2E2E2);
				backGraphics.fillRect( chatNameWidth, chatY, 176 - chatNameWidth - 5, chatHeight);
				
				backGraphics.setColor( 0x000000);
				backGraphics.setFont( normalFont);
				
				// Draw text from anchor point
				int cursorX;
				// In right-aligned mode the text ends at chatEnd at x 170, and the cursor is
				// measured back from there.
				if (!chatScrollFromStart)
				    {
				    // Right aligned up to chatEnd
				    backGraphics.drawString(chatText.substring( 0, chatEnd), 170, chatY, Graphics.TOP | Graphics.RIGHT);
				    cursorX = 170 - (chatCursor < chatEnd ?
				    		normalFont.stringWidth( chatText.substring( chatCursor, chatEnd)) : 0);
				    }
				else
				    {
					backGraphics.drawString(chatText.substring( chatStart), chatNameWidth, chatY, Graphics.TOP | Graphics.LEFT);
					cursorX = chatNameWidth + normalFont.stringWidth( chatText.substring( chatStart, chatCursor));
					}

				if (cursorVisible)
					{
					backGraphics.setColor( 0x787878);
					backGraphics.drawLine(cursorX, chatY,
							cursorX, chatY + chatHeight);
					}
				}
			}
		}
	
	/**
	 * Insert a chat message.
	 */
	public void insertChatMessage(String name, String text, int side)
		{
		insertChatMessage( name, text, side, false);
		}
	
	/**
	 * Insert a chat message, wrapped into lines.
	 * 
	 * @param name name string
	 * @param text text to display
	 * @param side side (also color)
	 * @param ignorePopup whether not to show the new message notice
	 */
	public void insertChatMessage(String name, String text, int side, boolean ignorePopup)
		{
		int i = 0;
		boolean firstRow = true;
		boolean finished = false;
		int lastWidth = 0;
		
		do
			{
			// The first row shares its width with the "name: " prefix.
			if (firstRow)
				lastWidth += boldFont.stringWidth(name + ": ");
			
			// Go up to maximum width!
			for (; i < text.length(); i++)
				{
				char c = text.charAt(i);
				lastWidth += normalFont.charWidth(c);
				
				// Rows wrap at 165 px.
				if (lastWidth > 165)
					break;
				}
			
			if (i != text.length())
				{
				// Try to find a whitespace to make a nice wrap
				int possibleSplit = i;
				// Backs off to the last space and breaks after it. With no space, the row is cut
				// one character before the overflow.
				while (--i > 0)
					{
					if (text.charAt(i) == ' ')
						{
						i++;
						break;
						}
					}
				
				// No whitespace: cut the word
				if (i == 0)
					i = possibleSplit - 1;
				}
			else
				finished = true;
			
			// Insert vector to chat message list
			Vector vec = new Vector(3);
			
			Integer color;
			// Our side is red, the opponent dark blue, and anything else (such as -1 notices)
			// black.
			if (side == this.side)
				color = new Integer(0xFF0000);
			else if (side == (this.side ^ Piece.BLACK))
				color = new Integer(0x000B9A);
			else
				color = new Integer(0x000000);
			
			vec.addElement( color);
			vec.addElement(firstRow ? name : null);
			vec.addElement( text.substring(0, i));
			
			// Continue with the rest of the text
			firstRow = false;
			lastWidth = 0;
			text = text.substring(i);
			i = 0;

			// chatMessages must exist. netGameCreated and netGameInfo create it.
			chatMessages.addElement( vec);
			}
		while (!finished);
		
		if (uiState == 7)
			updateChatMessages();
		else if (!ignorePopup)
			{
			// Set a notice in chat box when not in chat screen!
			chatUnread = true;
			synchronized (backGraphics)
				{
				// The unread notice comes from sprite (53, 22) and is copied into the board buffer
				// too.
				backGraphics.setClip( 72, 194, 14, 9);
				backGraphics.drawImage(pieceImage, 19, 172, Graphics.TOP | Graphics.LEFT);
				}
			synchronized (boardGraphics)
				{
				boardGraphics.setClip( 72, 194, 14, 9);
				boardGraphics.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			repaint( 72, 194, 14, 9);
			serviceRepaints();
			}
		}
	
	/**
	 * Update chat messages (called when chat screen is shown!).
	 */
	public void updateChatMessages()
		{
		// Clears the unread notice in both buffers.
		synchronized (boardGraphics)
			{
			boardGraphics.setClip( 72, 194, 14, 9);
			boardGraphics.setColor( 0xFFAF00);
			boardGraphics.fillRect( 72, 194, 14, 9);
			}

		synchronized (backGraphics)
			{
			// Clear the new message notice
			backGraphics.setClip( 72, 194, 14, 9);
			backGraphics.setColor( 0xFFAF00);
			backGraphics.fillRect( 72, 194, 14, 9);

			// The clip limits the full fill to the message area between the stripes and the input
			// line.
			backGraphics.setClip( 1, 25 + boldFont.getHeight() + 6 + 10, 174,
					chatY - 2 - (25 + boldFont.getHeight() + 6 + 10));

			backGraphics.setColor( 0xFFFFFF);
			backGraphics.fillRect( 0, 0, 176, 208);
			
			// The newest row goes at the bottom. Rows are bold height + 2 apart, drawn upward
			// until past the top.
			int currentY = chatY - 2 - boldFont.getHeight() - 2;

			// Draw from the newest message upwards
			for (int i = chatMessages.size() - 1; i >= 0; i--)
				{
			    Vector vec = (Vector) chatMessages.elementAt(i);
				Integer color = (Integer) vec.elementAt(0);
				String name = (String) vec.elementAt(1);
				String text = (String) vec.elementAt(2);

				backGraphics.setColor( color.intValue());
				
				int xOffset;
				if (name != null)
					{
					xOffset = boldFont.stringWidth(name + ": ");
					backGraphics.setFont( boldFont);
					backGraphics.drawString((name + ": "), 5, currentY,
							Graphics.TOP | Graphics.LEFT);
					}
				else
					xOffset = 0;

				backGraphics.setFont( normalFont);
				backGraphics.drawString(text, 5 + xOffset,
						currentY, Graphics.TOP | Graphics.LEFT);
				
				// Check if we can display any more text
				if (currentY < 25 + boldFont.getHeight() + 6 + 10)
					break;
				
				currentY -= boldFont.getHeight() + 2;
				}
			}
		
		repaint( 1, 25 + boldFont.getHeight() + 6 + 10, 174,
				chatY - 2 - (25 + boldFont.getHeight() + 6 + 10));
		}
	
	// Paints the undo/redo arrows of the move history
	void updateMoveArrows()
		{
		synchronized (boardGraphics)
            {
			// The left arrow is bright when there are moves to undo, the right one when there are
			// moves to redo.
			drawArrow( boardGraphics, 163, 6, game.allMoves.size() > 0 ?
					0xB0EFAC : 0x397935, true);
			drawArrow( boardGraphics, 169, 6, game.futureMoves.size() > 0 ?
					0xB0EFAC : 0x397935, false);
            }
		
		repaint( 163, 6, 10, 7);
		}
	
	void drawArrow(Graphics g, int x, int y, int arrowColor, boolean left)
		{
        // Four vertical lines of 7, 5, 3 and 1 px form a triangle pointing left or right.
        g.setClip( x, y, 4, 7);
        g.setColor( arrowColor);
        g.drawLine(x + (left ? 3 : 0),
        		y + 0,
        		x + (left ? 3 : 0),
        		y + 6);
        g.drawLine(x + (left ? 2 : 1),
        		y + 1,
        		x + (left ? 2 : 1),
        		y + 5);
        g.drawLine(x + (left ? 1 : 2),
        		y + 2,
        		x + (left ? 1 : 2),
        		y + 4);
        g.drawLine(x + (left ? 0 : 3),
        		y + 3,
        		x + (left ? 0 : 3),
        		y + 3);
		}
	
	/**
	 * Paints the time left of a player.
	 * 
	 * @param side player color
	 * @param t digits of 'mm:ss'
	 */
	void paintTimeLeft(int side, byte[] t)
		{
		int minX, minY, xOffset;
		
		synchronized (boardGraphics)
			{
			boardGraphics.setFont( timeFont);

			int charWidth = timeFont.charWidth('0');
			int colonWidth = timeFont.charWidth(':');

			// The clock is right-aligned to x 149. Example: 8 px digits and a 4 px colon start at
			// 113, 36 px wide.
			xOffset = 149 - ((charWidth << 2) + colonWidth);
			// Our clock is at y 171 (bottom) and the opponent's at y 24.
			int yOffset = ((side == this.side) ? 171 : 24);

			boardGraphics.setClip( xOffset, yOffset,
					(charWidth << 2) + colonWidth, timeFont.getHeight());

			// Background color
			boardGraphics.setColor( 0xFFEBB8);
			boardGraphics.fillRect(xOffset, yOffset,
					(charWidth << 2) + colonWidth, timeFont.getHeight());
			boardGraphics.setColor( 0x402E9D);

			minX = xOffset;
			// Output 'mm:ss'
			for (int c = 0; c < 4; c++)
				{
				// Center time values
				int d = (charWidth - timeFont.charWidth((char) ('0' + t[c]))) >> 1;
				if (d < 0) d = 0;
				boardGraphics.drawChar( (char) ('0' + t[c]), xOffset + d,
						yOffset, Graphics.TOP | Graphics.LEFT);
				
				xOffset += charWidth;
				if (c == 1)
					{
					boardGraphics.drawChar(':', xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
					xOffset += colonWidth;
					}
				}
			
			minY = yOffset;
			}

		repaint( minX, minY, xOffset - minX, timeFont.getHeight());
		}
	}
