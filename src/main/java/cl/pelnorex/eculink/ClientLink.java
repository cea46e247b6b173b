package cl.pelnorex.eculink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**<p>Defines a conceptual EcuLink connection that can handle multiple
concurrent transactions through ClientSlots. Each ClientSlot allows for
only one pending Message at a time.</p>

<p>ClientLink instances are registered by name; calling create with the name
of an existing link returns that link.</p>

@see ClientSlot#sendTransaction
*/
public final class ClientLink
{
	private static final Hashtable links = new Hashtable();

	private final Object handshakeLock;
	private final HashMap slots;
	private final LinkedList freeIds;
	private final LayoutManager layoutManager;

	private final String
		name,
		ecuHost;
	private int
		lastSlotId,
		sessionCode,
		ecuPort;

	private final Cipher
		encryptCipher,
		decryptCipher;

	private Socket socket;
	private BufferedInputStream input;
	private BufferedOutputStream output;
	private ClientSocketReader reader;
	private Object handshakeResult;
	private boolean connected, inConnectCallback, inDisconnectCallback;

	private String stationKey;
	private volatile RuntimeException fault;

	private final ClientListener listener;

	private ClientLink(String name, String ecuLink,
		LayoutManager layoutManager, ClientListener listener, String stationKey)
	{
		if(name==null || name.length()==0)
			throw new NullPointerException("linkName is null or empty");

		if(ecuLink==null || ecuLink.length()==0)
			throw new NullPointerException("ecuIpPort is null or empty");

		if(layoutManager==null)
			throw new NullPointerException("layouts is null");

		//Ensure stationKey is not null
		if(stationKey==null)
			stationKey="";

		lastSlotId=0;
		this.layoutManager=layoutManager;
		sessionCode = 32;

		this.name=name;
		this.stationKey = stationKey;
		this.slots = new HashMap();
		this.freeIds = new LinkedList();

		this.listener = listener;
		this.handshakeLock = new Object();

		this.layoutManager.setLink(new ClientTransport(this));

		try
		{
			this.encryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
			this.decryptCipher = Cipher.getInstance("DES/ECB/NoPadding");
		}
		catch(GeneralSecurityException ex)
		{
			throw new LinkException(ex);
		}

		//Parse host/port
		int idx;
		if((idx=ecuLink.indexOf(','))<0)
		{
			String temp;

			if((temp=System.getProperty(ecuLink))==null)
				throw new IllegalArgumentException("Invalid ecuIpPort: "+ecuLink);

			if((idx=temp.indexOf(','))<0)
				throw new IllegalArgumentException("Invalid ecuIpPort: "+temp);

			ecuLink=temp;
		}

		this.ecuHost = ecuLink.substring(0,idx);
		this.ecuPort = Integer.parseInt(ecuLink.substring(idx+1));
	}

	/**<p>Returns the name associated with this ClientLink.</p>*/
	public final String getName()
	{
		return name;
	}

	/**<p>Returns the current station key used in ECU communications.</p>*/
	public final String getStationKey()
	{
		return stationKey;
	}

	/**<p>Retrieves the version used of the EcuLink library.</p>*/
	public final String getVersion()
	{
		Package p;

		return (p=ClientLink.class.getPackage())==null ? null : p.getImplementationVersion();
	}

	/**<p>Retrieves a Layout instance for the EcuArch layout of an service. This is
	queried from the LayoutManager specified in the ClientLink constructor.</p>

	@param	serviceName The name of the service for which the layout is queried.

	@return	The Layout returned by the LayoutManager.

	@see Layout*/
	public final Layout getLayout(String serviceName)
	{
		return this.layoutManager.getLayout(serviceName);
	}

	/**<p>Retrieves the LayoutManager associated with this ClientLink.</p>*/
	public final LayoutManager getLayoutManager()
	{
		return this.layoutManager;
	}

	/**<p>Retrieves the ClientListener associated with this ClientLink.</p>*/
	public final ClientListener getClientListener()
	{
		return this.listener;
	}

	/**<p>Retrieves the name of the EcuLink host.</p>*/
	public final String getEcuLinkHost()
	{
		return this.ecuHost;
	}

	/**<p>Retrieves the IP port of the EcuLink host.</p>*/
	public final int getEcuLinkPort()
	{
		return this.ecuPort;
	}

	/**<p>Returns the status of this ClientLink instance.</p> */
	public final boolean isAlive()
	{
		return fault==null;
	}

	/**<p>Allocates a new ClientSlot within this ClientLink. A released slot
	ID is reused if one is available, else a new ID is allocated.</p>

	@return	A ClientSlot instance.
	*/
	public final ClientSlot newSlot()
	{
		checkAlive();

		synchronized(slots)
		{
			final int id;

			if(freeIds.size()>0)
				id=(Integer)freeIds.removeFirst();
			else
				id=++this.lastSlotId;

			final String cslName="K"+name+id;
			final ClientSlot slot=new ClientSlot(this,cslName,id);
			slots.put(cslName,slot);

			return slot;
		}
	}

