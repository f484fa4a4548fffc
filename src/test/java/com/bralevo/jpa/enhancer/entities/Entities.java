/*
 * Small entities, each exercising one metadata rule: field kinds, a missing id, a duplicate id or
 * version, a missing no-argument constructor, and property access with plain or fluent setters.
 * Tests name them by binary name, as Entities$Kinds.
 */
package com.bralevo.jpa.enhancer.entities;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.*;

/** Small entities for the metadata rules. */
public class Entities {

    /** One field of each kind. */
    @Entity
    public static class Kinds {
        @Id Long id;
        int number;
        String text;
        /**
         * The date has no Temporal annotation and is still classed as primitive.
         */
        Date date;
        /**
         * Person is the enhancer's test entity from this package, so these fields count as
         * references.
         */
        Person person;
        List<String> strings;
        List<Person> persons;
        int[] ints;
        Person[] personArray;
        Map<String, String> ss;
        Map<String, Person> sp;
        Map<Person, String> ps;
        Map<Person, Person> pp;
    }

    @Entity
    public static class NoId {
        /**
         * With no Id field the class stays unenhanced and records a MissingIdException instead.
         */
        String name;
    }

    @Entity
    public static class TwoIds {
        /**
         * Two Id fields make resolution throw DuplicateIdException.
         */
        @Id long a;
        @Id long b;
    }

    @Entity
    public static class TwoVersions {
        @Id long id;
        @Version int a;
        @Version int b;
    }

    @Entity
    public static class NoDefaultConstructor {
        @Id long id;

        /**
         * Declaring this constructor removes the implicit no-argument one, which leads to
         * DefaultConstructorNotFoundException.
         */
        public NoDefaultConstructor(long id) {
            this.id = id;
        }
    }

    /** Property access: the annotations are on the getters. */
    @Entity
    public static class Bean {
        private long key;
        private String title;

        /**
         * The Id annotation on a getter selects property access for the whole class.
         */
        @Id
        public long getKey() {
            return key;
        }

        public void setKey(long key) {
            this.key = key;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /** Property access whose setters return the entity. */
    @Entity
    public static class FluentBean {
        private long key;
        private String title;

        @Id
        public long getKey() {
            return key;
        }

        /**
         * The setter returns the entity, so the enhanced version must return the same value.
         */
        public FluentBean setKey(long key) {
            this.key = key;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public FluentBean setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
