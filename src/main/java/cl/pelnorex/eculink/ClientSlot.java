package cl.pelnorex.eculink;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.regex.Matcher;

/**<p>A channel within a ClientLink that allows one pending transaction at a time.</p>*/
public final class ClientSlot
{
	private final ClientLink link;
	private final String name;
	private final int id;

	private RuntimeException fault;
	private int seqOffset,sessionId;

	//Used by ClientLink:
	volatile int pendingSeq;
	volatile Object reply;

	Hashtable unsolicitedListeners;
	UnsolicitedDispatcher dispatcher;

	final Object lock;

	ClientSlot(ClientLink link, String name, int id)
	{
		this.id=id;

		this.link=link;
		this.name=name;
		this.fault=null;
		this.sessionId=(id%94)+33;
		this.pendingSeq=0;
		this.reply=null;
		this.seqOffset=new SecureRandom().nextInt(94);

		this.unsolicitedListeners=null;
		this.dispatcher=null;
		this.lock=new Object();
	}

	final void fail(RuntimeException e)
	{
		if(this.fault!=null)
			return;

		this.fault=e;

		if(this.fault==null)
			this.fault=new LinkException("ClientSlot is dead");

		deliver(this.fault);

		if(this.dispatcher!=null)
		{
			dispatcher.shutdown();
			this.dispatcher=null;
		}

		if(this.unsolicitedListeners!=null)
		{
			this.unsolicitedListeners.clear();
			this.unsolicitedListeners=null;
		}
	}

	public final void release()
	{
		if(this.fault==null)
		{
			fail(new IllegalStateException("Release method was called"));

			link.releaseSlot(this);
		}
	}

	public final String getName()
	{
		return this.name;
	}

	public final int getID()
	{
		return this.id;
	}

	public final Layout getLayout(String serviceName)
	{
		return getLink().getLayout(serviceName);
	}

	public final LayoutManager getLayoutManager()
	{
		return getLink().getLayoutManager();
	}

	public final ClientLink getLink()
	{
		if(this.fault!=null)
			throw this.fault;
		return this.link;
	}

	public final boolean isAlive()
	{
		return this.fault==null && this.link.isAlive();
	}

	/**<p>Sends a Message to the specified serviceName, waiting infinitely for a response.</p>

	@param	serviceName The name of the service to call.

	@param	data The data to send to the ECU.

	@return	The reply Message.

	@exception NullPointerException If serviceName is null or empty.
	@exception IllegalArgumentException If serviceName is invalid.
	@exception LinkException If the wait is interrupted or the link fails.

	@see Message*/
	public final Message sendTransaction(String serviceName, Object data)
	{
		return sendTransaction(serviceName,data,false,false,0L);
	}

	/**<p>Sends a Message to the specified serviceName, waiting infinitely for a response.</p>

	@param	serviceName The name of the service to call.

	@param	data The data to send to the ECU.

	@param secure If true, the message is sent encrypted.

	@return	The reply Message.

	@exception NullPointerException If serviceName is null or empty.
	@exception IllegalArgumentException If serviceName is invalid.
	@exception LinkException If the wait is interrupted or the link fails.

	@see Message*/
	public final Message sendTransaction(String serviceName, Object data, boolean secure)
	{
		return sendTransaction(serviceName,data,secure,false,0L);
	}

	/**<p>Sends a Message to the specified serviceName, waiting infinitely for a response.</p>

	@param	serviceName The name of the service to call.

	@param	data The data to send to the ECU.

	@param secure If true, the message is sent encrypted.

	@param useUserEncryption Not used.

	@return	The reply Message.

	@exception NullPointerException If serviceName is null or empty.
	@exception IllegalArgumentException If serviceName is invalid.
	@exception LinkException If the wait is interrupted or the link fails.

	@see Message*/
	public final Message sendTransaction(String serviceName, Object data, boolean secure, boolean useUserEncryption)
	{
		return sendTransaction(serviceName,data,secure,useUserEncryption,0L);
	}

