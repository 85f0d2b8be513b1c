/*
 * Immutable name/value pair for one HTTP header, compared by value, so two headers holding equal
 * strings match in lists and hash sets.
 */
package com.sybedor.synapse.kddi.android.library.http;

public class Header {
    private final String mName;
    private final String mValue;

    public Header(String name, String value) {
        this.mName = name;
        this.mValue = value;
    }

    public String getName() {
        return this.mName;
    }

    public String getValue() {
        return this.mValue;
    }

    public boolean equals(Object o) {
        boolean is_equals = true;
        if(this != o) {
            if(o != null && this.getClass() == o.getClass()) {
                Header header = (Header)o;
                // Null-aware comparison: two null names count as equal, but a null and a non-null
                // name do not. The value is checked only once the names match.
                if(this.mName != null?!this.mName.equals(header.mName):header.mName != null) {
                    is_equals = false;
                } else if(this.mValue != null?!this.mValue.equals(header.mValue):header.mValue != null) {
                    is_equals = false;
                }
            } else {
                is_equals = false;
            }
        }

        return is_equals;
    }

    public int hashCode() {
        int result = this.mName != null?this.mName.hashCode():0;
        // Standard 31-multiplier combination in which a null field contributes 0, so Header(null,
        // null) hashes to 0.
        result = 31 * result + (this.mValue != null?this.mValue.hashCode():0);
        return result;
    }

    public String toString() {
        return "Header{mName=\'" + this.mName + '\'' + ", mValue=\'" + this.mValue + '\'' + '}';
    }
}
