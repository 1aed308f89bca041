// Stand-in for the Matomo Android SDK (org.matomo.sdk.extra): only what App.java calls.
package org.matomo.sdk.extra;

import org.matomo.sdk.Tracker;

public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public static class Screen {
        private final String path;
        private String title;

        Screen(String path) {
            this.path = path;
        }

        public Screen title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Only path and title reach the tracker; the Matomo SDK's Screen also carries options such
         * as custom dimensions.
         */
        public void with(Tracker tracker) {
            tracker.track(path, title);
        }
    }
}
