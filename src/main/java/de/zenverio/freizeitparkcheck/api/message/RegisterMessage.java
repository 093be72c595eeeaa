/*
 * Mutable request body for a registration, filled field by field through setters before it is
 * sent. An unset gender stays 0 and unset strings stay null.
 */
package de.zenverio.freizeitparkcheck.api.message;

import java.io.Serializable;

/**
 * Request body of the registration; gender is 1 (male) or 2 (female).
 */
public class RegisterMessage implements Serializable {

    private String username;
    private String email;
    private String password;
    private int gender;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getGender() {
        return gender;
    }

    /**
     * Stored as given; nothing here limits the value to 1 or 2.
     */
    public void setGender(int gender) {
        this.gender = gender;
    }
}
