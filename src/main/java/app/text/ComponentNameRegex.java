package app.text;

import java.util.regex.Pattern;

/**
 * Names a backup may hold beside the three fixed ones: relative paths whose segments are letters,
 * digits, '.', '_' or '-' and never start with '.', so no absolute path, no ".." and no hidden name.
 */
public final class ComponentNameRegex {
    public final Pattern pattern = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*(/[A-Za-z0-9_-][A-Za-z0-9._-]*)*");
}
