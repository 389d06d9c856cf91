import java.util.Enumeration;
import java.util.Vector;

/**
 * Base for all pieces. Subclasses build and cache their move lists and share the check filter and
 * sliding helper here.
 */
public abstract class Piece {

    //Constants

    /** King Code*/
    public static final byte KING = 1;

    /** Queen Code*/
    public static final byte QUEEN = 2;

    /** Rook Code*/
    public static final byte ROOK = 3;

    /** Knight Code*/
    public static final byte KNIGHT = 4;

    /** Bishop Code*/
    public static final byte BISHOP = 5;

    /** Pawn Code*/
    public static final byte PAWN = 6;

    /** White Code*/
    public static final byte WHITE = 0;

    /** Black Code*/
    public static final byte BLACK = 8; // 00001000

    protected Position position = null;
    // One of the above
    protected int type;
    // White or Black
    protected int color;
    // Has the piece moved before (for pawn 2-step and castling)
    protected boolean moved = false;

    protected Vector possibleMoves;
    /**
     * -1 never matches a move count, so the first call with a game always builds the list. A list
     * built while a check filter runs, perhaps on a trial board, is stamped -1 and never reused.
     */
    protected int possibleMovesUpdated = -1;
    protected Board board;
    /**
     * Static, so one flag is shared by every piece. While it is set, all pieces rebuild lists
     * without caching or filtering.
     */
    protected static boolean kingCheckInProgress = false;

    /**
     * Constructor
     *@param type KING, QUEEN, ROOK, KNIGHT, BISHOP, or PAWN
     *@param color WHITE or BLACK
     *@param pos initial position
     */
    public Piece(int type, int color, Position pos) {
        this.type = type;
        this.color = color;
        position = pos;
        possibleMoves = new Vector();
    }

    public void setBoard(Board board) {
        this.board = board;
    }

    public Board getBoard() {
        return board;
    }

    public ChessGame getGame() {
        if (board != null)
            return board.getGame();
        return null;
    }

    public int getType() {
        return type;
    }

    public int getColor() {
        return color;
    }

    /** Has the Piece been used before?*/
    public boolean hasMoved() {
        return moved;
    }

    /** Set the moved flag to true*/
    public void setHasMoved() {
        moved = true;
    }

    /** Clear the moved flag*/
    public void clearHasMoved() {
        moved = false;
    }

    /**
     * Returns the current position
     */
    public Position getPosition() {
        return position;
    }

    /** Returns a vector which holds the possible moves for the piece as Moves*/
    public abstract Vector getPossibleMoves();

    /**
     * True if any generated move ends on pos. This uses the same list as move generation,
     * including its cache and the flag rules.
     */
    public boolean threatens(Position pos) {
        // Check all possible moves and see if any end up in this space
        for (Enumeration e = getPossibleMoves().elements(); e.hasMoreElements();) {
            if (((Move) (e.nextElement())).to.equals(pos))
                return true;
        }
        return false;
    }
    /**
     * Checks the possible moves and filters out possible moves if they put the king in check.
     */
    public void checkPossibleMovesForCheck() {
        // Plays each move on the real board, tests whether its own king is attacked, then undoes
        // it. The board must match its prior state after every pass.
        if (board != null) {
            Position from = new Position();
            for (int i = 0; i < possibleMoves.size(); i++) {
                Move move = (Move) possibleMoves.elementAt(i);
                from.x = move.from.x;
                from.y = move.from.y;

                // Capture; the pawn taken en passant stands beside the target square
                Piece captured = board.getPiece(move.enPassant ? new Position(move.to.x, move.from.y) : move.to);
                // The captured piece is lifted first so the moving piece lands on an empty square.
                // It is kept for the restore.
                if (captured != null) {
                    board.removePiece(captured.getPosition());
                }
                board.movePiece(from, move.to);

                // See if the player is checked when this piece is moved to the space
                if (board.isUnderThreat(board.getKingPosition(color), color ^ Piece.BLACK)) {
                    // Remove from vector and step i back so the next element isn't skipped
                    possibleMoves.removeElementAt(i);
                    i--;
                }

                // Reset
                board.movePiece(move.to, from);
                // The captured piece is put back only after the mover has returned to its start
                // square.
                if (captured != null) {
                    board.addPiece(captured);
                }
            }
        }
    }

    /** Moves the piece's position to a new one
     *@param newPosition the new position of the piece
     */
    public void move(Position newPosition) {
        // A piece built without a position gets one here before its coordinates are copied.
        if(this.position==null) this.position=new Position();
        position.x = newPosition.x;
        position.y = newPosition.y;
    }

    /**
     * Walks from the start square in steps of (dx, dy), adding each empty square. It stops at the
     * edge, or at the first piece, which is added only if it is an enemy. A rook on (0,0) with dx
     * 1 yields (1,0), (2,0) and so on.
     */
    protected void getSlideMoves(int startX, int startY, int dx, int dy, Vector v) {
        if (board == null || v == null)
            return;

        // Pieces slide until they leave the board or reach another piece
        Position newPos = new Position();
        newPos.x = startX;
        newPos.y = startY;

        // Create moves until we run off the board or find a piece
        while (true) {
            newPos.x += dx;
            newPos.y += dy;
            // Check if out of bounds
            if (!board.isOnBoard(newPos.x, newPos.y))
                break;

            // Check for piece
            Piece p = board.getPiece(newPos.x, newPos.y);
            if (p == null) {
                Move move = new Move(new Position(position.x, position.y), newPos);
                move.pieceType = type;
                v.addElement(move);
                // The added Move holds newPos, so the walk continues on a copy.
                newPos = new Position(newPos.x, newPos.y);
            }
            else {
                // If opposite color, then it's a capture
                if (p.getColor() != color) {
                    Move move = new Move(new Position(position.x, position.y), newPos);
                    move.pieceType = type;
                    move.captures = true;
                    if (!p.hasMoved()) {
                        move.capturedHadMoved = false;
                    }
                    move.capturedPieceType = p.getType();
                    v.addElement(move);
                    newPos = new Position(newPos.x, newPos.y);
                }
                break;
            }
        }
    }
 }
