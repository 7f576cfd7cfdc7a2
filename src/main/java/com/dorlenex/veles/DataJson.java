/*
 * Wraps a response payload of any type with an ErrorMessage, which Jackson serializes as the
 * properties "error" and "data". The error starts as SUN_ERR_NONE, so an envelope built from data
 * alone reports no error. hasError reads the same field that the error constructor and setError
 * write.
 */
package com.dorlenex.veles;

import static com.dorlenex.veles.ErrorMessage.SUN_ERR_NONE;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DataJson<T> {
    @JsonProperty("error")
    private ErrorMessage error = SUN_ERR_NONE;

    @JsonProperty("data")
    private T data;

    public DataJson() {
    }

    public DataJson(final ErrorMessage error) {
        this.error = error;
    }

    public DataJson(T data) {
        this.data = data;
    }

    /**
     * The accessors are ignored, so the JSON shape comes only from the two annotated fields.
     */
    @JsonIgnore
    public boolean hasError() {
        // A null error counts as no error, as SUN_ERR_NONE does; any other constant makes this
        // true.
        return error != null && !SUN_ERR_NONE.equals(error);
    }

    @JsonIgnore
    public T getData() {
        return data;
    }

    @JsonIgnore
    public void setData(final T data) {
        this.data = data;
    }

    @JsonIgnore
    public ErrorMessage getError() {
        return error;
    }

    @JsonIgnore
    public void setError(final ErrorMessage error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "DataJson { data=" + data + ", error=" + error + "}";
    }
}
