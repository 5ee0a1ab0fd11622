package executor;

/** Work handed to {@link TaskRunner}'s executor. */
public abstract class Task implements Runnable {
}
