/*
 * Receives a Call's outcome: the result on success, the error otherwise.
 */
package com.oblevel.gifwidget.giphy.api;

public interface CallListener<T> {
    void onSuccess(T result);

    void onFailure(Throwable t);
}
