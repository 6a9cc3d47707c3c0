/*
 * Plain settable options for creating a conversation: name, group and distinct flags, oaId, custom
 * data and creator. Unset strings stay null and both flags start false, so a bare instance asks
 * for a nameless, non-group, non-distinct conversation.
 */
package com.milatro.messaging;

/** What createConversation sends besides the participants. */
public class ConversationOptions {
   private String name;
   private boolean group;
   private boolean distinct;
   private String oaId;
   private String customData;
   private String creatorId;

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public boolean isGroup() {
      return this.group;
   }

   /**
    * Named setIsGroup, unlike the plain setDistinct, while its getter is isGroup.
    */
   public void setIsGroup(boolean group) {
      this.group = group;
   }

   public boolean isDistinct() {
      return this.distinct;
   }

   public void setDistinct(boolean distinct) {
      this.distinct = distinct;
   }

   public String getOaId() {
      return this.oaId;
   }

   public void setOaId(String oaId) {
      this.oaId = oaId;
   }

   public String getCustomData() {
      return this.customData;
   }

   public void setCustomData(String customData) {
      this.customData = customData;
   }

   public String getCreatorId() {
      return this.creatorId;
   }

   public void setCreatorId(String creatorId) {
      this.creatorId = creatorId;
   }
}
