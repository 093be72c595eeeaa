package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The full comment list of an image; empty when the JSON has no "comments" key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentResult extends StatusResult {

    /**
     * Defaults to an empty list, so a reply without comments still gives callers a list to
     * iterate.
     */
    private List<CommentContent> comments = new ArrayList<>();

    public List<CommentContent> getComments() {
        return comments;
    }

    public void setComments(List<CommentContent> comments) {
        this.comments = comments;
    }
}
