/*
 * Holds the optional conditions of a conversation list request as plain settable fields: deleted
 * or unread only, one oaId, a list of channel types and an active or ended status. Nothing here
 * checks or combines them; unset objects stay null and unset flags stay false.
 */
package com.milatro.messaging;

import java.util.List;

/** The conditions of a server conversation list (CHAT_CONVERSATION_LOAD). */
public class ConversationFilter {
   /** Sent as "ended"; with no status the server lists ended and open chats alike. */
   public enum ConversationFilterChatSupportStatus {
      ACTIVE((short)0),
      ENDED((short)1);

      private final short value;

      ConversationFilterChatSupportStatus(short value) {
         this.value = value;
      }

      public short getValue() {
         return this.value;
      }
   }

   /**
    * False by default, so a new filter asks for neither deleted-only nor unread-only
    * conversations.
    */
   private boolean deleted;
   private boolean unread;
   private String oaId;
   /**
    * Null until set; the setter keeps the caller's own list, so later changes to that list show
    * here.
    */
   private List<Conversation.ChannelType> channelTypes;
   private ConversationFilterChatSupportStatus filterChatStatus;

   public boolean isDeleted() {
      return this.deleted;
   }

   public void setDeleted(boolean deleted) {
      this.deleted = deleted;
   }

   public boolean isUnread() {
      return this.unread;
   }

   public void setUnread(boolean unread) {
      this.unread = unread;
   }

   public String getOaId() {
      return this.oaId;
   }

   public void setOaId(String oaId) {
      this.oaId = oaId;
   }

   public List<Conversation.ChannelType> getChannelTypes() {
      return this.channelTypes;
   }

   public void setChannelTypes(List<Conversation.ChannelType> channelTypes) {
      this.channelTypes = channelTypes;
   }

   public ConversationFilterChatSupportStatus getFilterChatStatus() {
      return this.filterChatStatus;
   }

   public void setFilterChatStatus(ConversationFilterChatSupportStatus filterChatStatus) {
      this.filterChatStatus = filterChatStatus;
   }
}
