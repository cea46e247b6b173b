/*
 * Adapts a ClientLink to the Transport interface and runs each transaction on a fresh slot taken
 * from the link.
 */
package cl.pelnorex.eculink;

final class ClientTransport implements Transport
{
    //
    //  Private data:
    //
    
    private final ClientLink link;
    
    
    //
    //  Constructor:
    //
    
    public ClientTransport(final ClientLink link)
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
    
    public final Message sendTransaction(final String name, final Message message)
    {
        final ClientSlot slot = link.newSlot();
        try
        {
            return slot.sendTransaction(name, message);
        }
        finally
        {
            // Released in finally, so the slot goes back even when sendTransaction throws.
            slot.release();
        }
    }
    
}
