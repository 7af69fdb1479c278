package com.belteza.api.data.management;

/**
 * A project, known by its name.
 */
public class DBProject {

    /**
     * The key a store finds the project by; the local store uses it as the file name before the
     * extension.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
