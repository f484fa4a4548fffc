/*
 * A JPA entity holding a long id and a city name, which core Person references through its address
 * field.
 */
package com.bralevo.jpa.core.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Address {
    @Id private long id;
    private String city;

    public Address() {
    }

    public Address(String city) {
        this.city = city;
    }

    public long getId() { return id; }
    public String getCity() { return city; }
}
