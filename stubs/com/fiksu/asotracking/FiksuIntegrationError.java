// Stand-in for the install-tracking library (com.fiksu.asotracking), which can't be had here; see README.
package com.fiksu.asotracking;

public class FiksuIntegrationError extends RuntimeException {
	public FiksuIntegrationError(String message) {
		super(message);
	}
}
