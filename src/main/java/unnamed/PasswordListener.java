package unnamed;

/**
 * Receives the result of a PasswordDialog.
 */
public interface PasswordListener {
    void onPasswordEntered(int id, String password);

    void onPasswordCancelled(int id, String tag);
}
