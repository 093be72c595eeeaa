/*
 * Holds the user name and password of one login request; both are set only in the constructor and
 * read back through getters.
 */
package de.zenverio.freizeitparkcheck.api.message;

import java.io.Serializable;

/**
 * Request body of the login: user name and password.
 */
public class LoginMessage implements Serializable {

    private String username;
    private String password;

    public LoginMessage(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
