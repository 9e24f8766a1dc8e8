package unnamed;

public class ClientHandler
{
	protected Service server;
	private Connection connection;
	private PacketCodec protocol;

	public ClientHandler(Service server, PacketCodec protocol)
	{
		this.server = server;
		this.protocol = protocol;
	}

	public PacketCodec getProtocol()
	{
		return protocol;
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
