package com.calvoria.android.wamo.entities.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of the count requests (GetCount): {"count": 3}. A missing count reads as 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Count {

    @JsonProperty("count")
    private int count;

    public int getCount() {
        return count;
    }
}
