/*
 * Callback that receives a task's typed result once the task completes.
 */
package dk.zalbenex.taxi.common;

public interface AsyncTaskCompleteListener<T> {

    void onTaskComplete(T result);
}
