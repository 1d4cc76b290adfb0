// Stand-in for the JTAPI telephony provider's connection: a party's link to a call.
package javax.telephony;

public interface Connection {

    void disconnect() throws Exception;
}
