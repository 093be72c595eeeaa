package de.zenverio.freizeitparkcheck.parks.filter;

import de.zenverio.freizeitparkcheck.R;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Sort fields offered by the event filter screen; the position in all() is the value stored in the
 * field picker.
 */
public enum EventSortField implements Serializable
{
    // cannot change order
    ALPHABETICAL(R.string.parks_sort_alphabetical),
    DISTANCE(R.string.parks_sort_distance),
    DATE(R.string.park_event_sort_date),
    PARK_NAME(R.string.park_event_sort_park_name);

    private final int localization;

    EventSortField(int localization)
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
    public static EventSortField[] all()
    {
        // Same order as the constants; a picker value from 0 to length - 1 indexes this array, so
        // reordering changes which field a saved position means.
        return new EventSortField[] { ALPHABETICAL, DISTANCE, DATE, PARK_NAME };
    }

    /**
     * Finds the index of the given field
     *
     * @param field field
     * @return index
     */
    public static int indexOf(EventSortField field)
    {
        // Returns -1 for null, which is not a valid picker value.
        return Arrays.asList(all()).indexOf(field);
    }
}
