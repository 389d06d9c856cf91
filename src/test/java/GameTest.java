/*
 * End-to-end tests of the chess MIDlet against a local ChessServer. The MIDlet is driven by
 * simulated key presses through Harness and inspected through its canvas fields, while the
 * opponents use the project's Client through Opponent. The server, port, canvas and opponents are
 * static because the tests run in name order. Each test relies on the screen, session and table
 * the previous one left, from login and room lists through a timed game, undo, draws, promotion,
 * mate, chat and timeouts to server failures. While it waits, Harness.await polls the canvas for
 * news, doing the poll timer's work.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3 to 15: the MIDlet, logged in as alice, against the server stand-in on a free port; bob
 * and carol are the project's own Client. The steps run in order, each on the state the last left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static final int UP = Harness.UP, DOWN = Harness.DOWN, LEFT = Harness.LEFT, RIGHT = Harness.RIGHT,
            FIRE = Harness.FIRE, LEFT_SOFT = Harness.LEFT_SOFT, RIGHT_SOFT = Harness.RIGHT_SOFT;

    static ChessServer server;
    static int port;
    static String url;
    static ChessCanvas canvas;
    static Opponent bob, carol;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the server pick a free port. The port is kept so that
        // q_aRestartedServerAnswersBadSession can start a new server at the same URL.
        server = new ChessServer(0);
        port = server.getPort();
        url = "http://localhost:" + port + "/chess";
        Harness.start(url);
        canvas = Harness.canvas;
        Harness.key(FIRE, DOWN, FIRE, FIRE);   // splash, Settings, edit Login
        Harness.type("255544422233");          // alice
        Harness.key(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);   // Save
    }

    static void key(int... codes) throws InterruptedException {
        Harness.key(codes);
    }

    static void awaitAlert(final String title) throws Exception {
        Harness.await("the alert " + title, () -> title.equals(Harness.alert()));
    }

    /**
     * Gives the board index that the game and server use: the file plus eight per rank. For
     * example, e2 gives 4 + 8 = 12 and e4 gives 28, the numbers bob sees for alice's first move.
     */
    static int square(String name) {
        return name.charAt(0) - 'a' + (name.charAt(1) - '1') * 8;
    }

    /** The first whole number in an event's text. */
    static int number(String event) {
        // If the text has no digit, the pattern does not match, the text stays unchanged and
        // parseInt throws. For "x [7, 2]" it gives 7.
        return Integer.parseInt(event.replaceAll("^[^0-9]*([0-9]+).*$", "$1"));
    }

    /** Moves the cursor onto a square and presses FIRE, as the player does (white's view). */
    static void pick(String name) throws Exception {
        // Screen rows count down from rank 8, so e2 is column 4, row 6.
        int x = name.charAt(0) - 'a', y = 7 - (name.charAt(1) - '1');
        // The cursor is read again after each press, and each loop stops after eight presses. A
        // cursor that does not move therefore ends the loop instead of hanging it, and FIRE is
        // pressed either way.
        for (int i = 0; i < 8 && ((Integer) Harness.field(canvas, "cursorX")).intValue() != x; i++) {
            key(((Integer) Harness.field(canvas, "cursorX")).intValue() < x ? RIGHT : LEFT);
        }
        for (int i = 0; i < 8 && ((Integer) Harness.field(canvas, "cursorY")).intValue() != y; i++) {
            key(((Integer) Harness.field(canvas, "cursorY")).intValue() < y ? DOWN : UP);
        }
        key(FIRE);
    }

    static void move(String from, String to) throws Exception {
        pick(from);
        pick(to);
    }

    /** Alice plays a move, then bob answers with his. */
    static void exchange(String alice, String bobs) throws Exception {
        move(alice.substring(0, 2), alice.substring(2));
        answer(bobs);
    }

    /** Bob, once he has seen alice's move, plays his, and alice waits for it. */
    static void answer(String bobs) throws Exception {
        final ChessGame game = Harness.game();
        // The prefix matches a move, kind 1 in Opponent's text, so bob replies only after alice's
        // move has reached him. Alice then waits for turn 0, white's turn.
        bob.await("netGameMessage 1");
        bob.client.makeMove(square(bobs.substring(0, 2)), square(bobs.substring(2)));
        Harness.await("black's move", () -> game.turn == 0);
    }

    static Vector chatTexts() throws Exception {
        Vector texts = new Vector();
        // Each chat message is a Vector whose element 2 holds its text.
        Vector messages = (Vector) Harness.field(canvas, "chatMessages");
        for (int i = 0; i < messages.size(); i++) {
            texts.addElement(((Vector) messages.elementAt(i)).elementAt(2));
        }
        return texts;
    }

    @Test
    public void a_connectWithATakenLoginIsDenied() throws Exception {
        // Holding the login first makes alice's connect fail. The squatter then disconnects so the
        // next test can log in as alice.
        Opponent squatter = new Opponent(url, "alice");
        key(FIRE);
        awaitAlert("Access denied!");
        key(FIRE);
        squatter.client.disconnect();
        squatter.await("netDisconnected");
    }

    @Test
    public void b_connectLandsOnTheRoomList() throws Exception {
        key(FIRE);
        Harness.await("the room list", () -> canvas.uiState == 1);
        Vector rooms = (Vector) Harness.field(canvas, "rooms");
        assertEquals(3, rooms.size());
        assertEquals("Lobby", ((Vector) rooms.elementAt(0)).elementAt(1));
        assertNull(Harness.alert());
    }

    @Test
    public void c_roomsRefreshByPollingAndBackDisconnects() throws Exception {
        bob = new Opponent(url, "bob");
        carol = new Opponent(url, "carol");
        bob.client.enterRoom(3);
        carol.client.enterRoom(3);
        bob.await("netGameList");
        carol.await("netGameList");
        // The third row is room 3. With bob and carol in it, column 3 of that row reads FULL once
        // alice's canvas polls again.
        Harness.await("the full room", () -> "FULL".equals(
                ((Vector) ((Vector) Harness.field(canvas, "rooms")).elementAt(2)).elementAt(3)));
        key(RIGHT_SOFT);
        assertEquals("Really quit?", Harness.alert());
        key(FIRE);
        assertEquals(0, canvas.uiState);
        // Only bob and carol keep sessions once alice's quit has reached the server, so the FIRE
        // below connects afresh.
        Harness.await("the server to drop alice", () -> ((Hashtable) Harness.field(server, "sessions")).size() == 2);
        key(FIRE);
        Harness.await("the room list", () -> canvas.uiState == 1);
    }

    @Test
    public void d_tablesRefreshByPollingAFullTableIsRefusedAndBackLeavesTheRoom() throws Exception {
        bob.client.enterRoom(1);
        bob.client.createGame(0, null);
        int id = number(bob.await("netGameCreated"));
        key(FIRE);
        Harness.await("the table list", () -> canvas.uiState == 2);
        carol.client.enterRoom(1);
        carol.client.joinGame(id);
        carol.await("netGameInfo");
        Harness.await("carol at bob's table", () -> "carol".equals(
                ((Vector) ((Vector) Harness.field(canvas, "tables")).elementAt(0)).elementAt(3)));
        // FIRE on the top entry opens table creation, as the next test shows, so DOWN first moves
        // the cursor to bob's table.
        key(DOWN, FIRE);
        awaitAlert("Game full!");
        key(FIRE, RIGHT_SOFT);
        assertEquals(1, canvas.uiState);
        // Bob leaving and carol disconnecting empties room 1 for the next test's table.
        bob.client.leaveGame(id);
        carol.client.disconnect();
        carol.await("netDisconnected");
    }

    @Test
    public void e_createATimedTableAndWait() throws Exception {
        key(FIRE);
        Harness.await("the table list", () -> canvas.uiState == 2);
        key(FIRE);
        assertEquals(3, canvas.uiState);
        key(DOWN, FIRE, DOWN, LEFT, DOWN, DOWN, DOWN, FIRE);   // Timer Yes, 60 min, Save
        awaitAlert("Game created!");
        assertEquals(5, canvas.uiState);
        assertTrue(canvas.gameId > 0);
        assertEquals(60, Harness.game().initialTime);
        key(FIRE);
    }

    @Test
    public void f_waitMenu() throws Exception {
        key(RIGHT_SOFT, FIRE);
        assertEquals("No opponent!?", Harness.alert());
        // Each menu pick begins with FIRE to dismiss the previous alert. The second item is not
        // available, and the fourth toggles sounds.
        key(FIRE, RIGHT_SOFT, DOWN, FIRE);
        assertEquals("Feature not available", Harness.alert());
        key(FIRE, RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
        assertEquals("Sounds OFF", Harness.alert());
        assertFalse(canvas.soundsOn);
        // The last FIRE dismisses the second toggle's alert, which leaves sounds on for later
        // tests.
        key(FIRE, RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertTrue(canvas.soundsOn);
    }

    @Test
    public void g_opponentJoinsTheTable() throws Exception {
        bob.client.joinGame(canvas.gameId);
        bob.await("netGameInfo");
        awaitAlert("bob joined!");
        assertEquals(2, canvas.alertState);
        assertTrue(chatTexts().toString().contains("bob joined"));
    }

    @Test
    public void h_startShowsTheBoardTurnAndSixtyMinuteClocks() throws Exception {
        // FIRE on the join alert makes alice ready; the game starts only once bob calls startGame.
        key(FIRE);
        assertEquals("Ready to play...", Harness.alert());
        bob.client.startGame();
        bob.await("netGameStarted [1]");
        Harness.await("the game", () -> canvas.uiState == 4);
        assertEquals(0, canvas.side);
        assertNull(Harness.alert());
        final ChessGame game = Harness.game();
        assertEquals(2, game.board.board[square("d1")]);
        // The digits are minute tens, minute units, second tens and second units, computed as in
        // m_: 3600 s gives 6, 0, 0, 0.
        Harness.await("black's clock at 60:00", () -> Arrays.equals(new byte[] { 6, 0, 0, 0 }, game.blackDigits));
    }

    @Test
    public void i_playMovesBothWays() throws Exception {
        final ChessGame game = Harness.game();
        move("e2", "e4");
        // From 12 and to 28 are e2 and e4. The time field, white's remaining seconds, starts with
        // 35 because it is still just under 3600.
        assertTrue(bob.await("netGameMessage").startsWith("netGameMessage 1 12 28 time 35"));
        key(FIRE);
        assertEquals("Opponent's turn!", Harness.alert());
        key(FIRE);
        bob.client.makeMove(square("d7"), square("d5"));
        Harness.await("black's move", () -> game.turn == 0);
        assertEquals(14, game.board.board[square("d5")]);
        move("e4", "d5");
        assertEquals(6, game.board.board[square("d5")]);
        assertEquals(1, ((Vector) Harness.field(canvas, "blackCaptured")).size());
        assertEquals("alice moves e4xd5", Harness.field(canvas, "infoText"));
        assertEquals(square("d5"), ((Move) Harness.field(canvas, "previousMove")).to.getCode());
    }

    @Test
    public void j_undoRequestedAndGrantedBothWays() throws Exception {
        final ChessGame game = Harness.game();
        key(RIGHT_SOFT, FIRE);   // Undo
        // The first 17 characters are "netGameMessage 2 ", so number reads the move index that
        // follows the kind.
        int index = number(bob.await("netGameMessage 2").substring(17));
        assertEquals(2, index);
        bob.client.grantUndo(index);
        awaitAlert("Undo granted!");
        assertEquals(14, game.board.board[square("d5")]);
        assertEquals(0, ((Vector) Harness.field(canvas, "blackCaptured")).size());
        // Index 8 selects black's clock, which is still above 3500 s after the granted undo.
        assertTrue(game.getTimeLeft(8) > 3500000);
        key(FIRE);

        move("e4", "d5");
        bob.await("netGameMessage 1");
        bob.client.makeMove(square("d8"), square("d5"));
        Harness.await("black's capture", () -> game.turn == 0);
        // Bob now asks for an undo. The FIRE below grants it, which bob sees as a kind 3 message
        // with index 3, and it is black's move again.
        bob.client.requestUndo(3);
        awaitAlert("Undo reqested!");
        key(FIRE);
        assertTrue(bob.await("netGameMessage 3").startsWith("netGameMessage 3 3"));
        assertEquals(8, game.turn);
        assertEquals(2, game.board.board[square("d8")] & 7);
    }

    @Test
    public void k_drawOfferedOverAnotherAlertAndAcceptedThenStepThroughTheMoves() throws Exception {
        ChessGame game = Harness.game();
        // The alert is raised first so that the draw offer arrives over another alert.
        key(FIRE);
        assertEquals("Opponent's turn!", Harness.alert());
        bob.client.offerDraw();
        awaitAlert("Draw offered!");
        // This FIRE accepts the draw and bob sees kind 5. The hidden alert then shows again once
        // the draw alert closes.
        key(FIRE);
        assertTrue(bob.await("netGameMessage").startsWith("netGameMessage 5"));
        assertEquals(5, canvas.uiState);
        assertEquals("Draw accepted.", Harness.field(canvas, "infoText"));
        assertEquals("Opponent's turn!", Harness.alert());
        key(FIRE);
        // With the game over, LEFT takes back the capture, leaving 2 moves, and RIGHT replays it.
        key(LEFT);
        assertEquals(2, game.allMoves.size());
        assertEquals(6, game.board.board[square("e4")]);
        key(RIGHT);
        assertEquals(3, game.allMoves.size());
        assertEquals(6, game.board.board[square("d5")]);
    }

    static void startNewGame() throws Exception {
        bob.client.startGame();
        bob.await("netGameStarted");
        // Requiring an empty move list keeps the last finished game, which is also in state 4,
        // from satisfying the wait.
        Harness.await("a new game", () -> canvas.uiState == 4 && Harness.game().allMoves.size() == 0);
    }

    @Test
    public void l_promoteThenAnUndoRequestIsAskedThenResign() throws Exception {
        key(RIGHT_SOFT, FIRE);   // wait menu: Start game
        startNewGame();
        // Alice granted an undo in the last game: the new game's clock still runs.
        Harness.await("white's clock to run", () -> Harness.game().getTimeLeft(0) < 3599000);
        exchange("a2a4", "b7b5");
        exchange("a4b5", "a7a6");
        exchange("b5a6", "h7h6");
        exchange("a6a7", "h6h5");
        move("a7", "b8");
        assertEquals(19, canvas.alertState);
        key(FIRE);   // the queen
        answer("h5h4");
        assertEquals(Piece.QUEEN, Harness.game().board.board[square("b8")]);
        // RIGHT then FIRE rejects the undo request. The menu's second item asks to resign, and
        // RIGHT, FIRE confirms, which bob sees as kind 6.
        bob.client.requestUndo(9);
        awaitAlert("Undo reqested!");
        key(RIGHT, FIRE);   // Reject
        key(RIGHT_SOFT, DOWN, FIRE);
        assertEquals("Resign?", Harness.alert());
        key(RIGHT, FIRE);
        assertEquals(5, canvas.uiState);
        bob.await("netGameMessage 6");
    }

    @Test
    public void m_mateEndsTheGameAndYesStartsANewOne() throws Exception {
        final ChessGame game = Harness.game();
        key(RIGHT_SOFT, FIRE);
        startNewGame();
        exchange("f2f3", "e7e5");
        move("g2", "g4");
        bob.await("netGameMessage 1");
        // After f3, e5 and g4, Qh4 is mate, the same game RulesTest plays.
        bob.client.makeMove(square("d8"), square("h4"));
        awaitAlert("Check mate!");
        assertEquals("bob wins the game! Start new game?", Harness.field(canvas, "alertText"));
        String over = bob.await("netGameOver");
        // Each four-digit seconds value becomes 0, so only the shape and the first number are
        // compared; this requires both clocks to be at four digits.
        assertEquals("netGameOver [1, [0, 0]]", over.replaceAll("[0-9]{4}", "0"));
        String[] seconds = over.replaceAll("[^0-9]+", " ").trim().split(" ");
        for (int i = 0; i < 2; i++) {
            int s = Integer.parseInt(seconds[i + 1]);
            // The digits are built as the clock shows them: 3598 s gives 3598 / 600 = 5, 59 % 10 =
            // 9, 58 / 10 = 5 and 8.
            byte[] digits = { (byte) (s / 600), (byte) (s / 60 % 10), (byte) (s % 60 / 10), (byte) (s % 10) };
            assertEquals(s * 1000, game.getTimeLeft(i * 8));
            // The clocks must be stopped: the time left is the same before and after more than a
            // second passes.
            Thread.sleep(1100);
            assertEquals(s * 1000, game.getTimeLeft(i * 8));
            assertArrayEquals(digits, i == 0 ? game.whiteDigits : game.blackDigits);
        }
        key(FIRE);
        assertEquals("Ready to play...", Harness.alert());
        startNewGame();
    }

    @Test
    public void n_chatBothWaysAndTheWindowCycle() throws Exception {
        key(LEFT_SOFT);
        assertEquals(7, canvas.uiState);
        // This presses key 4 twice and then three times. The RIGHT between them commits the first
        // letter, since both letters come from the same key.
        Harness.type("44>444");
        key(RIGHT_SOFT);
        assertEquals("netMessageTable [alice, hi]", bob.await("netMessageTable"));
        key(LEFT_SOFT);
        assertEquals(4, canvas.uiState);
        bob.client.sendMessageTable("hello");
        Harness.await("the unread mark", () -> (Boolean) Harness.field(canvas, "chatUnread"));
        key(LEFT_SOFT);
        assertEquals(7, canvas.uiState);
        assertTrue(chatTexts().contains("hello"));
        key(LEFT_SOFT);
        assertEquals(4, canvas.uiState);
        key(LEFT_SOFT, LEFT_SOFT);
        assertEquals(8, canvas.uiState);
        key(DOWN, UP);   // no move made: the move list has no rows
        key(LEFT_SOFT);
        assertEquals(9, canvas.uiState);
        key(LEFT_SOFT);
        assertEquals(4, canvas.uiState);
    }

    /**
     * The name sorts after the chat test, so this runs on the game m_ started, in which no move
     * has been made.
     */
    @Test
    public void n_timeOutBeforeAnyMoveEndsTheGameForBoth() throws Exception {
        Object table = ((Hashtable) Harness.field(server, "tables")).get(new Integer(canvas.gameId));
        java.lang.reflect.Field turnStart = table.getClass().getDeclaredField("turnStart");
        // Moving the table's turn start back 3600001 ms, one more than the 60-minute clock allows,
        // makes white's time run out at the server before any move.
        turnStart.setLong(table, turnStart.getLong(table) - 3600001);
        awaitAlert("Game Over!");
        assertEquals("bob wins the game! Start new game?", Harness.field(canvas, "alertText"));
        assertTrue(bob.await("netGameOver").startsWith("netGameOver [1, [0, "));
        key(FIRE);
        assertEquals("Ready to play...", Harness.alert());
        startNewGame();
    }

    @Test
    public void o_opponentQuitsThenTheWaitMenuQuits() throws Exception {
        bob.client.leaveGame(canvas.gameId);
        awaitAlert("Opponent quit!");
        assertEquals(5, canvas.uiState);
        // The wait menu's third item leaves the table and returns to the table list, state 2.
        key(FIRE, RIGHT_SOFT, DOWN, DOWN, FIRE);
        assertEquals(2, canvas.uiState);
    }

    @Test
    public void p_joinATableStartAndQuitIt() throws Exception {
        // Bob opens a table in room 1, where alice's table list is showing; DOWN passes the top
        // entry to reach it.
        bob.client.createGame(1, null);
        final int id = number(bob.await("netGameCreated"));
        Harness.await("bob's table", () -> ((Vector) Harness.field(canvas, "tables")).size() == 1);
        key(DOWN, FIRE);
        awaitAlert("Game joined!");
        assertEquals(id, canvas.gameId);
        assertEquals(0, canvas.side);   // the stand-in lists alice, white, first
        assertEquals("Start game against bob?", Harness.field(canvas, "alertText"));
        // FIRE accepts the start prompt, and bob is told that alice joined before he starts the
        // game.
        key(FIRE);
        bob.await("netUserJoinedGame");
        startNewGame();
        // The fourth menu item quits, and RIGHT then FIRE confirms.
        key(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
        assertEquals("Quit!?", Harness.alert());
        key(RIGHT, FIRE);
        assertEquals(2, canvas.uiState);
        assertEquals("netUserLeftGame [alice]", bob.await("netUserLeftGame"));
    }

    @Test
    public void q_aRestartedServerAnswersBadSession() throws Exception {
        server.stop();
        // A new server on the same port knows none of the old sessions, so alice's next poll ends
        // in a server error and a return to the main menu.
        server = new ChessServer(port);
        awaitAlert("Server error");
        assertEquals(0, canvas.uiState);
        key(FIRE);
    }

    @Test
    public void r_anUnreachableServerGivesNetworkError() throws Exception {
        server.stop();
        // FIRE on the main menu tries to connect, which fails because no server is listening.
        key(FIRE);
        awaitAlert("Network error!");
        Harness.await("the client to give up", () -> "".equals(Harness.field(canvas, "alertText")));
        // Painting must not throw after the failure.
        canvas.paint(Image.createImage(176, 208).getGraphics());
    }
}
