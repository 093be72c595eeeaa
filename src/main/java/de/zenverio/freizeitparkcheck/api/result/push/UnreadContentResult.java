/*
 * Holds unread counts per push type, keyed by the same PushType enum used for push settings. The
 * map starts empty, so getSettings returns an empty map when the JSON has no "settings" key.
 */
package de.zenverio.freizeitparkcheck.api.result.push;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UnreadContentResult implements Serializable {

    private Map<PushSettingsResult.PushType, Long> settings = new HashMap<>();

    public Map<PushSettingsResult.PushType, Long> getSettings() {
        return settings;
    }

    public void setSettings(Map<PushSettingsResult.PushType, Long> settings) {
        this.settings = settings;
    }
}
