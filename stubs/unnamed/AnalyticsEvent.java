// Stand-in for the analytics library's hit builders: an event is a map of its fields.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final Map<String, String> fields;

    private AnalyticsEvent(Map<String, String> fields) {
        this.fields = fields;
    }

    public String get(String field) {
        return fields.get(field);
    }

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder() {
            fields.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("value", Long.toString(value));
            return this;
        }

        /**
         * Fields are read back through get, unlike the analytics library's hit builders, whose
         * build returns the field map itself, keyed by their own parameter names.
         */
        public AnalyticsEvent build() {
            return new AnalyticsEvent(new HashMap<String, String>(fields));
        }
    }

    public static class ErrorBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public ErrorBuilder() {
            fields.put("type", "exception");
        }

        public ErrorBuilder description(String description) {
            fields.put("description", description);
            return this;
        }

        public ErrorBuilder fatal(boolean fatal) {
            fields.put("fatal", Boolean.toString(fatal));
            return this;
        }

        public AnalyticsEvent build() {
            return new AnalyticsEvent(new HashMap<String, String>(fields));
        }
    }
}