	final void releaseSlot(ClientSlot slot)
	{
		synchronized(slots)
		{
			if(slots.remove(slot.getName())==slot)
				freeIds.addLast(new Integer(slot.getID()));
		}
	}

	final void dispatch(Message msg, String sid)
	{
		synchronized(slots)
		{
			final ClientSlot slot=(ClientSlot)slots.get(sid);

			if(slot!=null)
			{
				synchronized(slot)
				{
					//Only deliver the reply the slot is waiting for.
					if(msg.getSequence()==slot.pendingSeq)
					{
						slot.pendingSeq=0;
						slot.reply=msg;
						slot.notifyAll();
					}
				}
			}
		}
	}

	final boolean dispatchUnsolicited(Message msg, String mcode)
	{
		boolean done=false;

		synchronized(slots)
		{
			for(Iterator i=slots.values().iterator(); i.hasNext(); )
			{
				final ClientSlot slot=(ClientSlot)i.next();

				if(slot.unsolicitedListeners==null || slot.unsolicitedListeners.size()==0)
					continue;

				final UnsolicitedListener lst=(UnsolicitedListener)slot.unsolicitedListeners.get(mcode);

				if(lst==null)
					continue;

				if(slot.dispatcher==null)
				{
					slot.dispatcher=new ClientSlot.UnsolicitedDispatcher(slot.lock);
					slot.dispatcher.start();
				}

				slot.dispatcher.enqueue(lst,msg);
				done=true;
			}
		}

		return done;
	}

