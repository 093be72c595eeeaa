/*
 * Holds an API key and a token; getBytes joins them as "key:token" and encodes the result with the
 * platform default charset.
 */
package de.zenverio.freizeitparkcheck.settings;

public class Credentials {
    private String API_KEY, TOKEN;

    public Credentials(String API_KEY, String TOKEN) {
        this.API_KEY = API_KEY;
        this.TOKEN = TOKEN;
    }

    public byte[] getBytes() {
        return (API_KEY + ":" + TOKEN).getBytes();
    }

    public String getAPI_KEY() {
        return API_KEY;
    }

    public void setApiKey(String API_KEY) {
        this.API_KEY = API_KEY;
    }

    public String getTOKEN() {
        return TOKEN;
    }

    public void setToken(String TOKEN) {
        this.TOKEN = TOKEN;
    }
}
