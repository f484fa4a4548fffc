package com.bralevo.jpa.core.entities.v2;

import javax.persistence.Entity;
import javax.persistence.Id;

/** The second version of entities.Note: one field more. */
@Entity
public class Note {
    @Id private long id;
    private String text;
    /**
     * Only this field is missing from the first version. No method of this class writes it.
     */
    private int pages;

    public String getText() { return text; }
    public int getPages() { return pages; }
}
