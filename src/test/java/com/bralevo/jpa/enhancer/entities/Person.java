/*
 * An entity for the enhancer job tests, indexed by name through the Index annotation. Its fields
 * are package-private with accessors only for name and friend, and only persist cascades along
 * children.
 */
package com.bralevo.jpa.enhancer.entities;

import com.bralevo.jpa.annotations.Index;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.*;

/** The jobs' entity: an id, a version, a string, a reference and a collection. */
@Entity
@Index(name = "byName", attributes = {"name"})
public class Person {
    @Id long id;
    @Version int version;
    String name;
    @ManyToOne Person friend;
    @OneToMany(cascade = CascadeType.PERSIST) List<Person> children = new ArrayList<Person>();

    public Person() {
    }

    public Person(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Person getFriend() {
        return friend;
    }

    public void setFriend(Person friend) {
        this.friend = friend;
    }
}
