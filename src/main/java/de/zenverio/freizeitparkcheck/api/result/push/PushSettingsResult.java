/*
 * Maps each push notification type to an on/off flag. PushType pairs each constant with a label.
 * Because toString returns that label and carries @JsonValue, the types appear in JSON as labels
 * such as "commentImage" instead of constant names.
 */
package de.zenverio.freizeitparkcheck.api.result.push;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PushSettingsResult {

    private Map<PushType, Boolean> settings = new HashMap<>();

    public Map<PushType, Boolean> getSettings() {
        return settings;
    }

    public void setSettings(Map<PushType, Boolean> settings) {
        this.settings = settings;
    }

    public enum PushType{

        ADMIN("admin"),
        DEAL("deal"),
        CHAT("chat"),
        COMMENT_IMAGE("commentImage"),
        COMMENT_RESPONSE_IMAGE("commentResponseImage"),
        LIKE_IMAGE("likeImage");

        private String label;

        PushType(String label) {
            this.label = label;
        }

        /**
         * Looks up the type ignoring case, so "LIKEIMAGE" and "likeimage" both give LIKE_IMAGE. An
         * unmatched label gives null, and so does a null label, since equalsIgnoreCase returns
         * false for null.
         */
        public static PushType getType(String label){

            for(PushType type : values()){

                if(type.label.equalsIgnoreCase(label)){
                    return type;
                }

            }

            return null;

        }

        @Override
        @JsonValue
        public String toString() {
            return label;
        }

        public String getLabel() {
            return label;
        }

    }

}
