/*
 * A weather payload that adds nothing to its parent and skips unknown JSON properties.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WeatherContent extends ObjectContent {
}
