package com.valteno.android.googlemapslib;

import java.util.HashMap;
import java.util.List;

/**
 * The valid frame times of SWARM products: product id to its time strings, oldest first. Two
 * instances are equal when they hold the same ids with the same times.
 */
class FrameTimes
{
	private HashMap<String, List<String>> times = new HashMap<>();

	public void put(String productId, List<String> productTimes)
	{
		this.times.put(productId, productTimes);
	}

	/**
	 * @return The times of the product, or null when it has none.
	 */
	public List<String> getTimes(String productId)
	{
		return this.times.get(productId);
	}

	public boolean isEmpty()
	{
		return this.times.isEmpty();
	}

	@Override
	public boolean equals(Object other)
	{
		return (other instanceof FrameTimes) && this.times.equals(((FrameTimes) other).times);
	}

	@Override
	public int hashCode()
	{
		return this.times.hashCode();
	}
}
