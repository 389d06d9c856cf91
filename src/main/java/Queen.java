import java.util.Vector;

/** The representation of a queen chess piece on the board.  */

public class Queen extends Piece {

    /** Initial Queen position and color constructor
     *@param color (Piece.WHITE or Piece.BLACK)
     *@param pos initial Position of the Queen
     */
    public Queen(int color, Position pos) {
        super(QUEEN, color, pos);
    }


    /** Queen moves horizontally, vertically or diagonally, so all we need to do is
     *          search the slide moves in all eight directions
     *@return a Vector of Moves which contain all legal moves
     *@see Move
     */
    public Vector getPossibleMoves() {
        ChessGame game = getGame();
        // Rebuilt when there is no game, the move count has changed, or a check filter is running;
        // otherwise the cached list is returned.
        if (game == null || (game != null && game.getNumMovesMade() != possibleMovesUpdated) || kingCheckInProgress) {
            possibleMoves = new Vector();
            // Eight directions, the four straight lines and the four diagonals, each walked until
            // blocked.
            getSlideMoves(position.x, position.y, -1, 0, possibleMoves);
            getSlideMoves(position.x, position.y, -1, -1, possibleMoves);
            getSlideMoves(position.x, position.y, 0, -1, possibleMoves);
            getSlideMoves(position.x, position.y, 1, -1, possibleMoves);
            getSlideMoves(position.x, position.y, 1, 0, possibleMoves);
            getSlideMoves(position.x, position.y, 1, 1, possibleMoves);
            getSlideMoves(position.x, position.y, 0, 1, possibleMoves);
            getSlideMoves(position.x, position.y, -1, 1, possibleMoves);

            // Only the outermost call filters out moves that leave its own king attacked.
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
