/*
 * Holds what the register dialog collected: name, user name, email, the password with its
 * confirmation, and whether the user wants emails. All values are fixed at construction.
 */
package mp3tag.user;

/**
 * What the user entered in the register dialog.
 */
public class RegisterData {

    private final String name;
    private final String username;
    private final String email;
    private final String password;
    private final String passwordConfirm;
    private final boolean sendEmails;

    /**
     * The password and its confirmation are kept as given; nothing here compares them.
     */
    public RegisterData(String name, String username, String email, String password, String passwordConfirm, boolean sendEmails) {
        this.name = name;
        this.username = username;
        this.email = email;
        this.password = password;
        this.passwordConfirm = passwordConfirm;
        this.sendEmails = sendEmails;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getPasswordConfirm() {
        return passwordConfirm;
    }

    public boolean isSendEmails() {
        return sendEmails;
    }

    /**
     * Leaves the passwords out, since the workflow logs this.
     */
    @Override
    public String toString() {
        // Example: name "N", username "u", email "e" and sendEmails true give
        // RegisterData{name='N', username='u', email='e', sendEmails=true}.
        return "RegisterData{name='" + name + "', username='" + username + "', email='" + email + "', sendEmails=" + sendEmails + '}';
    }
}
