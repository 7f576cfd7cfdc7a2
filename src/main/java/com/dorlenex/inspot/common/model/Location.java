package com.dorlenex.inspot.common.model;

/**
 * A Google Geocoding reply, with only the keys the country lookup reads. Accessor names follow
 * the JSON keys (address_components, short_name).
 */
public class Location {

    private String status;
    private Result[] results;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Result[] getResults() {
        return results;
    }

    public void setResults(Result[] results) {
        this.results = results;
    }

    public static class Result {

        private AddressComponent[] address_components;

        public AddressComponent[] getAddress_components() {
            return address_components;
        }

        public void setAddress_components(AddressComponent[] address_components) {
            this.address_components = address_components;
        }
    }

    public static class AddressComponent {

        private String short_name;

        public String getShort_name() {
            return short_name;
        }

        public void setShort_name(String short_name) {
            this.short_name = short_name;
        }
    }
}
