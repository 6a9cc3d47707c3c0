/*
 * Single-method callback; Conversation.sendMessage calls it right after storing a new message,
 * when one is set on the client.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

/** Told of every conversation or message inserted, updated or deleted in the local store. */
public interface ChangeEventListener {
   void onChangeEvent(MilatroChange change);
}
