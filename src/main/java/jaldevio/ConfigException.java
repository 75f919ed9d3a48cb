/*
 * Checked exception that carries no message or cause; callers must declare or catch it.
 */
package jaldevio;

class ConfigException extends Exception {
    public ConfigException() {
    }
}
