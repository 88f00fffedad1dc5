/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which no registry
 * serves. SMS is a billing route: this stand-in answers unpaid. The device has no sms:// handler,
 * so Connector.open never hands out a MessageConnection and every send fails before it starts.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

  Message newMessage(String type);

  void send(Message message) throws IOException;
}
