/*
 * Stand-in for the Verve ad SDK's Category (an ad service that can't be had here): the content category
 * the app requests.
 */
package com.garrotor.advert;

public enum Category {
	NEWS_AND_INFORMATION
}
