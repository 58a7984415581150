// Stand-in for Answers analytics' CustomEvent: a name with its attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    private final String mName;
    private final Map<String, Number> mAttributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        mName = name;
    }

    /**
     * Accepts any attribute unchecked; real Answers validates each one.
     */
    public CustomEvent putCustomAttribute(String key, Number value) {
        mAttributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return mName + " " + mAttributes;
    }
}
