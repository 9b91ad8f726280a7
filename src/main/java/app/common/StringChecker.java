package app.common;

/**
 * The same checks as {@link lib.util.text.StringChecker}, under the name the training bridge
 * imports.
 */
public final class StringChecker extends lib.util.text.StringChecker {
    private StringChecker() {
    }
}
