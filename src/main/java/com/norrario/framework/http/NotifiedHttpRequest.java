package com.norrario.framework.http;

import com.github.droidfu.http.BetterHttpResponse;

/**
 * requestId is the id set on the request with setId. AsyncRequest calls each listener in array
 * order, on the Looper thread that created it.
 */
public interface NotifiedHttpRequest {
	/**
	 * Llamado cuando el resultado de una request es ok, es decir que ha tenido
	 * un codigo 200
	 * 
	 * @param data
	 *            , objeto con la respuesta recibida desde el servidor
	 */
	public void notifySuccess(BetterHttpResponse data, int requestId);

	/**
	 * Llamado cuando el resultado de una request es un error, es decir que ha
	 * tenido un codigo <> 200
	 * 
	 * @param data
	 *            , objeto con la respuesta recibida desde el servidor
	 */
	public void notifyError(BetterHttpResponse data, int requestId);

	/**
	 * Llamado cuando no hay conexion
	 */
	public void notifyNoConnection(int requestId);

	/**
	 * Llamado cuando ha habido un error al intentar transmitir la request
	 * 
	 * @param e
	 *            , objeto donde se encuentra el error
	 */
	public void notifyErrorConnecting(Exception e, int requestId);
}
