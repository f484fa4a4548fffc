/*
 * fromAnnotationName chooses the kind from an annotation descriptor, and the constructor sets the
 * default fetch type for that kind. The setters then copy the members the annotation gives.
 * getCascadeBitmap folds the CascadeType array into the int bits declared here, and toString
 * reports them.
 */
package com.bralevo.jpa.core.metadata;

import com.bralevo.jpa.enhancer.asm.JpaAnnotations;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.FetchType;

/**
 * The values of one relationship annotation (@OneToOne, @ManyToOne, @OneToMany, @ManyToMany) on
 * an attribute. Members the annotation leaves out keep the JPA defaults: eager fetching for the
 * to-one kinds, lazy for the to-many kinds, no cascade, optional.
 */
public class AttributeMapping implements Serializable {

    private static final long serialVersionUID = -4671262090167018375L;

    public enum Kind {
        ONE_TO_ONE, MANY_TO_ONE, ONE_TO_MANY, MANY_TO_MANY
    }

    /**
     * Cascade bits, as ClassMetaData.getCascadeAttributes takes them.
     */
    public static final int CASCADE_PERSIST = 1;
    /**
     * Each kind has its own bit, so kinds combine with OR and are tested with AND.
     */
    public static final int CASCADE_REMOVE = 2;
    public static final int CASCADE_REFRESH = 4;
    public static final int CASCADE_DETACH = 8;
    public static final int CASCADE_MERGE = 16;
    /**
     * The sum of the five bits above: 1 + 2 + 4 + 8 + 16 = 31.
     */
    public static final int CASCADE_ALL = 31;

    private final Kind kind;
    private Class<?> targetEntity;
    /**
     * getCascadeBitmap loops over this with no null check, so it starts empty and must not be set
     * to null; empty gives bitmap 0.
     */
    private CascadeType[] cascade = new CascadeType[0];
    private FetchType fetch;
    private boolean optional = true;
    private String mappedBy;
    private boolean orphanRemoval;

    public AttributeMapping(Kind kind) {
        this.kind = kind;
        // To-one kinds fetch eagerly and to-many kinds lazily, for example MANY_TO_ONE gives EAGER
        // and ONE_TO_MANY gives LAZY, until setFetch overrides it.
        this.fetch = kind == Kind.ONE_TO_ONE || kind == Kind.MANY_TO_ONE ? FetchType.EAGER : FetchType.LAZY;
    }

    /**
     * @param desc the annotation's descriptor, for example "Ljavax/persistence/OneToMany;"
     * @throws IllegalArgumentException for any other annotation
     */
    public static AttributeMapping fromAnnotationName(String desc) {
        // Tested in this order and the first match wins; each test takes the descriptor form, for
        // example "Ljavax/persistence/ManyToOne;".
        if (JpaAnnotations.isOneToOneAnnotation(desc)) {
            return new AttributeMapping(Kind.ONE_TO_ONE);
        } else if (JpaAnnotations.isManyToOneAnnotation(desc)) {
            return new AttributeMapping(Kind.MANY_TO_ONE);
        } else if (JpaAnnotations.isOneToManyAnnotation(desc)) {
            return new AttributeMapping(Kind.ONE_TO_MANY);
        } else if (JpaAnnotations.isManyToManyAnnotation(desc)) {
            return new AttributeMapping(Kind.MANY_TO_MANY);
        }
        // Reached for any other descriptor, such as one for @Entity.
        throw new IllegalArgumentException("not a mapping annotation: " + desc);
    }

    public Kind getKind() {
        return kind;
    }

    public Class<?> getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(Class<?> targetEntity) {
        this.targetEntity = targetEntity;
    }

    public CascadeType[] getCascade() {
        return cascade;
    }

    public void setCascade(CascadeType[] cascade) {
        this.cascade = cascade;
    }

    public FetchType getFetch() {
        return fetch;
    }

    public void setFetch(FetchType fetch) {
        this.fetch = fetch;
    }

    public boolean isOptional() {
        return optional;
    }

    /**
     * Takes a Boolean and unboxes it, so null throws NullPointerException.
     */
    public void setOptional(Boolean optional) {
        this.optional = optional.booleanValue();
    }

    public String getMappedBy() {
        return mappedBy;
    }

    public void setMappedBy(String mappedBy) {
        this.mappedBy = mappedBy;
    }

    public boolean isOrphanRemoval() {
        return orphanRemoval;
    }

    public void setOrphanRemoval(Boolean orphanRemoval) {
        // Unboxed like setOptional; null throws NullPointerException.
        this.orphanRemoval = orphanRemoval.booleanValue();
    }

    /**
     * The cascade types as bits: persist 1, remove 2, refresh 4, detach 8, merge 16; ALL sets
     * all five.
     */
    public int getCascadeBitmap() {
        // The bits are ORed, so duplicates and overlaps change nothing: {PERSIST, MERGE} gives 1 |
        // 16 = 17, and {ALL, PERSIST} gives 31.
        int bits = 0;
        for (CascadeType ct : cascade) {
            switch (ct) {
                case ALL:
                    bits |= CASCADE_ALL;
                    break;
                case PERSIST:
                    bits |= CASCADE_PERSIST;
                    break;
                case REMOVE:
                    bits |= CASCADE_REMOVE;
                    break;
                case REFRESH:
                    bits |= CASCADE_REFRESH;
                    break;
                case DETACH:
                    bits |= CASCADE_DETACH;
                    break;
                case MERGE:
                    bits |= CASCADE_MERGE;
                    break;
                default:
                    break;
            }
        }
        return bits;
    }

    public String toString() {
        // For example "MANY_TO_ONE(fetch=EAGER, cascade=31)" for a mapping with cascade ALL.
        return kind + "(fetch=" + fetch + ", cascade=" + getCascadeBitmap() + ")";
    }
}
