/*
 * Request body with the comment text and an optional commentID. The ID stays null unless the
 * two-argument constructor or the setter supplies one.
 */
package de.zenverio.freizeitparkcheck.api.message;

import java.io.Serializable;

public class CommentAddMessage implements Serializable {

    private String message = "";
    private Long commentID = null;

    public CommentAddMessage(String message) {
        this.message = message;
    }

    public CommentAddMessage(String message, Long commentID) {
        this.message = message;
        this.commentID = commentID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getCommentID() {
        return commentID;
    }

    /**
     * Takes a primitive long, so it cannot set commentID back to null; only the one-argument
     * constructor leaves it null.
     */
    public void setCommentID(long commentID) {
        this.commentID = commentID;
    }
}
