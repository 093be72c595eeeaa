package de.zenverio.freizeitparkcheck.parks.filter;

import de.zenverio.freizeitparkcheck.R;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Sort fields offered by the park filter screen; the position in all() is the value stored in the
 * field picker.
 */
public enum ParkSortField implements Serializable
{
    // cannot change order
    ALPHABETICAL(R.string.parks_sort_alphabetical),
    DISTANCE(R.string.parks_sort_distance),
    VISITORS(R.string.parks_sort_visitors),
    RATING(R.string.parks_sort_ratings);

    private final int localization;

    ParkSortField(int localization)
    {
        this.localization = localization;
    }

    public int getLocalization()
    {
        return localization;
    }

    /**
     * Returns all enum values
     *
     * @return all enum vals
     */
    public static ParkSortField[] all()
    {
        // Same order as the constants; a picker value from 0 to length - 1 indexes this array, so
        // reordering changes which field a saved position means.
        return new ParkSortField[] { ALPHABETICAL, DISTANCE, VISITORS, RATING };
    }

    /**
     * Finds the index of the given field
     *
     * @param field field
     * @return index
     */
    public static int indexOf(ParkSortField field)
    {
        // Returns -1 for null, which is not a valid picker value.
        return Arrays.asList(all()).indexOf(field);
    }
}
