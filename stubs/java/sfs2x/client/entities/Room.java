// Stand-in for the SmartFox 2X client API's room (sfs2x.client.entities.Room), not served: a name.
package sfs2x.client.entities;

public class Room {
    private final String name;

    public Room(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
