/*
 * Server subtype that, after the parent's configuration, reads the client socket buffer size
 * (default 2048) and send queue size (default 100).
 */
package unnamed;

public class ClientSettings extends Server
{

	private int socketBufferSize;
	private int sendQueueSize;

	public ClientSettings(Service parent)
	{
		super(parent);
	}

	@Override
	public void configure(Config config)
	{
		super.configure(config);
		socketBufferSize = config.getInt("clientSocketBufferSize", 2048);
		sendQueueSize = config.getInt("clientSendQueueSize", 100);
	}

}
