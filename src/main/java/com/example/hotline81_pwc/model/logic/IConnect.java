/*
 * Callbacks by which Connect reports a GET's response body or its failure.
 */
package com.example.hotline81_pwc.model.logic;

public interface IConnect {
	public void onSuccess(String _content);
	public void onFailure();
}
