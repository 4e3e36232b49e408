/*
 * Declares listener contracts for a channel message with its reply and for a handled key event.
 */
package channels

import messaging.Reply

interface ChannelListener {
    fun onMessage(message: Any?, reply: Reply)
}

interface ResponseListener {
    fun onKeyEventHandled(obj: Any?)
}
