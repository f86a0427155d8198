// Stand-in for Google Play services' PeriodicTask (not served by any registry): the service to run, its tag and
// its period in seconds.
package com.google.android.gms.gcm;

public class PeriodicTask {

    final Class<? extends GcmTaskService> service;
    final String tag;
    final long periodSeconds;

    private PeriodicTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        periodSeconds = builder.periodSeconds;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private long periodSeconds;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long seconds) {
            periodSeconds = seconds;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
