/*
 * Eager singleton that keeps started requests in a synchronized set, so threads can add and remove
 * concurrently; membership goes by instance identity. add is package-private, so code outside this
 * package can only remove.
 */
package net.jalvovia.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the requests that have been started and not yet delivered.
 */
public class TaskManager {

    private static final TaskManager instance = new TaskManager();

    private final Set<HttpRequest> requests = Collections.synchronizedSet(new HashSet<HttpRequest>());

    private TaskManager() {

    }

    public static TaskManager getInstance() {
        return instance;
    }

    void add(HttpRequest request) {
        requests.add(request);
    }

    public void remove(HttpRequest request) {
        requests.remove(request);
    }
}
