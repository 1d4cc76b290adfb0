// Stand-in for the JTAPI telephony provider's terminal connection: a call as it reaches one terminal.
package javax.telephony;

public interface TerminalConnection {

    void answer() throws Exception;

    Connection getConnection();
}
