/*
 * Holds one comment as mapped from JSON by Jackson, adding a comment id, a time in seconds and
 * nested responses to the user fields of UserDataResult. Because each response is itself a
 * CommentContent, a thread forms a tree.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentContent extends UserDataResult {
    private long commentID;
    private long time;

    /**
     * Starts empty, so a comment whose JSON has no responses key reports no replies.
     */
    private List<CommentContent> responses = new ArrayList<>();

    public List<CommentContent> getResponses() {
        return responses;
    }

    public void setResponses(List<CommentContent> responses) {
        this.responses = responses;
    }

    public long getCommentID() {
        return commentID;
    }

    public long getTime() {
        return time;
    }

    /**
     * The time is stored in seconds and Date expects milliseconds, so a time of 1 becomes 1000 ms.
     */
    public Date getDate() {
        return new Date(time * 1000);
    }
}
