package de.zenverio.freizeitparkcheck.push;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a single push message
 */
public class PushMessage implements Serializable {
    private PushMessageType type;
    private long objectId;
    private long containerId;
    private String message;
    private String title;
    private boolean playSound;
    private int badgeCount;

    /**
     * Manual construction
     * @param type the type of the message
     * @param objectId the id of the main object this message is associated with
     * @param containerId the id of the containing object (e.g. image id)
     */
    PushMessage(PushMessageType type, long objectId, long containerId){
        this.type = type;
        this.objectId = objectId;
        this.containerId = containerId;
    }

    /**
     * Constructs the Message from the received push data
     * @param pushData the received data from the push service
     */
    @SuppressWarnings("ConstantConditions")
    public PushMessage(Map<String, String> pushData){
        // Missing keys leave message and title null, which isSilentMessage counts as empty;
        // playSound defaults to false when absent.
        message = pushData.get("message");
        title = pushData.get("notificationTitle");
        playSound = Boolean.parseBoolean(pushData.get("playSound"));
        if(pushData.containsKey("badgeNumber")){
            // A present but non-numeric badgeNumber throws NumberFormatException, which is not
            // caught here.
            badgeCount = Integer.parseInt(Objects.requireNonNull(pushData.get("badgeNumber")));
        }

        final String customProperties = pushData.get("customProperties");

        // Without customProperties the type stays null and both ids stay 0.
        if(customProperties == null){
            return;
        }

        try {
            JSONObject props = new JSONObject(customProperties);
            // getString throws when "type" is missing, and the catch then leaves the type and ids
            // unset; an unknown name yields a null type.
            type = PushMessageType.fromJsonName(props.getString("type"));
            if(props.has("objectID")){
                // getInt reads the ids as int, so values outside the int range fail parsing even
                // though the fields are long.
                objectId = props.getInt("objectID");
            }
            if(props.has("containerID")){
                containerId = props.getInt("containerID");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return true, if the current push has no content which should be displayed to the user
     */
    public boolean isSilentMessage(){
        // Silent means an empty or missing text, an empty or missing title and no sound; all three
        // must hold.
        return (message == null || message.isEmpty()) && (title == null || title.isEmpty()) && !playSound;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PushMessage that = (PushMessage) o;
        return objectId == that.objectId &&
                containerId == that.containerId &&
                playSound == that.playSound &&
                badgeCount == that.badgeCount &&
                type == that.type &&
                Objects.equals(message, that.message) &&
                Objects.equals(title, that.title);
    }

    @Override
    public int hashCode() {
        // This deliberately covers fewer fields than equals, and equal objects still hash alike.
        // The hash also serves as the notification id in FCMPushClientService, so changing these
        // fields changes which notifications replace or cancel each other.
        return Objects.hash(type, objectId, containerId);
    }

    @Override
    public String toString() {
        return "PushMessage{" +
                "type=" + type +
                ", objectId=" + objectId +
                ", containerId=" + containerId +
                ", message='" + message + '\'' +
                ", title='" + title + '\'' +
                ", playSound=" + playSound +
                ", badgeCount=" + badgeCount +
                '}';
    }

    public PushMessageType getType() {
        return type;
    }

    public void setType(PushMessageType type) {
        this.type = type;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public long getContainerId() {
        return containerId;
    }

    public void setContainerId(long containerId) {
        this.containerId = containerId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isPlaySound() {
        return playSound;
    }

    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

    @SuppressWarnings("unused")
    public int getBadgeCount() {
        return badgeCount;
    }

    @SuppressWarnings("unused")
    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }
}
