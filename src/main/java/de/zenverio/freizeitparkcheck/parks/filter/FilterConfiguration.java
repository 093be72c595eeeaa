package de.zenverio.freizeitparkcheck.parks.filter;

import java.io.Serializable;
import java.util.List;

/**
 * The filter groups chosen on a sort/filter screen, handed back to the list as the "filterConfig"
 * extra. The meaning of each group index is set by the screen that builds it.
 */
public class FilterConfiguration implements Serializable {

    /**
     * The outer list holds the groups and each inner list holds the filters of one group. The
     * whole structure must stay Serializable to travel as an extra.
     */
    private List<List<Filter>> filters;

    public FilterConfiguration(List<List<Filter>> filters) {
        this.filters = filters;
    }

    public List<List<Filter>> getFilters() {
        return filters;
    }

    /**
     * One selectable value, shown with an image from a URL or, when imageDrawable is not 0, from a
     * drawable. Enabled by default, so nothing is filtered out until it is unticked. Two filters are
     * equal when their identifiers are; they sort by title.
     */
    public static class Filter implements Serializable, Comparable<Filter> {

        private long identifier;
        private String title;
        private String imageUrl;
        private int imageDrawable;
        private boolean enabled = true;

        public Filter(long identifier, String title, String imageUrl) {
            this.identifier = identifier;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        /**
         * This constructor leaves imageUrl null. The URL constructor leaves imageDrawable at 0.
         */
        public Filter(long identifier, String title, int imageDrawable) {
            this.identifier = identifier;
            this.title = title;
            this.imageDrawable = imageDrawable;
        }

        public long getIdentifier() {
            return identifier;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public int getImageDrawable() {
            return imageDrawable;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Only the identifier counts. Title and enabled state are ignored, so contains() or
         * remove() finds a filter by id whatever its state.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            return identifier == ((Filter) o).identifier;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(identifier);
        }

        @Override
        public int compareTo(Filter other) {
            // Orders by title only, which does not agree with equals. Both titles must be
            // non-null.
            return title.compareTo(other.title);
        }
    }
}
