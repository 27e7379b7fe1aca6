// Stand-in for operator SMS billing: the part of the JSR-120 Wireless Messaging API (javax.wireless.messaging)
// that the game's SendWorker uses. MicroEmulator does not include this API; see org/microemu/cldc/sms/Connection.java.
package javax.wireless.messaging;

/**
 * JSR-120's Message declares getAddress; this stub declares nothing.
 */
public interface Message {
}
