/*
 * Exposes a highlight flag and app color strings for a light and a dark theme, each covering the
 * header, tint item bar, tint header and background.
 */
package de.zenverio.freizeitparkcheck.api.result.park;

import java.io.Serializable;

public interface ParkColorSet extends Serializable {

    boolean isHighlighted();

    String getAppColorHeader();

    String getAppColorTintItemBar();

    String getAppColorTintHeader();

    String getAppColorBackground();

    String getAppColorDarkHeader();

    String getAppColorDarkTintItemBar();

    String getAppColorDarkTintHeader();

    String getAppColorDarkBackground();

}
