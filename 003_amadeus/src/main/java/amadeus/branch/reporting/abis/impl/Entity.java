/*
 * Holds an id, a number and a name, set once in the constructor; there are no setters, only
 * package-private getters.
 */
package amadeus.branch.reporting.abis.impl;

class Entity {

    private int id;
    private int number;
    private String name;

    public Entity(int id, int number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    int getId() {
        return this.id;
    }

    int getNumber() {
        return this.number;
    }

    String getName() {
        return this.name;
    }

}
