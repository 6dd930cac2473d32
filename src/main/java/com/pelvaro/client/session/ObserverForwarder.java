package com.pelvaro.client.session;

import java.util.Observable;
import java.util.Observer;

/**
 * Passes every notification it observes on to its own observers.
 */
public class ObserverForwarder extends Observable implements Observer
{
	public void update(Observable o, Object arg) {
		setChanged();
		notifyObservers(arg);
	}
}
