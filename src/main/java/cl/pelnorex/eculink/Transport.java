/*
 * Common interface for client and server transports: a name, and a transaction call that takes a
 * message and returns one.
 */
package cl.pelnorex.eculink;

interface Transport
{
    //
    //  Information:
    //
    
    String getName();
    
    
    //
    //  Communication methods:
    //
    
    Message sendTransaction(String name, Message message);
    
}
