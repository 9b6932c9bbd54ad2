/*
 * A value type for the user and password a connection logs in with. Equality over both fields
 * makes it the key of the pool's idle queues, so a connection is only reused for the same account.
 */
package jeus.connector.pool;

import java.util.Objects;

/** The account that a physical connection is logged in with; pooled connections are kept per account. */
public class PhysicalConnectionGroupInfo {
    private final String user;
    private final String password;

    public PhysicalConnectionGroupInfo(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object other) {
        // Null fields compare equal to null, so two accounts with the same user and a null
        // password match.
        return other instanceof PhysicalConnectionGroupInfo
                && Objects.equals(user, ((PhysicalConnectionGroupInfo) other).user)
                && Objects.equals(password, ((PhysicalConnectionGroupInfo) other).password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, password);
    }

    @Override
    public String toString() {
        // Shows only the user, so the password is left out of log text; a null user prints as
        // "null".
        return String.valueOf(user);
    }
}
