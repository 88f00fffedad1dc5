/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no registry
 * serves. SMS is a billing route: this stand-in answers unpaid, and no message is ever sent.
 */
package javax.wireless.messaging;

public interface Message {
}
