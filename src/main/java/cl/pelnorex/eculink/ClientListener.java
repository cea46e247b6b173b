package cl.pelnorex.eculink;

/**<p>A listener that is called by ClientLink when certain events occur on it.</p>

@see ClientLink*/
public class ClientListener
{
	/**<p>Called when a ClientLink is created.*/
	public void processCreate(ClientLink link)
	{}

	/**<p>Called when a ClientLink is disposed. This happens after the link is
	removed from the internal hashtable of ClientLinks.*/
	public void processDispose(ClientLink link)
	{}

	/**<p>Called when an EcuLink connection is established.*/
	public void processConnect(ClientLink link)
	{}

	/**<p>Called when an EcuLink connection is abandoned.*/
	public void processDisconnect(ClientLink link)
	{}
}
