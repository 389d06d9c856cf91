/*
 * Declares the callbacks through which the network layer reports events to the client: connection
 * and refusal states, room and game listings, players entering and leaving, game start and end,
 * in-game messages decoded from a BitDecoder with a ping value, chat text, pings, errors and sent
 * or received packet sizes.
 */
import java.util.Hashtable;
import java.util.Vector;

public interface NetworkListener {
	public void netConnected();
	public void netDisconnected();
	public void netServerFull();
	public void netServerDown();
	public void netOldVersion();
	public void netAccessDenied();
	public void netBadSession();
	public void netRoomList(Vector keys);
	public void netRoomFull();
	public void netGameFull();
	public void netGameInfo(int id, Vector players, Hashtable data);
	public void netGameList(Vector keys);
	public void netGameCreated(int id);
	public void netGameExited();
	public void netUserDisconnected();
	public void netUserEnteredRoom(String name);
	public void netUserJoinedGame(Vector params);
	public void netUserLeftGame(String name);
	public void netGameStarted(int color);
	public void netGameMessage(BitDecoder decoder, int ping);
	public void netMessageTable(String userID, String message);
	/**
	 * wonSide identifies the winning side, and time carries an int array of timing values.
	 */
	public void netGameOver(int wonSide, int[] time);
	public void netError(String message);
	public void netPing();
	public void netPong();
	public void netPollEvent();
	public void netAlreadyLoggedIn();
	public void netEnterRoomFailed();
	public void netExitRoomFailed();
	public void netPacketReceived(int size);
	public void netPacketSent(int size);
}
