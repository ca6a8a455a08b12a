/*
 * Function object that appends each received message to the wrapped list.
 */
package com.gitlab.norvanor.chat

import com.gitlab.norvanor.common.Message

class MessageListAdder(private val receiver: MutableList<Message>) : (Message) -> Unit {
    override fun invoke(message: Message) {
        receiver.add(message)
    }
}
