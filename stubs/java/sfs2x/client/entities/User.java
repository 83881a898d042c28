// Stand-in for the SmartFox 2X client API's user (sfs2x.client.entities.User), not served: the id
// the login gave.
package sfs2x.client.entities;

public class User {
    private final int id;

    public User(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
