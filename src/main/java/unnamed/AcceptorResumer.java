/*
 * Task scheduled after a file-descriptor shortage; it logs a warning and unpauses the given
 * acceptor so it accepts again.
 */
package unnamed;

class AcceptorResumer implements Task
{

	final Acceptor acceptor;
	final ConnectionAcceptor server;

	AcceptorResumer(ConnectionAcceptor server, Acceptor acceptor)
	{
		this.server = server;
		this.acceptor = acceptor;
	}

	public void run()
	{
		server.application.errorLog.warn("[OS_OUT_OF_FILE_DESCRIPTORS] Resuming acceptor.");
		acceptor.unpause();
	}

}
