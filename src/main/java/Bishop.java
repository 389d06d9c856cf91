import java.util.Vector;

/**
*  Class that handles the extended functionality of Bishop movements.  Basically
* all of the handling for Bishop movement is inherited from the Piece class, but
* a Bishop extends Piece add the ability to slide in directions not constrained 
* by the geometry of the standard axis-aligned movement.
*/
public class Bishop extends Piece {
    
    /**
    *  Creates a new Bishop piece, passing this to the super Piece class 
    * constructor.
    */
    public Bishop(int color, Position pos) {
        super(BISHOP, color, pos);
    }
    
    /**
    *  Returns a vector of the possible moves that the Bishop piece can move to.
    */
    public Vector getPossibleMoves() {
        
        ChessGame g = getGame();
        
        // if the possible moves list has not yet been created, or if the board 
        // has changed since the possibleMoves list was created, then we need
        // to re generate the move list.
        if ((g == null) ||
            (g != null && (g.getNumMovesMade() != possibleMovesUpdated) || Piece.kingCheckInProgress)
             ) {
        
            // The list is rebuilt when no game is attached, when any move was made since the last
            // build, or during a check test, so a stale list is never returned.
            possibleMoves = new Vector();
            
            // add moves from each of 4 diagonals
            getSlideMoves(position.x, position.y, -1, -1, possibleMoves);
            getSlideMoves(position.x, position.y,  1, -1, possibleMoves);
            getSlideMoves(position.x, position.y,  1,  1, possibleMoves);
            getSlideMoves(position.x, position.y, -1,  1, possibleMoves);
                        
            // The static flag stops the check filter from recursing: moves built while it is set
            // stay unfiltered. It is shared by every piece.
            if (!Piece.kingCheckInProgress) {
                
                // get rid of any moves that leave our king in check
                Piece.kingCheckInProgress = true;
                checkPossibleMovesForCheck();
                Piece.kingCheckInProgress = false;
            }
            
            // Without a game nothing is cached, so every call rebuilds the list.
            if (g != null) {
                // now we mark down how many moves had been made at the time
                // when we created this list of possible moves
                possibleMovesUpdated = Piece.kingCheckInProgress ? -1 : g.getNumMovesMade();
            }
        }
        
        return possibleMoves;
    }
}
