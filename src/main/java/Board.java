import java.util.Enumeration;
import java.util.Vector;

/**
*  Board represents the matrix of positions that the pieces can move in, as well
* as maintaining a list of all of the pieces that are on the board.
*/
public class Board {

    /**
     * Compact copy of the grid at index x + y * 8. Each byte holds type | color, and an empty
     * square holds 0.
     */
    public byte[] board;

    private Piece[][] pieceGrid;
    private Vector pieceList = new Vector();
    private int width = 8;
    private int height = 8;    
    protected ChessGame game;
    /**
     * Entry i sits at x = i & 7, y = i >>> 3. The low 3 bits are the piece type (1 king to 6 pawn)
     * and bit 8 is the color, so row 0 holds color 0 and row 7 holds color 8.
     */
    private byte[] initialLayout = {
                                    3, 4, 5, 2, 1, 5, 4, 3, 
                                    6, 6, 6, 6, 6, 6, 6, 6,
                                    0,0,0,0,0,0,0,0,
                                    0,0,0,0,0,0,0,0,
                                    0,0,0,0,0,0,0,0,
                                    0,0,0,0,0,0,0,0,
                                    14, 14, 14, 14, 14, 14, 14, 14, 
                                    11, 12, 13, 10, 9, 13, 12, 11, 
                                    };
    
    // we keep the kings around in here because they have special meaning and it's
    // useful to have quick access to them (specifically to check if one station
    // is in checkmate)
    protected Piece[] kings;
    
    // hold reference to all of the black and white pieces on the board
    protected Vector whitePieces;
    protected Vector blackPieces;

    /**
    *  Creates a new Board instance that will hold Piece instances.  The width
    * and height of this board is fixed at 8x8 locations.
    */
    public Board(ChessGame g) {

        // Indexing with << 3 and & 7 throughout assumes the fixed 8x8 size.
        board = new byte[width * height];
        
        pieceGrid = new Piece[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                pieceGrid[x][y] = null;
            }
        }
        
        // Slot 0 holds the color-0 king and slot 1 holds the king of any other color.
        kings = new Piece[2];
        kings[0] = null;
        kings[1] = null;
        
        whitePieces = new Vector();
        blackPieces = new Vector();
        
