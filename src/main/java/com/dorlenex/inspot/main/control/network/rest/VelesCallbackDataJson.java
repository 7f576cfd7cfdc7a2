/*
 * Splits a DataJson reply into two outcomes, so subclasses implement onSuccess and onError instead
 * of the raw Volley listeners.
 */
package com.dorlenex.inspot.main.control.network.rest;

import com.android.volley.VolleyError;
import com.dorlenex.veles.DataJson;
import com.dorlenex.veles.ErrorMessage;

abstract public class VelesCallbackDataJson<T> extends VelesCallback<DataJson<T>> {
	@Override
	public void onErrorResponse(VolleyError error) {
		onError(null, error);
	}

	@Override
	public void onResponse(DataJson<T> response) {
		if (response.hasError()) {
			onError(response.getError(), null);
		} else {
			onSuccess(response.getData());
		}
	}

	public abstract void onSuccess(T data);

	/**
	 * errorMessage is null for a Volley failure, and error is null for an error reported inside
	 * the reply.
	 */
	public abstract void onError(ErrorMessage errorMessage, VolleyError error);
}
