/*
 * Builds a ChatProfile from the JSON reply of getChatProfile in MilatroClient and hands it to the
 * CallbackListener. On "r" 0, the "chatProfile" object fills the profile fields and each entry of
 * "queues" becomes a Queue with its id and name. Any other code goes to onError with "msg".
 */
package com.milatro;

import com.android.volley.Response.Listener;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.Queue;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatProfileResponseListener implements Listener<JSONObject> {
   public final CallbackListener<ChatProfile> listener;

   public ChatProfileResponseListener(CallbackListener<ChatProfile> listener) {
      this.listener = listener;
   }

   public final void onResponse(JSONObject response) {
      try {
         int error = response.getInt("r");
         if (error == 0) {
            ChatProfile chatProfile = new ChatProfile();
            JSONObject profileJson = response.getJSONObject("chatProfile");
            if (profileJson != null) {
               chatProfile.id = profileJson.getString("id");
               chatProfile.portal = profileJson.getString("portal");
               chatProfile.projectId = profileJson.getInt("project_id");
               chatProfile.language = profileJson.getString("language");
               chatProfile.background = profileJson.getString("background");
               // getInt throws when the key is missing, and only the value 1 counts as true, so 0
               // and 2 both give false.
               chatProfile.autoCreateTicket = profileJson.getInt("auto_create_ticket") == 1;
               chatProfile.popupAnswerUrl = profileJson.getString("popup_answer_url");
               // optInt yields 0 when agent_max_serve is absent or not a number.
               chatProfile.agentMaxServe = profileJson.optInt("agent_max_serve");
               // Missing enabled, facebook_as_livechat or zalo_as_livechat keys default to 0 and
               // so read as false.
               chatProfile.enabled = profileJson.optInt("enabled", 0) == 1;
               chatProfile.businessHourId = profileJson.getString("business_hour_id");
               chatProfile.hour = profileJson.getString("hour");
               chatProfile.facebookAsLivechat = profileJson.optInt("facebook_as_livechat", 0) == 1;
               chatProfile.zaloAsLivechat = profileJson.optInt("zalo_as_livechat", 0) == 1;
               chatProfile.logoUrl = profileJson.getString("logo_url");
            }

            // getJSONArray throws when "queues" is missing, which skips onSuccess entirely.
            JSONArray queues = response.getJSONArray("queues");
            // An empty array leaves chatProfile.queues untouched.
            if (queues != null && queues.length() > 0) {
               List<Queue> queueList = new ArrayList<>();

               for(int i = 0; i < queues.length(); ++i) {
                  JSONObject obj = queues.getJSONObject(i);
                  Queue queue = new Queue();
                  queue.id = obj.getString("id");
                  queue.name = obj.getString("name");
                  queueList.add(queue);
               }

               chatProfile.queues = queueList;
            }

            this.listener.onSuccess(chatProfile);
         } else {
            String msg = response.getString("msg");
            this.listener.onError(new MilatroError(error, msg));
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }
}
