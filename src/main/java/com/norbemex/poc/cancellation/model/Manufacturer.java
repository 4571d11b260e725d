/*
 * Names a manufacturer and keeps a mutable list of its models for callers to fill; findByName
 * returns a model whose name equals the one given, with null matching null, or null when none
 * does.
 */
package com.norbemex.poc.cancellation.model;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class Manufacturer {

    private final String name;

    private final List<Model> models = new LinkedList<>();

    public Manufacturer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Model> getModels() {
        return models;
    }

    public Model findByName(String name) {
        return models.stream()
                .filter(m -> Objects.equals(name, m.getName()))
                .findAny().orElse(null);
    }

}
