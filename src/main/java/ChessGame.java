/*
 * Runs one chess game for the canvas: the board, the side to move, the valid-move cache, move
 * history with undo and redo, and an optional chess clock on its own thread. initStandardGame must
 * run first, because it resets the board, fills validMoves and starts the clock. A tap goes
 * through isSelectable and selectPiece, then moveSelected, into makeMove(Move,int,boolean). That
 * method changes the board, marks check or mate, calls switchTurn and records the move. undoMove
 * and redoMove walk the same history lists. The clock arrays are shared between the timer thread
 * and callers, and only checkTimeLeft is synchronized.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChessGame implements Runnable {
    public static final byte SERVER = -1;
    /**
     * side is the player's own colour and sets the board orientation in calcSquareIndex; turn is
     * the colour to move.
     */
    public int turn = 0, side = 0;
    /**
     * Plies applied so far. isWhitesTurn, and through it updateValidMoves, reads its parity.
     */
    private int movesMade = 0;
    int result;
    String serverURL = null;
    /**
     * Stays true until initStandardGame. The check and mate scans in makeMove run only while it is
     * false.
     */
    public boolean gameOver = true;
    Position selected = null;
    Piece selectedPiece = null;
    ChessCanvas canvas;
    private int unused;
    protected Vector validMoves;
    /**
     * Maps each from-square to a Vector of its destination squares, built from validMoves.
     */
    protected Hashtable validMovesH;
    public Board board;
    /**
     * Moves currently on the board, used as a stack by undoMove.
     */
    protected Vector allMoves;
    /**
     * Moves of the game as returned by getAllMoves. An undo removes its move here only while the
     * game is still running.
     */
    protected Vector totalMoves;
    /**
     * Redo stack. undoMove fills it only after the game is over.
     */
    protected Vector futureMoves;
    protected boolean showPreviousMove = false;
    protected Hashtable options = new Hashtable();
    /**
     * Minutes per side. Zero turns the clock off everywhere.
     */
    protected int initialTime;
    /**
     * Seconds added to the mover's clock at each turn switch.
     */
    protected int timeIncrement;
    /**
     * Minutes allowed for a single move, checked in checkTimeLeft.
     */
    protected int timePerMove;
    // index 0 is white, index 1 is black
    long[] timerTimeLeft = new long[2];
    /**
     * Last instant the mover's clock was charged, in milliseconds.
     */
    long timerLastUpdate = 0;
    long timerTurnStartTime = 0;
    boolean timerIsActive = false;
    /**
     * Set by switchTurn and cleared by setTimeLeft, so after a switch the clock waits for
     * setTimeLeft before it runs again.
     */
    boolean timerPaused = false;
    Thread timerThread = null;
 
    /**
     * Four mm:ss digits per side, reused for each redraw.
     */
    byte[] whiteDigits;
    byte[] blackDigits;
    
    public ChessGame(ChessCanvas canvas) {
        this.canvas = canvas;
        board = new Board(this);
        allMoves = new Vector();
        totalMoves = new Vector();
        futureMoves = new Vector();
        whiteDigits = new byte[4];
        blackDigits = new byte[4];
    }
    
    /**
     * Row-major index from the player's point of view. Playing white, (0,0) gives 0+7*8=56 and
     * rank 7 becomes row 0. Playing black, (0,0) gives 7+0=7.
     */
    public int calcSquareIndex(Position p) {
        int index;
        if (side == Piece.WHITE)
            index = p.x + (7-p.y) * 8;
        else
            index = (7-p.x) + p.y * 8;
        return index;
    }
    
    /**
     * Keys 0, 1 and 2 set the clock fields. Any other key is only stored in options.
     */
    public void setOption(Integer option, Integer value) {
        int key = option.intValue();
        int val = value.intValue();
        
        options.put(option, value);
        if (key == 0)
            initialTime = val;
        else if (key == 1)
            timeIncrement = val;
        else if (key == 2)
            timePerMove = val;
    }

    /**
     * The timer loop ends at its next wake-up, after its current sleep.
     */
    public void stopGame(int result) {
        gameOver = true;
        timerIsActive = false;
        this.result = result;
    }
    
    public Vector getAllMoves() {
        return totalMoves;
    }
    
    public void initStandardGame(int mySide) {
        turn = Piece.WHITE;
        side = mySide;
        allMoves.removeAllElements();
        futureMoves.removeAllElements();
        totalMoves.removeAllElements();
        // movesMade must be zero before updateValidMoves, which picks the colour from its parity.
        movesMade = 0;
        board.initBoard();
        updateValidMoves();
        gameOver = false;
        canvas.setMyMove(mySide == turn);

        // Minutes become milliseconds: 5 gives 300000 per side. Each timed game starts a new timer
        // thread.
        if (initialTime != 0) {
            timerTimeLeft[0] = initialTime*1000*60;
            timerTimeLeft[1] = initialTime*1000*60;
            timerLastUpdate = timerTurnStartTime = System.currentTimeMillis();
            timerPaused = false;
            timerIsActive = true;
            timerThread = new Thread(this);
            timerThread.start();
        } else
            timerIsActive = false;
    }

    /**
     * Charges the wall time since the last update to the side to move, then moves the update mark
     * forward so the same interval is never charged twice. True while the mover's clock is above
     * zero and this move has not lasted longer than the max time per move.
     */
    private synchronized boolean checkTimeLeft() {
        long current = System.currentTimeMillis();
        timerTimeLeft[turn==Piece.WHITE?0:1] -= 
            (current - timerLastUpdate);
        timerLastUpdate = current;
        return (timerTimeLeft[turn==Piece.WHITE?0:1] > 0) &&
            ((current - timerTurnStartTime) <= (timePerMove*60*1000));
    }

    public void disableTimer() {
        timerIsActive = false;
    }

    public void run() {
        while (timerIsActive) {
            // we sleep for at most 1 sec.  take the desyncing into account
            try {
                // With 754321 ms left, this sleeps 15+321=336 ms, so it wakes just after the
                // seconds digit changes.
                Thread.sleep(15+ (timerTimeLeft[turn==Piece.WHITE?0:1]%1000));
            } catch (InterruptedException e) {}
            // While paused or stopped the clock is neither charged nor redrawn.
            if (timerPaused || !timerIsActive)
                continue;
            // When the time runs out, the mover's clock is pinned at zero and the loop stops after
            // this last redraw.
            if (!checkTimeLeft()) {
                timerTimeLeft[turn==Piece.WHITE?0:1] = 0;
                timerIsActive = false;
            }
            updateTimeDigits(Piece.WHITE,whiteDigits,
                             (int)timerTimeLeft[0]);
            updateTimeDigits(Piece.BLACK,blackDigits,
                             (int)timerTimeLeft[1]);
            canvas.serviceRepaints();			
        }
        
    }

    public void setTimeLeft(int side, int timeLeft) {
        setTimeLeft(side, timeLeft, true);
    }

    /**
     * Has no effect unless the clock is running. With save set, the value is also kept on the last
     * move, so undo and redo can show it again. Clearing timerPaused restarts the clock that
     * switchTurn paused.
     */
    public void setTimeLeft(int side, int timeLeft, boolean save) {
        if (timerIsActive) {
            if (save && allMoves.size() > 0)
                ((Move)allMoves.elementAt(allMoves.size()-1)).timeLeft = 
                    timeLeft;
            timerTimeLeft[side==Piece.WHITE?0:1] = timeLeft;
            timerPaused = false;
            updateTimeDigits(side, (side==Piece.WHITE?whiteDigits:blackDigits),
                             timeLeft);
            canvas.serviceRepaints();			
        }		
    }

    public int getTimeLeft(int side) {
        return (int)timerTimeLeft[side==Piece.WHITE?0:1];
    }

    /**
     * Runs while turn is still the mover. The mover is charged up to now and gets the increment,
     * for example 5 seconds adds 5000 ms. Then the new turn's start time is stamped.
     */
    private void switchTurn()
    {
        if (timerIsActive) {
            checkTimeLeft();
            timerTimeLeft[turn==Piece.WHITE?0:1] += 
                timeIncrement*1000;
            timerPaused = true;
            timerTurnStartTime = System.currentTimeMillis();
        }
        // XOR with Piece.BLACK is the same expression that makeMove and undoMove use to name the
        // opponent.
        turn ^= Piece.BLACK;
        if (timerIsActive) {
            updateTimeDigits(Piece.WHITE,whiteDigits,
                             (int)timerTimeLeft[0]);
            updateTimeDigits(Piece.BLACK,blackDigits,
                             (int)timerTimeLeft[1]);
            canvas.serviceRepaints();			
        }
    }

    /**
     * Splits milliseconds into mm:ss digits. For example, 754000 gives 1,2,3,4 (12:34), and one
     * hour shows 60:00. side is passed through to the canvas unchanged.
     */
    private void updateTimeDigits(int side, byte[] digits, int time) {
        digits[0] = (byte)(time / (10*60*1000));
        digits[1] = (byte)((time / (1*60*1000))%10);
        digits[2] = (byte)((time / (10*1000))%6);
        digits[3] = (byte)((time / (1*1000))%10);
        canvas.paintTimeLeft(side, digits);
    }

    /**
     * Vector.contains compares with Move.equals, so a fresh Move from selected to the target can
     * match a stored one.
     */
    public boolean isValidMove(Position to) {
        if (selected != null) {
            Move move = new Move(selected, to);
            return validMoves.contains(move);
        } else
            return false;
    }
    
    /**
     * True when the target is the square that is already selected.
     */
    public boolean isNullMove(Position to) {
        return to.equals(selected);
    }
    
    /**
     * A square can be selected only if it is not already selected and holds a piece of the side to
     * move that has at least one possible move.
     */
    public boolean isSelectable(Position p) {
        
        if (!p.equals(selected)) {
        
            Piece pc = board.getPiece(p);
            if (pc != null) {
                
                if ((pc.getColor() == turn) && (pc.getPossibleMoves() != null)
                    && (pc.getPossibleMoves().size() > 0))
                    return true;
                else
                    return false;
                
            } else {
                
                return false;
                
            }
            
        } else {
            
            return false;
            
        }
        
    }
    
    public void cancelSelection() {
        selected = null;
        selectedPiece = null;
    }
    
    public boolean selectPiece(Position p) {
        boolean valid = isSelectable(p);
        if (valid) {
            selected = p;
            selectedPiece = board.getPiece(p);
        }
        return valid;
    }
    
    public boolean moveSelected(Position to) {
        return moveSelected(to,-1);
    }

    /**
     * The selection is cleared only when the move succeeds, so a move waiting for a promotion
     * choice keeps its piece selected for the retry.
     */
    public boolean moveSelected(Position to, int promo) {
        boolean valid = makeMove(selected, to, promo);
        if (valid) {
            selected = null;
            selectedPiece = null;
        }
        return valid;
    }
    
    /**
     * Counts plies: 0 plies means white, 1 means black.
     */
    public boolean isWhitesTurn() {
        return (getNumMovesMade() % 2) == 0;
    }
    
    public boolean isBlacksTurn() {
        return !isWhitesTurn();
    }
    
    public boolean makeMove(Move m) {
        return makeMove(m, -1);
    }
    
    public boolean makeMove(Move m,int promo) {
        return makeMove(m,promo,false);
    }
    
    public boolean makeMove(Move m,int promo,boolean isredo) {
        Move move = m;
        Piece capturedPiece = null;
        Piece enPassCapture = null;
        
        // A redo skips the validity check, because the move is replayed as it was recorded.
        if ((!validMoves.contains(move) && !isredo) || 
            board.getPiece(move.from) == null) {
            return false;
        }

        if (isredo)
            move = m;
        else
            move = (Move)validMoves.elementAt(validMoves.indexOf(move));
        
        // Records the piece type for undoMove, which uses it to detect castling.
        move.pieceType = board.getPiece(move.from).getType();
        
        // A pawn reaching the last rank needs a piece choice. Without one, nothing has
        // changed yet; the canvas is asked and false is returned, so the caller can retry with
        // promo set.
        if ((move.pieceType == Piece.PAWN) 
            && (((turn == Piece.WHITE) && (move.to.y == 7)) 
                || ((turn == Piece.BLACK) && (move.to.y == 0)))) {
            
            if (!isredo && promo == -1) {
                canvas.askPromotion();
                return false;
            } else if (!isredo)
                move.promotionType = promo;
            
        }
        
        if ((capturedPiece = board.getPiece(move.to)) != null) {
            board.removePiece(move.to);
            canvas.addCaptured(capturedPiece.color, capturedPiece.type);
        } else if (move.enPassant) {
            Position pawnPos = new Position(move.to.x,move.from.y);
            if ((enPassCapture = board.getPiece(pawnPos)) != null) {
                board.removePiece(pawnPos);
                canvas.addCaptured(turn^Piece.BLACK, Piece.PAWN);
            }
        }
        
        board.movePiece(move.from, move.to);
        
        // A redo reuses the promotionType stored on the move.
        if (move.promotionType != -1) {
            board.removePiece(move.to);
            board.addPiece(move.promotionType,turn,move.to);
        }
        
        canvas.setPreviousMove(move);
        
        canvas.paintSquare(calcSquareIndex(move.from));
        canvas.paintSquare(calcSquareIndex(move.to));
        
        // Must be read before setHasMoved below, so undo knows to clear the flag again.
        if (!board.getPiece(move.to).hasMoved())
            move.hadMoved = false;

        board.getPiece(move.to).setHasMoved();
        
        // A king moving two files along its rank is castling. The rook jumps from file 7
        // to 5, or from 0 to 3.
        if ((board.getPiece(move.to).getType() == Piece.KING) 
            && (move.from.y == move.to.y)) {
            int offset = move.to.x - move.from.x;
            Position rf,rt;
            
            if (offset == 2) {
                rf = new Position(7, move.from.y);
                rt = new Position(5, move.from.y);
                if (board.movePiece(rf, rt)) {
                    board.getPiece(rt).setHasMoved();
                    canvas.paintSquare(calcSquareIndex(rf));
                    canvas.paintSquare(calcSquareIndex(rt));
                }
            } else if (offset == -2) {
                rf = new Position(0, move.from.y);
                rt = new Position(3, move.from.y);
                if (board.movePiece(rf, rt)) {
                    board.getPiece(rt).setHasMoved();
                    canvas.paintSquare(calcSquareIndex(rf));
                    canvas.paintSquare(calcSquareIndex(rt));
                }
            }
        }

        // movesMade has not been increased yet, so updateValidMoves still lists the mover's moves.
        // Any of them landing on the other king's square means check.
        if (!gameOver) {
            Piece.kingCheckInProgress = true;
            updateValidMoves();
            Enumeration ve = validMoves.elements();
            Position kingPos = board.getKingPosition(turn^Piece.BLACK);
            while (ve.hasMoreElements()) {
                if (((Move)ve.nextElement()).to.equals(kingPos)) {
                    move.check = true;
                    break;
                }
            }
            Piece.kingCheckInProgress = false;
        }
        
        // Passes 0 when white moved and 1 when black moved, since turn has not switched yet.
        canvas.playerMoved((turn!=Piece.WHITE)?1:0,move);

        switchTurn();
        if (initialTime != 0) {
            // After switchTurn, the mover is the opposite of turn. A new move saves the mover's
            // remaining time, and a redo shows the saved time again.
            if (!isredo)
                move.timeLeft = 
                    (int)timerTimeLeft[(turn==Piece.WHITE)?1:0];
            else 
                if (turn == Piece.WHITE)
                    updateTimeDigits(Piece.BLACK,blackDigits,move.timeLeft);
                else
                    updateTimeDigits(Piece.WHITE,whiteDigits,move.timeLeft);
        }
        
        movesMade++;       

        // The new side to move has no moves: checkmate if the move gave check, otherwise
        // stalemate.
        if (!gameOver) {
            updateValidMoves();
            if (validMoves.size() == 0) {
                if (move.check) {
                    move.checkMate = true;
                } else {
                    move.staleMate = true;
                }
                gameOver = true;
            }
        }
        
        canvas.setTurn(turn);
        allMoves.addElement(move);
        // A redone move is still in totalMoves, which keeps undone moves after the game.
        if (!isredo)
            totalMoves.addElement(move);
        return true;
        
    }
    
    /**
     * Two moves from the same square end up under one key with a two-element destination Vector.
     * The grouping relies on Position's equals and hashCode.
     */
    private void updateValidMoves() {
        
        if (isWhitesTurn()) {
            
            validMoves = board.getValidMoves(Piece.WHITE);
            
        } else {
            
            validMoves = board.getValidMoves(Piece.BLACK);
            
        }
        
        validMovesH = new Hashtable();

        Enumeration eVM = validMoves.elements();
        while (eVM.hasMoreElements()) {
            Move move = (Move)eVM.nextElement();
            Vector dest = (Vector)validMovesH.get(move.from);
            if (dest == null) {
                dest = new Vector();
                validMovesH.put(move.from,dest);
            }
            dest.addElement(move.to);
        }
    }
    
    public Vector getValidMoves() {
        return validMoves;
    }
    
    public Hashtable getValidMovesH() {
        return validMovesH;
    }
    
    public boolean makeMove(Position fromPos, Position toPos) {
        return makeMove(fromPos, toPos, -1);
    }
    
    /**
     * Copies both positions, so the Move does not share Position objects with the caller.
     */
    public boolean makeMove(Position fromPos, Position toPos, int promotionType) {
        
        Move move = new Move(new Position(fromPos.x,fromPos.y),
                             new Position(toPos.x,toPos.y));        
        return makeMove(move, promotionType);
        
    }
    
    public boolean makeMove(int fromX, int fromY, int toX, int toY) {
        return makeMove(fromX, fromY, toX, toY, -1);
    }
    
    public boolean makeMove(int fromX, int fromY, int toX, int toY, int promotionType) {
        
        Move move = new Move(new Position(fromX, fromY), new Position(toX, toY));
        return makeMove(move, promotionType);
        
    }
    
    public int getNumMovesMade() {
        return movesMade;
    }
    
    /**
     * Pops the last undone move and replays it with isredo set, which skips the validity check and
     * the promotion prompt. It reports true whatever makeMove returns.
     */
    public boolean redoMove() {
        if (futureMoves.size() == 0)
            return false;
        Move move = (Move)futureMoves.elementAt(futureMoves.size()-1);
        futureMoves.removeElementAt(futureMoves.size()-1);
        
        makeMove(move,-1,true);
        return true;
        
    }
    
    public boolean undoMove() {
        
        if (allMoves.size() == 0)
            return false;
        Move move = (Move)allMoves.elementAt(allMoves.size()-1);
        allMoves.removeElementAt(allMoves.size()-1);
        
        if (gameOver)
            futureMoves.addElement(move);
        else
            totalMoves.removeElementAt(totalMoves.size()-1);
        
        // turn is now the opponent, so turn^Piece.BLACK is the colour of the pawn that promoted.
        if (move.promotionType != -1) {
            board.removePiece(move.to);
            board.addPiece(Piece.PAWN,turn^Piece.BLACK,move.to);
        }
        
        if (!move.hadMoved)
            board.getPiece(move.to).clearHasMoved();
        
        board.movePiece(move.to, move.from);
        if (move.captures) {
            if (move.enPassant) {
                // put back the pawn taken en passant
                Position pawnPos = new Position(move.to.x,move.from.y);
                // The restored pawn belongs to turn, the side that was captured. With 10 plies
                // made, the undone capture was ply index 9, and the pawn gets index 8.
                board.addPiece(Piece.PAWN,turn,pawnPos);
                ((Pawn)board.getPiece(pawnPos)).enPassantMove = movesMade -2;
                canvas.paintSquare(calcSquareIndex(pawnPos));
                
            } else {
                
                // A normal capture puts the taken piece back on the target square in the
                // opponent's colour.
                board.addPiece(move.capturedPieceType,turn,move.to);
                
                if (!move.capturedHadMoved)
                    board.getPiece(move.to).clearHasMoved();
                
            }
        }
        
        // Undoes castling: the rook goes back to its corner and gets its unmoved state again.
        if ((move.pieceType == Piece.KING) && (move.from.y == move.to.y)) {
            int offset = move.to.x - move.from.x;
            Position rf,rt;
            
            if (offset == 2) {
                rf = new Position(7, move.from.y);
                rt = new Position(5, move.from.y);
                if (board.movePiece(rt, rf)) {
                    canvas.paintSquare(calcSquareIndex(rf));
                    canvas.paintSquare(calcSquareIndex(rt));
                    board.getPiece(rf).clearHasMoved();
                }
            } else if (offset == -2) {
                rf = new Position(0, move.from.y);
                rt = new Position(3, move.from.y);
                if (board.movePiece(rt, rf)) {
                    canvas.paintSquare(calcSquareIndex(rf));
                    canvas.paintSquare(calcSquareIndex(rt));
                    board.getPiece(rf).clearHasMoved();
                }
            }     
        }
        
        Move prevMove = null;
        
        if (allMoves.size() > 0)
            prevMove = (Move)allMoves.elementAt(allMoves.size()-1);
        // The move before the undone one becomes the highlighted previous move.
        canvas.setPreviousMove(prevMove);
        canvas.playerMoved((turn!=Piece.WHITE)?1:0, prevMove, true);
        canvas.paintSquare(calcSquareIndex(move.from));
        canvas.paintSquare(calcSquareIndex(move.to));
        if (prevMove != null) {
            canvas.paintSquare(calcSquareIndex(prevMove.from));
            canvas.paintSquare(calcSquareIndex(prevMove.to));
            if (initialTime != 0) {
                // prevMove was made by turn, the side to move after the undone move.
                if (turn == Piece.BLACK)
                    updateTimeDigits(Piece.BLACK,blackDigits,prevMove.timeLeft);
                else
                    updateTimeDigits(Piece.WHITE,whiteDigits,prevMove.timeLeft);
            }
        } else { // initial move
            // With no move left, both clocks show the full starting time.
            if (initialTime != 0) {
                updateTimeDigits(Piece.WHITE, whiteDigits, 
                                 initialTime*1000*60);
                updateTimeDigits(Piece.BLACK, blackDigits, 
                                 initialTime*1000*60);
            }
        }
        
        // turn is still the side whose piece was taken.
        if (move.captures) 
            canvas.removeCaptured(turn);
        
        // Switches turn back to the mover and charges the running clock. The decrement must come
        // before updateValidMoves, whose colour depends on parity.
        switchTurn();
        movesMade--;
        
        if (!gameOver)
            updateValidMoves();
        
        canvas.setTurn(turn);
		
        return true;
        
    }
    
}
