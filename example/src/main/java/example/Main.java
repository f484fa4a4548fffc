/*
 * Runs each step in its own entity manager and transaction, all from one factory for the
 * persistence unit "example". Changes reach the database at commit. A later step sees them only
 * through a fresh find on a new manager, keyed by the id of the persisted book.
 */
package example;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/** Persists a book with its author, finds it, changes it and removes it. */
public class Main {
    public static void main(String[] args) {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("example");

        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        Book book = new Book("The Hobbit", new Author("Tolkien"));
        // Cascade ALL on Book.author makes this persist the new Author as well.
        em.persist(book);
        em.getTransaction().commit();
        em.close();
        System.out.println("persisted " + book);

        em = emf.createEntityManager();
        em.getTransaction().begin();
        Book found = em.find(Book.class, book.getId());
        System.out.println("found     " + found);
        // found is managed, so this title change is written at commit with no explicit update
        // call.
        found.setTitle("There and Back Again");
        em.getTransaction().commit();
        em.close();

        em = emf.createEntityManager();
        em.getTransaction().begin();
        // A new manager reads the committed row, so this prints the changed title.
        found = em.find(Book.class, book.getId());
        System.out.println("changed   " + found);
        em.remove(found);
        em.getTransaction().commit();
        // The book was removed and committed in this still-open manager, so find returns null and
        // this prints "removed   null".
        System.out.println("removed   " + em.find(Book.class, book.getId()));
        em.close();
        // Closed last, after every manager it created has been closed.
        emf.close();
    }
}
