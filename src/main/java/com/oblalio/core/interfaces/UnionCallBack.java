/*
 * The result of an asynchronous request: onSuccess with the parsed data, or onFailure with a
 * message.
 */
package com.oblalio.core.interfaces;

public interface UnionCallBack<T> {
    void onSuccess(T data);

    void onFailure(String msg);
}
