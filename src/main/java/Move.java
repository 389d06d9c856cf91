/** A Move represents a way for a certain piece to get from one place to
 *another. It may result in a capture.
 *@see Position
 */

 class Move {
    // These fields may be used by the logic to simulate moves, so they need to
    // maintain accurate data
    public boolean hadMoved = true;
    /**
     * This stays true unless the captured piece had never moved. Undoing a capture needs it to
     * restore that piece's moved flag.
     */
    public boolean capturedHadMoved = true;
    public boolean captures = false;
    /**
     * -1 means no piece is captured. pieceType uses the same -1 default until set.
     */
    public int capturedPieceType = -1;
    public int pieceType = -1;

    // These fields should be considered private, they are ignorant of their true
    // meaning without allowing the logic to look at them
    public boolean check = false;
    public boolean checkMate = false;
    public boolean staleMate = false;
    public boolean castling = false;

    public boolean enPassant = false;
    /**
     * -1 means no promotion. Any other value must be a Piece type code for toString to print a
     * letter.
     */
    public int promotionType = -1;
    public int timeLeft;

    /** Where from*/
    public Position from;
    /** Where to*/
    public Position to;

    public byte fdata;
    public byte tdata;


    /** Constructs a Move with the provided parameters
     *@param from where the piece is coming from
     *@param to the square the piece is going to
     */
    public Move (Position from,Position to) {
        this.from = from;
        this.to = to;
    }
    // Builds a Move from square codes (x + y * 8)
public Move(int fromSquare, int toSquare) {
        // The low three bits give x and the rest give y: code 12 gives (4,1), and 63 gives (7,7).
        from = new Position(fromSquare % 8, fromSquare >>> 3);
        to = new Position(toSquare % 8, toSquare >>> 3);
}



    /** Returns a hash code built from both positions */
    public int hashCode() {
        // Equal Moves share both positions, so their sums match, as equals requires.
        return from.hashCode() + to.hashCode();
    }

    /** Compares the two Moves by their start and end positions.
     *@param other a possibly identical Move to compare to
     *@return true if both Moves have the same from and to, false otherwise
     */
    public boolean equals( Object other ) {
        if( other != null && other instanceof Move  ) {
            Move test = (Move)other;
            return (from.equals(test.from) && to.equals(test.to));
        } else
            return false;
    }

    /**
     * Non-castling output is piece letter, from, x or -, to, promotion letter, then # or +, e.g.
     * "Qd1xd7+". Castling prints only O-O when the destination x is greater than the start x, and
     * O-O-O otherwise.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        //Determine Castling
        if (!castling) {
            //Determine Piece Code

            switch (pieceType) {

                // Pawns have no case here, so their moves start directly with the from square.
                case Piece.KING:
                    buf.append("K");
                    break;
                case Piece.QUEEN:
                    buf.append("Q");
                    break;
                case Piece.ROOK:
                    buf.append("R");
                    break;
                case Piece.KNIGHT:
                    buf.append("N");
                    break;
                case Piece.BISHOP:
                    buf.append("B");
                    break;
            }
            buf.append(from.toString());
            //Determine move type
            if (captures) {
                buf.append("x");
            }
            else
                buf.append("-");
            //Append the move end
            buf.append(to.toString());
            //Determine the promotion type
            switch (promotionType) {
                case Piece.QUEEN:
                    buf.append("Q");
                    break;
                case Piece.ROOK:
                    buf.append("R");

                    break;
                case Piece.KNIGHT:
                    buf.append("N");

                    break;
                case Piece.BISHOP:
                    buf.append("B");

                    break;
            }
            //Determine check status
            if (checkMate)
                buf.append("#");
            else if (check)
                buf.append("+");


        }
        else {
            //Kingside
            if ((to.x - from.x) > 0)
                buf.append("O-O");
            //Queenside
            else
                buf.append("O-O-O");
        }

        return buf.toString();
    }

}
