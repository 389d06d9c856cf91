// Stand-in for the chess game server, which is not part of this project: a small HTTP server that
// speaks the client's bit protocol (BitEncoder/BitDecoder) so that two MIDlets can connect, meet
// at a table and play. Whether the side to move has a legal move is asked of the project's Board.
// Start as the README says: ChessServer [port]   (default port 8765, as in ChessMidlet.jad)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Passes each request body to the synchronized answer method, so sessions, rooms and tables change
 * one request at a time. Login messages (type 1) create a session; the first other message in a
 * batch carries a 24-bit session id after its type. Messages for other players wait in their
 * Session.out and are appended to their reply, after a one-bit timer flag, only when those players
 * next post. A game starts once both seated players ask; play checks each move against Board, and
 * a takeback replays the remaining moves. Clocks are charged only on moves and takebacks, and
 * checkClocks finds timeouts at the start of each batch.
 */
public class ChessServer implements HttpHandler {

    public static final int DEFAULT_PORT = 8765;

    /** A connected player; out holds the messages waiting for its next POST. */
    static class Session {
        int id;
        String nick;
        Room room;
        Table table;
        BitEncoder out = new BitEncoder();
    }

    static class Room {
        int id, color, max;
        String name;
        Vector users = new Vector();

        Room(int id, String name, int color, int max) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.max = max;
        }
    }

    /** A table: seat 0 white, seat 1 black, its options, board and clocks. */
    static class Table {
        int id;
        Room room;
        Session[] seats = new Session[2];
        boolean[] started = new boolean[2];
        Vector options = new Vector();   // key, value, key, value...
        int initialMinutes, incrementSeconds, maxMinutesPerMove;
        boolean running;
        int movesMade;
        Vector moves = new Vector();     // int[] {from, to, promotion}
        long[] clock = new long[2];
        long turnStart;
        ChessGame game = new ChessGame(null) {
            public int getNumMovesMade() {
                return movesMade;
            }
        };

        int turn() {
            return movesMade % 2;
        }
    }

    private HttpServer http;
    private Hashtable sessions = new Hashtable();
    private Vector rooms = new Vector();
    private Hashtable tables = new Hashtable();
    private int nextSessionId = 1, nextTableId = 1;

    public ChessServer(int port) throws IOException {
        rooms.addElement(new Room(1, "Lobby", 0x129500, 30));
        rooms.addElement(new Room(2, "Masters", 0x0C1FCF, 10));
        rooms.addElement(new Room(3, "Duel", 0xC00000, 2));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ChessServer server = new ChessServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Chess server stand-in listening on port " + server.getPort());
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1) {
            body.write(ch);
        }
        byte[] answer;
        try {
            answer = answer(body.toByteArray());
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            throw e;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream os = exchange.getResponseBody();
        os.write(answer);
        os.close();
    }

    /** Reads one batch of client messages and returns the answer for its sender. */
    synchronized byte[] answer(byte[] request) {
        checkClocks();
        BitDecoder in = new BitDecoder();
        in.parse(request);
        BitEncoder reply = new BitEncoder();
        reply.addValue(0, 1);   // no timer value
        Session s = null;
        boolean first = true;
        while (in.hasMoreValues()) {
            int type = in.getNextValue(6);
            if (type == 1) {
                int major = in.getNextValue(4);
                int minor = in.getNextValue(4);
                in.getNextValue(8);
                String nick = in.getNextValue((byte) 4);
                in.getNextValue((byte) 4);   // password: the stand-in keeps no accounts
                if (major != Constants.CLIENT_VERSION_MAJOR || minor != Constants.CLIENT_VERSION_MINOR) {
                    reply.addValue(5, 6);
                } else if (findNick(nick) != null) {
                    reply.addValue(6, 6);
                } else {
                    s = new Session();
                    s.id = nextSessionId++;
                    s.nick = nick;
                    sessions.put(new Integer(s.id), s);
                    s.out.addValue(1, 6);
                    s.out.addValue(s.id, 24);
                    addRoomList(s.out);
                }
                continue;
            }
            if (first) {
                first = false;
                s = (Session) sessions.get(new Integer(in.getNextValue(24)));
            }
            if (s == null) {
                reply.addValue(7, 6);
                break;
            }
            if (!message(s, type, in, reply)) {
                break;
            }
        }
        if (s != null) {
            reply.addValue(s.out.getBytes(), 0);
            s.out.reset();
        }
        return reply.getBytes();
    }

    /** Handles one message of a known session; false ends the batch. */
    private boolean message(Session s, int type, BitDecoder in, BitEncoder reply) {
        if (type == 4) {
            addRoomList(s.out);
        } else if (type == 5) {
            int roomId = in.getNextValue(6);
            exitRoom(s);
            for (int i = 0; i < rooms.size(); i++) {
                Room room = (Room) rooms.elementAt(i);
                if (room.id == roomId) {
                    s.room = room;
                    room.users.addElement(s);
                }
            }
            addTableList(s);
        } else if (type == 6) {
            exitRoom(s);
        } else if (type == 7) {
            addTableList(s);
        } else if (type == 8) {
            createTable(s, in);
        } else if (type == 9) {
            joinTable(s, (Table) tables.get(new Integer(in.getNextValue(6))));
        } else if (type == 10) {
            int tableId = in.getNextValue(6);
            if (s.table != null && s.table.id == tableId) {
                leaveTable(s);
            }
        } else if (type == 12) {
            startGame(s);
        } else if (type == 13) {
            int bits = in.getNextValue(8);
            BitEncoder payload = new BitEncoder();
            for (int i = 0; i < bits; i++) {
                payload.addValue(in.getNextValue(1), 1);
            }
            gameMessage(s, payload.getBytes());
        } else if (type == 14) {
            exitRoom(s);
            sessions.remove(new Integer(s.id));
            reply.addValue(24, 6);
            return false;
        } else if (type == 63) {
            String text = in.getNextValue();
            Table t = s.table;
            for (int i = 0; t != null && i < 2; i++) {
                if (t.seats[i] != null && t.seats[i] != s) {
                    t.seats[i].out.addValue(63, 6);
                    t.seats[i].out.addValue(s.nick, 4);
                    t.seats[i].out.addValue(text);
                }
            }
        }
        return true;
    }

    private Session findNick(String nick) {
        for (Enumeration e = sessions.elements(); e.hasMoreElements();) {
            Session s = (Session) e.nextElement();
            if (s.nick.equals(nick)) {
                return s;
            }
        }
        return null;
    }

    private void addRoomList(BitEncoder out) {
        out.addValue(8, 6);
        out.addValue(rooms.size(), 6);
        for (int i = 0; i < rooms.size(); i++) {
            Room room = (Room) rooms.elementAt(i);
            out.addValue(room.id, 6);
            out.addValue(room.name, 4);
            out.addValue(room.color, 24);
            out.addValue(room.max, 6);
            out.addValue(room.users.size(), 8);
        }
    }

    private void addTableList(Session s) {
        Vector list = new Vector();
        for (Enumeration e = tables.elements(); e.hasMoreElements();) {
            Table t = (Table) e.nextElement();
            if (t.room == s.room) {
                list.addElement(t);
            }
        }
        s.out.addValue(11, 6);
        s.out.addValue(list.size(), 6);
        for (int i = 0; i < list.size(); i++) {
            Table t = (Table) list.elementAt(i);
            s.out.addValue(t.id, 6);
            s.out.addValue((t.seats[0] != null ? 1 : 0) + (t.seats[1] != null ? 1 : 0), 8);
            for (int seat = 0; seat < 2; seat++) {
                if (t.seats[seat] != null) {
                    s.out.addValue(t.seats[seat].nick, 4);
                    s.out.addValue(0, 16);
                    s.out.addValue(seat, 4);
                }
            }
            addOptions(s.out, t);
        }
    }

    private void addOptions(BitEncoder out, Table t) {
        out.addValue(t.options.size() / 2, 6);
        for (int i = 0; i < t.options.size(); i += 2) {
            out.addValue(((Integer) t.options.elementAt(i)).intValue(), 6);
            out.addValueMinimumPrefixed(((Integer) t.options.elementAt(i + 1)).intValue(), 6);
        }
    }

    private void addPlayer(BitEncoder out, Table t, int seat) {
        out.addValue(t.seats[seat].nick, 4);
        for (int i = 0; i < 4; i++) {
            out.addValue(0, 16);
        }
        out.addValue(seat, 4);
    }

    private void createTable(Session s, BitDecoder in) {
        leaveTable(s);
        Table t = new Table();
        t.id = nextTableId;
        nextTableId = nextTableId % 63 + 1;
        t.room = s.room;
        int seat = in.getNextValue(4) == 0 ? 0 : 1;
        int count = in.getNextValue(6);
        for (int i = 0; i < count; i++) {
            int key = in.getNextValue(6);
            int value = in.getNextValue(in.getNextValue(6));
            t.options.addElement(new Integer(key));
            t.options.addElement(new Integer(value));
            if (key == 0) {
                t.initialMinutes = value;
            } else if (key == 1) {
                t.incrementSeconds = value;
            } else if (key == 2) {
                t.maxMinutesPerMove = value;
            }
        }
        t.seats[seat] = s;
        s.table = t;
        tables.put(new Integer(t.id), t);
        s.out.addValue(12, 6);
        s.out.addValue(t.id, 6);
    }

    private void joinTable(Session s, Table t) {
        if (t == null || (t.seats[0] != null && t.seats[1] != null)) {
            s.out.addValue(14, 6);
            s.out.addValue(t == null ? 0 : t.id, 6);
            return;
        }
        leaveTable(s);
        int seat = t.seats[0] == null ? 0 : 1;
        Session other = t.seats[1 - seat];
        t.seats[seat] = s;
        s.table = t;
        s.out.addValue(16, 6);
        s.out.addValue(t.id, 6);
        s.out.addValue(other != null ? 2 : 1, 8);
        for (int i = 0; i < 2; i++) {   // in seat order, white first
            if (t.seats[i] != null) {
                addPlayer(s.out, t, i);
            }
        }
        addOptions(s.out, t);
        if (other != null) {
            other.out.addValue(20, 6);
            other.out.addValue(t.id, 6);
            addPlayer(other.out, t, seat);
        }
    }

    private void leaveTable(Session s) {
        Table t = s.table;
        if (t == null) {
            return;
        }
        s.table = null;
        t.running = false;
        t.started[0] = t.started[1] = false;
        for (int seat = 0; seat < 2; seat++) {
            if (t.seats[seat] == s) {
                t.seats[seat] = null;
            } else if (t.seats[seat] != null) {
                t.seats[seat].out.addValue(30, 6);
                t.seats[seat].out.addValue(s.nick, 4);
            }
        }
        if (t.seats[0] == null && t.seats[1] == null) {
            tables.remove(new Integer(t.id));
        }
    }

    private void exitRoom(Session s) {
        leaveTable(s);
        if (s.room != null) {
            s.room.users.removeElement(s);
            s.room = null;
        }
    }

    private void startGame(Session s) {
        Table t = s.table;
        if (t == null) {
            return;
        }
        t.started[t.seats[0] == s ? 0 : 1] = true;
        if (!t.started[0] || !t.started[1] || t.seats[0] == null || t.seats[1] == null) {
            return;
        }
        t.started[0] = t.started[1] = false;
        t.moves.removeAllElements();
        replay(t);
        t.clock[0] = t.clock[1] = t.initialMinutes * 60000L;
        t.turnStart = System.currentTimeMillis();
        t.running = true;
        for (int seat = 0; seat < 2; seat++) {
            t.seats[seat].out.addValue(21, 6);
            t.seats[seat].out.addValue(seat, 4);
        }
    }

    /** Sets the board up afresh and plays the table's moves on it again. */
    private void replay(Table t) {
        t.movesMade = 0;
        t.game.board.initBoard();
        for (int i = 0; i < t.moves.size(); i++) {
            int[] m = (int[]) t.moves.elementAt(i);
            play(t, m[0], m[1], m[2]);
        }
    }

    /** Plays a legal move on the table's board; false if the side to move has no such move. */
    private boolean play(Table t, int from, int to, int promotion) {
        Board board = t.game.board;
        int color = t.turn() == 0 ? Piece.WHITE : Piece.BLACK;
        Vector valid = board.getValidMoves(color);
        int index = valid.indexOf(new Move(from, to));
        if (index < 0) {
            return false;
        }
        Move move = (Move) valid.elementAt(index);
        board.removePiece(move.to);
        if (move.enPassant) {
            board.removePiece(move.to.x, move.from.y);
        }
        board.movePiece(move.from, move.to);
        board.getPiece(move.to).setHasMoved();
        if (move.castling) {
            boolean kingside = move.to.x > move.from.x;
            board.movePiece(new Position(kingside ? 7 : 0, move.from.y), new Position(kingside ? 5 : 3, move.from.y));
        }
        if (promotion != -1) {
            board.removePiece(move.to);
            board.addPiece(promotion, color, move.to);
        }
        t.movesMade++;
        return true;
    }

    /** Charges the side to move the time since its turn began. */
    private void chargeClock(Table t) {
        long now = System.currentTimeMillis();
        t.clock[t.turn()] -= now - t.turnStart;
        t.turnStart = now;
    }

    private void addTime(BitEncoder out, long clockMillis) {
        out.addValueMinimumPrefixed((int) (Math.max(0, clockMillis) / 1000), 4);
    }

    private void gameMessage(Session s, byte[] payload) {
        Table t = s.table;
        if (t == null) {
            return;
        }
        int seat = t.seats[0] == s ? 0 : 1;
        Session other = t.seats[1 - seat];
        BitDecoder in = new BitDecoder();
        in.parse(payload);
        int kind = in.getNextValue(6);
        if (kind == 1 && t.running && t.turn() == seat) {
            int from = in.getNextValue(6);
            int to = in.getNextValue(6);
            int promotion = -1;
            if (in.getNextValue(1) == 1) {
                promotion = new int[] { Piece.QUEEN, Piece.ROOK, Piece.BISHOP, Piece.KNIGHT }[in.getNextValue(2)];
            }
            if (t.initialMinutes > 0) {
                chargeClock(t);
                t.clock[seat] += t.incrementSeconds * 1000L;
            }
            if (!play(t, from, to, promotion)) {
                return;
            }
            t.moves.addElement(new int[] { from, to, promotion });
            for (int i = 0; i < 2; i++) {
                if (t.seats[i] != null) {
                    addGameMessage(t.seats[i].out, payload, t.clock[seat], true);
                }
            }
            int color = t.turn() == 0 ? Piece.WHITE : Piece.BLACK;
            if (t.game.board.getValidMoves(color).size() == 0) {
                boolean mate = t.game.board.isUnderThreat(t.game.board.getKingPosition(color), color ^ Piece.BLACK);
                gameOver(t, mate ? seat : 2);
            }
        } else if (kind == 3 && t.running && t.moves.size() > 0) {
            if (t.initialMinutes > 0) {
                chargeClock(t);
            }
            t.moves.removeElementAt(t.moves.size() - 1);
            replay(t);
            if (other != null) {
                addGameMessage(other.out, payload, t.clock[seat], true);
            }
        } else if (kind != 1 && other != null) {
            if (kind == 5 || kind == 6) {
                t.running = false;
            }
            addGameMessage(other.out, payload, 0, false);
        }
    }

    private void addGameMessage(BitEncoder out, byte[] payload, long clockMillis, boolean withTime) {
        BitEncoder message = new BitEncoder();
        message.addValue(payload, 0);
        if (withTime) {
            addTime(message, clockMillis);
        }
        out.addValue(22, 6);
        out.addValue(message.getBytes(), 8);
    }

    /** Ends a running game: winner 0 white, 1 black, 2 a draw; both players get the clocks. */
    private void gameOver(Table t, int winner) {
        t.running = false;
        for (int i = 0; i < 2; i++) {
            if (t.seats[i] != null) {
                BitEncoder out = t.seats[i].out;
                out.addValue(23, 6);
                out.addValue(winner, 4);
                out.addValue(2, 4);
                addTime(out, t.clock[0]);
                addTime(out, t.clock[1]);
            }
        }
    }

    /** Ends each timed game whose side to move has run out of time or over-run its max time per move. */
    private void checkClocks() {
        for (Enumeration e = tables.elements(); e.hasMoreElements();) {
            Table t = (Table) e.nextElement();
            long spent = System.currentTimeMillis() - t.turnStart;
            if (t.running && t.initialMinutes > 0 && (t.clock[t.turn()] - spent <= 0
                    || t.maxMinutesPerMove > 0 && spent > t.maxMinutesPerMove * 60000L)) {
                chargeClock(t);
                t.clock[t.turn()] = 0;
                gameOver(t, 1 - t.turn());
            }
        }
    }
}
