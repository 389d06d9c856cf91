/** Constants sent over the wire for various operations.
 */
public interface NetworkConstants {
    // Server sent
    static final int SO_SYS_WELCOME  			 		= 300;
    /**
     * Server codes are in the 300s, with refusals and errors in the 500s.
     */
    static final int SO_SYS_GOODBYE 				 	= 301;
    static final int SO_SYS_NUM_CLIENTS  				= 303;
    static final int SO_GAME_START		 				= 304;
    static final int SO_GAME_MESSAGE 					= 305;
    static final int SO_GAME_MOVE 				    	= 306;

    /**
     * Game codes keep their last digit across ranges: move is 306 from the server, 506 when
     * rejected and 206 from the client.
     */
    static final int SO_ACCESS_DENIED    				= 500;
    static final int SO_OLD_CLIENT_VERSION				= 501;
    static final int SO_SERVER_FULL 					= 502;
    static final int SO_GAME_BAD_MOVE					= 506;



    // Client sent
    static final int CO_SYS_HELO  			 	= 200;
    static final int CO_SYS_DISCONNECT 			= 201;
    static final int CO_SYS_NOP  				= 202;
    static final int CO_SYS_NUM_CLIENTS  		= 203;
    static final int CO_GAME_JOIN		 		= 204;
    /**
     * Client codes are in the 200s, mirroring the server's 300s.
     */
    static final int CO_GAME_MOVE		 				= 206;



 }
