import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class works as the interface for a higher level application to the
 * game server.  The NetworkListener is the interface which has to be
 * implemented by the user of this class and it will receive the network events.
 * 
 * When the user of this class has to call one of the network command functions,
 * it will immediately put the appropriate message into the combinedRequest
 * queue and signal the HttpBytePoster thread to send the request to the server.
 * The HttpBytePoster will call the getDelayedRequest() method when request
 * is about to be sent to the server.  This implementation simply sends the 
 * combined request queue.
 */
public class Client implements NetworkConstants, HttpBytePosterListener, Runnable
{
    /**
     * Period in milliseconds of the poll checker thread's sleep in run(), so a missed poll is
     * noticed up to 10 s late.
     */
    public static final int CONNECT_TIMEOUT = 10000;
    static int timeout = 0;

    /**
     * Poll interval in seconds; -1 means polling is off, and run() only checks polls when it is
     * above 0.
     */
    private int pollInterval = -1;
    /**
     * Seconds left on pollTimer as last reported through timerUpdated(); 0 means the timer has run
     * out.
     */
    private int timerInterval = -1;
    private boolean unusedFlag = false;
    int packetIndex = 0;

    int sessionId = 0;
    public String serverURL = null;

    public DataInputStream  is = null;
    public DataOutputStream os = null;

    HttpBytePoster comm = null;         // used to send network events to the server
    BitDecoder parser = new BitDecoder();         // decoder to decode received messages
    BitEncoder tGenerator = new BitEncoder(); // temporary encoder
    BitEncoder generator = new BitEncoder();  // encoder to encode sent messages

    Thread            pollCheckerThread = null;
    NetworkListener   listenerApp = null;
    SecTimer          pollTimer;

    boolean connected = false;

    BitEncoder combinedRequest = new BitEncoder();  // combined request

    // Time that last packet was received
    long lastRequestReceiveTimePoint = 0;

    byte[] dummyRequest = new byte[0];
    /**
     * Only the first message in each batch carries the 24-bit session id. getDelayedRequest() sets
     * this back to true when it takes the batch.
     */
    boolean firstRequest = true;    // true until the session id has been written into the combined request


    /*************************************************************************/
    /** 
     * Creates a client to communicate with the game server.
     * @param URL The URL of the server to connect to
     */
    public Client(String URL)
    {
        comm = new HttpBytePoster(URL);
        serverURL = URL;
        pollTimer = new SecTimer(this);

        // This thread checks if a poll is necessary
        pollCheckerThread = new Thread(this);
        pollCheckerThread.start();
    }

    /*************************************************************************/
    /**
     * Sets the listener which will receive network events. This has to
     * be done before any network events can be received.
     */
    public void setListener(NetworkListener listener)
    {
        listenerApp = listener;
    }

    /*************************************************************************/
    /**
     * Sets how often the application needs to be polled.
     * @param interval The poll interval in seconds (or -1 to stop polling)
     */
    public void setPollInterval(int interval)
    {
        // Repeating the current interval does nothing, so a running countdown is not restarted.
        if (pollInterval != interval) {  // not already set
            pollInterval = interval;
            if (pollInterval == -1) {
                pollTimer.pause();
            } else {

                // If the timer interval is bigger than the updated interval, change as well.

                if (timerInterval > interval || timerInterval == 0 || pollTimer.isEnabled() == false) {
                    pollTimer.setTimer(pollInterval);
                }
            }
        }
    }


    /*************************************************************************/
    /**
     * Main run() function for the polling thread.
     */
    public void run()
    {
        while (true) {
            // Runs forever; the interrupt is ignored and only delays the next check.
            try { Thread.sleep(CONNECT_TIMEOUT); } catch (InterruptedException e) {}
            if (connected) { // this check here to prevent from polling when session is over
                if (pollInterval > 0) {
                    // Only acts when the timer has reached 0 and no poll has been answered since.
                    if (timerInterval == 0) {
                        // Check that actual poll was not sent even though the timer ran out.
                        // This might be necessary because the timer might have ran out, while
                        // the signal to finish the final poll call was still being processed.

                        if (System.currentTimeMillis() - lastRequestReceiveTimePoint > pollInterval * 2 * 1000) {
                            listenerApp.netPollEvent();
                        }
                    }
                }
            }
        }
    }

