package com.bralevo.jpa.core.entities;

import javax.persistence.Entity;
import javax.persistence.Id;

/** A class whose second version (entities.v2.Note) adds a field, for schema evolution. */
@Entity
public class Note {
    @Id private long id;
    /**
     * These fields must stay a subset of entities.v2.Note, which adds only pages.
     */
    private String text;

    public Note() {
    }

    public Note(String text) {
        this.text = text;
    }

    public long getId() { return id; }
}
