public class Constants
{
    /** App/game server protocol version. */
    static final int CLIENT_VERSION_MAJOR = 0;
    static final int CLIENT_VERSION_MINOR = 1;

    /** Internal run-time parameters and debugging options. */
    static final boolean DEBUG = false;
    static final int AVERAGE_MOVE_LAG = 1000;

    /** Characters in display order for network communication character table. */
    public static final String CHAR_TABLE = " ABCDEFGHIJKLMNOPQRSTUVWXYZÅÄÖ" +
                                            "abcdefghijklmnopqrstuvwxyzåäö0123456789" +
                                            "ÀàÁáÂâÃãœÉéÈèËëÊêÐßÎîÏïÌìÍíøòóôõñüùûúý£$ÞÇ.,?!'\"-()@/:_";

};
