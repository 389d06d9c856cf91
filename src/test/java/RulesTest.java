/*
 * Checks ChessGame's rules directly. Each test takes the game of a freshly built ChessCanvas and
 * plays moves, given as square pairs, through makeMove. It then inspects the board array, the last
 * Move's flags, undo and redo, and the clock.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** ChessGame's rules, played on the game of a ChessCanvas as the canvas plays them. */
public class RulesTest {
    ChessGame game;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start("http://localhost:1/chess");
    }

    @Before
    public void newGame() throws Exception {
        ChessCanvas canvas = new ChessCanvas(Harness.midlet, Image.createImage("/characters.png"), "http://localhost:1/");
        game = (ChessGame) Harness.field(canvas, "game");
        game.initStandardGame(0);
    }

    static Position at(String square) {
        // File and rank both count from 0, with rank 1 at 0, so e2 is (4, 1). Unlike the screen
        // rows in GameTest, nothing is flipped.
        return new Position(square.charAt(0) - 'a', square.charAt(1) - '1');
    }

    /** Plays moves such as "e2e4"; true if every one was legal. */
    boolean play(String... moves) {
        for (String m : moves) {
            // The first illegal move stops the sequence, and the earlier moves stay on the board.
            if (!game.makeMove(at(m.substring(0, 2)), at(m.substring(2, 4)))) {
                return false;
            }
        }
        return true;
    }

    int piece(String square) {
        return game.board.board[at(square).getCode()];
    }

    Move lastMove() {
        return (Move) game.allMoves.lastElement();
    }

    @Test
    public void castlingOnBothSidesMovesTheRookAndUndoPutsItBack() {
        // e1g1 is castling: the king's two-square move also brings the h1 rook to f1.
        assertTrue(play("e2e4", "d7d6", "g1f3", "c8g4", "f1c4", "d8d7", "e1g1"));
        assertEquals(Piece.KING, piece("g1"));
        assertEquals(Piece.ROOK, piece("f1"));
        assertEquals("O-O", lastMove().toString());
        assertTrue(play("b8c6", "a2a3", "e8c8"));
        assertEquals(Piece.KING | Piece.BLACK, piece("c8"));
        assertEquals(Piece.ROOK | Piece.BLACK, piece("d8"));
        assertEquals(0, piece("a8"));
        // Undo restores the king, the rook and the right to castle, so the same castling is legal
        // again.
        assertTrue(game.undoMove());
        assertEquals(Piece.ROOK | Piece.BLACK, piece("a8"));
        assertEquals(Piece.KING | Piece.BLACK, piece("e8"));
        assertTrue(play("e8c8"));
    }

    @Test
    public void castlingIsRefusedWhenBlockedAfterTheKingMovedAndThroughCheck() {
        // Castling is refused at the start while the knight and bishop stand between king and
        // rook.
        assertFalse(play("e1g1"));
        assertTrue(play("e2e4", "e7e5", "g1f3", "g8f6", "f1c4", "f8c5", "e1f1", "a7a6", "f1e1", "a6a5"));
        // The king went to f1 and back, so castling stays refused even though the squares are
        // free.
        assertFalse(play("e1g1"));

        game.initStandardGame(0);
        assertTrue(play("e2e4", "b7b6", "g2g3", "c8a6", "g1f3", "e7e6", "f1g2", "d7d6"));
        // The bishop on a6 sees f1 through b5, c4, d3 and e2, so both castling through f1 and
        // stepping onto it are refused. d2d3 blocks the diagonal, and castling then works.
        assertFalse(play("e1g1"));
        assertFalse(play("e1f1"));
        assertTrue(play("d2d3", "h7h6", "e1g1"));
    }

    @Test
    public void enPassantOnlyRightAfterTheDoubleStep() {
        assertTrue(play("e2e4", "a7a6", "e4e5", "d7d5", "e5d6"));
        assertEquals(0, piece("d5"));
        assertTrue(lastMove().enPassant);
        assertTrue(game.undoMove());
        assertEquals(Piece.PAWN | Piece.BLACK, piece("d5"));
        assertEquals(Piece.PAWN, piece("e5"));

        game.initStandardGame(0);
        assertTrue(play("e2e4", "a7a6", "e4e5", "d7d5", "a2a3", "a6a5"));
        // One pair of moves later, the capture on d6 is no longer allowed.
        assertFalse(play("e5d6"));
    }

    @Test
    public void promotionToEachPiece() {
        for (int type = Piece.QUEEN; type <= Piece.BISHOP; type++) {
            game.initStandardGame(0);
            assertTrue(play("a2a4", "b7b5", "a4b5", "a7a6", "b5a6", "h7h6", "a6a7", "h6h5"));
            // Without a piece type, a pawn move to the last rank is refused and the board is left
            // unchanged.
            assertFalse(game.makeMove(at("a7"), at("b8")));
            assertEquals(Piece.PAWN, piece("a7"));
            assertTrue(game.makeMove(at("a7"), at("b8"), type));
            assertEquals(type, piece("b8"));
            assertEquals(0, piece("a7"));
        }
    }

    @Test
    public void checkMateAndStaleMate() {
        assertTrue(play("e2e4", "f7f6", "d1h5"));
        assertTrue(lastMove().check);
        // a7a6 does not answer the check, so it is refused.
        assertFalse(play("a7a6"));

        // The pawn on b4 still blocks the queen: the board must not say the king is in check.
        game.initStandardGame(0);
        assertTrue(play("b2b4", "c7c5", "d2d4", "d8a5"));
        assertFalse(lastMove().check);
        assertFalse(game.board.isUnderThreat(game.board.getKingPosition(Piece.WHITE), Piece.BLACK));

        game.initStandardGame(0);
        assertTrue(play("f2f3", "e7e5", "g2g4", "d8h4"));
        assertTrue(lastMove().checkMate);
        assertTrue(game.gameOver);

        game.initStandardGame(0);
        assertTrue(play("e2e3", "a7a5", "d1h5", "a8a6", "h5a5", "h7h5", "h2h4", "a6h6", "a5c7", "f7f6",
                "c7d7", "e8f7", "d7b7", "d8d3", "b7b8", "d3h7", "b8c8", "f7g6", "c8e6"));
        // After Qe6, black has no legal move yet is not in check.
        assertTrue(lastMove().staleMate);
        assertFalse(lastMove().check);
        assertTrue(game.gameOver);
    }

    @Test
    public void theClockEndsOnARunOutAndOnAMoveLongerThanTheMaxTimePerMove() throws Exception {
        game.setOption(new Integer(0), new Integer(10));
        game.setOption(new Integer(2), new Integer(1));
        for (int ending = 0; ending < 2; ending++) {
            game.initStandardGame(0);
            Thread.sleep(1500);
            assertTrue(game.timerIsActive);
            assertTrue(game.getTimeLeft(0) < 599000);
            // Ending 0 leaves white 10 ms so the clock runs out. Ending 1 moves the turn start
            // 60000 ms back, past the per-move limit named in the test.
            if (ending == 0) {
                game.timerTimeLeft[0] = 10;
            } else {
                game.timerTurnStartTime -= 60000;
            }
            // join waits up to 3 s for the timer thread; afterwards the timer must be inactive and
            // the time left 0.
            game.timerThread.join(3000);
            assertFalse(game.timerIsActive);
            assertEquals(0, game.getTimeLeft(0));
        }
    }

    @Test
    public void undoDuringPlayDropsTheMoveAndRedoWorksOnlyAfterTheGame() {
        assertTrue(play("e2e4", "d7d5", "e4d5"));
        assertTrue(game.undoMove());
        assertEquals(Piece.PAWN | Piece.BLACK, piece("d5"));
        assertEquals(Piece.PAWN, piece("e4"));
        assertEquals(2, game.getAllMoves().size());
        // During play, undo drops the move from the list, so there is nothing to redo and white
        // moves again.
        assertFalse(game.redoMove());
        assertEquals(Piece.WHITE, game.turn);

        game.initStandardGame(0);
        assertTrue(play("f2f3", "e7e5", "g2g4", "d8h4"));
        assertTrue(game.undoMove());
        assertEquals(Piece.QUEEN | Piece.BLACK, piece("d8"));
        // After mate the game is over: undo followed by redo replays the mate, and the list still
        // holds 4 moves.
        assertTrue(game.redoMove());
        assertEquals(Piece.QUEEN | Piece.BLACK, piece("h4"));
        assertEquals(4, game.getAllMoves().size());
    }
}
