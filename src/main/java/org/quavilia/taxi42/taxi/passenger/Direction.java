/*
 * Holds a town, street and house as a mutable, serializable value whose equality and hash code
 * compare all three fields, treating two nulls in the same field as a match.
 */
package org.quavilia.taxi42.taxi.passenger;

import java.io.Serializable;

public class Direction implements Serializable {

    /**
     * Leaves all three fields null, which equals and hashCode both accept without failing.
     */
    public Direction() {
    }

    public Direction(String town, String street, String house) {
        this.town = town;
        this.street = street;
        this.house = house;
    }

    private String town;
    private String street;
    private String house;

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null argument fails this instanceof test and returns false, while subclass instances
        // pass it.
        if (o instanceof Direction){
            Direction other = (Direction)o;
            return (
                    (this.town == null ? other.town == null : this.town.equals(other.town)) &&
                    (this.street == null ? other.street == null : this.street.equals(other.street)) &&
                    (this.house == null ? other.house == null : this.house.equals(other.house))
                    );
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null field counts as 0 and each field is folded in with 31, so fields that match under
        // equals give equal hashes; all-null fields give 0.
        int result = town != null ? town.hashCode() : 0;
        result = 31 * result + (street != null ? street.hashCode() : 0);
        result = 31 * result + (house != null ? house.hashCode() : 0);
        return result;
    }
}
