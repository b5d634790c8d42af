/*
 * Concrete page loader that adds nothing; the application creates it lazily.
 */
package app.content;

public class TaskHost extends PageLoader {
}
