/*
 * Builds pawn moves: one square forward, two from an unmoved pawn when both squares are empty,
 * diagonal captures, and en passant against an enemy pawn beside it. move() records the move
 * number of a double step so that a neighbouring pawn can tell whether en passant is still allowed
 * on the very next move. As with the other pieces, moves that expose the king are filtered out and
 * the list is cached per move count.
 */
import java.util.Vector;

public class Pawn extends Piece {

    /**
     * -2 cannot equal getNumMovesMade() - 1 for any move count of zero or more, so an unset pawn
     * is never taken en passant.
     */
    int enPassantMove = -2;
    /**
     * Forward direction along y: +1 for white, -1 for black.
     */
    int deltaMove = 0;

    public Pawn(int color, Position pos) {
        super(PAWN, color, pos);
        deltaMove = (color == Piece.WHITE) ? 1 : -1;
    }

    /**
     * The start rank is read before super.move replaces the position, so this check must come
     * first.
     */
    public void move(Position newPos) {
        ChessGame game = getGame();
        if (game != null) {
            if (color == Piece.WHITE) {
                // double-square initial pawn move
                if (position.y == 1) {
                    if (newPos.y == 3) {
                        // Stores the move count at the time of the double step; a neighbour may
                        // capture en passant only when the count has grown by exactly one.
                        enPassantMove = game.getNumMovesMade();

                    }
                }
            }
            else {
                if (position.y == 6) {
                    if (newPos.y == 4) {
                        enPassantMove = game.getNumMovesMade();
                    }
                }
            }
        }
        super.move(newPos);
    }

    public int getEnPassantMove() {
        return enPassantMove;
    }


    public Vector getPossibleMoves() {
        // With no board there is nothing to test, so an empty vector is returned and nothing is
        // cached.
        if (board == null) {
            return new Vector();
        }

        ChessGame game = getGame();
        if (game == null || (game != null && game.getNumMovesMade() != possibleMovesUpdated) || kingCheckInProgress) {
            possibleMoves = new Vector();
            Position newPos = new Position();
            newPos.x = position.x;
            newPos.y = position.y + deltaMove;
            // Single move towards other side
            if (board.isOnBoard(newPos)) {
                if (board.getPiece(newPos) == null) {
                    Move move = new Move(new Position(position.x, position.y), newPos);
                    move.pieceType = type;
                    possibleMoves.addElement(move);
                    newPos = new Position();
                    // If not moved, a 2-step move is possible
                    if (!hasMoved()) {
                        newPos.x = position.x;
                        newPos.y = position.y + deltaMove + deltaMove;
                        if (board.isOnBoard(newPos) && board.getPiece(newPos) == null) {
                            Move move2 = new Move(new Position(position.x, position.y), newPos);
                            move2.pieceType = type;
                            possibleMoves.addElement(move2);
                            newPos = new Position();
			}
                    }
                }
            }
            // Capture left direction
            newPos.x = position.x - deltaMove;
            newPos.y = position.y + deltaMove;
            if (board.isOnBoard(newPos) && board.getPiece(newPos) != null && board.getPiece(newPos).getColor() != color) {
                Move move = new Move(new Position(position.x, position.y), newPos);
                move.pieceType = type;
                if (!board.getPiece(newPos).hasMoved()) {
                    move.capturedHadMoved = false;
                }
                move.captures = true;
                move.capturedPieceType = board.getPiece(newPos).getType();
                possibleMoves.addElement(move);
                newPos = new Position();
            }
            // Capture right direction
            newPos.x = position.x + deltaMove;
            newPos.y = position.y + deltaMove;
            if (board.isOnBoard(newPos) && board.getPiece(newPos) != null && board.getPiece(newPos).getColor() != color) {
                Move move = new Move(new Position(position.x, position.y), newPos);
                // Check for captures
                move.captures = true;
                if (!board.getPiece(newPos).hasMoved()) {
                    move.capturedHadMoved = false;
                }
                move.capturedPieceType = board.getPiece(newPos).getType();
                move.pieceType = type;
                possibleMoves.addElement(move);
                newPos = new Position();
            }

            // Check to see if there's a pawn that just moved 2-step to the left
            newPos.x = position.x - deltaMove;
            newPos.y = position.y;
            // The Pawn cast below relies on pieces of type PAWN being Pawn objects.
            if (board.isOnBoard(newPos) && board.getPiece(newPos) != null && board.getPiece(newPos).getColor() == (color ^ Piece.BLACK) && board.getPiece(newPos).getType() == Piece.PAWN) {
                Pawn otherPawn = (Pawn) board.getPiece(newPos);

                // Check to see if the other pawn's last move was 2-step
                if (game == null || (game != null && otherPawn.getEnPassantMove() == (game.getNumMovesMade() - 1))) {
                    // The target is the square behind the enemy pawn, one step forward, while the
                    // captured pawn stays on the mover's rank; the check filter removes it from
                    // (to.x, from.y).
                    Move move = new Move(new Position(position.x, position.y), new Position(newPos.x, newPos.y + deltaMove));
                    move.captures = true;
                    move.enPassant = true;
                    move.capturedPieceType = Piece.PAWN;
                    move.pieceType = type;
                    possibleMoves.addElement(move);
                }
            }

            // Check to see if there's a pawn that just moved 2-step to the right
            newPos.x = position.x + deltaMove;
            newPos.y = position.y;
            if (board.isOnBoard(newPos) && board.getPiece(newPos) != null && board.getPiece(newPos).getColor() == (color ^ Piece.BLACK) && board.getPiece(newPos).getType() == Piece.PAWN) {
                Pawn otherPawn = (Pawn) board.getPiece(newPos);

                // Check to see if the other pawn's last move was 2-step
                if (game == null || (game != null && otherPawn.getEnPassantMove() == (game.getNumMovesMade() - 1))) {
                    Move move = new Move(new Position(position.x, position.y), new Position(newPos.x, newPos.y + deltaMove));
                    move.captures = true;
                    move.enPassant = true;
                    move.capturedPieceType = Piece.PAWN;
                    move.pieceType = type;
                    possibleMoves.addElement(move);
                }
            }
            // The check filter runs only at the outer level, and the flag is cleared again
            // straight after.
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
