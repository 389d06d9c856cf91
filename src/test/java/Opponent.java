/*
 * Connects as a second player through the project's Client and turns each listener callback into a
 * line of text in a shared Vector. The await method searches that Vector by prefix while polling
 * the server itself. Game messages are decoded field by field so that tests can match their
 * contents.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

/** The other player in the tests: the project's own Client, its network events kept as text. */
class Opponent {
    final Client client;
    final Vector events = new Vector();

    Opponent(String url, String nick) throws Exception {
        client = new Client(url);
        // A dynamic proxy implements every NetworkListener method at once. Calls whose names start
        // with netP are not recorded.
        client.setListener((NetworkListener) Proxy.newProxyInstance(NetworkListener.class.getClassLoader(),
                new Class[] { NetworkListener.class }, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("netGameMessage")) {
                        events.addElement(name + gameMessage((BitDecoder) args[0]));
                    } else if (!name.startsWith("netP")) {
                        events.addElement(name + " " + Arrays.deepToString(args));
                    }
                    return null;
                }));
        client.connect(nick, "pw");
        await("netConnected");
    }

    /** Reads a game message as ChessCanvas.netGameMessage does: "kind values... time seconds". */
    private static String gameMessage(BitDecoder in) {
        int kind = in.getNextValue(6);
        String text = " " + kind;
        if (kind == 1) {
            // A move holds from and to squares in 6 bits each, then a 1-bit promotion flag with a
            // 2-bit piece choice; for example "1 12 28".
            text += " " + in.getNextValue(6) + " " + in.getNextValue(6);
            if (in.getNextValue(1) == 1) {
                text += " promotion " + in.getNextValue(2);
            }
        } else if (kind == 2 || kind == 3) {
            // Kinds 2 and 3 carry a number whose width comes first, in 3 bits.
            text += " " + in.getNextValue(in.getNextValue(3));
        }
        if (kind == 1 || kind == 3) {
            text += " time " + in.getNextValue(in.getNextValue(4));
        }
        return text;
    }

    /** Polls until an event starting with the prefix comes; drops it and the events before it. */
    String await(String prefix) throws Exception {
        for (int i = 0; i < 100; i++) {
            synchronized (events) {
                for (int j = 0; j < events.size(); j++) {
                    String event = (String) events.elementAt(j);
                    if (event.startsWith(prefix)) {
                        // Removing the first element j + 1 times drops the match and every older
                        // event; later events stay for the next wait.
                        for (int k = 0; k <= j; k++) {
                            events.removeElementAt(0);
                        }
                        return event;
                    }
                }
            }
            // Polling stops after a disconnect, so the wait then only looks at events already
            // recorded.
            if (client.connected) {
                client.poll();
            }
            Thread.sleep(200);
        }
        fail("opponent saw no " + prefix + " in " + events);
        return null;
    }
}
