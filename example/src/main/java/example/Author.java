/*
 * A JPA entity holding an author's name; Book refers to it through its many-to-one author field.
 */
package example;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Author {
    @Id private long id;
    private String name;

    public Author() {
    }

    public Author(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
