/*
 * Two-outcome callback: onSuccess receives a T result, onError an E error.
 */
package com.mobile.auth.gatewayauth.manager;

public interface RequestCallback<T, E> {

    void onSuccess(T result);

    void onError(E error);
}
