/*
 * Holds one facility's id, description and complex id, all set once by the constructor; getters
 * return only the id and the description.
 */
package org.ralratix.tpt.spotlightdev;

/**
 * One facility of the GET_FACILITIES reply.
 */
public class Facility {
    private String facilityId;
    private String description;
    private String complexId;

    public Facility(String facilityId, String description, String complexId) {
        this.facilityId = facilityId;
        this.description = description;
        this.complexId = complexId;
    }

    public String getFacilityId() {
        return facilityId;
    }

    public String getDescription() {
        return description;
    }
}
