/*
 * Per-connection handler base that holds the service and packet codec given at construction, plus
 * a connection set later. It forwards send and close to that connection and offers empty on*
 * callbacks to override. Methods that use the connection need setConnection to have been called
 * first.
 */
package unnamed;

public class ClientHandler
{
	protected Service server;
	private Connection connection;
	private PacketCodec codec;

	public ClientHandler(Service server, PacketCodec codec)
	{
		this.server = server;
		this.codec = codec;
	}

	public PacketCodec getCodec()
	{
		return codec;
	}

	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	public Connection getConnection()
	{
		return connection;
	}

	public IpPattern getAddress()
	{
		return connection.getEndpoint();
	}

	public String getRemoteAddress()
	{
		return connection.getEndpoint().getLabel();
	}

	public Service getServer()
	{
		return server;
	}

	public void send(Object data)
	{
		connection.send(data);
	}

	public void close()
	{
		connection.close();
	}

	/* <<<<<<<<<< SERVER INTERFACE >>>>>>>>>>> */

	public void onOpen()
	{
	}

	public void onData(Object data)
	{
	}

	public void onWritten(Object data)
	{
	}

	public void onEvent(Object data)
	{
	}

	public void onClose()
	{
	}
	
	public static boolean debug = false;

}