        game = g;
    }

    public void initBoard() {
        
        Position position;
        int i, type;

        // Each square is cleared before it is filled, so the method can also reset a board already
        // in use.
        for (i = 0; i < 64; i++) {
            position = new Position(i & 7, i >>> 3);
            
            // clear board first
            removePiece(position);
            
            type = initialLayout[i];
            
            if (type != 0) {
                // The low 3 bits pick the piece, and type & 8 passes the color as 0 or 8.
                switch (type & 7) {
                    case Piece.KING:
                        addPiece(new King(type & 8, position));
                        break;
                        
                    case Piece.QUEEN:
                        addPiece(new Queen(type & 8, position));
                        break;
                    
                    case Piece.ROOK:
                        addPiece(new Rook(type & 8, position));
                        break;
                    
                    case Piece.KNIGHT:
                        addPiece(new Knight(type & 8, position));
                        break;
                    
                    case Piece.BISHOP:
                        addPiece(new Bishop(type & 8, position));
                        break;
                    
                    case Piece.PAWN:
                        addPiece(new Pawn(type & 8, position));
                        break;
                }
            }
        }   
    }
    
    /**
     * Retrieves the Position of the king for a given color.
     * @param color The color for which the King piece we are looking for.
     * @return A Position instance representing the current location of the King
     * piece on the board.  If the King piece cant be found, then null is
     * returned.
     */
    public Position getKingPosition(int color) {
        
        if (color == Piece.WHITE) {
            if (kings[0] != null) return kings[0].getPosition();
        } else {
            if (kings[1] != null) return kings[1].getPosition();
        }
        
        return null;
    }
    
    public boolean removePiece(int x, int y) {
        
        Piece piece = getPiece(x, y);
        
        // getPiece returns null off the board, so out-of-range coordinates give false rather than
        // an exception.
        if (piece == null || pieceGrid[x][y] == null) return false;
        
        // remove from our list of pieces
        pieceList.removeElement(pieceGrid[x][y]);
        
        // clear us out of the grid
        pieceGrid[x][y] = null;
        // The byte board must stay in step with pieceGrid.
        board[x + (y << 3)] = 0;
        
        // Color 0 pieces live in whitePieces and every other color lives in blackPieces.
        if (piece.getColor() == Piece.WHITE) {
            whitePieces.removeElement(piece);
        } else {
            blackPieces.removeElement(piece);
        }
        
        return true;
    }
    
    /**
    *  Retrieves the number of white pieces on this board.
    * @return The number of pieces being tracked that are colored white.
    */
    public int getNumWhitePieces() {
        return whitePieces.size();
    }
    
    /**
    *  Returns a pointer to all of the white pieces on the board.
    */
    public Enumeration getWhitePieces() {
        return whitePieces.elements();
    }
    
    /**
    *  Returns the number of black pieces on the board.
    */
    public int getNumBlackPieces() {
        return blackPieces.size();
    }
    
    /**
    *  Returns a pointer to all of the black pieces on the board.
    */
    public Enumeration getBlackPieces() {
        return blackPieces.elements();
    }

    /**
    *  Checks if the given position on the board is able to be attacked by any
    * piece on the board of the given (attacking) color.
    */
    public boolean isUnderThreat(Position pos, int color) {
        
        Enumeration e;
        
        // the given color is the color of the attacking pieces: black (8)
        // checks the black pieces, otherwise the white pieces are checked
        if (color == Piece.BLACK) {
            e = getBlackPieces();
        } else {
            e = getWhitePieces();
        }
        
        // check each of the attacking pieces to see if it can threaten this
        // position
        while (e.hasMoreElements()) {
        
            if (((Piece)e.nextElement()).threatens(pos)) return true;
        }
        
        // this position is not under attack by any of the pieces on the board
        return false;
    }
    
    /**
    *  Retrieves a list of all of the moves of the pieces of the given color.
    * @param color An integer identifying the color of pieces (either white or
    * black).
    * @return A vector of moves that the pieces of the given color can move to.
    */
    public Vector getValidMoves(int color) {
        
        Enumeration pieceEnum;
        Enumeration moves;
        Vector validMoves = new Vector();
        Piece curPiece;
        
        if (color == Piece.WHITE) {
            pieceEnum = getWhitePieces();
        } else {
            pieceEnum = getBlackPieces();
        }
        
        while (pieceEnum.hasMoreElements()) {
            curPiece = (Piece)pieceEnum.nextElement();
            
            // This may rebuild the piece's list and run its check filter.
            moves = curPiece.getPossibleMoves().elements();
            
            while (moves.hasMoreElements()) {
                validMoves.addElement(moves.nextElement());
            }
        }
        
        return validMoves;
    }
    
    public boolean addPiece(int type, int color, Position pos) {
        switch (type) {
            case Piece.KING:
                // The Position is copied so the new piece does not share the caller's instance.
                // The result of the inner add is not passed on, so true means only that the type
                // was KING to PAWN.
                addPiece(new King(color, new Position(pos.x, pos.y)));
                break;
                
            case Piece.QUEEN:
                addPiece(new Queen(color, new Position(pos.x, pos.y)));
                break;
            
            case Piece.ROOK:
                addPiece(new Rook(color, new Position(pos.x, pos.y)));
                break;
            
            case Piece.KNIGHT:
                addPiece(new Knight(color, new Position(pos.x, pos.y)));
                break;
            
            case Piece.BISHOP:
                addPiece(new Bishop(color, new Position(pos.x, pos.y)));
                break;
            
            case Piece.PAWN:
                addPiece(new Pawn(color, new Position(pos.x, pos.y)));
                break;
                
            default:
                return false;
        }
        
        return true;
    }
    
    /**
    *  Adds a Piece instance to the board.  This method expects that the piece
    * already has a location, so that we simply add it in to the board matrix
    * at the location specified in the piece.
    */
    public boolean addPiece(Piece piece) {
        
        // do some cleanup to make sure that the piece that we have been passed
        // is valid
        if (piece == null) return false;
        // The position must be on the board, because the grid is indexed directly and anything
        // outside it throws.
        if (piece.getPosition() == null) return false;
        
        // check if there is a piece already at this location
        if (pieceGrid[piece.getPosition().x][piece.getPosition().y] != null) return false;
        // Adding the same instance twice is refused.
        if (pieceList.contains(piece)) return false;
        
        // place the piece in the array at the location specified, as well as
        // add the piece to our internal list.  Piece locations are mapped
        // into the array like so: pos.x + (pos.y * width)
        int x = piece.getPosition().x;
        int y = piece.getPosition().y;
        pieceGrid[x][y] = piece;
        // Holds the same encoding as initialLayout only when the type is 1 to 6 and the color is 0
        // or 8.
        board[x + (y << 3)] = (byte)(piece.getType() | piece.getColor());
        
        pieceList.addElement(piece);
        piece.setBoard(this);
        
        if (piece.getColor() == Piece.WHITE) {
            whitePieces.addElement(piece);
            
            // The most recently added king of a color becomes the tracked king.
            if (piece.getType() == Piece.KING) kings[0] = piece;
        } else {
            blackPieces.addElement(piece);
        
            if (piece.getType() == Piece.KING) kings[1] = piece;
        }
        
        return true;
    }
    
     /**
     *  Fetches the ChessGame instance of the game that we are linked to.
     */
    public ChessGame getGame() {
        return game;
    }

    /**
    *  Returns the number of pieces that are on this chess board.
    *
    * @return An integer representing the number of Piece instances that are 
    * currently being stored in this board.
    */    
    public int getNumPieces() {
        
        if (pieceList != null) return pieceList.size();
        
        return 0;
    }

    /**
    *  This method will attempt to move the Piece instance located at the given
    * 'from' position and move it to the 'to' location in the board.  This method
    * will first attempt to verify the 'to' position first and verifying that
    * there is a piece at the 'from' position.
    * @param from A Position specifying the location that we are moving the Piece
    * from
    * @param to A Position specifying where we are attempting to move the Piece
    * to.  If the location already has a Piece instance in it, then we return
    * false; otherwise true.
    */
    public boolean movePiece(Position from, Position to) {

        // we must have a valid piece at the position, and the new position
        // cannot already have a piece in it
        Piece piece = getPiece(from);
        
        // The target must be on the board. An occupied target is refused, so a capture needs
        // removePiece first. No move legality is checked here.
        if (piece == null || pieceGrid[to.x][to.y] != null) return false;
        if (!pieceList.contains(piece)) return false;

        // The piece's own position is cleared, which matches from while the grid and the piece
        // agree.
        Position pos = piece.getPosition();

        // clear up our current space
        pieceGrid[pos.x][pos.y] = null;
        
        // place the piece in its new space
        pieceGrid[to.x][to.y] = piece;

        int from_pos = pos.x + (pos.y << 3);
        int to_pos   = to.x + (to.y << 3);
        
        board[to_pos]   = board[from_pos];
        board[from_pos] = 0;
        
        // let the piece do its move
        piece.move(to);
        
        return true;
    }
    
    /**
     * Removes a piece from the board based on the Position of the piece.
     * @return A boolean value indicating the success of the removal operation.
     */
    public boolean removePiece(Position pos) {
        return removePiece(pos.x, pos.y);
    }
    
    /**
    *  Checks if a supposed position is on the board.
    * @param x The column of the position on the board.
    * @param y The row of the position on the board.
    * @return A boolean value true if the given coordinates are within the
    * boundaries of the board, otherwise false.
    */
    public boolean isOnBoard(int x, int y) {
        return (x >= 0 && x < width &&
                y >= 0 && y < height);
    }

    /**
    *  Checks if a supposed position is on the board.
    * @param pos A Position instance specifying the location of a given position
    * on the board.
    * @return A boolean value true if the given Position instance is within the
    * boundaries of the board, otherwise false.
    */
    public boolean isOnBoard(Position pos) {
        return isOnBoard(pos.x, pos.y);
    }
 
    /**
     * Retrieves the Piece instance that is located on the board at the given
     * Position.
     */
    public Piece getPiece(Position pos) {
        return getPiece(pos.x, pos.y);
    }   
    
    /**
     * Retrieves the Piece instance that is located on the board at the given
     * Position.
     */
    public Piece getPiece(int x, int y) {
        // Off-board coordinates give null instead of throwing.
        if (isOnBoard(x, y)) {
            return pieceGrid[x][y];
        }
        
        return null;
    }
}
