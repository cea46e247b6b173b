/*
 * Adapts a ServerLink to the Transport interface by passing each transaction straight to the link,
 * with no per-call slot.
 */
package cl.pelnorex.eculink;

final class ServerTransport implements Transport
{
    //
    //  Private data:
    //
    
    private final ServerLink link;
    
    
    //
    //  Constructor:
    //
    
    public ServerTransport(final ServerLink link)
    {
        this.link = link;
    }
    
    
    //
    //  Information:
    //
    
    public final String getName()
    {
        return link.getName();
    }
    
    
    //
    //  Communication methods:
    //
    
    public final Message sendTransaction(String service, Message message)
    {
        return link.sendTransaction(service, message);
    }
    
}
