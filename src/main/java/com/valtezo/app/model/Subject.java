/*
 * A plain Serializable holder for a subject's slug, display label, class and a total count, all
 * set by the constructor but left public and mutable.
 */
package com.valtezo.app.model;

import java.io.Serializable;

public class Subject implements Serializable {

    public String slug;
    public String label;
    public String classe;
    public int total;

    public Subject(String slug, String label, String classe, int total) {
        this.slug = slug;
        this.label = label;
        this.classe = classe;
        this.total = total;
    }
}
