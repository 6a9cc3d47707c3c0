/*
 * Holds a chat user's id, which cannot change after construction, plus a name, avatar and role
 * that can be set later. The role defaults to MEMBER and converts to and from the strings member
 * and admin.
 */
package com.milatro.messaging;

/** A chat user, as a participant of a conversation or a row of the users table. */
public class User {
   public enum Role {
      MEMBER("member"),
      ADMIN("admin");

      private final String value;

      Role(String value) {
         this.value = value;
      }

      public String getValue() {
         return this.value;
      }

      /** The role for a wire or database string; null, empty or unknown give MEMBER. */
      public static Role getRole(String value) {
         for (Role role : values()) {
            // equals is called on the constant's string, so a null argument matches nothing
            // instead of throwing.
            if (role.value.equals(value)) {
               return role;
            }
         }
         return MEMBER;
      }
   }

   private String userId;
   private String name;
   private String avatarUrl;
   /**
    * A user built from an id alone is a member until setRole says otherwise.
    */
   private Role role = Role.MEMBER;

   public User(String userId) {
      this.userId = userId;
   }

   public String getUserId() {
      return this.userId;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getAvatarUrl() {
      return this.avatarUrl;
   }

   public void setAvatarUrl(String avatarUrl) {
      this.avatarUrl = avatarUrl;
   }

   public Role getRole() {
      return this.role;
   }

   public void setRole(Role role) {
      this.role = role;
   }
}
