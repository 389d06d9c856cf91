/*
 * Builds the king's move list: each of the eight neighbouring squares that is empty or holds an
 * enemy piece, plus castling on either side when the rook and the path allow it. Moves that would
 * leave the own king attacked are then removed by checkPossibleMovesForCheck. The list is cached
 * per move count, and the shared kingCheckInProgress flag keeps threat scans from nesting castling
 * checks or filters inside each other.
 */
import java.util.Vector;

public class King extends Piece {

    public King(int color, Position pos) {
        super(KING, color, pos);
    }

    public Vector getPossibleMoves() {
        ChessGame game = getGame();
        // The list is rebuilt when there is no game, when a move has been made since it was
        // stamped, or while a check filter or threat scan is running; otherwise the cached vector
        // is returned as is.
        if (game == null || (game != null && game.getNumMovesMade() != possibleMovesUpdated) || kingCheckInProgress) {
            Position newPos = new Position(position.x, position.y);
            possibleMoves = new Vector();
            if (position != null) {

                // One square in any direction is possible
                for (int y = -1; y <= 1; y++) {
                    for (int x = -1; x <= 1; x++) {
                        // Skips the zero offset so the king's own square is never offered.
                        if (!(x == 0 && y == 0)) {
                            newPos.x = position.x + x;
                            newPos.y = position.y + y;
                            // Make sure its on the board
                            if (board == null || (board.isOnBoard(newPos) && (board.getPiece(newPos) == null || (board.getPiece(newPos).getColor() != color)))) {
                                Move move = new Move(new Position(position.x, position.y), newPos);
                                // Check for captures
                                if (board != null && board.getPiece(newPos) != null) {
                                    move.captures = true;
                                    if (!board.getPiece(newPos).hasMoved()) {
                                        // capturedHadMoved starts true, so it only needs clearing
                                        // when the target has never moved; this lets a simulated
                                        // capture be undone with the right moved flag.
                                        move.capturedHadMoved = false;
                                    }
                                    move.capturedPieceType = board.getPiece(newPos).getType();
                                }
                                // Finalize move
                                move.pieceType = type;
                                possibleMoves.addElement(move);
                                // The Move keeps a reference to newPos, so a fresh object is
                                // needed before the next offset changes x and y.
                                newPos = new Position(position.x, position.y);
			    }
                        }
                    }
                }


                // Special checks for castling
                if (!hasMoved() && board != null) {
                    // Check Kingside
                    Piece rook = board.getPiece(7, position.y);
                    // Kingside needs an unmoved rook on file 7 of the king's rank and both squares
                    // between empty; for a king on x 4 that means x 5 and 6 are empty.
                    if (rook != null && rook.getType() == ROOK && !rook.hasMoved() && board.getPiece(position.x + 1, position.y) == null && board.getPiece(position.x + 2, position.y) == null && !kingCheckInProgress) {
                        // While this flag is set, every getPossibleMoves shown here rebuilds its
                        // list without the check filter, and a king reached through the threat
                        // scan adds no castling moves of its own.
                        kingCheckInProgress = true;

                        // See if any moves of enemy pieces threaten the movement in question
                        newPos.x = position.x;
                        newPos.y = position.y;
                        // color ^ BLACK gives the enemy colour: 0 ^ 8 is 8 and 8 ^ 8 is 0. The
                        // king's current square is tested first, so a king in check cannot castle.
                        if (!board.isUnderThreat(newPos, color ^ Piece.BLACK)) {
                            newPos.x++;
                            if (!board.isUnderThreat(newPos, color ^ Piece.BLACK)) {
                                newPos.x++;
                                if (!board.isUnderThreat(newPos, color ^ Piece.BLACK)) {
                                    // All checks have passed, so add the move
                                    newPos.x = position.x + 2;
                                    Move move = new Move(new Position(position.x, position.y), newPos);
                                    // Finalize move
                                    move.pieceType = type;
                                    move.castling = true;
                                    possibleMoves.addElement(move);
                                    newPos = new Position(position.x, position.y);
                                }
                            }
                        }
                        kingCheckInProgress = false;
                    }

                    // Check QueenSide
                    rook = board.getPiece(0, position.y);
                    // Queenside needs three empty squares (x 3, 2 and 1 for a king on x 4), but
                    // only the king's square and the two it crosses, x 3 and 2, are tested for
                    // threats.
                    if (rook != null && rook.getType() == ROOK && !rook.hasMoved() && board.getPiece(position.x - 1, position.y) == null && board.getPiece(position.x - 2, position.y) == null && board.getPiece(position.x - 3, position.y) == null && !kingCheckInProgress) {
                        kingCheckInProgress = true;
                        // See if any moves of enemy pieces threaten the movement in question
                        newPos.x = position.x;
                        newPos.y = position.y;
                        if (!board.isUnderThreat(newPos, color ^ Piece.BLACK)) {
                            newPos.x--;
                            if (!board.isUnderThreat(newPos, color ^ Piece.BLACK)) {
                                newPos.x--;
                                if (!board.isUnderThreat(newPos, color ^ Piece.BLACK)) {
                                    // All checks have passed, so add the move
                                    newPos.x = position.x - 2;

                                    Move move = new Move(new Position(position.x, position.y), newPos);
                                    // Finalize move
                                    move.pieceType = type;
                                    move.castling = true;
                                    possibleMoves.addElement(move);
                                }
                            }
                        }
                        kingCheckInProgress = false;
                    }
                }
            }
            // Filtering runs only at the outermost call, so simulated moves made during the filter
            // do not trigger nested filters.
            if (!kingCheckInProgress) {
                kingCheckInProgress = true;
                checkPossibleMovesForCheck();
                kingCheckInProgress = false;
            }
            if (game != null) {
                // Stamping the move count makes later calls reuse this list until another move is
                // made, unless it was built while a check filter runs.
                possibleMovesUpdated = kingCheckInProgress ? -1 : game.getNumMovesMade();
            }
        }
        return possibleMoves;
    }
}
