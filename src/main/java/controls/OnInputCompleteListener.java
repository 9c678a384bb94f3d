package controls;

/**
 * Receives the text typed into the input box of ActivityBase.showInputBox once the user confirms.
 */
public interface OnInputCompleteListener {
    void onInputComplete(String input);
}
