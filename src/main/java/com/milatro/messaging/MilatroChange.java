/*
 * An immutable pair of change kind and changed object that the local store passes to
 * ChangeEventListener; Conversation.sendMessage creates one with INSERT for each message it
 * stores.
 */
package com.milatro.messaging;

/** One change in the local store, handed to ChangeEventListener: what happened and to what. */
public class MilatroChange {
   public enum Type {
      INSERT,
      UPDATE,
      DELETE
   }

   private final Type type;
   private final Object object;

   public MilatroChange(Type type, Object object) {
      this.type = type;
      this.object = object;
   }

   public Type getChangeType() {
      return this.type;
   }

   /** The Conversation or Message that changed; may be null. */
   public Object getObject() {
      return this.object;
   }
}
