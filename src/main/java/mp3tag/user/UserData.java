/*
 * Holds the signed-in account's fields as values fixed at construction. Getters expose the id,
 * e-mail address and name, and EmptyUser supplies a placeholder for when no one is signed in.
 */
package mp3tag.user;

/**
 * The account of the logged-in user.
 */
public class UserData {

    private final int id;
    private final String eMail;
    private final String name;
    private final String username;
    private final boolean isAdmin;

    public UserData(int id, String eMail, String name, String username, boolean isAdmin) {
        this.id = id;
        this.eMail = eMail;
        this.name = name;
        this.username = username;
        this.isAdmin = isAdmin;
    }

    /**
     * The user sent when nobody is logged in.
     */
    public static UserData EmptyUser() {
        // The placeholder has id -1, blank text fields and no admin rights.
        return new UserData(-1, "", "", "", false);
    }

    public int getId() {
        return id;
    }

    public String geteMail() {
        return eMail;
    }

    public String getName() {
        return name;
    }
}
