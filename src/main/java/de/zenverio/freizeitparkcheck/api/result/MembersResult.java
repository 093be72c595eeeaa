/*
 * A status response listing member records, each a full UserDataResult.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MembersResult extends StatusResult {
    /**
     * Starts empty, so a response lacking the users key yields an empty list.
     */
    private List<UserDataResult> users = new ArrayList<>();

    public List<UserDataResult> getUsers() {
        return users;
    }

    public void setUsers(List<UserDataResult> users) {
        this.users = users;
    }
}
