/*
 * Builds the rook's move list by sliding in the four straight directions until the board edge or a
 * piece, then filters out moves that leave the own king in check. The list is reused until the
 * game's move count changes.
 */
import java.util.Vector;

public class Rook extends Piece {

    public Rook(int color, Position pos) {
        super(ROOK, color, pos);
    }


    public Vector getPossibleMoves() {
        ChessGame game = getGame();
        if (game == null || (game != null && game.getNumMovesMade() != possibleMovesUpdated) || kingCheckInProgress) {
            possibleMoves = new Vector();
            // Each getSlideMoves call stops at the first occupied square, adding it as a capture
            // only when it holds an enemy piece.
            getSlideMoves(position.x, position.y, -1, 0, possibleMoves);
            getSlideMoves(position.x, position.y, 0, -1, possibleMoves);
            getSlideMoves(position.x, position.y, 1, 0, possibleMoves);
            getSlideMoves(position.x, position.y, 0, 1, possibleMoves);
            if (!kingCheckInProgress) {
                kingCheckInProgress = true;
                checkPossibleMovesForCheck();
                kingCheckInProgress = false;
            }
            if (game != null) {
                possibleMovesUpdated = kingCheckInProgress ? -1 : game.getNumMovesMade();
            }
        }
        return possibleMoves;
    }
 }
