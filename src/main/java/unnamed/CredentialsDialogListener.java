package unnamed;

/**
 * Receives the result of PromptDialogBuilder's credentials dialog.
 */
public interface CredentialsDialogListener {
    void saveEqslCredentials(int requestCode, String username, String password);

    void onCredentialsDismissed(int requestCode, String username, String password);
}
