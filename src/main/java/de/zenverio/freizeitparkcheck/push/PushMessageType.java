/*
 * Lists the push kinds the server sends. Each kind pairs the name found in the customProperties
 * JSON with the broadcast action used when such a push arrives. fromJsonName turns a received name
 * into a constant, and allFilter collects every action so that a receiver can register for all of
 * them at once.
 */
package de.zenverio.freizeitparkcheck.push;

import android.content.IntentFilter;

import java.io.Serializable;

public enum PushMessageType implements Serializable {
    ADMIN_MESSAGE("admin", "de.zenverio.freizeitparkcheck.admin"),
    CHAT("chat", "de.zenverio.freizeitparkcheck.chat"),
    IMAGE_LIKE("likeImage", "de.zenverio.freizeitparkcheck.likeImage"),
    IMAGE_COMMENT("commentImage", "de.zenverio.freizeitparkcheck.commentImage"),
    /**
     * Uses the same action as IMAGE_COMMENT, so both kinds reach the same receivers.
     */
    IMAGE_COMMENT_ANSWER("commentResponseImage", "de.zenverio.freizeitparkcheck.commentImage"),
    FLYER("deal", "de.zenverio.freizeitparkcheck.deal");

    private final String jsonName;
    private final String intent;

    public String getJsonName() {
        return jsonName;
    }

    public String getIntent(){
        return intent;
    }

    PushMessageType(String jsonName, String intent){
        this.jsonName = jsonName;
        this.intent = intent;
    }

    public static IntentFilter allFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ADMIN_MESSAGE.intent);
        filter.addAction(CHAT.intent);
        filter.addAction(IMAGE_COMMENT.intent);
        filter.addAction(IMAGE_LIKE.intent);
        filter.addAction(IMAGE_COMMENT_ANSWER.intent);
        filter.addAction(FLYER.intent);

        return filter;
    }

    /**
     * Matching ignores case. An unknown or null name returns null instead of throwing, so callers
     * have to check for null.
     */
    static PushMessageType fromJsonName(String jsonName){
        for(PushMessageType msgType: values()){
            if(msgType.jsonName.equalsIgnoreCase(jsonName)){
                return msgType;
            }
        }

        return null;
    }
}
