/*
 * Receives typing start and end for a conversation and user; Conversation.beginTyping and
 * endTyping send the matching signals from this side.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

/** Told when another participant begins or ends typing in a conversation. */
public interface UserTypingEventListener {
   void onTyping(Conversation conversation, User user);

   void onEndTyping(Conversation conversation, User user);
}