    /*************************************************************************/
    /**
     * Timer listener implementation.
     * @param timer The updated timer value
     */

    public void timerUpdated(int timer)
    {
        timerInterval = timer;
    }

    /*************************************************************************/
    /**
     * Timer listener implementation.
     */
    public void timerFinished()
    {
        // Ask the listener to send a poll request.
        if (connected) {
            listenerApp.netPollEvent();
        }
    }

    /*************************************************************************/
    /**
     * Displays debug information.
     */
    protected static void p(String log)
    {
        System.out.println(log);
    }

    /*************************************************************************/

    /*************************************************************************/
    /**
     * Opens a network connection to the server.
     */
    public void connect(String nick, String pwd)
    {
        // The lock on generator keeps a message from being built while getDelayedRequest() takes
        // the batch.
        synchronized (generator) {
            System.out.println("Opening connection to " + serverURL);
            generator.reset();
            // The connect message carries no session id and leaves firstRequest unchanged, because
            // no session exists yet.
            generator.addValue(1, 6);
            generator.addValue(0, 4);
            generator.addValue(1, 4);
            generator.addValue(1, 8);
            generator.addValue(nick, 4);
            generator.addValue(pwd, 4);
            addCombinedRequest(generator.getBytes());
            // DELAYED with an empty array: the poster asks getDelayedRequest() for the bytes at
            // send time. Everything queued by then goes in one POST, and the later empty entries
            // are skipped.
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
        }
    }


    /*************************************************************************/
    /**
     * Inserts a message into the combined request queue.  To be sent later.
     */
    public void addCombinedRequest(byte[] request)
    {
        combinedRequest.addValue(request, 0);
    }


