/*
 * A country entry that reuses every field of ObjectContent unchanged.
 */
package de.zenverio.freizeitparkcheck.api.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CountryContent extends ObjectContent {
}