	/**<p>Sends a Message to the specified serviceName, waiting for a response.</p>

	@param	serviceName The name of the service to call.

	@param	data The data to send to the ECU.

	@param secure If true, the message is sent encrypted.

	@param useUserEncryption Not used.

	@param timeout The number of milliseconds to wait for the reply. When the value is 0,
	it means wait infinitely, and will be blocked until a response is received.

	@return	The reply Message.

	@exception NullPointerException If serviceName is null or empty.
	@exception IllegalArgumentException If serviceName is invalid or timeout is negative.
	@exception TimeoutException When timeout expires.
	@exception LinkException If the wait is interrupted or the link fails.

	@see Message*/
	public final Message sendTransaction(String serviceName, Object data, boolean secure, boolean useUserEncryption, long timeout)
	{
		if(serviceName==null || serviceName.length()==0)
			throw new NullPointerException("Service name is null or empty");

		if(timeout<0)
			throw new IllegalArgumentException("Timeout value is negative");

		final Matcher mtc;
		final String home,service,transaction;
		String option;

		if(!(mtc=Util.SERVICE_NAME.matcher(serviceName)).matches())
			throw new IllegalArgumentException("Invalid service name: "+serviceName);

		home=mtc.group(1);
		service=mtc.group(2);
		transaction=mtc.group(3);
		option=mtc.group(4);

		if(transaction==null && option==null)
			throw new IllegalArgumentException("Invalid service name: "+serviceName);

		if(option==null)
			option=" ";

		final Message msg;

		(msg=Message.toMessage(data)).setTranCode(option.charAt(0));
		msg.setSessionID(this.sessionId);

		msg.setLabel('T',transaction);
		msg.setLabel('S',service);
		msg.setLabel('H',home);
		msg.setLabel('C',this.name);

		getLink().connect();

		final Message toReturn;

		synchronized(this.lock)
		{
			synchronized(this)
			{
				seqOffset=(seqOffset+1)%94;
				this.pendingSeq=seqOffset+33;

				msg.setSequence(this.pendingSeq);

				//Send the message.
				getLink().sendMessage(msg,secure);

				final long limit=System.currentTimeMillis()+timeout;

				while(true)
				{
					this.reply=null;

					try { this.wait(timeout);}
					catch(InterruptedException ex)
					{
						throw new LinkException("Interrupted while waiting for reply",ex);
					}

					if(this.reply instanceof Message)
					{
						toReturn=(Message)this.reply;

						this.reply=null;

						break;
					}
					else if(this.reply instanceof Throwable)
					{
						if(this.reply instanceof RuntimeException)
							throw (RuntimeException)this.reply;

						throw new LinkException((Throwable)this.reply);
					}

					//Check timeout.
					if(timeout<=0 || limit>=System.currentTimeMillis())
						continue;

					throw new TimeoutException("Timeout expired while waiting for reply");
				}
			}
		}

		String lname;

		if((lname=toReturn.getLabel('F'))!=null)
			toReturn.setLayout(getLink().getLayout(lname));

		return toReturn;
	}

	final void deliver(Throwable t)
	{
		synchronized(this)
		{
			this.pendingSeq=0;
			this.reply=t;

			notifyAll();
		}
	}

	public final String getTimestamp()
	{
		final Message msg;

		if((msg=sendTransaction("GATEWA.[T]",null)).getReplyCode()!='#')
			throw new LinkException(msg.getData());

		return msg.getData().substring(2);
	}

	public final void enableUnsolicited(String serviceName, UnsolicitedListener listener)
	{
		if(listener==null)
			throw new NullPointerException("listener is null");

		final String[] ids=Util.splitName(serviceName);

		String cmd="GATEWA.[E]";

		if(ids[0]!=null)
			cmd=ids[0]+'.'+cmd;

		final Message msg;

		if((msg=sendTransaction(cmd,new Message("Q "+ids[1]))).getReplyCode()!='#')
			throw new LinkException(msg.getData());

		if(this.unsolicitedListeners==null)
			this.unsolicitedListeners=new Hashtable();

		this.unsolicitedListeners.put(ids[1],listener);
	}

	public final void disableUnsolicited(String serviceName)
	{
		final String[] ids=Util.splitName(serviceName);
		final boolean disableAll;
		final String cmdPart=(disableAll=ids[1].equals("*"))?"[F]":"[D]";

		String cmd="GATEWA."+cmdPart;

		if(ids[0]!=null)
			cmd=ids[0]+'.'+cmd;

		final Message msg;

		if((msg=sendTransaction(cmd,new Message("Q "+ids[1]))).getReplyCode()!='#')
			throw new LinkException(msg.getData());

		if(this.unsolicitedListeners!=null)
		{
			if(disableAll)
				this.unsolicitedListeners.clear();
			else
				this.unsolicitedListeners.remove(ids[1]);
		}
	}

	static final class UnsolicitedDispatcher extends Thread
	{
		private final Object lock;
		private final LinkedList queue;

		public UnsolicitedDispatcher(Object lock)
		{
			super("ClientSlot.UnsoDispatcher");

			super.setDaemon(true);

			this.lock=lock;
			this.queue=new LinkedList();
		}

		public final void run()
		{
			Pending p;

			while((p=take())!=null)
			{
				final UnsolicitedListener listener;
				final Message message;

				//Extract listener & message within synchronized lock.
				synchronized(this.lock)
				{
					listener=p.listener;
					message=p.message;
				}

				try { listener.processUnsolicited(message.getUnsolicitedName(),message); }
				catch(Exception ex) {}
			}
		}

		private synchronized Pending take()
		{
			while(queue.size()==0)
			{
				try { wait(); }
				catch(InterruptedException ex) { return null; }
			}

			return (Pending)queue.removeFirst();
		}

		public final synchronized void enqueue(UnsolicitedListener lst, Message msg)
		{
			queue.add(new Pending(lst,msg));
			notifyAll();
		}

		public final synchronized void shutdown()
		{
			queue.clear();
			queue.add(null);
			notifyAll();
		}

		static final class Pending
		{
			public final UnsolicitedListener listener;
			public final Message message;

			Pending(UnsolicitedListener l, Message m)
			{
				this.listener=l;
				this.message=m;
			}
		}
	}
}
