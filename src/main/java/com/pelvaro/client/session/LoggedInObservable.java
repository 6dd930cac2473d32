package com.pelvaro.client.session;

import java.util.Observable;

/**
 * Notifies its observers when the server reports that the user has logged in.
 */
public class LoggedInObservable extends Observable
{
	public void loggedIn() {
		setChanged();
		notifyObservers();
	}
}
