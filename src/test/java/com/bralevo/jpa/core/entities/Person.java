/*
 * Models a person for the core JPA tests, mixing most kinds of stored attribute: scalars, a
 * timestamp, an enum, an entity reference, a list of entities, and plain collections and maps.
 * Collection fields start as empty containers, so on a newly built object the getters return those
 * containers and callers add to them in place. The named query finds a person by exact name, bound
 * as parameter n.
 */
package com.bralevo.jpa.core.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.*;

/**
 * The JPA jobs' entity: a reference, a collection, a map, a date and an enum. Its fields are read
 * and written through its methods, which the enhancer intercepts.
 */
@Entity
@NamedQuery(name = "Person.byName", query = "SELECT p FROM Person p WHERE p.name = :n")
public class Person {
    public enum Kind { FRIEND, FAMILY }

    @Id private long id;
    /**
     * The version has a getter but no setter, so only the persistence layer changes it.
     */
    @Version private int version;
    private String name;
    private int age;
    @Temporal(TemporalType.TIMESTAMP) private Date born;
    private Kind kind;
    /**
     * Persisting or removing a person cascades to its address, so the address needs no persist or
     * remove call of its own.
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}) private Address address;
    /**
     * Only persist cascades along friends, so removing a person leaves its friends in place.
     */
    @OneToMany(cascade = CascadeType.PERSIST) private List<Person> friends = new ArrayList<Person>();
    private List<String> phones = new ArrayList<String>();
    private Map<String, String> notes = new HashMap<String, String>();

    public Person() {
    }

    public Person(String name, int age) {
        this.name = name;
        this.age = age;
    }

    public long getId() { return id; }
    public int getVersion() { return version; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public Date getBorn() { return born; }
    public void setBorn(Date born) { this.born = born; }
    public Kind getKind() { return kind; }
    public void setKind(Kind kind) { this.kind = kind; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
    public List<Person> getFriends() { return friends; }
    public List<String> getPhones() { return phones; }
    public Map<String, String> getNotes() { return notes; }
}
