/**
 * A Position represents a place on the Board.
 */

public class Position {

    /** Horizontal spot*/
    public int x;

    /** Vertical spot*/
    public int y;

    /** Blank Constructor*/
    public Position() {
        // -1 is off the board, so an unset Position never matches a real square.
        y=-1;
        x=-1;

    }

    /** Constructs a spot on the Board from the provided data.
     *@param x what horizontal
     *@param y what vertical
     */
    public Position(int x,int y) {
        this.x = x;
        this.y = y;
    }

    /** Verifies a spot with the provided data
     *@param x x to verify
     *@param y y to verify
     *@return true if position matches the provided data
     */
    public boolean equals(int x, int y) {
        return (x == this.x && y == this.y);
    }

    /** Verifies a position with the others data
     *@param other a position to compare data to
     *@return true if this position matches other's data
     */
    public boolean equals(Object other) {
        if (other == null)
			return false;
        Position otherPos = (Position)other;
        return ((otherPos.x == x) && (otherPos.y == y));
    }

    public int hashCode() {
        // Equal coordinates give equal strings, so hashing agrees with equals.
        return toString().hashCode();
    }

    public int objectHashCode() {
        return super.hashCode();
    }

    public int getCode() {
        // Row-major square code: (4,1) gives 12, the inverse of Move(int, int).
        return x + y * 8;
        // y * 8 = y << 3;
    }


    /**Sets this Position from a string in algebraic notation
     *@param posName String, "a2" format
     *@return true on success, false if the string is not a valid square
     */
    public boolean parse(String posName) {
        // Verify proper string length
        if (posName == null || posName.length() != 2) {
            // Anything other than two characters, a to h then 1 to 8, returns false and leaves x
            // and y unchanged.
            return false;
        }
        // Verify range for file/rank
        char fileTest = posName.charAt(0);
        char rankTest = posName.charAt(1);
        if (fileTest < 'a' || fileTest > 'h' || rankTest < '1' || rankTest > '8') {
            return false;
        }
        // 'a' maps to x 0 and '1' to y 0, as in toString

        x = posName.charAt(0) - 'a';
        y = posName.charAt(1) - '1';

        return true;
    }

    /**Returns a string form of the position in algebraic notation
     *@return String position format
     */
    public String toString() {

        // x 0 maps to 'a' and y 0 maps to '1', so (4,1) prints as "e2".
        return ""+(char)('a'+x)+(char)('1'+y);

    }
 }