    /*************************************************************************/
    /**
     * Signals the server that the user can no longer be reached.
     */
    public void disconnect()
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(14, 6);
            // The 24-bit session id follows the 6-bit type only when this is the first message of
            // the batch.
            if (firstRequest) { generator.addValue(sessionId, 24); firstRequest = false; }
            addCombinedRequest(generator.getBytes());
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
        }
    }


    /*************************************************************************/
    /**
     * Enters the given room.
     */
    public void enterRoom(int roomId)
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(5, 6);
            if (firstRequest) { generator.addValue(sessionId, 24); firstRequest = false; }
            generator.addValue(roomId, 6);
            addCombinedRequest(generator.getBytes());
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
         }
    }


    /*************************************************************************/
    /**
     * Sends exit room event.
     */
    public void exitRoom()
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(6, 6);
            if (firstRequest) { generator.addValue(sessionId, 24); firstRequest = false; }
            addCombinedRequest(generator.getBytes());
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
        }
    }


    /*************************************************************************/
    /**
     * Gets a list of games from the room that the user has joined.
     */
    public void getGameList()
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(7, 6);
            if (firstRequest) { generator.addValue(sessionId, 24); firstRequest = false; }
            addCombinedRequest(generator.getBytes());
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
        }
    }


    /*************************************************************************/
    /**
     * Gets a list of rooms in the game.
     */
    public void getRoomList()
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(4, 6);
            if (firstRequest) { generator.addValue(sessionId, 24); firstRequest = false; }
            addCombinedRequest(generator.getBytes());
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
        }
    }


    /*************************************************************************/
    /**
     * Public method to forward a poll event to the server.
     */
    public void poll()
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(0, 6);
            if (firstRequest) { generator.addValue(sessionId, 24); firstRequest = false; }
            addCombinedRequest(generator.getBytes());
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
        }
    }


    /*************************************************************************/
    /**
     * Creates a new game.
     * @param protocol The game protocol
     * @param options Pairs of option index and option value, or null
     */
    public void createGame(int protocol, Vector options)
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(8, 6);
            if (firstRequest) { generator.addValue(sessionId, 24); firstRequest = false; }
            generator.addValue(protocol, 4);

            if (options != null) {
                // The count is pairs, so options must hold an even number of Integers. An odd size
                // makes elementAt(i+1) throw.
                generator.addValue(options.size()/2, 6);
                for (int i=0; i<options.size(); i+=2) {
                    generator.addValue(((Integer)options.elementAt(i)).intValue(), 6);   // option index
                    // Each option value is written with a width prefix, so a value of any size
                    // fits.
                    generator.addValueMinimumPrefixed((Integer)options.elementAt(i+1), 6);  // value of option
                }
            } else {
                // Zero options are still sent explicitly, so the server reads the count field.
                generator.addValue(0, 6);
            }

            addCombinedRequest(generator.getBytes());
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
       }
    }


    /*************************************************************************/
    /**
     * Joins a game which has been created earlier.
     */
    public void joinGame(int gameId)
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(9, 6);
            if (firstRequest) { generator.addValue(sessionId, 24); firstRequest = false; }
            generator.addValue(gameId, 6);
            addCombinedRequest(generator.getBytes());
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
        }
    }


    /*************************************************************************/
    /**
     * Leaves the given game.
     */
    public void leaveGame(int gameId)
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(10, 6);
            if (firstRequest) { generator.addValue(sessionId, 24); firstRequest = false; }
            generator.addValue(gameId, 6);
            addCombinedRequest(generator.getBytes());
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
         }
    }


    /*************************************************************************/
    /**
     * Indicates that the game can be started.
     */
    public void startGame()
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(12, 6);
            if (firstRequest) { generator.addValue(sessionId, 24); firstRequest = false; }
            addCombinedRequest(generator.getBytes());
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
        }
    }


    /*************************************************************************/
    /**
     * Public method to forward a move to server.
     * @param from Square code (x + y * 8) the piece moves from
     * @param to Square code (x + y * 8) the piece moves to
     */
    public void makeMove(int from, int to)
    {
        makeMove(from, to, -1);
    }


    /*************************************************************************/
    /**
     * Public method to forward a move to server.
     * @param from Square code (x + y * 8) the piece moves from
     * @param to Square code (x + y * 8) the piece moves to
     * @param promotionType Piece type a pawn is promoted to, or -1 for none
     */
    public void makeMove(int from, int to, int promotionType)
    {
        synchronized (generator) {
            generator.reset();
            // This builds only the game payload (type 1 inside the game message);
            // sendGameMessage() adds the outer type 13 and the session id.
            generator.addValue(1, 6);
            generator.addValue(from, 6);
            generator.addValue(to, 6);
            // One flag bit tells whether a 2-bit promotion piece follows.
            if (promotionType != -1) {
                generator.addValue(1, 1);
                int promotionCode = 0;
                // The piece type is mapped to the wire value. For example, a knight is sent as 3
                // and a bishop as 2; any other piece is sent as 0.
                switch (promotionType) {
                    case Piece.QUEEN: promotionCode = 0; break;
                    case Piece.ROOK: promotionCode = 1; break;
                    case Piece.KNIGHT: promotionCode = 3; break;
                    case Piece.BISHOP: promotionCode = 2; break;
                    default: break;
                }
                generator.addValue(promotionCode, 2); // Type
            } else {
                generator.addValue(0, 1);  // No extra information available.
            }
            // The argument is evaluated before sendGameMessage() resets generator. The nested
            // synchronized block does not block, because the thread already holds the lock.
            sendGameMessage(generator.getBytes());
         }
    }


    /*************************************************************************/
    /**
     * Transmits a game message to the server.
     * @param msg
     */
    public void sendGameMessage(byte[] msg)
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(13, 6);
            if (firstRequest) { generator.addValue(sessionId, 24); firstRequest = false; }
            // The game payload is appended after the header without a length. The receiving side
            // sees a length byte in front of game messages (type 22).
            generator.addValue(msg);
            addCombinedRequest(generator.getBytes());
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
         }
    }


    /*************************************************************************/
    /** 
     * Requests an undo.
     * @param level number of undo moves requested
     */
    public void requestUndo(int level)
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(2, 6);
            // The undo level is width-prefixed with a 3-bit width field.
            generator.addValueMinimumPrefixed(level, 3);
            sendGameMessage(generator.getBytes());
        }
    }

    /*************************************************************************/
    /** 
     * Sends undo reply (accept undo).
     * @param level number of undo moves offered
     */
    public void grantUndo(int level)
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(3, 6);
            generator.addValueMinimumPrefixed(level, 3);
            sendGameMessage(generator.getBytes());
        }
    }


    /*************************************************************************/
    /**
     * Offers a draw to the opponent.
     */
    public void offerDraw()
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(4, 6);
            sendGameMessage(generator.getBytes());
        }
    }


    /*************************************************************************/
    /**
     * Accepts a draw from the opponent.
     */
    public void acceptDraw()
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(5, 6);
            sendGameMessage(generator.getBytes());
        }
    }

    /*************************************************************************/
    /**
     * If a player wants to quit a game in progress, this function can be used
     * to send the resign message to the server.
     */
    public void resign()
    {
        synchronized (generator) {
            generator.reset();
            generator.addValue(6, 6);
            sendGameMessage(generator.getBytes());
        }
    }


    /*************************************************************************/
    /**
     * Sends message to MessageTable program.
     */
     public void sendMessageTable(String msg)
     {
        synchronized (generator) {
            generator.reset();
            generator.addValue(63, 6);
            if (firstRequest) { generator.addValue(sessionId, 24); firstRequest = false; }
            generator.addValue(msg);
            addCombinedRequest(generator.getBytes());
            comm.sendRequest(dummyRequest, this, comm.DELAYED);
         }
     }


    /*************************************************************************/
    /*************************************************************************/
    /*******    The following code is used to send and receive data.   *******/
    /*************************************************************************/
    /*************************************************************************/

    /*************************************************************************/
    /**
     * Parses a response from the server and forwards the received events
     * to the listener.
     */

    public synchronized void receiveHttpResponse(byte[] response)
    {
        // Marks the time of the last answer for the lost-poll check in run().
        lastRequestReceiveTimePoint = System.currentTimeMillis();

        // packetIndex counts responses; getDelayedRequest() reports the same counter for sent
        // packets.
        listenerApp.netPacketReceived(packetIndex++);
        parser.parse(response);

        int timerValue = 0;

        // An optional timer prefix comes first: a flag bit, a 4-bit width, then the value in that
        // width, scaled by 100. For example, width 5 and value 12 give 1200.
        if (parser.hasMoreValues() && parser.getNextValue(1) == 1) {
           int bits = parser.getNextValue(4);
           timerValue = 100*parser.getNextValue(bits);
        }

        // One response may hold several messages. Each branch must read exactly its message's
        // fields, or the next type is read from the wrong bit position.
        while (parser.hasMoreValues())
        {
            int type = parser.getNextValue(6);

            if (type == 1) {
                // Polling and lost-poll checks only happen once this flag is set.
                connected = true;
                sessionId = parser.getNextValue(24);
                listenerApp.netConnected();
            } else if (type == 5) {
                listenerApp.netOldVersion();
            } else if (type == 6) {
                listenerApp.netAccessDenied();
            } else if (type == 24) {
                connected = false;
                // Setting the interval to -1 also makes the timer reset at the bottom of this loop
                // skip re-arming.
                setPollInterval(-1);  // Make sure the poll timer is dead.
                listenerApp.netDisconnected();
            } else if (type == 7) {
                listenerApp.netBadSession();
            } else if (type == 8) {

                Vector<Vector> rooms = new Vector<Vector>();
                int roomCount = parser.getNextValue(6);

                for (int i=0; i<roomCount; i++) {
                    Vector room = new Vector();
                    room.addElement(new Integer(parser.getNextValue(6)));
                    room.addElement(parser.getNextValue((byte) 4));
                    room.addElement(new Integer(parser.getNextValue(24)));
                    int maximum = parser.getNextValue(6);
                    int count = parser.getNextValue(8);
                    // The room's occupancy is turned into text: "FULL" when the count has reached
                    // the maximum, otherwise the count as a number.
                    if (count >= maximum) {
                        room.addElement("FULL");
                    } else {
                        room.addElement(new Integer(count).toString());
                    }
                    rooms.addElement(room);
                }

                listenerApp.netRoomList(rooms);

            } else if (type == 11) {

                Vector<Vector> games = new Vector<Vector>();
                int gameCount = parser.getNextValue(6);

                for (int i=0; i<gameCount; i++) {
                    Vector game = new Vector();
                    Integer gameId = new Integer(parser.getNextValue(6));
                    Integer initialTime = new Integer(0);
                    Integer timeIncrement = new Integer(0);

                    int rating[] = new int[2];
                    String nicks[] = new String[2];
                    nicks[0] = null;
                    nicks[1] = null;

                    // Only players with slot 0 or 1 are kept. Other entries are read and dropped;
                    // a missing slot leaves a null nick and rating 0.
                    int nicknameCount = parser.getNextValue(8);

                    for (int j=0; j<nicknameCount; j++) {
                        String nick = parser.getNextValue((byte) 4);
                        int rat = parser.getNextValue(16);
                        int seat = parser.getNextValue(4);
                        if (seat == 0) {
                            nicks[0] = nick;
                            rating[0] = rat;

                        } else if (seat == 1) {
                            nicks[1] = nick;
                            rating[1] = rat;
                        }
                    }

                    int optionCount = parser.getNextValue(6);

                    for (int j=0; j<optionCount; j++) {
                        int optionType = parser.getNextValue(6);
                        int optionValueBits = parser.getNextValue(6);
                        // Each option value has its own 6-bit width field. Options other than 0
                        // and 1 are read and discarded to keep the bit position.
                        int optionValue = parser.getNextValue(optionValueBits);

                        if (optionType == 0) {
                            initialTime = new Integer(optionValue);
                        } else if (optionType == 1) {
                            timeIncrement = new Integer(optionValue);
                        }
                     }

                    // Element order is fixed: id, nick0, rating0, nick1, rating1, initial time,
                    // increment. Listeners index by position.
                    game.addElement(gameId);
                    game.addElement(nicks[0]);
                    game.addElement(new Integer(rating[0]));
                    game.addElement(nicks[1]);
                    game.addElement(new Integer(rating[1]));
                    game.addElement(initialTime);
                    game.addElement(timeIncrement);
                    games.addElement(game);
                }

                listenerApp.netGameList(games);

            } else if (type == 12) {
                int gameId = parser.getNextValue(6);
                listenerApp.netGameCreated(gameId);
            } else if (type == 14) {
                parser.getNextValue(6);  // game id
                listenerApp.netGameFull();
            } else if (type == 16) {

                // Send game information back to the user
                int gameId = parser.getNextValue(6);

                int nicknameCount = parser.getNextValue(8);
                Vector vNicks    = new Vector(nicknameCount);
                for (int i=0; i<nicknameCount; i++) {
                    // The per-player layout here is the same as in the type 20 message.
                    Vector data = new Vector(6);
                    data.addElement(parser.getNextValue((byte) 4));
                    data.addElement(new Integer(parser.getNextValue(16)));
                    data.addElement(new Integer(parser.getNextValue(16)));
                    data.addElement(new Integer(parser.getNextValue(16)));
                    data.addElement(new Integer(parser.getNextValue(16)));
                    data.addElement(new Integer(parser.getNextValue(4)));
                    vNicks.addElement(data);
                }

                int gameOptionCount = parser.getNextValue(6);
                Hashtable gameOptions  = new Hashtable(gameOptionCount);

                for (int i=0; i<gameOptionCount; i++) {
                    Integer gameOption = new Integer(parser.getNextValue(6));
                    int gameOptionValueBits = parser.getNextValue(6);
                    int gameOptionValue = parser.getNextValue(gameOptionValueBits);

                    gameOptions.put(gameOption, new Integer(gameOptionValue));
                }

                listenerApp.netGameInfo(gameId, vNicks, gameOptions);

            } else if (type == 20) {
                parser.getNextValue(6);  // game id
                Vector vUserData = new Vector(6);
                vUserData.addElement(parser.getNextValue((byte) 4));
                vUserData.addElement(new Integer(parser.getNextValue(16)));
                vUserData.addElement(new Integer(parser.getNextValue(16)));
                vUserData.addElement(new Integer(parser.getNextValue(16)));
                vUserData.addElement(new Integer(parser.getNextValue(16)));
                vUserData.addElement(new Integer(parser.getNextValue(4)));
                listenerApp.netUserJoinedGame(vUserData);

            } else if (type == 21) {
                int color = parser.getNextValue(4);
                listenerApp.netGameStarted(color);
            } else if (type == 22) {
                // Skip the length of this game specific packet
                parser.getNextValue(8);
                listenerApp.netGameMessage(parser, timerValue);
            } else if (type == 23) {

                // Send results back to the application.
                int wonSide = parser.getNextValue(4);
                int[] time = new int[2];  // max 2 players

                // Read the clock values from the message; only the first two are kept.

                int timeCount = parser.getNextValue(4);
                // Each clock value has its own 4-bit width. Entries past the second are still read
                // so the following messages stay aligned.
                for (int i=0; i<timeCount; i++) {
                    int timeWidth = parser.getNextValue(4);
                    if (i<=1) {
                        time[i] = parser.getNextValue(timeWidth);
                    } else {
                        parser.getNextValue(timeWidth);
                    }
                }

                // Inform listener that game is over
                listenerApp.netGameOver(wonSide, time);

            } else if (type == 17) {
                // No parameters
                listenerApp.netGameExited();

            } else if (type == 0) {
                // No parameters
            } else if (type == 30) {
                String nick = parser.getNextValue((byte) 4);
                listenerApp.netUserLeftGame(nick);

            } else if (type == 63) {
                String sender = parser.getNextValue((byte) 4);
                String message = parser.getNextValue();
                listenerApp.netMessageTable(sender, message);

            } else {
                System.out.println("Unknown message type: " + type);
            }

            // Reset the poll timer after receiving a packet.
            pollTimer.pause();
            if (pollInterval > 0) {
                pollTimer.setTimer(pollInterval);
            }
        }

    }

    /*************************************************************************/
    /**
     * Reports a network error to the listener and resends the request until
     * too many consecutive errors have occurred.
     */
    public synchronized void handleHttpError(String errorString, byte[] originalMessage, int errors)
    {
        // Up to 29 consecutive failures are retried with the exact failed bytes, sent as NORMAL so
        // the batch queue is not drained again.
        if (errors < 30) {
            listenerApp.netError(errorString);
            // Retry the request.
            comm.sendRequest(originalMessage, this);
        } else {
            // Giving up clears connected, which stops timer polls and the lost-poll check.
            connected = false;
            listenerApp.netError("");
        }
    }

    /*************************************************************************/
    /**
     * Returns combinedRequest queue to the HttpBytePoster.
     */
    public byte[] getDelayedRequest()
    {
        byte[] result;
        // The generator lock keeps a message from being added between reading and resetting the
        // batch. Resetting firstRequest makes the next batch start with the session id.
        synchronized (generator) {
            result = combinedRequest.getBytes();
            combinedRequest.reset();
            firstRequest = true;
        }
        // Called on the poster thread, just before the POST is made.
        listenerApp.netPacketSent(packetIndex);
        return result;
    }

} // End Client class
