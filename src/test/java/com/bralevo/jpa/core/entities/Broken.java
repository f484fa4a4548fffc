package com.bralevo.jpa.core.entities;

import javax.persistence.Entity;

/** An entity without id: the enhancer refuses it, so it stays unenhanced. */
@Entity
public class Broken {
    String name;
}
