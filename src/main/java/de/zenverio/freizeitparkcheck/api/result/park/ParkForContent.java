/*
 * An ObjectContent subtype for JSON responses, skipping any keys that neither class maps.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zenverio.freizeitparkcheck.api.result.ObjectContent;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ParkForContent extends ObjectContent {
}