	final void connect()
	{
		try
		{
			checkAlive();

			if(this.connected)
				return;

			//Initial key used until the session key is negotiated.
			setKey(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});

			this.socket = new Socket(this.ecuHost,this.ecuPort);
			this.input = new BufferedInputStream(this.socket.getInputStream(),8192);
			this.output = new BufferedOutputStream(this.socket.getOutputStream(),8192);
			//Cleared before the reader starts, so a result it signals before handshake waits is kept.
			this.handshakeResult=null;
			(this.reader = new ClientSocketReader(this,this.input,this.decryptCipher)).start();

			handshake();

			this.connected=true;

			if(listener!=null && !this.inConnectCallback)
			{
				try
				{
					this.inConnectCallback=true;
					this.listener.processConnect(this);
				}
				finally
				{
					this.inConnectCallback=false;
				}
			}
		}
		catch(RuntimeException ex)
		{
			disconnect(ex);

			throw ex;
		}
		catch(Exception ex)
		{
			disconnect(ex);

			throw new LinkException(ex);
		}
	}

	final void disconnect(Throwable ex)
	{
		this.connected=false;

		if(this.input!=null)
		{
			try { this.input.close(); } catch(IOException ex2) {}
			this.input=null;
		}

		if(this.output!=null)
		{
			try { this.output.close(); } catch(IOException ex2) {}
			this.output=null;
		}

		if(this.socket!=null)
		{
			try { this.socket.close(); } catch(IOException ex2) {}
			this.socket=null;
		}

		if(this.reader!=null)
		{
			this.reader.interrupt();
			this.reader=null;
		}

		signalHandshake(ex);

		synchronized(slots)
		{
			for(Iterator i=slots.values().iterator(); i.hasNext(); )
			{
				final ClientSlot cs=(ClientSlot)i.next();

				cs.deliver(ex);
			}
		}

		if(this.listener!=null && !this.inDisconnectCallback)
		{
			try
			{
				this.inDisconnectCallback=true;
				this.listener.processDisconnect(this);
			}
			catch(Throwable t)
			{}
			finally
			{
				this.inDisconnectCallback=false;
			}
		}
	}

	final int getSessionCode()
	{
		return this.sessionCode;
	}

	private void handshake()
	{
		//Creamos una PRNG
		final Random random=new SecureRandom();
		final StringBuffer frame;

		String seed;

		for(seed="";seed.length()<16;seed+=Long.toHexString(random.nextLong()));

		seed=seed.toUpperCase();

		//Incrementar código de sesión
		sessionCode++;

		if(sessionCode>95)
			sessionCode=33;

		(frame=new StringBuffer()).append((char)sessionCode);

		//Generar stationKey.
		while(stationKey.length()<16)
			stationKey+=Long.toHexString(random.nextLong());

		stationKey=stationKey.substring(0,16).toUpperCase();

		frame.append(stationKey);

		for(int i=0,il=name.length(); i<16; i++)
		{
			frame.append(i<il?name.charAt(i):' ');
			frame.append(seed.charAt(i));
		}

		final String ipAddr=socket.getLocalAddress().getHostAddress();

		for(int i=0,il=ipAddr.length(),seedL=seed.length(); i<il; i++)
		{
			frame.append(ipAddr.charAt(i));
			frame.append(seed.charAt(i%seedL));
		}

		//The reader decrypts the reply only after the key is switched.
		synchronized(decryptCipher)
		{
			//Enviar trama personalizada.
			sendFrame('N',frame,false,true);

			//Generar sessionKey
			setKey(Util.toKey(stationKey));
		}

		synchronized(handshakeLock)
		{
			while(this.handshakeResult==null)
			{
				try { this.handshakeLock.wait(); }
				catch(InterruptedException ex)
				{
					Thread.currentThread().interrupt();

					this.handshakeResult=ex;
				}
			}
		}

		if(this.handshakeResult instanceof RuntimeException)
			throw (RuntimeException)this.handshakeResult;

		if(this.handshakeResult instanceof Throwable)
			throw new LinkException((Throwable)this.handshakeResult);
	}

	final void signalHandshake(Object result)
	{
		synchronized(handshakeLock)
		{
			this.handshakeResult=result;

			handshakeLock.notifyAll();
		}
	}

	final void sendMessage(Message msg, boolean isSecure)
	{
		if(isSecure)
		{
			msg.setOpCode('E');

			sendFrame('B',msg,true,true);
		}
		else
		{
			msg.setOpCode(' ');

			sendFrame(' ',msg,true,false);
		}
	}

	final void sendFrame(int opCode, Object data, boolean compress, boolean encrypt)
	{
		checkAlive();

		final byte[] tempData;

		if(data==null)
			tempData=new byte[0];
		else if(data instanceof byte[])
			tempData=(byte[])data;
		else
			tempData=Util.toBytes(data.toString());

		byte[] outData = compress ? Util.compress(tempData,tempData.length) : tempData;

		int dataLength=outData.length;
		int blockPadding=dataLength%8;

		if(blockPadding>0)
			blockPadding=8-blockPadding;

		int cryptLength=blockPadding;

		if(encrypt && outData.length>0)
		{
			final byte[] temp=new byte[outData.length+blockPadding];

			System.arraycopy(outData,0,temp,0,outData.length);
			System.arraycopy(Util.PADDING,0,temp,outData.length,blockPadding);

			outData=encryptBlocks(temp);

			blockPadding=0;
		}

		try
		{
			final int frameLength=8+outData.length+blockPadding;

			synchronized(output)
			{
				output.write(30); //RS
				Util.writeLength(output,frameLength);
				output.write(cryptLength+' ');
				output.write(opCode);
				output.write(outData,0,outData.length);
				output.write(Util.PADDING,0,blockPadding);
				output.flush();
			}
		}
		catch(IOException ex)
		{
			throw new LinkException(ex);
		}
	}

	private void checkAlive()
	{
		if(this.fault!=null)
			throw this.fault;
	}

	/**<p>Permanently disposes this ClientLink with the given reason, fails all
	its ClientSlots and removes it from the internal hashtable of ClientLink
	instances.</p>

	<p>After calling this method the ClientLink shouldn't be used anymore. If
	you need a link with the same name, use ClientLink.create.</p>

	@see ClientLink#create*/
	final void dispose(String reason)
	{
		if(this.fault!=null)
			return;

		this.fault=new LinkException(reason);

		disconnect(this.fault);

		final RuntimeException fault=this.fault;

		synchronized(slots)
		{
			for(Iterator i=slots.values().iterator(); i.hasNext(); )
				((ClientSlot)i.next()).fail(fault);
		}

		//Elimina de hashtable de links.
		delete(name);

		if(this.listener!=null)
		{
			try { this.listener.processDispose(this); }
			catch(Throwable ex) {}
		}
	}

	private byte[] encryptBlocks(byte[] bytes)
	{
		try
		{
			synchronized(encryptCipher)
			{
				return this.encryptCipher.doFinal(bytes,0,bytes.length);
			}
		}
		catch(GeneralSecurityException ex)
		{
			throw new LinkException(ex);
		}
	}

	final void setKey(byte[] key)
	{
		final SecretKeySpec ks=new SecretKeySpec(key,"DES");

		try
		{
			synchronized(encryptCipher)
			{
				synchronized(decryptCipher)
				{
					encryptCipher.init(Cipher.ENCRYPT_MODE,ks);
					decryptCipher.init(Cipher.DECRYPT_MODE,ks);
				}
			}
		}
		catch(GeneralSecurityException ex)
		{
			throw new LinkException(ex);
		}
	}

	/**<p>Creates a new ClientLink, or returns the existing one with the same name.</p>

	@param	name The name given to the local link. Text after a colon is used
				as station key.
	@param ecuIpPort The host and port separated by a comma, or the name of a
				system property holding them.

	@param	layoutName The name passed to the LayoutManager constructor.

	@return	A ClientLink instance.

	@exception NullPointerException If name or ecuIpPort are null or empty.
	@exception IllegalArgumentException If ecuIpPort is invalid.*/
	public static ClientLink create(String name, String ecuIpPort, String layoutName)
	{
		return create(name,ecuIpPort,new LayoutManager(layoutName),null);
	}

	/**<p>Creates a new ClientLink, or returns the existing one with the same name.</p>

	@param	name The name given to the local link. Text after a colon is used
				as station key.
	@param ecuIpPort The host and port separated by a comma, or the name of a
				system property holding them.

	@param	layoutManager A Layout information provider.

	@return	A ClientLink instance.

	@exception NullPointerException If name or ecuIpPort are null or empty or layoutManager is null.
	@exception IllegalArgumentException If ecuIpPort is invalid.*/
	public static ClientLink create(String name, String ecuIpPort, LayoutManager layoutManager)
	{
		return create(name,ecuIpPort,layoutManager,null);
	}

	/**<p>Creates a new ClientLink, or returns the existing one with the same name.</p>

	@param	name The name given to the local link. Text after a colon is used
				as station key.
	@param ecuIpPort The host and port separated by a comma, or the name of a
				system property holding them.

	@param	layoutName The name passed to the LayoutManager constructor.

	@param listener A ClientListener instance that is notified when significant
				events occur on the link.

	@return	A ClientLink instance.

	@exception NullPointerException If name or ecuIpPort are null or empty.
	@exception IllegalArgumentException If ecuIpPort is invalid.*/
	public static ClientLink create(String name, String ecuIpPort, String layoutName, ClientListener listener)
	{
		return create(name,ecuIpPort,new LayoutManager(layoutName),listener);
	}

	/**<p>Creates a new ClientLink, or returns the existing one with the same name.
	The listener is only notified when a new link is created.</p>

	@param	name The name given to the local link. Text after a colon is used
				as station key.
	@param ecuIpPort The host and port separated by a comma, or the name of a
				system property holding them.

	@param	layoutManager A Layout information provider.

	@param listener A ClientListener instance that is notified when significant
				events occur on the link.

	@return	A ClientLink instance.

	@exception NullPointerException If name or ecuIpPort are null or empty or layoutManager is null.
	@exception IllegalArgumentException If ecuIpPort is invalid.*/
	public static ClientLink create(String name, String ecuIpPort, LayoutManager layoutManager, ClientListener listener)
	{
		final String linkName=normalizeName(name);

		ClientLink link;
		boolean existed=true;

		synchronized(links)
		{
			if((link=(ClientLink)links.get(linkName))==null)
			{
				String stationKey = null;
				int idx;

				if((idx=name.indexOf(':'))>=0)
					stationKey = name.substring(idx+1);

				link = new ClientLink(linkName,ecuIpPort,layoutManager,listener,stationKey);

				links.put(linkName,link);
				existed=false;
			}
		}

		if(!existed && listener!=null)
			listener.processCreate(link);

		return link;
	}

	/**<p>Looks for the specified linkName in the
	internal hashtable of ClientLink instances.</p>

	@param	linkName The name of the a existing ClientLink.

	@return	A ClientLink instance or null if such ClientLink was not
				created earlier by calling a ClientLink.create method.

	@exception NullPointerException If linkName is null or empty.*/
	public static ClientLink lookup(String linkName)
	{
		linkName=normalizeName(linkName);

		return (ClientLink)links.get(linkName);
	}

	/**<p>Looks if a ClientLink with the
	specified name exists.</p> */
	public static boolean exists(String linkName)
	{
		return lookup(linkName)!=null;
	}

	/**<p>Removes the specified ClientLink from the internal hashtable.</p> */
	public static ClientLink delete(String linkName)
	{
		linkName=normalizeName(linkName);

		return (ClientLink)links.remove(linkName);
	}

	private static String normalizeName(String linkName)
	{
		if(linkName==null || linkName.length()==0)
			throw new NullPointerException("linkName is null or empty");

		final int idx;

		if((idx=linkName.indexOf(':'))>=0)
			linkName=linkName.substring(0,idx);

		return Util.canonicalName(linkName);
	}

	/**<p>Loads, as a Properties object, the settings associated with the
	specified link name.</p>

	@param	linkName The name of the ClientLink whose settings are being recovered.

	@return Properties with linkname specific settings.*/
	public static Properties loadProperties(String linkName)
	{
		return Util.loadProperties(linkName);
	}
}
