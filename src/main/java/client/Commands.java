package client;

/**
 * Class which holds the different commands this client is able to 
 * communicate to the server.
 */
public final class Commands {
    public static final String CONNECT = "connect";
    public static final String DISCONNECT = "disconnect";
    public static final String SEND = "send";
    public static final String LOG_LEVEL = "loglevel";
    public static final String HELP = "help";
    public static final String QUIT = "quit";
    public static final String RECEIVE = "receive";	
	public static final String PUT = "put";
	public static final String GET = "get";


	private Commands(){ }    
}
