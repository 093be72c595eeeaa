package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One technical detail of an attraction, as a name and its value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttractionDetails implements Serializable {

    /**
     * Label of the detail. Its value is in content, kept as text rather than a number.
     */
    private String name;
    private String content;

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
