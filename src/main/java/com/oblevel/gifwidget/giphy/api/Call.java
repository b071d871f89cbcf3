/*
 * Handle for one asynchronous request, whose outcome goes to a listener, or which can be
 * cancelled.
 */
package com.oblevel.gifwidget.giphy.api;

/**
 * A request in flight. The listener is told of its result once.
 */
public interface Call<T> {
    void listen(CallListener<T> listener);

    void cancel();
}
