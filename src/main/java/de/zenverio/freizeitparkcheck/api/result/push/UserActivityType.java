/*
 * Lists the kinds of user activity, and fromString maps the push labels used in PushSettingsResult
 * onto them.
 */
package de.zenverio.freizeitparkcheck.api.result.push;

public enum UserActivityType {

    AdminMessage, ImageLike, ImageComment, ImageCommentResponse, Deal, Chat;

    /**
     * Matching is exact and case-sensitive, so "Admin" gives null, as does any unknown label. A
     * null argument throws NullPointerException at the first str.equals call.
     */
    public static UserActivityType fromString(String str){

        if(str.equals("admin")) return AdminMessage;
        if(str.equals("likeImage")) return ImageLike;
        if(str.equals("commentImage")) return ImageComment;
        if(str.equals("commentResponseImage")) return ImageCommentResponse;
        if(str.equals("deal")) return Deal;
        if(str.equals("chat")) return Chat;

        return null;

    }

}
