/*
 * Builds the knight's move list from eight fixed jumps, keeping those that land on the board on an
 * empty or enemy square. Captures record the captured type and whether it had moved; then the
 * check filter drops moves that leave the own king attacked, and the result is cached per move
 * count like the other pieces.
 */
import java.util.Vector;

 public class Knight extends Piece {
    public Knight(int color, Position pos) {
        super(KNIGHT, color, pos);
    }
    public Vector getPossibleMoves() {
        ChessGame game = getGame();
        if (game == null || (game != null && game.getNumMovesMade() != possibleMovesUpdated) || kingCheckInProgress) {
            possibleMoves = new Vector();
            Position newPos = new Position();
            // The array holds eight dx, dy pairs, so sixteen entries.
            final int MAX_MOVES = 16;

            // 2 squares up, 1 over OR
            // 1 square up, 2 over OR
            // 1 square down, 2 over OR
            // 2 squares down, 1 over OR
            int moves[] = {-2, 1, -1, 2, 1, 2, 2, 1, 2, -1, 1, -2, -1, -2, -2, -1};
            // i steps by two so moves[i] is the x offset and moves[i + 1] the y offset; for
            // example, the first pair moves from (3, 3) to (1, 4).
            for (int i = 0; i < MAX_MOVES; i += 2) {
                newPos.x = position.x + moves[i];
                newPos.y = position.y + moves[i + 1];
                // Make sure the new position is on the board and is not friendly
                if (board.isOnBoard(newPos) && (board.getPiece(newPos) == null || (board.getPiece(newPos) != null && board.getPiece(newPos).getColor() != color))) {
                    Move move = new Move(new Position(position.x, position.y), newPos);
                    // Check for captures
                    if (board.getPiece(newPos) != null) {
                        move.captures = true;
                        if (!board.getPiece(newPos).hasMoved()) {
                            move.capturedHadMoved = false;
                        }
                        move.capturedPieceType = board.getPiece(newPos).getType();
                    }
                    move.pieceType = type;
                    possibleMoves.addElement(move);
                    // The stored Move holds this Position, so a new one is needed before the next
                    // jump is written.
                    newPos = new Position();
                }
            }
            // Only the outermost call filters for check; nested calls made while testing threats
            // leave the raw list.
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
