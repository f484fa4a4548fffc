/*
 * A JPA entity for a book with a title and one author; the author relation cascades every entity
 * operation, so persisting or removing a book does the same to its author.
 */
package example;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Book {
    @Id private long id;
    private String title;
    @ManyToOne(cascade = CascadeType.ALL) private Author author;

    public Book() {
    }

    public Book(String title, Author author) {
        this.title = title;
        this.author = author;
    }

    public long getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String toString() {
        // Calls author.getName(), so author must be non-null here.
        return "Book " + id + ": '" + title + "' by " + author.getName();
    }
}
