/*
 * Stand-in for comScore's Configuration (an analytics server that can't be had here): holds the
 * publisher clients added.
 */
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
	private final List<PublisherConfiguration> mClients = new ArrayList<>();

	public void addClient(PublisherConfiguration inClient) {
		mClients.add(inClient);
	}

	@Override
	public String toString() {
		return mClients.toString();
	}
}
